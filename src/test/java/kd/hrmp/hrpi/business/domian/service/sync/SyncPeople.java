package kd.hrmp.hrpi.business.domian.service.sync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;

/**
 * Test support: a person as the module keeps one, saved as the module's writes save it (versions
 * through the history engine, plain rows through HRBaseServiceHelper): the person with its
 * information, contact and identity card, an employee, a company employment, a primary assignment
 * and its position relation. Numbers are unique to the run.
 */
final class SyncPeople {

    static final long COMPANY = 3000000000001L;

    static final long ORG_HR = 3000000000002L;

    static final long ORG_RD = 3000000000003L;

    static final long POSITION_RD = 3000000000202L;

    static final long POSITION_HR = 3000000000203L;

    static final long IN_SERVICE = 1010L;

    static final long LEFT = 1020L;

    static final long FEMALE = 1020L;

    final String number;

    final String name;

    final String phone;

    final long mid;

    final long person;

    final long employee;

    final long cmpemp;

    final long depemp;

    private SyncPeople(String prefix, long laborRelStatus, long position, long adminOrg, Long sharedMid) {
        TestData.seedBaseData();
        long serial = newId("hrpi_person");
        number = prefix + serial;
        name = "Name " + number;
        phone = "139" + String.valueOf(serial).substring(String.valueOf(serial).length() - 8);
        mid = sharedMid == null ? newId("hrpi_employee") : sharedMid;
        person = version("hrpi_person", "number", number, "name", name, "personindexid", serial);
        version("hrpi_pernontsprop", "person", person, "name", name, "gender", FEMALE,
                "birthday", TestData.date("1990-05-01"));
        version("hrpi_percontact", "person", person, "phone", phone, "peremail", number + "@example.com");
        version("hrpi_percre", "person", person, "credentialstype", 1010L, "number", "ID" + number);
        employee = employee(person, number, mid, laborRelStatus);
        cmpemp = version("hrpi_cmpemp", "person", person, "employee", employee, "company", COMPANY,
                "startdate", TestData.date("2023-01-01"), "businessstatus", "1");
        depemp = version("hrpi_depemp", "person", person, "employee", employee, "cmpemp", cmpemp,
                "adminorg", adminOrg, "position", position, "isprimary", "1", "apositiontype", "1",
                "postype", 1010L, "startdate", TestData.date("2023-01-01"), "businessstatus", "1");
        assignment(this, employee, adminOrg, position);
    }

    /**
     * A person in service in research.
     */
    static SyncPeople inService(String prefix) {
        return new SyncPeople(prefix, IN_SERVICE, POSITION_RD, ORG_RD, null);
    }

    /**
     * A person in service in human resources.
     */
    static SyncPeople inServiceAtHr(String prefix) {
        return new SyncPeople(prefix, IN_SERVICE, POSITION_HR, ORG_HR, null);
    }

    /**
     * A person whose employee has left.
     */
    static SyncPeople left(String prefix) {
        return new SyncPeople(prefix, LEFT, POSITION_RD, ORG_RD, null);
    }

    /**
     * A new employee of the person (a rehire: the same employee number and master id), with its
     * primary position relation in research, returned by id.
     */
    long rehire() {
        long rehired = employee(person, number, mid, IN_SERVICE);
        assignment(this, rehired, ORG_RD, POSITION_RD);
        return rehired;
    }

    private static long employee(long person, String number, long mid, long laborRelStatus) {
        return version("hrpi_employee", "person", person, "empnumber", number, "mid", mid,
                "laborrelstatus", laborRelStatus, "laborreltype", 1010L, "startdate", TestData.date("2023-01-01"),
                "enddate", TestData.date("2999-12-31"), "businessstatus", "1", "islatestrecord", Boolean.TRUE);
    }

    private static void assignment(SyncPeople people, long employee, long adminOrg, long position) {
        version("hrpi_empposorgrel", "person", people.person, "employee", employee, "cmpemp", people.cmpemp,
                "depemp", people.depemp, "company", COMPANY, "adminorg", adminOrg, "position", position,
                "isprimary", "1", "apositiontype", "1", "postype", 1010L, "startdate", TestData.date("2023-01-01"),
                "businessstatus", "1");
    }

    /**
     * Saves a new business object of the entity through the history engine (in effect since
     * 2023-01-01, init finished) and returns its id (its boid).
     */
    static long version(String entityNumber, Object... nameValues) {
        DynamicObject row = TestData.row(entityNumber, nameValues);
        if (row.containsProperty("bsed") && row.getDate("bsed") == null) {
            row.set("bsed", TestData.date("2023-01-01"));
        }
        return TestData.version(row);
    }

    /**
     * Saves a plain row of the entity and returns its id.
     */
    static long plain(String entityNumber, Object... nameValues) {
        return TestData.plain(entityNumber, nameValues);
    }


    static long newId(String entityNumber) {
        return ORM.create().genLongId(entityNumber);
    }

    /**
     * The stored rows of the entity that the filter selects.
     */
    static DynamicObject[] rows(String entityNumber, QFilter... filters) {
        return new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(filters);
    }

    /**
     * The one stored row of the entity that the filter selects.
     */
    static DynamicObject one(String entityNumber, QFilter... filters) {
        DynamicObject[] found = rows(entityNumber, filters);
        if (found.length != 1) {
            throw new IllegalStateException(found.length + " rows of " + entityNumber);
        }
        return found[0];
    }
}
