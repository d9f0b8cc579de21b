/*
 * Sends rows through the init message queue to the onboarding init service's validate step: two
 * rows in one batch and one in another, both under the same exec task. It then checks
 * initService's row count for the exec task and its licence check on that count. It also checks
 * the message stored on the second batch, comparing only the first line of that text.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.init.person.HRPIOnboardPersonInitServiceImpl;

/**
 * The init checks of initService: the rows an exec task holds over all its batches, and the
 * licence check on that count, which the licence server refuses.
 */
class InitCommonServiceImplTest {

    /**
     * Expected first line of the second batch's message; any lines after it are not checked.
     */
    private static final String LICENCE_EXCEEDED = "\u672c\u6b21\u521d\u59cb\u5316\u4eba\u5458\u6570\u91cf\u5df2\u8d85\u51fa\u8bb8\u53ef\u6570\u91cf\uff0c\u8bf7\u68c0\u67e5\u3002";

    @Test
    void countsTheRowsOfAnExecTaskAndTheLicenceRefusesThem() {
        TestData.seedBaseData();
        long execTask = ORM.create().genLongId("initcenter_batch");
        long firstBatch = ORM.create().genLongId("initcenter_batch");
        long secondBatch = ORM.create().genLongId("initcenter_batch");

        validate(execTask, firstBatch, "{\"id\": 1, \"number\": \"ICS001\", \"name\": \"Ida Init\"},"
                + " {\"id\": 2, \"number\": \"ICS002\", \"name\": \"Jon Init\"}");
        validate(execTask, secondBatch, "{\"id\": 3, \"number\": \"ICS003\", \"name\": \"Kay Init\"}");

        assertEquals(Long.valueOf(3L), HRPIServiceFactory.initService.countByExecTaskId(execTask));
        // An exec task id with no batches is expected to count zero rather than fail.
        assertEquals(Long.valueOf(0L), HRPIServiceFactory.initService.countByExecTaskId(execTask + 1));
        // The licence check is expected to refuse a count of three.
        assertFalse(HRPIServiceFactory.initService.hasEnoughLicense(3L));
        String message = new HRBaseServiceHelper("initcenter_batch")
                .loadDynamicObject(new QFilter("batchnumber", "=", secondBatch)).getString("message");
        assertEquals(LICENCE_EXCEEDED, message.split("\n")[0]);
    }

    /**
     * Sends the rows to the onboarding init service's validate step, as the init center does.
     */
    private static void validate(long execTask, long batch, String rows) {
        // Publishes one JSON message naming the service class, step, entity, batch, exec task and
        // rows; the rows string is placed between brackets, so callers pass comma-separated JSON
        // objects.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr", "kd.hrmp.hrpi.init.queue");
        try {
            publisher.publish("{\"service\": \"" + HRPIOnboardPersonInitServiceImpl.class.getName() + "\","
                    + " \"step\": \"validate\", \"entityNumber\": \"hrpi_person\", \"batchNumber\": " + batch + ","
                    + " \"execTaskId\": " + execTask + ", \"rows\": [" + rows + "]}");
        } finally {
            // Closing in finally releases the publisher even when publish throws.
            publisher.close();
        }
    }
}
