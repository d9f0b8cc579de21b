/*
 * Sends a save step for two hrpi_person rows to the init queue as JSON. It then checks the
 * initcenter_batch and initcenter_row records kept for that batch number, and that hrpi_person
 * gained no rows. The checks run straight after publish returns, with no waiting, so the test
 * relies on the message being handled by then.
 */
package kd.hrmp.hrpi.business.init.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;

/**
 * An onboarding batch of persons sent by the init center stops at the licence check: the licence
 * server refuses the task's head count, so the whole batch fails with the module's message and no
 * person is written.
 */
class HRPIOnboardPersonInitServiceImplTest {

    private static final String INIT_QUEUE = "kd.hrmp.hrpi.init.queue";

    /**
     * Expected as the start of the batch message and as the whole of each row's message.
     */
    private static final String LICENCE_EXCEEDED = "\u672c\u6b21\u521d\u59cb\u5316\u4eba\u5458\u6570\u91cf\u5df2\u8d85\u51fa\u8bb8\u53ef\u6570\u91cf\uff0c\u8bf7\u68c0\u67e5\u3002";

    @Test
    void licenceRefusalFailsTheWholeOnboardBatch() {
        TestData.seedBaseData();
        // Links the published message to the initcenter_batch and initcenter_row records queried
        // below.
        long batchNumber = 4_300_001L;
        publishInit("{\"service\": \"" + HRPIOnboardPersonInitServiceImpl.class.getName() + "\", \"step\": \"save\","
                + " \"entityNumber\": \"hrpi_person\", \"batchNumber\": " + batchNumber + ", \"execTaskId\": 4300001,"
                + " \"rows\": [{\"id\": 4300000000001, \"number\": \"LIC001\", \"name\": \"Lic One\"},"
                + " {\"id\": 4300000000002, \"number\": \"LIC002\", \"name\": \"Lic Two\"}]}");

        DynamicObject batch = new HRBaseServiceHelper("initcenter_batch")
                .loadDynamicObject(new QFilter("batchnumber", "=", batchNumber));
        assertEquals("failed", batch.getString("state"));
        // The batch message only has to start with the licence text, but each row's message must
        // equal it exactly.
        assertTrue(batch.getString("message").startsWith(LICENCE_EXCEEDED), batch.getString("message"));
        // A failed count of 2 matches the two rows sent.
        assertEquals(2, batch.getInt("failed"));
        for (DynamicObject row : new HRBaseServiceHelper("initcenter_row").loadDynamicObjectArray(
                new QFilter[]{new QFilter("batchnumber", "=", batchNumber)})) {
            assertEquals("failed", row.getString("state"));
            assertEquals(LICENCE_EXCEEDED, row.getString("message"));
        }
        // Neither number reached hrpi_person.
        assertEquals(0, new HRBaseServiceHelper("hrpi_person").loadDynamicObjectArray(
                new QFilter[]{new QFilter("number", "in", new String[]{"LIC001", "LIC002"})}).length);
    }

    private static void publishInit(String message) {
        // Closed in finally, so the publisher is released even when publish throws.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr", INIT_QUEUE);
        try {
            publisher.publish(message);
        } finally {
            publisher.close();
        }
    }
}
