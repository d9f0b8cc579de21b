package kd.hrmp.hrpi.business.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.launcher.Seeds;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.privacy.rule.IPrivacyRule;

/**
 * Persons due for anonymisation, published to the privacy queue, reach the consumer registered on
 * it: the fields that the privacy relation of the application names are overwritten by the rule's
 * value for those persons only, and their anonymisations are marked completed.
 */
class DuePersonConsumerTest {

    private static final String DUE_PERSON_QUEUE = "kd.hrmp.hrpi.privacy.dueperson.queue";

    private static final long DUE_PERSON = 4_500_000_000_001L;

    private static final long OTHER_PERSON = 4_500_000_000_002L;

    private static final long DUE_CONTACT = 4_500_000_000_011L;

    private static final long OTHER_CONTACT = 4_500_000_000_012L;

    private static final long EXECUTION = 4_500_000_000_051L;

    @Test
    void duePersonsFieldsAreAnonymisedByTheConfiguredRuleAndMarkedCompleted() {
        Seeds.load(JSON.parseObject("{"
                + "\"hrpi_person\": [{\"id\": " + DUE_PERSON + ", \"number\": \"PRV001\", \"name\": \"Due\"},"
                + " {\"id\": " + OTHER_PERSON + ", \"number\": \"PRV002\", \"name\": \"Other\"}],"
                + "\"hrpi_percontact\": [{\"id\": " + DUE_CONTACT + ", \"person\": " + DUE_PERSON + ", \"phone\": \"13800000001\"},"
                + " {\"id\": " + OTHER_CONTACT + ", \"person\": " + OTHER_PERSON + ", \"phone\": \"13800000002\"}],"
                + "\"bos_entitymeta\": [{\"id\": 4500000000021, \"number\": \"hrpi_percontact\"}],"
                + "\"hrcs_anonymousrule\": [{\"id\": 4500000000031, \"anonymoustype\": \"mask\", \"params\": \"***\","
                + " \"handleclass\": \"" + ParamsRule.class.getName() + "\"}],"
                + "\"hrcs_privacyrelation\": [{\"id\": 4500000000041, \"bizapp\": \"plt_hrpi\", \"datasubjectidtype\": \"personid\","
                + " \"anonymousid\": 4500000000031, \"entityentry\": [{\"entity\": 4500000000021, \"privacyfield\": \"phone\","
                + " \"personfield\": \"person\", \"personfieldtype\": \"personid\"}]}],"
                + "\"hrcs_privacyexec\": [{\"id\": " + EXECUTION + ", \"bizapp\": \"plt_hrpi\", \"datasubjectidtype\": \"personid\","
                + " \"datasubjectid\": \"" + DUE_PERSON + "\", \"execstatus\": \"0\"}]}", Feature.OrderedField));

        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr", DUE_PERSON_QUEUE);
        try {
            publisher.publish("{\"bizAppId\": \"plt_hrpi\", \"dataSubjectIdType\": \"personid\", \"dataSubjectIds\": ["
                    + DUE_PERSON + "]}");
        } finally {
            publisher.close();
        }

        assertEquals("***", phoneOf(DUE_CONTACT));
        assertEquals("13800000002", phoneOf(OTHER_CONTACT));
        assertEquals("1", new HRBaseServiceHelper("hrcs_privacyexec").loadSingle(EXECUTION).getString("execstatus"));
    }

    private static String phoneOf(long contactId) {
        return new HRBaseServiceHelper("hrpi_percontact").queryOriginalOne("phone",
                new QFilter[]{new QFilter("id", "=", contactId)}).getString("phone");
    }

    /**
     * A rule whose value is its parameter text.
     */
    public static class ParamsRule implements IPrivacyRule {

        @Override
        public Object getPrivacyRuleResult(String params, Object originalValue) {
            return params;
        }
    }
}
