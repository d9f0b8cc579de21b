/*
 * Stand-in for the platform: what an init service reports back about a batch, row by row.
 */
package kd.hr.hbp.common.init;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an init service reports back about a batch: one {@link InitOutMessage} per mid-table row
 * id, in the order the rows were first reported. An error outranks a success: an error replaces a
 * success reported before it, a later error is added to the earlier one on a new line, and a
 * success never replaces an error.
 */
public class InitOutParam {

    private Long execTaskId;

    private Map<Long, InitOutMessage> data = new LinkedHashMap<>();

    public InitOutParam() {
    }

    /**
     * Records an error for the row.
     *
     * @param midId the id of the mid-table row
     * @param message the error
     */
    public void addErrorMsg(Long midId, String message) {
        InitOutMessage before = data.get(midId);
        String text = message;
        if (before != null && !before.getSuccess() && before.getMessage() != null && !before.getMessage().isEmpty()) {
            text = message == null || message.isEmpty() ? before.getMessage() : before.getMessage() + "\n" + message;
        }
        data.put(midId, new InitOutMessage(false, null, text));
    }

    /**
     * Records that the row succeeded, unless an error is already recorded for it.
     *
     * @param midId the id of the mid-table row
     * @param targetId the id of the record the row produced
     * @param message the row's message
     */
    public void addSuccessMsg(Long midId, String targetId, String message) {
        InitOutMessage before = data.get(midId);
        if (before != null && !before.getSuccess()) {
            return;
        }
        data.put(midId, new InitOutMessage(true, targetId, message));
    }

    /**
     * The outcome of each reported row by mid-table row id. The map is the live one.
     */
    public Map<Long, InitOutMessage> getData() {
        return data;
    }

    public void setData(Map<Long, InitOutMessage> data) {
        this.data = data == null ? new LinkedHashMap<>() : data;
    }

    /**
     * The id of the init task the batch belongs to.
     */
    public Long getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    @Override
    public String toString() {
        return "InitOutParam{execTaskId=" + execTaskId + ", data=" + data + "}";
    }
}
