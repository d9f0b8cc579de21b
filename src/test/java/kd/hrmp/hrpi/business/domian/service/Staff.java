package kd.hrmp.hrpi.business.domian.service;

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
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.IApplyApplication;

/**
 * Test support: employees hired, let go and hired again through the module's own services, on
 * the base data of stubs/seed/base-data.json. Every hire has new ids, a new employee number and a
 * new phone, so a test asserts on its own rows only.
 */
public final class Staff {

    public static final long ORG_HR = 3000000000002L;

    public static final long ORG_RD = 3000000000003L;

    public static final long POS_RD_MANAGER = 3000000000201L;

    public static final long POS_RD_ENGINEER = 3000000000202L;

    public static final long POS_HR = 3000000000203L;

    public static final long STD_ENGINEER = 3000000000151L;

    public static final long JOB_ENGINEER = 3000000000101L;

    private static final long ON_THE_JOB = 1010L;

    private static final long LEFT = 1020L;

    private static final long FULL_TIME = 1010L;

    private static final long MAIN_POST = 1010L;

    private static final long FEMALE = 1020L;

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private Staff() {
    }

    /**
     * The ids and the employee number of one hire.
     */
    public static final class Hire {

        public final String number;

        /**
         * The person: for a rehire the one who left, as the add-employee service keeps them.
         */
        public final long person;

        public final long employee;

        public final long cmpemp;

        public final long depemp;

        private Hire(Long oldPerson) {
            this.number = String.format("STF%04d", SEQUENCE.incrementAndGet());
            this.person = oldPerson == null ? ORM.create().genLongId("hrpi_person") : oldPerson;
            this.employee = ORM.create().genLongId("hrpi_employee");
            this.cmpemp = ORM.create().genLongId("hrpi_cmpemp");
            this.depemp = ORM.create().genLongId("hrpi_depemp");
        }
    }

    /**
     * A new employee on the job since the start day on the position of the organisation.
     */
    public static Hire hire(String name, String startDate, long org, long position) {
        return hire(name, startDate, org, position, null);
    }

    /**
     * The person who left hired again under a new employee number since the start day.
     */
    public static Hire rehire(Hire leaver, String name, String startDate, long org, long position) {
        return hire(name, startDate, org, position, leaver.person);
    }

    /**
     * Ends the employee's labour relation on the end day.
     */
    public static void leave(Hire hire, String endDate) {
        Map<String, Object> item = new HashMap<>();
        item.put("employee", hire.employee);
        item.put("number", hire.number);
        item.put("laborrelstatus", LEFT);
        item.put("enddate", TestData.date(endDate));
        Map<String, Object> result = IApplyApplication.getInstance().saveEmpentrels(new ArrayList<>(Arrays.asList(item)));
        assertEquals(Boolean.TRUE, result.get("success"), () -> "The leave failed: " + result);
    }

    /**
     * The current assignment record (hrpi_empposorgrel) of the hire.
     */
    public static DynamicObject assignment(Hire hire) {
        return new HRBaseServiceHelper("hrpi_empposorgrel").loadDynamicObject(new QFilter[]{
                new QFilter("depemp", "=", hire.depemp), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
    }

    private static Hire hire(String name, String startDate, long org, long position, Long oldPerson) {
        TestData.seedBaseData();
        Hire hire = new Hire(oldPerson);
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
        item.put("person", oldPerson == null ? hire.person : ORM.create().genLongId("hrpi_person"));
        item.put("number", hire.number);
        item.put("name", name);
        item.put("phone", String.format("+86-1370820%04d", SEQUENCE.incrementAndGet()));
        item.put("pernontsprop", nonTsProp);
        item.put("baseinfo", baseInfo);
        if (oldPerson != null) {
            item.put("oldperson", oldPerson);
        }
        List<Map<String, Object>> items = new ArrayList<>(Arrays.asList(item));
        Map<String, Object> result = IApplyApplication.getInstance().addEmployee(items);
        assertEquals(Boolean.TRUE, result.get("success"), () -> "The hire failed: " + result);
        return hire;
    }
}
