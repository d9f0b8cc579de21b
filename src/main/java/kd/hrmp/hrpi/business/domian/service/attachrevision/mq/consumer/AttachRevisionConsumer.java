/*
 * Consumes queue messages carrying a JSON result and, when the result reports success, publishes a
 * revision notice for the record it names. onMessage parses the payload and reads recordId and
 * personId from its data map. It builds the message content from the record id and a title from
 * the person's name plus the change action's name, then hands both to sendReviseMsg for
 * publishing. Any failure along the way is logged rather than thrown.
 */
package kd.hrmp.hrpi.business.domian.service.attachrevision.mq.consumer;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.common.HRPIMsgConstants;

public class AttachRevisionConsumer implements MessageConsumer {
    private static final Log LOGGER = LogFactory.getLog(AttachRevisionConsumer.class);

    @Override
    public void onMessage(Object data, String id, boolean retry, MessageAcker messageAcker) {
        LOGGER.info(MessageFormat.format("{0} message is {1}", "kd.hrmp.hrpi.attachrevision.queue", data));
        try {
            // The payload is expected as a JSON string; any other type fails the cast and lands in
            // the catch below.
            Map<String, Object> result = (Map<String, Object>) SerializationUtils.fromJsonString((String) data, Map.class);
            Boolean success = (Boolean) result.get("success");
            // A false success flag ends handling after logging the msg field, so nothing is
            // published; a missing flag fails unboxing and is caught below.
            if (!success) {
                LOGGER.info(MessageFormat.format("{0} msg is {1}", "kd.hrmp.hrpi.attachrevision.queue", result.get("msg")));
                return;
            }
            Map<String, Object> dataMap = (Map<String, Object>) result.get("data");
            Long recordId = (Long) dataMap.get("recordId");
            Map<String, Object> messageContent = getMessageContent(recordId);
            String msgTitle = parseMsgTitle((Long) dataMap.get("personId"));
            sendReviseMsg(messageContent, recordId, msgTitle);
        } catch (Exception exception) {
            // Exceptions are logged and not rethrown, so a bad message ends here without reaching
            // the caller.
            LOGGER.error(exception);
        }
    }

    /**
     * 解析消息标题
     *
     * @param personId
     * @return
     */
    private String parseMsgTitle(Long personId) {
        // Person name and action name are joined with no separator. If the person row is missing,
        // the title is just the action name, and if neither is found it stays empty.
        String name = "";
        DynamicObject dynamicObject = HRBaseServiceHelper.create("hrpi_person").queryOne("name", personId);
        if (!HRObjectUtils.isEmpty(dynamicObject)) {
            name = dynamicObject.getString("name");
        }
        DynamicObject hpfsChgactionDy = BusinessDataServiceHelper.loadSingle(HRPIMsgConstants.ACTIONID_ATTACHREVISION, "hpfs_chgaction");
        if (!HRObjectUtils.isEmpty(hpfsChgactionDy)) {
            String hpfsChgactionName = hpfsChgactionDy.getString("name");
            name += hpfsChgactionName;
        }
        return name;
    }

    /**
     * 发送修订消息
     */
    private void sendReviseMsg(Map<String, Object> messageContent, Long recordId, String msgTitle) {
        Map<String, Object> messageParams = new HashMap<>(16);
        // Appending System.nanoTime() keeps numbers distinct across repeated sends for one record;
        // for example, record 42 gives 42_ followed by the current nano count.
        messageParams.put("msgNumber", String.format("%1$s_%2$s", recordId, System.nanoTime()));
        messageParams.put("msgPubNo", "MP20230826001101");
        messageParams.put("msgTitle", msgTitle);
        messageParams.put("actionId", HRPIMsgConstants.ACTIONID_ATTACHREVISION);
        messageParams.put("senderId", RequestContext.get().getCurrUserId());
        messageParams.put("sendTime", new Date());
        // The content map travels as a Base64 serialization, not as a nested map.
        messageParams.put("params", SerializationUtils.serializeToBase64(messageContent));
        LOGGER.info(String.format("sendReviseMsg#messageParams:%s", JSONObject.toJSONString(messageParams)));
        HRProducerServiceHelper.publishAction(messageParams);
    }

    /**
     * 获取消息内容
     *
     * @return
     */
    private Map<String, Object> getMessageContent(Long recordId) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("affactionId", HRPIMsgConstants.ACTIONID_ATTACHREVISION);
        params.put("chgcategoryId", HRPIMsgConstants.ACTIONID_ATTACHREVISION);
        params.put("recordId", recordId);
        return params;
    }
}
