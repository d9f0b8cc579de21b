/*
 * Builds result maps with data, success, errorCode and msg entries. success and failed each start
 * from a new HashMap, while put and addMsg write into that same map and return the builder for
 * chaining.
 */
package kd.hrmp.hrpi.business.helper;

import java.util.HashMap;
import java.util.Map;

public class ResultBuilder {
    private final Map<String, Object> res;

    /**
     * Wraps the given map as it is; no standard keys are added.
     */
    public ResultBuilder(Map<String, Object> res) {
        this.res = res;
    }

    public static ResultBuilder success(Object data) {
        ResultBuilder builder = new ResultBuilder(new HashMap<>());
        builder.res.put("data", data);
        builder.res.put("success", Boolean.TRUE);
        builder.res.put("errorCode", "");
        builder.res.put("msg", "");
        return builder;
    }

    public static ResultBuilder failed(String errorCode, String msg) {
        ResultBuilder builder = new ResultBuilder(new HashMap<>());
        builder.res.put("data", null);
        builder.res.put("success", Boolean.FALSE);
        builder.res.put("errorCode", errorCode);
        builder.res.put("msg", msg);
        return builder;
    }

    public ResultBuilder addMsg(String msg) {
        this.res.put("msg", msg);
        return this;
    }

    /**
     * Returns the live map, not a copy, so later put or addMsg calls change what the caller holds.
     */
    public Map<String, Object> get() {
        return this.res;
    }

    public ResultBuilder put(String customKey,Object customValue){
        this.res.put(customKey,customValue);
        return this;
    }
}
