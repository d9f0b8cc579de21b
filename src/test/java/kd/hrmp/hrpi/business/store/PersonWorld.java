/*
 * Saves, in one constructor, a full set of rows for one person in service at a given admin org,
 * each through StoreRows so the history engine versions it as the module does. The order of saves
 * follows the references: the person first, then the employee, the company employment and the
 * labour record. Next comes the depemp, which needs cmpemp and laborRecord, and after it the rows
 * that point at the depemp. Each field keeps the id of a saved row for tests to query, and current
 * loads such a row back. Two business objects get a second, later version by passing the first
 * save's id as the boid of the next save.
 */
package kd.hrmp.hrpi.business.store;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;

/**
 * Test support: one person with the rows the module keeps for an employee in service, saved as
 * the module's writes save them: the person, an employee with its labour relation (two versions:
 * 2020 and 2022), a company employment, a labour relation record, an assignment (two versions:
 * 2020 and 2023) with its position relation, managing scope, job relation, work role, education,
 * employee file and system user. Numbers are unique to the world, so a test asserts on its own
 * rows only.
 */
final class PersonWorld {

    /**
     * Fixed ids written into the rows of every world, so two worlds differ only in their generated
     * ids and numbers.
     */
    static final long COMPANY = 3000000000001L;

    static final long ORG_HR = 3000000000002L;

    static final long ORG_RD = 3000000000003L;

    static final long JOB = 3000000000101L;

    static final long STD_POSITION = 3000000000151L;

    static final long POSITION = 3000000000202L;

    /**
     * Written as laborrelstatus on the employee, and as both laborrelstatus and labrelstatusprd on
     * the labour relation versions.
     */
    static final long IN_SERVICE = 1010L;

    static final long LEFT = 1020L;

    /**
     * Post type of the assignment and depemp rows. It shares its value with IN_SERVICE but fills a
     * different field.
     */
    static final long MAIN_POST = 1010L;

    /**
     * Prefix W plus a generated id. It is reused as the business number of most rows, as the
     * user's number and as the source of the user's phone, so tests can match on it and find only
     * this world's rows.
     */
    final String number;

    /**
     * Generated ids with no row of their own here. personIndexId goes into the person, the
     * employee's mid and the user relation. initBatch goes into both labour-relation versions,
     * both depemp versions and the managing scope.
     */
    final long personIndexId;

    final long initBatch;

    final long person;

    final long pernontsprop;

    final long pertsprop;

    final long pereduexp;

    final long employee;

    final long empentrel;

    final long cmpemp;

    final long laborRecord;

    /**
     * Id returned after the 2023 depemp version is saved over the 2020 one.
     */
    final long depemp;

    final long empposorgrel;

    final long emporgrelall;

    final long managingScope;

    final long empjobrel;

    final long workRole;

    /**
     * Relation that makes this person the holder of workRole with the main-charge flag; the role
     * repository tests read this row back.
     */
    final long personRole;

    final long ermanFile;

    final long user;

    final long personUserRel;

    /**
     * Saves the rows of a new person in service at the given admin org.
     */
    PersonWorld(long adminOrg) {
        // Runs before any save of the world.
        TestData.seedBaseData();
        number = StoreRows.unique("W");
        personIndexId = ORM.create().genLongId("hrpi_person");
        initBatch = ORM.create().genLongId("hrpi_event");
        // The id of the returned current row becomes the person reference in every later row.
        person = StoreRows.version("hrpi_person", 0L, "number", number, "name", "Name " + number,
                "headsculpture", number + ".png", "personindexid", personIndexId).getLong("id");
        pernontsprop = StoreRows.version("hrpi_pernontsprop", 0L, "person", person, "name", "Name " + number,
                "headsculpture", number + ".png").getLong("id");
        pertsprop = StoreRows.version("hrpi_pertsprop", 0L, "person", person, "bsed", "2020-01-01").getLong("id");
        pereduexp = StoreRows.version("hrpi_pereduexp", 0L, "person", person, "ishighestdegree", Boolean.TRUE,
                "admissiondate", "2010-09-01").getLong("id");
        employee = StoreRows.version("hrpi_employee", 0L, "person", person, "empnumber", number, "mid", personIndexId,
                "laborrelstatus", IN_SERVICE, "laborreltype", 1010L, "startdate", "2020-01-01",
                "enddate", "2999-12-31", "bsed", "2020-01-01", "businessstatus", "1", "islatestrecord", Boolean.TRUE)
                .getLong("id");
        // boid 0 makes a new business object. Its id is then given as the boid of the 2022 save,
        // so both dates become versions of one labour relation, with service lengths 3 and 5.
        long entrel = StoreRows.version("hrpi_empentrel", 0L, entrel("2020-01-01", "3")).getLong("id");
        empentrel = StoreRows.version("hrpi_empentrel", entrel, entrel("2022-01-01", "5")).getLong("id");
        cmpemp = StoreRows.version("hrpi_cmpemp", 0L, "person", person, "employee", employee, "company", COMPANY,
                "startdate", "2020-01-01", "enddate", "2999-12-31", "bsed", "2020-01-01", "businessstatus", "1")
                .getLong("id");
        laborRecord = StoreRows.version("hrpi_laborrelrecord", 0L, "number", number, "person", person,
                "employee", employee, "org", COMPANY, "startdate", "2020-01-01", "enddate", "2999-12-31",
                "sysenddate", "2999-12-31", "bsed", "2020-01-01", "businessstatus", "1").getLong("id");
        // Same two-step save as the labour relation, with versions dated 2020 and 2023.
        // depemp(...) reads cmpemp and laborRecord, so this save must come after both of those.
        long dep = StoreRows.version("hrpi_depemp", 0L, depemp(adminOrg, "2020-01-01")).getLong("id");
        depemp = StoreRows.version("hrpi_depemp", dep, depemp(adminOrg, "2023-01-01")).getLong("id");
        empposorgrel = StoreRows.version("hrpi_empposorgrel", 0L, "number", number, "name", "Assignment " + number,
                "person", person, "employee", employee, "cmpemp", cmpemp, "depemp", depemp, "company", COMPANY,
                "adminorg", adminOrg, "position", POSITION, "stdposition", STD_POSITION, "job", JOB,
                "postype", MAIN_POST, "isprimary", "1", "apositiontype", "1", "islatestrecord", Boolean.TRUE,
                "startdate", "2020-01-01", "enddate", "2999-12-31", "bsed", "2020-01-01", "businessstatus", "1")
                .getLong("id");
        emporgrelall = StoreRows.version("hrpi_emporgrelall", 0L, "person", person, "employee", employee,
                "cmpemp", cmpemp, "depemp", depemp, "adminorg", "Research", "isprimary", "1",
                "startdate", "2020-01-01", "enddate", "2999-12-31", "bsed", "2020-01-01", "businessstatus", "1")
                .getLong("id");
        managingScope = StoreRows.version("hrpi_managingscope", 0L, "person", person, "employee", employee,
                "cmpemp", cmpemp, "initbatch", initBatch, "startdate", "2020-01-01", "enddate", "2999-12-31",
                "bsed", "2020-01-01", "businessstatus", "1").getLong("id");
        empjobrel = StoreRows.version("hrpi_empjobrel", 0L, "person", person, "employee", employee, "job", JOB,
                "position", POSITION, "startdate", "2020-01-01", "enddate", "2999-12-31", "bsed", "2020-01-01",
                "businessstatus", "1").getLong("id");
        // Work role of the given org, flagged as main person in charge with status C; the person
        // role relation below refers to its id.
        workRole = StoreRows.version("hbpm_workroleshr", 0L, "number", number, "name", "Head " + number,
                "adminorg", adminOrg, "mainpeoincharge", Boolean.TRUE, "rolesourcetype", 1010L, "enable", "1",
                "status", "C").getLong("id");
        personRole = StoreRows.version("hrpi_personrolerel", 0L, "index", 1, "person", person, "employee", employee,
                "cmpemp", cmpemp, "depemp", depemp, "adminorg", adminOrg, "role", workRole,
                "mainpeoincharge", Boolean.TRUE, "stdposition", STD_POSITION, "startdate", "2020-01-01",
                "enddate", "2999-12-31", "bsed", "2020-01-01", "businessstatus", "1").getLong("id");
        ermanFile = StoreRows.version("hspm_ermanfile", 0L, "number", number, "person", person, "employee", employee,
                "cmpemp", cmpemp, "depemp", depemp, "empposrel", empposorgrel, "org", COMPANY, "filetype", 1030L,
                "startdate", "2020-01-01", "enddate", "2999-12-31", "sysenddate", "2999-12-31", "bsed", "2020-01-01",
                "businessstatus", "1").getLong("id");
        // Saved as a plain row, not through the history engine. The phone takes the last eight
        // characters of the number, so number "W1234567890" gives "13834567890"; a number shorter
        // than eight characters would throw StringIndexOutOfBoundsException.
        user = StoreRows.save("bos_user", "number", number, "name", "Name " + number, "enable", "1",
                "isforbidden", "0", "phone", "138" + number.substring(number.length() - 8)).getLong("id");
        // Links the person, employee and cmpemp to the new user, with personIndexId used as both
        // personindexid and mid.
        personUserRel = StoreRows.save("hrpi_personuserrel", "person", person, "personindexid", personIndexId,
                "employee", employee, "mid", personIndexId, "cmpemp", cmpemp, "user", user, "enable", "1",
                "createtime", TestData.date("2020-01-01")).getLong("id");
    }

    /**
     * Name/value pairs for one labour relation version; only the business effective date and the
     * service length differ between the two versions. It reads person, employee, number and
     * initBatch, so it is valid only after those fields are set.
     */
    private Object[] entrel(String bsed, String serviceLength) {
        return new Object[]{"person", person, "employee", employee, "number", number, "empnumber", number,
                "laborrelstatus", IN_SERVICE, "laborreltype", 1010L, "labrelstatusprd", IN_SERVICE,
                "startdate", "2020-01-01", "enddate", "2999-12-31", "bsed", bsed, "businessstatus", "1",
                "islatestrecord", Boolean.TRUE, "servicelength", new BigDecimal(serviceLength), "initbatch", initBatch};
    }

    /**
     * Name/value pairs for one depemp version, differing only in bsed. adminOrg fills both
     * adminorg and orgteam, and POSITION fills both position and dutyworkroles.
     */
    private Object[] depemp(long adminOrg, String bsed) {
        return new Object[]{"number", number, "person", person, "employee", employee, "cmpemp", cmpemp,
                "laborrelrecord", laborRecord, "adminorg", adminOrg, "orgteam", adminOrg, "position", POSITION,
                "dutyworkroles", POSITION, "stdposition", STD_POSITION, "job", JOB, "postype", MAIN_POST,
                "isprimary", "1", "apositiontype", "1", "startdate", "2020-01-01", "enddate", "2999-12-31",
                "bsed", bsed, "businessstatus", "1", "initbatch", initBatch};
    }

    /**
     * The current row of the business object.
     */
    static DynamicObject current(String entityNumber, long boid) {
        // boid is the business object id that loadSingle is given.
        return new HRBaseServiceHelper(entityNumber).loadSingle(boid);
    }
}
