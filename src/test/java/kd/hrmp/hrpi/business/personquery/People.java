package kd.hrmp.hrpi.business.personquery;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;

/**
 * Test support: an employed person as the module keeps one, saved as the module's own writes save
 * it (versions through the history engine, plain rows through HRBaseServiceHelper): the person
 * with its information, contact and identity card, an employee with its labour relation, a company
 * employment and a primary assignment with its position relation. Numbers, phones and card
 * numbers are unique to the run.
 */
final class People {

    static final long COMPANY = 3000000000001L;

    static final long ORG_HR = 3000000000002L;

    static final long ORG_RD = 3000000000003L;

    static final long POSITION_RD = 3000000000202L;

    static final long POSITION_HR = 3000000000203L;

    static final long IN_SERVICE = 1010L;

    static final long LEFT = 1020L;

    static final long MAIN_POST = 1010L;

    static final long PART_TIME_POST = 1020L;

    static final long IDENTITY_CARD = 1010L;

    static final long FEMALE = 1020L;

    static final Date START = TestData.date("2023-01-01");

    final String number;

    final String name;

    final String phone;

    final String email;

    final String cardNo;

    final long person;

    final long contact;

    final long employee;

    final long cmpemp;

    final long depemp;

    private People(String prefix, long laborRelStatus, long adminOrg, long position) {
        TestData.seedBaseData();
        long serial = newId("hrpi_person");
        String tail = String.valueOf(serial).substring(String.valueOf(serial).length() - 8);
        number = prefix + serial;
        name = "Name " + number;
        phone = "137" + tail;
        email = number + "@example.com";
        cardNo = "ID" + number;
        person = version("hrpi_person", "number", number, "name", name, "personindexid", serial);
        version("hrpi_pernontsprop", "person", person, "name", name, "gender", FEMALE);
        contact = version("hrpi_percontact", "person", person, "phone", phone, "peremail", email);
        version("hrpi_percre", "person", person, "credentialstype", IDENTITY_CARD, "number", cardNo,
                "ismajor", Boolean.TRUE);
        employee = version("hrpi_employee", "person", person, "empnumber", number, "laborrelstatus", laborRelStatus,
                "laborreltype", 1010L, "startdate", START, "enddate", TestData.date("2999-12-31"),
                "businessstatus", "1", "islatestrecord", Boolean.TRUE);
        version("hrpi_empentrel", "person", person, "employee", employee, "empnumber", number,
                "laborrelstatus", laborRelStatus, "laborreltype", 1010L, "startdate", START,
                "businessstatus", "1", "islatestrecord", Boolean.TRUE);
        cmpemp = version("hrpi_cmpemp", "person", person, "employee", employee, "company", COMPANY,
                "startdate", START, "businessstatus", "1");
        depemp = assignment(adminOrg, position, true, START);
    }

    /**
     * A person in service with the primary assignment in research.
     */
    static People inService(String prefix) {
        return new People(prefix, IN_SERVICE, ORG_RD, POSITION_RD);
    }

    /**
     * A person in service with the primary assignment in the given org and position.
     */
    static People inService(String prefix, long adminOrg, long position) {
        return new People(prefix, IN_SERVICE, adminOrg, position);
    }

    /**
     * A person whose employee has left.
     */
    static People left(String prefix) {
        return new People(prefix, LEFT, ORG_RD, POSITION_RD);
    }

    /**
     * A further assignment of the person: its depemp and position relation, main or part-time
     * post, from the given day. Returns the depemp id.
     */
    long assignment(long adminOrg, long position, boolean primary, Date startDate) {
        long postType = primary ? MAIN_POST : PART_TIME_POST;
        long assignment = version("hrpi_depemp", "person", person, "employee", employee, "cmpemp", cmpemp,
                "adminorg", adminOrg, "position", position, "isprimary", primary ? "1" : "0", "postype", postType,
                "startdate", startDate, "enddate", TestData.date("2999-12-31"), "businessstatus", "1");
        version("hrpi_empposorgrel", "person", person, "employee", employee, "cmpemp", cmpemp, "depemp", assignment,
                "company", COMPANY, "adminorg", adminOrg, "position", position, "isprimary", primary ? "1" : "0",
                "postype", postType, "startdate", startDate, "enddate", TestData.date("2999-12-31"),
                "sysenddate", TestData.date("2999-12-31"), "businessstatus", "1");
        return assignment;
    }

    /**
     * A user of the person's number and name, tied to the person and employee by an enabled
     * relation made at the given time. Returns the user id.
     */
    long user(String createTime) {
        long user = plain("bos_user", "number", number, "name", name, "phone", phone, "email", email,
                "enable", "1", "isforbidden", Boolean.FALSE, "usertype", "2");
        plain("hrpi_personuserrel", "person", person, "employee", employee, "cmpemp", cmpemp, "user", user,
                "enable", "1", "createtime", ObjectConverter.toDate(createTime));
        return user;
    }

    /**
     * Saves a version of the entity through the history engine (in effect since 2023-01-01 unless
     * "bsed" is given, init finished): a new business object, or a new version of the one "boid"
     * names. Returns the boid.
     */
    static long version(String entityNumber, Object... nameValues) {
        DynamicObject row = TestData.row(entityNumber, nameValues);
        if (row.getDate("bsed") == null) {
            row.set("bsed", START);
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
}
