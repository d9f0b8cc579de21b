package kd.hrmp.hrpi.business.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.init.cmp.HRPIOnboardCmpInitServiceImpl;
import kd.hrmp.hrpi.business.init.cmp.HRPIQuitCmpInitServiceImpl;
import kd.hrmp.hrpi.business.init.emp.HRPIEmpEntInitServiceImpl;
import kd.hrmp.hrpi.business.init.person.HRPIQuitPersonInitServiceImpl;
import kd.hrmp.hrpi.business.init.personemp.HRPIQuitPersonEmpInitServiceImpl;

/**
 * Test support: init batches sent as the init center sends them, a JSON message on the init queue
 * that the module's consumer takes, and the outcomes the init center records for the batch and for
 * each of its rows. Batch numbers, task ids, row ids and business numbers are new for each use, as
 * all tests of a run share one store.
 */
final class InitCenter {

    static final String QUEUE = "kd.hrmp.hrpi.init.queue";

    /**
     * The fields of the person batch beyond the person's own: the person batch carries the
     * person's properties, contact and region as well.
     */
    static final String[] PERSON_JOINS = {"hrpi_pernontsprop", "hrpi_percontact", "hrpi_perregion", "hrpi_pertsprop"};

    private InitCenter() {
    }

    /**
     * A number no other row of the run has.
     */
    static String unique(String prefix) {
        return prefix + ORM.create().genLongId("initcenter_row");
    }

    /**
     * A new exec task id.
     */
    static long task() {
        return ORM.create().genLongId("initcenter_batch");
    }

    /**
     * A row of a batch from name/value pairs.
     */
    static Map<String, Object> row(Object... nameValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            row.put((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    /**
     * Rows of the entity that the batch wrote, current versions only, with the selected fields.
     */
    static DynamicObject[] written(String entityNumber, String fields, Batch batch) {
        return new HRBaseServiceHelper(entityNumber).query(fields, new QFilter[]{
                new QFilter("initbatch", "=", batch.number), new QFilter("iscurrentversion", "=", "1")}, "id");
    }

    /**
     * The current versions of the entity's records whose field has the value, with the selected
     * fields, oldest first.
     */
    static DynamicObject[] current(String entityNumber, String fields, String field, Object value) {
        return new HRBaseServiceHelper(entityNumber).query(fields, new QFilter[]{
                new QFilter(field, "=", value), new QFilter("iscurrentversion", "=", "1")}, "id");
    }

    /**
     * A batch of the init service over rows of the entity, in the exec task; the status and
     * rollback steps work on the target entity.
     */
    static Batch batch(Class<?> service, String entityNumber, String targetEntity, long task) {
        return new Batch(service, entityNumber, targetEntity, task);
    }

    /**
     * Persons, one for each number made from the prefix, written by a person batch of the task and
     * taken into effect. (The person batch of joiners stops at the licence check, so they come from
     * the person batch of leavers, which writes the same person records.)
     *
     * @return the persons' numbers
     */
    static String[] persons(long task, String prefix, int count) {
        TestData.seedBaseData();
        String[] numbers = new String[count];
        List<Map<String, Object>> persons = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            numbers[i] = unique(prefix);
            persons.add(row("number", numbers[i], "name", "Person " + numbers[i], "birthday", "1990-01-01"));
        }
        batch(HRPIQuitPersonInitServiceImpl.class, "hrpi_person", "hrpi_pernontsprop", task).join(PERSON_JOINS)
                .save(persons).expectDone().changeSuccessStatus();
        return numbers;
    }

    /**
     * Employees in service from the start date for the persons, their employee numbers being the
     * persons' numbers, written by an employee batch of the task and taken into effect.
     */
    static void employ(long task, String startDate, String... numbers) {
        List<Map<String, Object>> employees = new ArrayList<>();
        for (String number : numbers) {
            employees.add(row("empnumber", number, "laborreltype", "1010_S", "laborrelstatus", "1010_S",
                    "startdate", startDate));
        }
        batch(HRPIEmpEntInitServiceImpl.class, "hrpi_empentrel_init", "hrpi_empentrel", task)
                .save(employees).expectDone().changeSuccessStatus();
    }

    /**
     * Employees in service from the start date with open primary managing scopes, their persons,
     * employees and scopes written by batches of the task and taken into effect.
     *
     * @return the employee numbers, which are the persons' numbers too
     */
    static String[] hire(long task, String startDate, String prefix, int count) {
        String[] numbers = persons(task, prefix, count);
        employ(task, startDate, numbers);
        List<Map<String, Object>> scopes = new ArrayList<>();
        for (String number : numbers) {
            scopes.add(row("empnumber", number, "isprimaryscope", true, "startdate", startDate,
                    "enddate", "2999-12-31"));
        }
        batch(HRPIOnboardCmpInitServiceImpl.class, "hrpi_managingscope_init", "hrpi_managingscope", task)
                .save(scopes).expectDone().changeSuccessStatus();
        return numbers;
    }

    /**
     * Employees who left: in service from the start date to the end date, their persons and
     * employees from the task's batch of leaving persons with employees, their primary managing
     * scopes from its batch of leavers' scopes, both taken into effect.
     *
     * @return the employee numbers, which are the persons' numbers too
     */
    static String[] leavers(long task, String startDate, String endDate, String prefix, int count) {
        TestData.seedBaseData();
        String[] numbers = new String[count];
        List<Map<String, Object>> persons = new ArrayList<>();
        List<Map<String, Object>> scopes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            numbers[i] = unique(prefix);
            persons.add(row("number", numbers[i], "name", "Person " + numbers[i], "laborreltype", "1010_S",
                    "laborrelstatus", "1020_S", "startdate", startDate, "enddate", endDate));
            scopes.add(row("empnumber", numbers[i], "isprimaryscope", true, "startdate", startDate,
                    "enddate", endDate));
        }
        batch(HRPIQuitPersonEmpInitServiceImpl.class, "hrpi_personemp_init", "hrpi_pernontsprop", task)
                .save(persons).expectDone().changeSuccessStatus();
        batch(HRPIQuitCmpInitServiceImpl.class, "hrpi_quitmanagescope_init", "hrpi_managingscope", task)
                .save(scopes).expectDone().changeSuccessStatus();
        return numbers;
    }

    /**
     * One batch: each step is a message published to the init queue.
     */
    static final class Batch {

        final long number;

        final long task;

        private final Map<String, Object> base = new LinkedHashMap<>();

        private final List<Long> rowIds = new ArrayList<>();

        private Batch(Class<?> service, String entityNumber, String targetEntity, long task) {
            this.number = ORM.create().genLongId("initcenter_batch");
            this.task = task;
            base.put("service", service.getName());
            base.put("entityNumber", entityNumber);
            base.put("targetEntity", targetEntity);
            base.put("batchNumber", number);
            base.put("execTaskId", task);
        }

        /**
         * Further entities whose fields the rows carry.
         */
        Batch join(String... entities) {
            base.put("joinEntities", Arrays.asList(entities));
            return this;
        }

        /**
         * The init center skips the service's business checks when it saves the batch.
         */
        Batch skipChecks() {
            Map<String, Object> other = new LinkedHashMap<>();
            other.put("common$skip.biz.validate", true);
            base.put("other", other);
            return this;
        }

        /**
         * Saves the rows; each gets a new row id, in order. The rows of the last validate or save
         * are those {@link #row(int)} reads.
         */
        Batch save(List<Map<String, Object>> rows) {
            return rowStep("save", rows);
        }

        @SafeVarargs
        final Batch save(Map<String, Object>... rows) {
            return save(Arrays.asList(rows));
        }

        @SafeVarargs
        final Batch validate(Map<String, Object>... rows) {
            return rowStep("validate", Arrays.asList(rows));
        }

        /**
         * The batch has succeeded: its data moves from init status "1" (in progress) to "2".
         */
        Batch changeSuccessStatus() {
            Map<String, Object> message = new LinkedHashMap<>(base);
            message.put("step", "changeSuccessStatus");
            message.put("sourceStatus", "1");
            publish(message);
            return expectDone();
        }

        Batch rollbackAll() {
            Map<String, Object> message = new LinkedHashMap<>(base);
            message.put("step", "rollbackAll");
            publish(message);
            return this;
        }

        private Batch rowStep(String step, List<Map<String, Object>> rows) {
            rowIds.clear();
            List<Map<String, Object>> given = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                Map<String, Object> withId = new LinkedHashMap<>();
                long id = ORM.create().genLongId("initcenter_row");
                withId.put("id", id);
                withId.putAll(row);
                rowIds.add(id);
                given.add(withId);
            }
            Map<String, Object> message = new LinkedHashMap<>(base);
            message.put("step", step);
            message.put("rows", given);
            publish(message);
            return this;
        }

        /**
         * Fails unless the last step of the batch is done, naming the batch's message and its
         * rows' messages.
         */
        Batch expectDone() {
            DynamicObject outcome = outcome();
            if (!"done".equals(outcome.getString("state"))) {
                throw new AssertionError(String.format("batch %s %s: %s %s", base.get("service"),
                        outcome.getString("laststep"), outcome.getString("message"), rowMessages()));
            }
            return this;
        }

        /**
         * The init center's record of the batch.
         */
        DynamicObject outcome() {
            return new HRBaseServiceHelper("initcenter_batch").loadDynamicObject(new QFilter("batchnumber", "=", number));
        }

        String state() {
            return outcome().getString("state");
        }

        String message() {
            return outcome().getString("message");
        }

        /**
         * The init center's record of the row sent at the position (0 first).
         */
        DynamicObject row(int index) {
            return new HRBaseServiceHelper("initcenter_row").loadSingle(rowIds.get(index));
        }

        String rowState(int index) {
            return row(index).getString("state");
        }

        String rowMessage(int index) {
            return row(index).getString("message");
        }

        private List<String> rowMessages() {
            List<String> messages = new ArrayList<>();
            for (int i = 0; i < rowIds.size(); i++) {
                messages.add(rowState(i) + ": " + rowMessage(i));
            }
            return messages;
        }
    }

    private static void publish(Map<String, Object> message) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr", QUEUE);
        try {
            publisher.publish(JSON.toJSONString(message));
        } finally {
            publisher.close();
        }
    }
}
