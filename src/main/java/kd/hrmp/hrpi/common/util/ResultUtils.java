package kd.hrmp.hrpi.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the result maps of the person-to-user synchronisation: "success", "message" and, when
 * there is any, "data".
 */
public final class ResultUtils {

    private ResultUtils() {
    }

    /**
     * A successful result carrying the data (no "data" entry when it is null) and no message.
     */
    public static Map<String, Object> buildSuccess(Object data) {
        return buildResult(Boolean.TRUE, null, data);
    }

    /**
     * A failed result with the message and no data.
     */
    public static Map<String, Object> buildFail(String message) {
        return buildResult(Boolean.FALSE, message, null);
    }

    /**
     * A result with the given outcome and message; "data" is present only when the data is not
     * null, e.g. the error message per person number of a synchronisation.
     */
    public static Map<String, Object> buildResult(Boolean success, String message, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("message", message);
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }
}
