package kd.hrmp.hrpi.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.application.IApplyApplication;

/**
 * Test support: employees added through the module's own add-employee service, with the base
 * data of stubs/seed/base-data.json (company C01 with its HR and research departments and their
 * positions), who may leave and be hired again. Every hire has new ids, a new employee number and
 * a new phone, so a test asserts on its own rows only.
 */
public final class Hires {

    public static final long COMPANY = 3000000000001L;

    public static final long ORG_HR = 3000000000002L;

    public static final long ORG_RD = 3000000000003L;

    public static final long POS_RD_MANAGER = 3000000000201L;

    public static final long POS_RD_ENGINEER = 3000000000202L;

    public static final long POS_HR = 3000000000203L;

    public static final long STD_ENGINEER = 3000000000151L;

    public static final long JOB_ENGINEER = 3000000000101L;

    public static final long MALE = 1010L;

    public static final long FEMALE = 1020L;

    public static final long ON_THE_JOB = 1010L;

    public static final long LEFT = 1020L;

    public static final long FULL_TIME = 1010L;

    public static final long MAIN_POST = 1010L;

    public static final long PART_TIME_POST = 1020L;

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private Hires() {
    }

    /**
     * The ids and numbers of one hire, drawn as a caller of the add-employee service draws them.
     */
    public static final class Hire {

        public final String number;

        public final String name;

        public final String phone;

        /**
         * The person: for a rehire the one who left, as the add-employee service keeps them.
         */
        public final long person;

        public final long employee;

        public final long cmpemp;

        public final long depemp;

        private Hire(String name) {
            this(name, ORM.create().genLongId("hrpi_person"));
        }

        private Hire(String name, long person) {
            int sequence = SEQUENCE.incrementAndGet();
            this.number = String.format("HIRE%04d", sequence);
            this.name = name;
            this.phone = String.format("+86-1390810%04d", sequence);
            this.person = person;
            this.employee = ORM.create().genLongId("hrpi_employee");
            this.cmpemp = ORM.create().genLongId("hrpi_cmpemp");
            this.depemp = ORM.create().genLongId("hrpi_depemp");
        }
    }

    /**
     * A new hire, not yet added.
     */
    public static Hire hire(String name) {
        TestData.seedBaseData();
        return new Hire(name);
    }

    /**
     * The add-employee item of the hire: a full-time employee on the job since the start day,
     * in the company as the primary scope, on the position of the organisation as the main post.
     */
    public static Map<String, Object> item(Hire hire, String startDate, long org, long position) {
        Map<String, Object> empPosOrgRel = new HashMap<>();
        empPosOrgRel.put("isprimary", Boolean.TRUE);
        empPosOrgRel.put("startdate", TestData.date(startDate));
        empPosOrgRel.put("adminorg", org);
        empPosOrgRel.put("position", position);
        empPosOrgRel.put("postype", MAIN_POST);
        Map<String, Object> baseInfo = new HashMap<>();
        baseInfo.put("startdate", TestData.date(startDate));
        baseInfo.put("laborrelstatus", ON_THE_JOB);
        baseInfo.put("laborreltype", FULL_TIME);
        baseInfo.put("isprimaryscope", Boolean.TRUE);
        baseInfo.put("employee", hire.employee);
        baseInfo.put("cmpemp", hire.cmpemp);
        baseInfo.put("depemp", hire.depemp);
        baseInfo.put("empposorgrels", new ArrayList<>(Arrays.asList(empPosOrgRel)));
        Map<String, Object> nonTsProp = new HashMap<>();
        nonTsProp.put("gender", FEMALE);
        Map<String, Object> item = new HashMap<>();
        item.put("person", hire.person);
        item.put("number", hire.number);
        item.put("name", hire.name);
        item.put("phone", hire.phone);
        item.put("pernontsprop", nonTsProp);
        item.put("baseinfo", baseInfo);
        return item;
    }

    /**
     * The baseinfo map of an item.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> baseInfo(Map<String, Object> item) {
        return (Map<String, Object>) item.get("baseinfo");
    }

    /**
     * The first position entry of an item.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> empPosOrgRel(Map<String, Object> item) {
        return ((List<Map<String, Object>>) baseInfo(item).get("empposorgrels")).get(0);
    }

    /**
     * A new hire added on the job since the start day on the position of the organisation.
     */
    public static Hire hired(String name, String startDate, long org, long position) {
        Hire hire = hire(name);
        Map<String, Object> result = IApplyApplication.getInstance().addEmployee(list(item(hire, startDate, org, position)));
        assertEquals(Boolean.TRUE, result.get("success"), () -> "The hire failed: " + result);
        return hire;
    }

    /**
     * The person who left hired again under a new employee number since the start day.
     */
    public static Hire rehire(Hire leaver, String name, String startDate, long org, long position) {
        Hire hire = new Hire(name, leaver.person);
        Map<String, Object> item = item(hire, startDate, org, position);
        item.put("person", ORM.create().genLongId("hrpi_person"));
        item.put("oldperson", leaver.person);
        Map<String, Object> result = IApplyApplication.getInstance().addEmployee(list(item));
        assertEquals(Boolean.TRUE, result.get("success"), () -> "The rehire failed: " + result);
        return hire;
    }

    /**
     * Ends the employee's labour relation on the end day.
     */
    public static void leave(Hire hire, String endDate) {
        Map<String, Object> result = IApplyApplication.getInstance().saveEmpentrels(list(map("employee", hire.employee,
                "number", hire.number, "laborrelstatus", LEFT, "enddate", TestData.date(endDate))));
        assertEquals(Boolean.TRUE, result.get("success"), () -> "The leave failed: " + result);
    }

    /**
     * The current assignment record (hrpi_empposorgrel) of the hire.
     */
    public static DynamicObject assignment(Hire hire) {
        return new HRBaseServiceHelper("hrpi_empposorgrel").loadDynamicObject(new QFilter[]{
                new QFilter("depemp", "=", hire.depemp), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
    }

    /**
     * A mutable list of the items, as the services change what they are given.
     */
    @SafeVarargs
    public static List<Map<String, Object>> list(Map<String, Object>... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * A mutable map of the name/value pairs.
     */
    public static Map<String, Object> map(Object... nameValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    /**
     * The current rows of the entity whose field equals the value, in id order.
     */
    public static DynamicObject[] current(String entityNumber, String fields, String field, Object value) {
        return new HRBaseServiceHelper(entityNumber).queryOriginalArray(fields,
                new QFilter[]{new QFilter(field, "=", value), new QFilter("iscurrentversion", "=", Boolean.TRUE)},
                "id");
    }

    /**
     * The one current row of the entity whose field equals the value.
     */
    public static DynamicObject currentOne(String entityNumber, String fields, String field, Object value) {
        DynamicObject[] rows = current(entityNumber, fields, field, value);
        assertEquals(1, rows.length, () -> "Current " + entityNumber + " rows of " + field + " " + value);
        return rows[0];
    }

    /**
     * The check messages of the result by the item number they were reported for.
     */
    public static Map<Object, String> errors(Map<String, Object> result) {
        return errors(result, "id");
    }

    /**
     * The check messages of the result by the key they were reported with: "id" for the item
     * number, "depemp" for the assignment of an assignment item.
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, String> errors(Map<String, Object> result, String key) {
        Map<Object, String> errors = new HashMap<>();
        List<Map<String, Object>> infos = (List<Map<String, Object>>) result.get("errorInfoMsg");
        if (infos != null) {
            for (Map<String, Object> info : infos) {
                errors.put(info.get(key), (String) info.get("errMsg"));
            }
        }
        return errors;
    }
}
