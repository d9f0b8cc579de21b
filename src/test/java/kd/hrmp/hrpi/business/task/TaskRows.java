package kd.hrmp.hrpi.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.IApplyApplication;

/**
 * Test support for the scheduled tasks: rows saved as the module's own writes save them (plain
 * rows through HRBaseServiceHelper, versions through the history engine), employees added through
 * the module's add-employee service, and the state of the schedule. Values are name/value pairs;
 * a "yyyy-MM-dd" text given for a date field is that day. Numbers are unique to the run.
 */
final class TaskRows {

    static final long COMPANY = 3000000000001L;

    static final long ORG_HR = 3000000000002L;

    static final long ORG_RD = 3000000000003L;

    static final long POSITION_RD = 3000000000202L;

    static final long POSITION_HR = 3000000000203L;

    static final long IN_SERVICE = 1010L;

    static final long LEFT = 1020L;

    static final long FULL_TIME = 1010L;

    static final long LAW_ENTITY = 1010L;

    private TaskRows() {
    }

    /**
     * A number no other row of the run has.
     */
    static String unique(String prefix) {
        TestData.seedBaseData();
        return prefix + ORM.create().genLongId("hrpi_person");
    }

    /**
     * Saves a plain row of the entity and returns its id.
     */
    static long plain(String entityNumber, Object... nameValues) {
        return TestData.plain(entityNumber, nameValues);
    }

    /**
     * Saves a new business object of the entity through the history engine (init finished unless
     * given) and returns its id, the boid.
     */
    static long version(String entityNumber, Object... nameValues) {
        return TestData.version(TestData.row(entityNumber, nameValues));
    }


    /**
     * The stored rows of the entity that the filters select, in id order.
     */
    static DynamicObject[] rows(String entityNumber, QFilter... filters) {
        return new HRBaseServiceHelper(entityNumber).query(null, filters, "id");
    }

    /**
     * The current row of the business object.
     */
    static DynamicObject current(String entityNumber, long boid) {
        return new HRBaseServiceHelper(entityNumber).loadSingle(boid);
    }

    /**
     * The versions in effect, ended or to come of the business object, by start date.
     */
    static List<DynamicObject> versions(String entityNumber, long boid) {
        List<DynamicObject> versions = new ArrayList<>(Arrays.asList(rows(entityNumber, new QFilter("boid", "=", boid),
                new QFilter("iscurrentversion", "=", Boolean.FALSE),
                new QFilter("datastatus", "in", Arrays.asList("0", "1", "2")))));
        versions.sort((one, other) -> one.getDate("bsed").compareTo(other.getDate("bsed")));
        return versions;
    }

    /**
     * Whether the job (sch_job) or schedule (sch_schedule) of the platform id is still enabled.
     */
    static boolean enabled(String entityNumber, String number) {
        DynamicObject[] state = rows(entityNumber, new QFilter("number", "=", number));
        return state.length == 0 || state[0].getBoolean("enable");
    }

    /**
     * An employee added through the add-employee service, in service since the start day on the
     * position of the organisation as the primary assignment.
     */
    static Hire hire(String prefix, String startDate, long org, long position) {
        Hire hire = new Hire(unique(prefix));
        Map<String, Object> assignment = map("isprimary", Boolean.TRUE, "startdate", TestData.date(startDate),
                "adminorg", org, "position", position, "postype", 1010L);
        Map<String, Object> baseInfo = map("startdate", TestData.date(startDate), "laborrelstatus", IN_SERVICE,
                "laborreltype", FULL_TIME, "isprimaryscope", Boolean.TRUE, "employee", hire.employee,
                "cmpemp", hire.cmpemp, "depemp", hire.depemp,
                "empposorgrels", new ArrayList<>(Collections.singletonList(assignment)));
        Map<String, Object> item = map("person", hire.person, "number", hire.number, "name", hire.name,
                "phone", "+86-139" + hire.number.substring(hire.number.length() - 8),
                "pernontsprop", map("gender", 1020L), "baseinfo", baseInfo);
        Map<String, Object> result = IApplyApplication.getInstance()
                .addEmployee(new ArrayList<>(Collections.singletonList(item)));
        assertEquals(Boolean.TRUE, result.get("success"), () -> "The hire failed: " + result);
        return hire;
    }

    private static Map<String, Object> map(Object... nameValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    /**
     * The ids and number of an added employee.
     */
    static final class Hire {

        final String number;

        final String name;

        final long person = ORM.create().genLongId("hrpi_person");

        final long employee = ORM.create().genLongId("hrpi_employee");

        final long cmpemp = ORM.create().genLongId("hrpi_cmpemp");

        final long depemp = ORM.create().genLongId("hrpi_depemp");

        private Hire(String number) {
            this.number = number;
            this.name = "Name " + number;
        }
    }
}
