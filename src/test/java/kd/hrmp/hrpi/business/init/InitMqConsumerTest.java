package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.person.HRPIQuitPersonInitServiceImpl;

/**
 * The module's consumer of the init queue takes the init center's messages and hands each
 * batch to the init service it names (every other test of the init services runs through it).
 */
class InitMqConsumerTest {

    @Test
    void theInitQueueDeliversBatchesToTheModulesConsumer() {
        TestData.seedBaseData();
        Batch batch = batch(HRPIQuitPersonInitServiceImpl.class, "hrpi_person", "hrpi_pernontsprop", task())
                .join(InitCenter.PERSON_JOINS).save(row("number", unique("MQ"), "name", "Queued")).expectDone();

        DynamicObject[] messages = new HRBaseServiceHelper("mq_message").query("queue,consumer,status",
                new QFilter[]{new QFilter("body", "like", "%\"batchNumber\":" + batch.number + ",%")});
        assertEquals(1, messages.length);
        assertEquals(InitCenter.QUEUE, messages[0].getString("queue"));
        assertEquals(HRPIInitMqConsumer.class.getName(), messages[0].getString("consumer"));
        assertEquals("1", messages[0].getString("status"));
        assertEquals("saved", batch.rowState(0));
    }
}
