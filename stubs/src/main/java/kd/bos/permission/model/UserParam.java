/*
 * Stand-in for the platform: one user handed to the user service, and how the service fared.
 */
package kd.bos.permission.model;

import java.util.Map;

/**
 * One user handed to the user service: its id and the values to write ({@code dataMap}). The
 * service reports back on the same object: whether the user was handled ({@code success}), a
 * message when not, and the id of a user it created.
 */
public class UserParam {

    private Long id;

    private Map<String, Object> dataMap;

    private boolean success;

    private String msg;

    public UserParam() {
    }

    /**
     * The user's id; null for a user still to be created, until the service has created it.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The user's values by field name, e.g. "number", "name", "phone", "enable".
     */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * Whether the user service handled this user; false until it has.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Why the service could not handle this user; null when it could.
     */
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "UserParam{id=" + id + ", success=" + success + ", msg=" + msg + "}";
    }
}
