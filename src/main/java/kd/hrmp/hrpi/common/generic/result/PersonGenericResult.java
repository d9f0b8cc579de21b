package kd.hrmp.hrpi.common.generic.result;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * The results of the generic person service.
 * <p>
 * A result map holds "success" (Boolean) and "message"; a result of an executed call also holds
 * "data" (the responses of the writes, each with "code", "errorMessage" and "data") and, when it
 * failed, "errInfos" (the failures per entity: "entityNumber", "errorDatas" with "id" and
 * "errMsg" per failed row, and "exceptionMessage").
 */
public final class PersonGenericResult {

    private static final String PROJECT = "hrmp-hrpi-common";

    private static final String MESSAGE_SEPARATOR = ";";

    private PersonGenericResult() {
    }

    /**
     * A builder for a result of its own.
     */
    public static PersonGenericResultBuilder create() {
        return new PersonGenericResultBuilder();
    }

    /**
     * A success without data.
     */
    public static Map<String, Object> ok() {
        return create().buildResult();
    }

    /**
     * A success with the responses of the writes.
     */
    public static Map<String, Object> ok(List<Map<String, Object>> data) {
        return create().data(data).buildResult();
    }

    /**
     * A failure with the responses of the writes and the failures; the message lists the
     * distinct failure texts.
     */
    public static Map<String, Object> fail(List<Map<String, Object>> data, List<Map<String, Object>> errorInfos) {
        return create().fail().message(summarize(errorInfos)).data(data).errInfos(errorInfos).buildResult();
    }

    /**
     * A failure of the call as a whole, e.g. invalid parameters or an unexpected exception.
     */
    public static Map<String, Object> exception(String message) {
        return create().fail().message(message).buildResult();
    }

    @SuppressWarnings("unchecked")
    private static String summarize(List<Map<String, Object>> errorInfos) {
        Set<String> messages = new LinkedHashSet<>();
        if (errorInfos != null) {
            for (Map<String, Object> errorInfo : errorInfos) {
                addMessage(messages, errorInfo.get("exceptionMessage"));
                Object errorDatas = errorInfo.get("errorDatas");
                if (errorDatas instanceof List) {
                    for (Map<String, Object> errorData : (List<Map<String, Object>>) errorDatas) {
                        addMessage(messages, errorData.get("errMsg"));
                    }
                }
            }
        }
        return messages.isEmpty()
                ? ResManager.loadKDString("数据处理失败。", "PersonGenericResult_0", PROJECT)
                : String.join(MESSAGE_SEPARATOR, messages);
    }

    private static void addMessage(Set<String> messages, Object message) {
        if (message != null && !message.toString().trim().isEmpty()) {
            messages.add(message.toString());
        }
    }
}
