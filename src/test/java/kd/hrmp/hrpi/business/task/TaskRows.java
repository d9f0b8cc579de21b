package kd.hrmp.hrpi.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;

/**
 * Test support for the scheduled tasks: rows saved as the module's own writes save them (plain
 * rows through HRBaseServiceHelper, versions through the history engine) and the state of the
 * schedule. Values are name/value pairs; a "yyyy-MM-dd" text given for a date field is that day.
 * Numbers are unique to the run.
 */
final class TaskRows {

    static final long COMPANY = 3000000000001L;

    static final long ORG_HR = 3000000000002L;

    static final long ORG_RD = 3000000000003L;

    static final long POSITION_RD = 3000000000202L;

    static final long POSITION_HR = 3000000000203L;

    static final long IN_SERVICE = 1010L;

    static final long LEFT = 1020L;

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
}
