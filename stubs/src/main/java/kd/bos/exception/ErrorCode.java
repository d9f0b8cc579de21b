/*
 * Stand-in for the platform: an error code with its message pattern.
 */
package kd.bos.exception;

/**
 * A code and a message pattern; the pattern takes {@link String#format} arguments.
 */
public class ErrorCode {

    private final String code;

    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
