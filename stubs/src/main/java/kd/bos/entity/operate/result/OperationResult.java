/*
 * Stand-in for the platform: the outcome of an entity operation such as save or delete.
 */
package kd.bos.entity.operate.result;

/**
 * The outcome of an entity operation: whether it succeeded and, when it did not, why. A new result
 * reports failure until the operation marks it successful.
 */
public class OperationResult {

    private boolean success;

    private String message;

    public OperationResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * The message of the operation, usually why it failed; null when none was given.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + "}";
    }
}
