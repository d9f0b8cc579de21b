package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.TestData;

/**
 * Test support: organisations, positions and employees in service that charge persons are set on,
 * saved as the current, effective versions the module's own writes leave behind. Every call makes
 * new rows with new ids and numbers, so a test asserts on its own rows only.
 */
final class ChargeWorld {

    static final long COMPANY = 3000000000001L;

    static final long MANUAL_ENTRY = 1040L;

    static final long OFFICE_CHANGE = 1020L;

    static final long POSITION_CHANGE = 1010L;

    private ChargeWorld() {
    }

    /**
     * An employee in service with one primary assignment (depemp) and its position relation.
     */
    static final class Employee {

        final String number;

        final String name;

        final long person;

        final long pernontsprop;

        final long employee;

        final long depemp;

        Employee(String number, String name, long person, long pernontsprop, long employee, long depemp) {
            this.number = number;
            this.name = name;
            this.person = person;
            this.pernontsprop = pernontsprop;
            this.employee = employee;
            this.depemp = depemp;
        }
    }

    /**
     * A new administrative organisation under the parent.
     */
    static long org(long parentId) {
        String number = unique("ORG");
        return version("haos_adminorghr", "number", number, "name", "Org " + number, "parentorg", parentId,
                "belongcompany", COMPANY).getLong("id");
    }

    /**
     * A new position of the organisation, a leader position of it or not.
     */
    static long position(long orgId, boolean leader) {
        String number = unique("POS");
        return version("hbpm_positionhr", "number", number, "name", "Position " + number, "adminorg", orgId,
                "isleader", leader ? "1" : "0", "enable", "1").getLong("id");
    }

    /**
     * A new employee in service since the start day, assigned to the position of the organisation
     * in the assignment mode ("0" organisation, "1" position, "2" job).
     */
    static Employee employee(long orgId, long positionId, String positionType, String startDay) {
        TestData.seedBaseData();
        String number = unique("CP");
        String name = "Person " + number;
        long person = version("hrpi_person", "number", number, "name", name).getLong("id");
        long pernontsprop = version("hrpi_pernontsprop", "person", person, "name", name,
                "headsculpture", number + ".png").getLong("id");
        long employee = version("hrpi_employee", "person", person, "empnumber", number, "laborrelstatus", 1010L,
                "laborreltype", 1010L, "startdate", TestData.date(startDay), "enddate", HRBaseUtils.getMaxEndDate(),
                "businessstatus", "1").getLong("id");
        Object[] assignment = {"person", person, "employee", employee, "adminorg", orgId, "position", positionId,
                "postype", 1010L, "apositiontype", positionType, "isprimary", "1", "businessstatus", "1",
                "startdate", TestData.date(startDay), "enddate", HRBaseUtils.getMaxEndDate()};
        long depemp = version("hrpi_depemp", assignment).getLong("id");
        DynamicObject relation = version("hrpi_empposorgrel", assignment);
        relation.set("depemp", depemp);
        new HRBaseServiceHelper("hrpi_empposorgrel").saveOne(relation);
        return new Employee(number, name, person, pernontsprop, employee, depemp);
    }

    /**
     * A new charge record (not saved) of the employee over the organisation, from effdt to leffdt.
     */
    static DynamicObject charge(Employee employee, long orgId, String effdt, String leffdt, String isMain,
                                long changeSource) {
        DynamicObject charge = EntityMetadataCache.getDataEntityType("hrpi_chargeperson").createInstance();
        charge.set("adminorg", orgId);
        charge.set("chargeperson", employee.depemp);
        charge.set("pernontsprop", employee.pernontsprop);
        charge.set("effdt", TestData.date(effdt));
        charge.set("leffdt", TestData.date(leffdt));
        charge.set("ismain", isMain);
        charge.set("isagencycharge", Boolean.FALSE);
        charge.set("changesource", changeSource);
        return charge;
    }

    /**
     * The stored charge records of the assignment, oldest first.
     */
    static DynamicObject[] charges(long depempId) {
        return byId(new HRBaseServiceHelper("hrpi_chargeperson").loadDynamicObjectArray(
                new QFilter[]{new QFilter("chargeperson", "=", depempId)}));
    }

    /**
     * The stored charge logs of the organisation, oldest first.
     */
    static DynamicObject[] logs(long orgId) {
        return byId(new HRBaseServiceHelper("hrpi_chargepersonlog").loadDynamicObjectArray(
                new QFilter[]{new QFilter("adminorg", "=", orgId)}));
    }

    private static DynamicObject[] byId(DynamicObject[] rows) {
        Arrays.sort(rows, Comparator.comparingLong(row -> row.getLong("id")));
        return rows;
    }

    /**
     * Saves a new object of the entity with the given name/value pairs; an object of a history
     * entity as the current, effective version of its own business object since 1900-01-01.
     */
    static DynamicObject version(String entityNumber, Object... nameValues) {
        DynamicObject row = EntityMetadataCache.getDataEntityType(entityNumber).createInstance();
        long id = ORM.create().genLongId(entityNumber);
        row.set("id", id);
        if (row.containsProperty("boid")) {
            row.set("boid", id);
            row.set("iscurrentversion", Boolean.TRUE);
            row.set("datastatus", "1");
            row.set("bsed", TestData.date("1900-01-01"));
            row.set("bsled", HRBaseUtils.getMaxEndDate());
        }
        if (row.containsProperty("initstatus")) {
            row.set("initstatus", "2");
        }
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        new HRBaseServiceHelper(entityNumber).saveOne(row);
        return row;
    }

    /**
     * The day of a "yyyy-MM-dd" text.
     */
    static Date day(String text) {
        return TestData.date(text);
    }

    private static String unique(String prefix) {
        return prefix + ORM.create().genLongId("hrpi_person");
    }
}
