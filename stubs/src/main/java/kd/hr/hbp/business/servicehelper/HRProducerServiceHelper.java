/*
 * Stand-in for the platform: publishes HR action messages to the HR message center.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.EntityStore;

/**
 * The HR message center belongs to another application, so a published action is kept in the
 * store as an {@value #ACTION_ENTITY} row, where a run can read what was sent: the publication
 * number (msgPubNo), action id, message number, title, description, sender, send time, the
 * serialized params, and the whole message as JSON.
 */
public class HRProducerServiceHelper {

    private static final String ACTION_ENTITY = "mq_hraction";

    private static final Log LOGGER = LogFactory.getLog(HRProducerServiceHelper.class);

    private HRProducerServiceHelper() {
    }

    /**
     * Publishes the action message.
     *
     * @param messageParams msgPubNo and actionId (both required), msgNumber, msgTitle, msgDesc,
     *                      senderId, sendTime (now when absent) and params
     * @throws KDBizException when msgPubNo or actionId is missing
     */
    public static void publishAction(Map<String, Object> messageParams) {
        if (messageParams == null) {
            throw new KDBizException("An HR action message needs its parameters.");
        }
        String msgPubNo = ObjectConverter.toText(messageParams.get("msgPubNo"));
        String actionId = ObjectConverter.toText(messageParams.get("actionId"));
        if (msgPubNo == null || msgPubNo.trim().isEmpty() || actionId == null || actionId.trim().isEmpty()) {
            throw new KDBizException(String.format("An HR action message needs msgPubNo and actionId, got %s and %s.",
                    msgPubNo, actionId));
        }
        DynamicObject action = EntityMetadataCache.getDataEntityType(ACTION_ENTITY).createInstance();
        action.set("msgpubno", msgPubNo);
        action.set("actionid", actionId);
        action.set("msgnumber", messageParams.get("msgNumber"));
        action.set("msgtitle", messageParams.get("msgTitle"));
        action.set("msgdesc", messageParams.get("msgDesc"));
        action.set("senderid", messageParams.get("senderId"));
        Object sendTime = messageParams.get("sendTime");
        action.set("sendtime", sendTime == null ? new Date() : sendTime);
        action.set("params", messageParams.get("params"));
        action.set("content", SerializationUtils.toJsonString(messageParams));
        EntityStore.get().save(Collections.singletonList(action));
        LOGGER.info("HR action {} published, msgPubNo {}, msgNumber {}", actionId, msgPubNo, messageParams.get("msgNumber"));
    }
}
