/*
 * Drives the attachment-revision service against the revise configuration of hrpi_empposorgrel.
 * Each test first calls configureRevision to make the assignment's core fields revisable. It then
 * hires a person through Hires and passes a map built by revision() to handlerAttachRevision. The
 * first test follows the change record into mq_message and answers it through publish() on the
 * callback queue the record names. The other tests check dark positions, versions split at a new
 * end date, and the refusal messages read through refusal().
 */
package kd.hrmp.hrpi.business.domian.service.attachrevision.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Seeds;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * Attachment revision (attachRevisionService): the revisable fields of an entity from its revise
 * configuration, and an assignment revised in place in its core fields, up to the change record
 * sent to the change-record queue and the answer that comes back on the callback queue.
 */
class AttachRevisionServiceImplTest {

    private static final String ASSIGNMENT = "hrpi_empposorgrel";

    private static final String CHANGE_RECORD_QUEUE = "hpfs_chgexternalrecord_queue";

    @Test
    void revisesAnAssignmentInPlaceAndSendsTheChangeRecord() {
        // Workplace is left out of the core fields, so the revision below can show that a non-core
        // field is ignored.
        configureRevision(ASSIGNMENT, "adminorg", "position", "stdposition", "job", "apositiontype", "enddate");
        Hire ann = Hires.hired("Ann Revised", "2023-01-01", Hires.ORG_RD, Hires.POS_RD_ENGINEER);
        long assignment = Hires.assignment(ann).getLong("id");

        // One core field (position) and one field not configured as core (workplace) are revised
        // together.
        Map<String, Object> result = HRPIServiceFactory.attachRevisionService.handlerAttachRevision(
                revision(assignment, "position", Hires.POS_RD_MANAGER, "workplace", 77L));

        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        // Every row with the assignment's boid is checked, not only the current one.
        for (DynamicObject row : new HRBaseServiceHelper(ASSIGNMENT).loadDynamicObjectArray(
                new QFilter[]{new QFilter("boid", "=", assignment)})) {
            assertEquals(Hires.POS_RD_MANAGER, row.getLong("position_id"));
            assertEquals(0L, row.getLong("workplace_id"), "not a core field");
        }
        // The department employment of the hire carries the new position as well.
        assertEquals(Hires.POS_RD_MANAGER, new HRBaseServiceHelper("hrpi_depemp")
                .loadDynamicObject(new QFilter("id", "=", ann.depemp)).getLong("position_id"));
        // The change record is picked out by its queue and by a body containing this hire's
        // depEmpId. That keeps records sent by other tests from matching.
        DynamicObject sent = new HRBaseServiceHelper("mq_message").loadDynamicObject(new QFilter[]{
                new QFilter("queue", "=", CHANGE_RECORD_QUEUE), new QFilter("body", "like", "%\"depEmpId\":" + ann.depemp + "%")});
        JSONObject record = JSON.parseObject(sent.getString("body"));
        // billNo is the assignment id as text, and dataRow lists the assignment under its entity
        // name with idAfter equal to that same id.
        assertEquals(String.valueOf(assignment), record.getString("billNo"));
        assertEquals(ann.person, record.getLongValue("personId"));
        assertEquals("1030", record.getString("actionId"));
        assertEquals(assignment, record.getJSONArray("dataRow").getJSONObject(0).getJSONArray(ASSIGNMENT)
                .getJSONObject(0).getLongValue("idAfter"));

        // A fresh id from the hpfs_chgrecord generator keeps the msgnumber lookup below unique to
        // this run.
        long recordId = ORM.create().genLongId("hpfs_chgrecord");
        // The answer goes to whatever callback queue the record named, so whichever consumer
        // listens there turns it into an mq_hraction row.
        publish(record.getString("resultCallBackQueue"), "{\"success\": true, \"msg\": \"\", \"data\": {\"recordId\": "
                + recordId + ", \"personId\": " + ann.person + "}}");

        // The title is the person's name followed directly by the action name, with no separator.
        // In LIKE, "_" matches any one character, so the filter finds msgnumber values that start
        // with the record id and have at least one more character.
        assertEquals("Ann RevisedAttachment revision", new HRBaseServiceHelper("mq_hraction").loadDynamicObject(
                new QFilter("msgnumber", "like", recordId + "_%")).getString("msgtitle"));
    }

    @Test
    void aNewStandardPositionGetsADarkPositionAndANewEndDateANewVersion() {
        configureRevision(ASSIGNMENT, "adminorg", "position", "stdposition", "job", "apositiontype", "enddate");
        Hire ben = Hires.hired("Ben Revised", "2023-02-01", Hires.ORG_HR, Hires.POS_HR);
        // A hand-seeded hrpi_emporgrelall row with an open end date gives that entity a row for
        // ben's depemp, so the new end date has something to split there.
        Seeds.load(JSON.parseObject("{\"hrpi_emporgrelall\": [{\"person\": " + ben.person + ", \"employee\": " + ben.employee
                + ", \"cmpemp\": " + ben.cmpemp + ", \"depemp\": " + ben.depemp + ", \"position\": \"HR specialist\", \"apositiontype\": \"1\","
                + " \"startdate\": \"2023-02-01\", \"enddate\": \"2999-12-31\", \"businessstatus\": \"1\"}]}",
                Feature.OrderedField));
        long assignment = Hires.assignment(ben).getLong("id");

        // Position type "0" with a new standard position and a later end date, and no position id;
        // the service has to make the position itself.
        Map<String, Object> result = HRPIServiceFactory.attachRevisionService.handlerAttachRevision(revision(assignment,
                "apositiontype", "0", "stdposition", Hires.STD_ENGINEER, "enddate", TestData.date("2030-06-30")));

        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        DynamicObject revised = Hires.assignment(ben);
        assertEquals("0", revised.getString("apositiontype"));
        assertEquals(Hires.STD_ENGINEER, revised.getLong("stdposition_id"));
        // The position the service made is stored both as the position and as the dark position.
        assertEquals(revised.getLong("position_id"), revised.getLong("darkposition_id"));
        DynamicObject darkPosition = new HRBaseServiceHelper("hbpm_positionhr")
                .loadDynamicObject(new QFilter("id", "=", revised.getLong("position_id")));
        assertTrue(darkPosition.getBoolean("isdarkposition"));
        assertEquals(ben.person, darkPosition.getLong("person_id"));
        // Each entity is paired with the filter that finds ben's rows in it: boid for the two
        // versioned entities, depemp for hrpi_emporgrelall.
        Map<String, QFilter> rowsOfBen = new LinkedHashMap<>();
        rowsOfBen.put(ASSIGNMENT, new QFilter("boid", "=", assignment));
        rowsOfBen.put("hrpi_depemp", new QFilter("boid", "=", ben.depemp));
        rowsOfBen.put("hrpi_emporgrelall", new QFilter("depemp", "=", ben.depemp));
        for (Map.Entry<String, QFilter> rows : rowsOfBen.entrySet()) {
            // Each entity must hold exactly one non-current row whose bsed is the new end date,
            // and that row's enddate must be the same date.
            DynamicObject[] fromEndDate = new HRBaseServiceHelper(rows.getKey()).loadDynamicObjectArray(new QFilter[]{
                    rows.getValue(), new QFilter("iscurrentversion", "=", Boolean.FALSE),
                    new QFilter("bsed", "=", TestData.date("2030-06-30"))});
            assertEquals(1, fromEndDate.length, rows.getKey());
            assertEquals(TestData.date("2030-06-30"), fromEndDate[0].getDate("enddate"), rows.getKey());
        }
    }

    @Test
    void aNewJobGetsADarkPositionAndNoStandardPosition() {
        configureRevision(ASSIGNMENT, "adminorg", "position", "stdposition", "job", "apositiontype", "enddate");
        Hire dee = Hires.hired("Dee Revised", "2023-04-01", Hires.ORG_HR, Hires.POS_HR);
        long assignment = Hires.assignment(dee).getLong("id");

        // Position type "2" with a job and neither a position nor a standard position.
        Map<String, Object> result = HRPIServiceFactory.attachRevisionService.handlerAttachRevision(
                revision(assignment, "apositiontype", "2", "job", Hires.JOB_ENGINEER));

        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        DynamicObject revised = Hires.assignment(dee);
        assertEquals(Hires.JOB_ENGINEER, revised.getLong("job_id"));
        // An empty standard position reads back as 0.
        assertEquals(0L, revised.getLong("stdposition_id"));
        assertEquals(revised.getLong("position_id"), revised.getLong("darkposition_id"));
    }

    @Test
    void readsTheRevisableFieldsAndRefusesWhatItCannotRevise() {
        // A made-up entity number with a fresh id gives a meta row that exists only for this test.
        String entity = "hrpi_revtest" + ORM.create().genLongId("bos_entitymeta");
        // With no core fields, the configuration gets only the description entry of type "0".
        configureRevision(entity);
        configureRevision(ASSIGNMENT, "adminorg", "position", "stdposition", "job", "apositiontype", "enddate");
        Hire cy = Hires.hired("Cy Revised", "2023-03-01", Hires.ORG_RD, Hires.POS_RD_ENGINEER);
        long assignment = Hires.assignment(cy).getLong("id");

        Map<String, Object> fields = HRPIServiceFactory.attachRevisionService.getFieldsFromReviseConfig(
                Collections.singletonMap("entityName", entity));

        // data maps each field type to its field tags; here only type "0" with description.
        assertEquals(Collections.singletonMap("0", Collections.singletonList("description")), fields.get("data"));
        // The refusals, in order, are for: an empty parameter map, an entity without meta, an
        // entity other than the assignment, a standard position sent without a position, and type
        // "2" with a position but no standard position or job.
        assertEquals("param is empty", refusal(HRPIServiceFactory.attachRevisionService.getFieldsFromReviseConfig(
                Collections.emptyMap())));
        assertEquals("entityMetaDy is null", refusal(HRPIServiceFactory.attachRevisionService.getFieldsFromReviseConfig(
                Collections.singletonMap("entityName", "hrpi_nosuchentity"))));
        assertEquals("not support type", refusal(HRPIServiceFactory.attachRevisionService.handlerAttachRevision(
                Collections.singletonMap("entityName", entity))));
        assertEquals("position can not empty", refusal(HRPIServiceFactory.attachRevisionService.handlerAttachRevision(
                revision(assignment, "stdposition", Hires.STD_ENGINEER))));
        assertEquals("stdposition or job can not empty", refusal(HRPIServiceFactory.attachRevisionService
                .handlerAttachRevision(revision(assignment, "apositiontype", "2", "position", Hires.POS_RD_MANAGER))));
        // None of the refused revisions changed the assignment's position.
        assertEquals(Hires.POS_RD_ENGINEER, Hires.assignment(cy).getLong("position_id"));
    }

    /**
     * Makes the entity's core fields revisable (and its description, a system field); a field
     * already configured stays as it is.
     */
    private static void configureRevision(String entity, String... coreFields) {
        HRBaseServiceHelper metas = new HRBaseServiceHelper("bos_entitymeta");
        // An enabled meta is looked up by number, and one is created when missing, so a made-up
        // entity also gets a meta id.
        DynamicObject meta = metas.loadDynamicObject(new QFilter[]{new QFilter("number", "=", entity),
                new QFilter("enabled", "=", Boolean.TRUE)});
        if (meta == null) {
            meta = metas.generateEmptyDynamicObject();
            meta.set("number", entity);
            meta.set("enabled", Boolean.TRUE);
            metas.saveOne(meta);
        }
        HRBaseServiceHelper configs = new HRBaseServiceHelper("hrpi_attachrevisecon");
        // One configuration row is kept per entity meta and reused when present, so repeated calls
        // across tests add to it instead of creating new ones.
        DynamicObject config = configs.loadDynamicObject(new QFilter("entitymeta", "=", meta.getLong("id")));
        if (config == null) {
            config = configs.generateEmptyDynamicObject();
            config.set("entitymeta", meta.getLong("id"));
        }
        DynamicObjectCollection entries = config.getDynamicObjectCollection("entryentity");
        // description gets type "0" and each core field type "1"; for example, coreFields
        // {"position"} gives {description=0, position=1}.
        Map<String, String> types = new HashMap<>();
        types.put("description", "0");
        for (String field : coreFields) {
            types.put(field, "1");
        }
        // Tags already present are dropped from the map, so an existing entry keeps its type and
        // status and no tag is added twice.
        for (DynamicObject entry : entries) {
            types.remove(entry.getString("fieldtag"));
        }
        for (Map.Entry<String, String> type : types.entrySet()) {
            DynamicObject entry = entries.addNew();
            entry.set("fieldtag", type.getKey());
            entry.set("fieldtype", type.getValue());
            entry.set("datastatus", "1");
        }
        configs.saveOne(config);
    }

    /**
     * fieldValues alternates name and value, so ("position", POS_RD_MANAGER, "workplace", 77L)
     * gives {position=POS_RD_MANAGER, workplace=77}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException. The entity
     * name is always the assignment.
     */
    private static Map<String, Object> revision(long assignment, Object... fieldValues) {
        Map<String, Object> reviseData = new HashMap<>();
        for (int i = 0; i < fieldValues.length; i += 2) {
            reviseData.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        Map<String, Object> revision = new HashMap<>();
        revision.put("entityName", ASSIGNMENT);
        revision.put("id", assignment);
        revision.put("revisedata", reviseData);
        return revision;
    }

    /**
     * Fails the test unless success is FALSE, then returns the message for the caller to compare.
     */
    private static Object refusal(Map<String, Object> result) {
        assertEquals(Boolean.FALSE, result.get("success"), result::toString);
        return result.get("message");
    }

    private static void publish(String queue, String message) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr", queue);
        // The publisher is closed in finally, so it is released even when publish throws.
        try {
            publisher.publish(message);
        } finally {
            publisher.close();
        }
    }
}
