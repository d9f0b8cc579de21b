/*
 * Publishes revision results straight to AttachRevisionServiceImpl.HRPI_ATTACHREVISION_QUEUE and
 * reads what the consumer wrote to mq_hraction, found by msgnumber prefix. The first test sends a
 * failed and a successful result for a seeded person and expects an action only for the success,
 * with its publishing number, action id, title, sender and serialized params. The second test
 * sends a success for a person without a row and a result lacking its success flag, then checks
 * the queue message stored for the latter.
 */
package kd.hrmp.hrpi.business.domian.service.attachrevision.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Seeds;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.attachrevision.impl.AttachRevisionServiceImpl;

/**
 * The result of an attach revision, published to the callback queue that the revision names,
 * reaches the consumer registered on it, which publishes the revise action.
 */
class AttachRevisionConsumerTest {

    private static final long PERSON = 4_200_000_000_001L;

    @Test
    void successfulRevisionResultOnTheCallbackQueueIsPublishedAsReviseAction() {
        TestData.seedBaseData();
        // The seeded name "Alice" is what the title of the successful result starts with.
        Seeds.load(JSON.parseObject("{\"hrpi_person\": [{\"id\": " + PERSON + ", \"number\": \"ARC001\", \"name\": \"Alice\"}]}",
                Feature.OrderedField));
        // Fixed, distinct record ids let each action lookup find only the rows of its own case.
        long failedRecord = 4_200_000_000_011L;
        long revisedRecord = 4_200_000_000_012L;

        publish("{\"success\": false, \"msg\": \"refused\", \"data\": {\"recordId\": " + failedRecord + ", \"personId\": "
                + PERSON + "}}");
        publish("{\"success\": true, \"msg\": \"\", \"data\": {\"recordId\": " + revisedRecord + ", \"personId\": "
                + PERSON + "}}");

        // A result with success false writes no action.
        assertEquals(0, actionsOf(failedRecord).length);
        DynamicObject[] actions = actionsOf(revisedRecord);
        assertEquals(1, actions.length);
        DynamicObject action = actions[0];
        assertEquals("MP20230826001101", action.getString("msgpubno"));
        assertEquals("1030", action.getString("actionid"));
        assertEquals("AliceAttachment revision", action.getString("msgtitle"));
        // The sender is the user of the current request context, the same one that published.
        assertEquals(RequestContext.get().getCurrUserId(), action.getLong("senderid"));
        // params is stored as a Base64 string of a serialized map, and recordId comes back as the
        // long that was published.
        Map<?, ?> params = (Map<?, ?>) SerializationUtils.deSerializeFromBase64(action.getString("params"));
        assertEquals(revisedRecord, params.get("recordId"));
    }

    @Test
    void aResultForAnUnknownPersonIsTitledByTheActionAloneAndOneWithoutItsFlagIsDropped() {
        TestData.seedBaseData();
        long unknownPersonRecord = 4_200_000_000_021L;
        long unflaggedRecord = 4_200_000_000_022L;
        // This result has no success key at all.
        String unflagged = "{\"msg\": \"\", \"data\": {\"recordId\": " + unflaggedRecord + ", \"personId\": "
                + PERSON + "}}";

        // This person id has no hrpi_person row, so the title holds only the action name.
        publish("{\"success\": true, \"msg\": \"\", \"data\": {\"recordId\": " + unknownPersonRecord
                + ", \"personId\": 4200000000099}}");
        publish(unflagged);

        assertEquals("Attachment revision", actionsOf(unknownPersonRecord)[0].getString("msgtitle"));
        assertEquals(0, actionsOf(unflaggedRecord).length);
        // The stored queue message is found by its exact body.
        DynamicObject message = new HRBaseServiceHelper("mq_message").loadDynamicObject(
                new QFilter("body", "=", unflagged));
        assertEquals("1", message.getString("status"), "a bad result is logged, never failed back to the queue");
    }

    private static void publish(String result) {
        // Results go to the same queue the revision service names as its callback, which is where
        // the consumer listens.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr",
                AttachRevisionServiceImpl.HRPI_ATTACHREVISION_QUEUE);
        try {
            publisher.publish(result);
        } finally {
            publisher.close();
        }
    }

    /**
     * In LIKE, "_" matches any single character, so recordId + "_%" finds msgnumber values that
     * start with the record id and have at least one more character.
     */
    private static DynamicObject[] actionsOf(long recordId) {
        return new HRBaseServiceHelper("mq_hraction").loadDynamicObjectArray(
                new QFilter[]{new QFilter("msgnumber", "like", recordId + "_%")});
    }
}
