package kd.hrmp.hrpi.common.generic.result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the result map of the generic person service and of the application services that
 * answer in its shape: "success", "message" and, when there are any, "data" and "errInfos".
 * A new builder stands for a success until {@link #fail()} is called.
 */
public class PersonGenericResultBuilder {

    private boolean success = true;

    private String message;

    private Object data;

    private List<Map<String, Object>> errInfos;

    PersonGenericResultBuilder() {
    }

    /**
     * Sets the message of the result.
     */
    public PersonGenericResultBuilder message(String message) {
        this.message = message;
        return this;
    }

    /**
     * Makes the result a failure.
     */
    public PersonGenericResultBuilder fail() {
        this.success = false;
        return this;
    }

    PersonGenericResultBuilder data(Object data) {
        this.data = data;
        return this;
    }

    PersonGenericResultBuilder errInfos(List<Map<String, Object>> errInfos) {
        this.errInfos = errInfos;
        return this;
    }

    /**
     * The result map: "success" and "message" always; "data" and "errInfos" only when set.
     */
    public Map<String, Object> buildResult() {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        result.put("message", message);
        if (data != null) {
            result.put("data", data);
        }
        if (errInfos != null) {
            result.put("errInfos", errInfos);
        }
        return result;
    }
}
