/*
 * Stand-in for the platform: the outcome of one mid-table row of an init batch.
 */
package kd.hr.hbp.common.init;

/**
 * The outcome of one mid-table row of an init batch: whether it succeeded, the id of the business
 * record it produced (for a success) and its message (for a failure, its errors).
 */
public class InitOutMessage {

    private final boolean success;

    private final String targetId;

    private final String message;

    /**
     * @param success whether the row succeeded
     * @param targetId the id of the record the row produced, or null
     * @param message the row's message, or null
     */
    public InitOutMessage(boolean success, String targetId, String message) {
        this.success = success;
        this.targetId = targetId;
        this.message = message;
    }

    public boolean getSuccess() {
        return success;
    }

    /**
     * The id of the record the row produced; null for a failure.
     */
    public String getTargetId() {
        return targetId;
    }

    /**
     * The row's message; for a failure its errors.
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "InitOutMessage{success=" + success + ", targetId=" + targetId + ", message=" + message + "}";
    }
}
