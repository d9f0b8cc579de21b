/*
 * Checks the consumer on the due-person privacy queue by seeding persons, contacts, entity
 * metadata, anonymisation rules, privacy relations and execution rows as JSON, then publishing a
 * message to the queue. A valid message has its listed subjects' configured fields replaced by the
 * relation's rule value, and their execution rows move from execstatus "0" to "1". Subjects not
 * named in the message, and fields under a rule of type "custom", keep their values. A message
 * with no subjects, or for an application without privacy relations, fails with an error recorded
 * on its queue row and completes nothing. The assertions read the data right after publishing,
 * with no waiting.
 */
package kd.hrmp.hrpi.business.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Seeds;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.privacy.rule.FixedValueRule;

/**
 * Persons due for anonymisation, published to the privacy queue, reach the consumer registered on
 * it: the fields that the privacy relation of the application names are overwritten by the rule's
 * value for those persons only, and their anonymisations are marked completed.
 */
class DuePersonConsumerTest {

    /**
     * Queue the consumer listens on, and the only queue publishDue writes to.
     */
    private static final String DUE_PERSON_QUEUE = "kd.hrmp.hrpi.privacy.dueperson.queue";

    /**
     * Fixed ids let the assertions load the seeded rows directly.
     */
    private static final long DUE_PERSON = 4_500_000_000_001L;

    private static final long OTHER_PERSON = 4_500_000_000_002L;

    private static final long DUE_CONTACT = 4_500_000_000_011L;

    private static final long OTHER_CONTACT = 4_500_000_000_012L;

    private static final long EXECUTION = 4_500_000_000_051L;

    @Test
    void duePersonsFieldsAreAnonymisedByTheConfiguredRuleAndMarkedCompleted() {
        // OrderedField keeps each JSON object's keys in the order written, so the seeds are handed
        // over as laid out here. Only the due person has an execution row waiting at execstatus
        // "0".
        Seeds.load(JSON.parseObject("{"
                + "\"hrpi_person\": [{\"id\": " + DUE_PERSON + ", \"number\": \"PRV001\", \"name\": \"Due\"},"
                + " {\"id\": " + OTHER_PERSON + ", \"number\": \"PRV002\", \"name\": \"Other\"}],"
                + "\"hrpi_percontact\": [{\"id\": " + DUE_CONTACT + ", \"person\": " + DUE_PERSON + ", \"phone\": \"13800000001\"},"
                + " {\"id\": " + OTHER_CONTACT + ", \"person\": " + OTHER_PERSON + ", \"phone\": \"13800000002\"}],"
                + "\"bos_entitymeta\": [{\"id\": 4500000000021, \"number\": \"hrpi_percontact\"}],"
                + "\"hrcs_anonymousrule\": [{\"id\": 4500000000031, \"anonymoustype\": \"mask\", \"params\": \"***\","
                + " \"handleclass\": \"" + FixedValueRule.class.getName() + "\"}],"
                + "\"hrcs_privacyrelation\": [{\"id\": 4500000000041, \"bizapp\": \"plt_hrpi\", \"datasubjectidtype\": \"personid\","
                + " \"anonymousid\": 4500000000031, \"entityentry\": [{\"entity\": 4500000000021, \"privacyfield\": \"phone\","
                + " \"personfield\": \"person\", \"personfieldtype\": \"personid\"}]}],"
                + "\"hrcs_privacyexec\": [{\"id\": " + EXECUTION + ", \"bizapp\": \"plt_hrpi\", \"datasubjectidtype\": \"personid\","
                + " \"datasubjectid\": \"" + DUE_PERSON + "\", \"execstatus\": \"0\"}]}", Feature.OrderedField));

        // Only the due person is named, so the other person's contact must keep its phone.
        publishDue("{\"bizAppId\": \"plt_hrpi\", \"dataSubjectIdType\": \"personid\", \"dataSubjectIds\": ["
                + DUE_PERSON + "]}");

        assertEquals("***", phoneOf(DUE_CONTACT));
        assertEquals("13800000002", phoneOf(OTHER_CONTACT));
        assertEquals("1", new HRBaseServiceHelper("hrcs_privacyexec").loadSingle(EXECUTION).getString("execstatus"));
    }

    @Test
    void oneRuleCoversEveryConfiguredEntityOfEachSubjectWhileCustomRulesAreLeftToThemselves() {
        // Ann and Ben are named in the message and Cid is not. All three have contacts and waiting
        // execution rows, and Ann and Cid also have addresses.
        long ann = 7_181_000_000_001L;
        long ben = 7_181_000_000_002L;
        long cid = 7_181_000_000_003L;
        // The first relation applies the "fixed" rule to phone and addressinfo. The second applies
        // the "custom" rule to peremail.
        Seeds.load(JSON.parseObject("{"
                + "\"hrpi_percontact\": [" + contact(7_181_000_000_011L, ann) + ", " + contact(7_181_000_000_012L, ben)
                + ", " + contact(7_181_000_000_013L, cid) + "],"
                + "\"hrpi_peraddress\": [{\"id\": 7181000000021, \"person\": " + ann + ", \"addressinfo\": \"1 Main St\"},"
                + " {\"id\": 7181000000023, \"person\": " + cid + ", \"addressinfo\": \"3 Main St\"}],"
                + "\"bos_entitymeta\": [{\"id\": 7181000000031, \"number\": \"hrpi_percontact\"},"
                + " {\"id\": 7181000000032, \"number\": \"hrpi_peraddress\"}],"
                + "\"hrcs_anonymousrule\": [{\"id\": 7181000000041, \"anonymoustype\": \"fixed\", \"params\": \"***\","
                + " \"handleclass\": \"" + FixedValueRule.class.getName() + "\"},"
                + " {\"id\": 7181000000042, \"anonymoustype\": \"custom\", \"params\": \"gone\","
                + " \"handleclass\": \"" + FixedValueRule.class.getName() + "\"}],"
                + "\"hrcs_privacyrelation\": [{\"id\": 7181000000051, \"bizapp\": \"plt_j81\", \"datasubjectidtype\": \"personid\","
                + " \"anonymousid\": 7181000000041, \"entityentry\": [" + entry(7_181_000_000_031L, "phone") + ", "
                + entry(7_181_000_000_032L, "addressinfo") + "]},"
                + " {\"id\": 7181000000052, \"bizapp\": \"plt_j81\", \"datasubjectidtype\": \"personid\","
                + " \"anonymousid\": 7181000000042, \"entityentry\": [" + entry(7_181_000_000_031L, "peremail") + "]}],"
                + "\"hrcs_privacyexec\": [" + execution(7_181_000_000_061L, ann) + ", " + execution(7_181_000_000_062L, ben)
                + ", " + execution(7_181_000_000_063L, cid) + "]}", Feature.OrderedField));

        publishDue("{\"bizAppId\": \"plt_j81\", \"dataSubjectIdType\": \"personid\", \"dataSubjectIds\": [" + ann + ", "
                + ben + "]}");

        assertEquals("***", phoneOf(7_181_000_000_011L));
        assertEquals("***", phoneOf(7_181_000_000_012L));
        assertEquals("***", new HRBaseServiceHelper("hrpi_peraddress").loadSingle(7_181_000_000_021L).getString("addressinfo"));
        // The peremail under the custom rule is expected to keep its seeded value.
        assertEquals("p@example.com", new HRBaseServiceHelper("hrpi_percontact").loadSingle(7_181_000_000_011L)
                .getString("peremail"), "a custom rule anonymises by itself");
        // Cid was not in the message, so his phone and address stay as seeded and his execution
        // stays at "0".
        assertEquals("13800000003", phoneOf(7_181_000_000_013L));
        assertEquals("3 Main St", new HRBaseServiceHelper("hrpi_peraddress").loadSingle(7_181_000_000_023L).getString("addressinfo"));
        assertEquals("1", statusOf(7_181_000_000_061L));
        assertEquals("1", statusOf(7_181_000_000_062L));
        assertEquals("0", statusOf(7_181_000_000_063L));
    }

    @Test
    void aMessageWithoutSubjectsOrForAnApplicationWithoutPrivacyRelationsFailsAndCompletesNothing() {
        long person = 7_181_000_000_101L;
        Seeds.load(JSON.parseObject("{\"hrcs_privacyexec\": [{\"id\": 7181000000111, \"bizapp\": \"plt_j81none\","
                + " \"datasubjectidtype\": \"personid\", \"datasubjectid\": \"" + person + "\", \"execstatus\": \"0\"}]}",
                Feature.OrderedField));
        // Both messages name the application with no privacy relations. The first also has an
        // empty subject list.
        String withoutSubjects = "{\"bizAppId\": \"plt_j81none\", \"dataSubjectIdType\": \"personid\", \"dataSubjectIds\": []}";
        String withoutRelations = "{\"bizAppId\": \"plt_j81none\", \"dataSubjectIdType\": \"personid\", \"dataSubjectIds\": ["
                + person + "]}";

        publishDue(withoutSubjects);
        publishDue(withoutRelations);

        // The empty subject list fails before the relation lookup does, and the execution row
        // stays at "0".
        assertEquals("java.lang.RuntimeException: message is invalid!", failureOf(withoutSubjects));
        assertEquals("java.lang.RuntimeException: getPrivacyRelation return null!", failureOf(withoutRelations));
        assertEquals("0", statusOf(7_181_000_000_111L));
    }

    /**
     * The phone ends with the id's last digit. For example, 7_181_000_000_013 % 10 = 3 gives
     * "13800000003", the value asserted for Cid.
     */
    private static String contact(long id, long person) {
        return "{\"id\": " + id + ", \"person\": " + person + ", \"phone\": \"1380000000" + (id % 10)
                + "\", \"peremail\": \"p@example.com\"}";
    }

    /**
     * One entity entry of a relation: the metadata id of the entity, the field to anonymise, and
     * the field that holds the person id.
     */
    private static String entry(long entityMeta, String field) {
        return "{\"entity\": " + entityMeta + ", \"privacyfield\": \"" + field + "\", \"personfield\": \"person\","
                + " \"personfieldtype\": \"personid\"}";
    }

    private static String execution(long id, long person) {
        return "{\"id\": " + id + ", \"bizapp\": \"plt_j81\", \"datasubjectidtype\": \"personid\", \"datasubjectid\": \""
                + person + "\", \"execstatus\": \"0\"}";
    }

    /**
     * The publisher is closed in finally, even when publishing fails.
     */
    private static void publishDue(String message) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr", DUE_PERSON_QUEUE);
        try {
            publisher.publish(message);
        } finally {
            publisher.close();
        }
    }

    private static String statusOf(long executionId) {
        return new HRBaseServiceHelper("hrcs_privacyexec").loadSingle(executionId).getString("execstatus");
    }

    /**
     * The error the message failed with on its queue.
     */
    private static String failureOf(String message) {
        // The queue row is found by its exact body, so each message text must be unique. Its
        // status must be "2" before its error text is returned.
        DynamicObject record = new HRBaseServiceHelper("mq_message").loadDynamicObject(new QFilter("body", "=", message));
        assertEquals("2", record.getString("status"));
        return record.getString("error");
    }

    private static String phoneOf(long contactId) {
        return new HRBaseServiceHelper("hrpi_percontact").queryOriginalOne("phone",
                new QFilter[]{new QFilter("id", "=", contactId)}).getString("phone");
    }
}
