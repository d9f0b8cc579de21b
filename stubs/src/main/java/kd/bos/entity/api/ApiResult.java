/*
 * Stand-in for the platform: the answer of an open API call.
 */
package kd.bos.entity.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * The answer of an open API call: whether it succeeded, a message, and the data it carries.
 * {@link #toMap} gives it as the map that is returned to the caller, with the keys "success",
 * "message" and "data".
 */
public class ApiResult {

    private final boolean success;

    private final String message;

    private final Object data;

    private ApiResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * A failed answer with the message and no data.
     */
    public static ApiResult fail(String message) {
        return new ApiResult(false, message, null);
    }

    /**
     * The answer for a completed operation: it succeeds when the operation did, takes the
     * operation's message and carries the operation result as its data.
     */
    public static ApiResult success(OperationResult operationResult) {
        if (operationResult == null) {
            return fail("no operation result");
        }
        return new ApiResult(operationResult.isSuccess(), operationResult.getMessage(), operationResult);
    }

    /**
     * The answer as a map with the keys "success", "message" and "data".
     */
    public static Map<String, Object> toMap(ApiResult result) {
        Map<String, Object> map = new LinkedHashMap<>(4);
        map.put("success", result.success);
        map.put("message", result.message);
        map.put("data", result.data);
        return map;
    }

    @Override
    public String toString() {
        return toMap(this).toString();
    }
}
