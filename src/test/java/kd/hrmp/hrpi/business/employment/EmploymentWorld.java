/*
 * Builds one isolated set of employment rows for lookup tests; every id the tests need is kept in
 * a final field. The constructor seeds base data and registers the attached entities, then saves
 * rows in dependency order. Orgs come before positions and role, persons before employees and
 * their labour relations, and company employment before assignments and relations. Each later row
 * takes the ids returned for earlier ones. Versioned rows go through version and plain rows
 * through save, and both return ids. All numbers start from one freshly generated prefix, so
 * building a second world never reuses the first one's numbers.
 */
package kd.hrmp.hrpi.business.employment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;

/**
 * Test support: two employees in service in an organisation of their own (org, with the sub-org
 * sub under it, below the sample company), saved as the module's writes save them (versioned rows
 * through the history engine, plain rows through HRBaseServiceHelper).
 * <ul>
 * <li>Employee 1 (person 1, since 2018-01-01, service length adjusted by half a year): primary
 * assignment dep1 on position pos1 in org since 2020-01-01 and a second full-time assignment dep2
 * on pos2 in sub since 2021-01-01, each with its position relation and all-relations row; work
 * role, employee file, system user, job relation with its change record, an earlier
 * non-employment and the charge of org.</li>
 * <li>Employee 2 (person 2, since 2021-06-01): primary assignment dep3 on pos3 in org.</li>
 * </ul>
 * Social service: employee 1 joined work on 2010-07-01 (adjusted by one year), employee 2 on
 * 2015-09-01. Numbers are unique to the world, so tests assert on its own rows.
 */
final class EmploymentWorld {

    /**
     * Fixed id used as the parent of org and as the company on every row that names one.
     */
    static final long COMPANY = 3000000000001L;

    /**
     * Fixed job id shared by positions, assignments, relations and the job relation.
     */
    static final long JOB = 3000000000101L;

    /**
     * Saved as the labour relation status of both employees and both labour relations;
     * EmployeeLookupTest filters by it.
     */
    static final long IN_SERVICE = 1010L;

    /**
     * Saved as the position type of every assignment and relation.
     */
    static final long FULL_TIME = 1010L;

    /**
     * "EW" plus a freshly generated long id; every world number is built from it, such as number +
     * ".D1" for dep1 or number + "-1" for employee 1.
     */
    final String number;

    final long org;

    final long sub;

    final long pos1;

    final long pos2;

    final long pos3;

    final long role;

    final long person1;

    final long person2;

    final long employee1;

    final long employee2;

    final long empentrel1;

    final long empentrel2;

    final long dep1;

    final long dep2;

    final long dep3;

    /**
     * Boids of the position relations, one for each of dep1, dep2 and dep3 in that order.
     */
    final long rel1;

    final long rel2;

    final long rel3;

    /**
     * Boids of employee 1's all-relations rows; employee 2's row is saved but not kept.
     */
    final long all1;

    final long all2;

    final long file1;

    /**
     * A plain row id, not a boid, because users are saved without versions.
     */
    final long user;

    final long jobRel;

    final long chgRecord;

    EmploymentWorld() {
        // Base data is seeded first; the world hangs its own orgs under COMPANY.
        TestData.seedBaseData();
        // Registers these entities as employee-attached, which the employee service's attachment
        // lookups require; entityConf skips entities already registered.
        entityConf("hrpi_empentrel");
        entityConf("hrpi_perserlen");
        entityConf("hrpi_empjobrel");
        // Taking the prefix from a fresh id keeps this world's numbers apart from those of earlier
        // worlds.
        number = "EW" + ORM.create().genLongId("hrpi_person");
        org = version("haos_adminorghr", "number", number + ".O", "name", "Org " + number, "parentorg", COMPANY,
                "belongcompany", COMPANY, "bsed", "2000-01-01");
        // sub names org as its parent, so it must be saved after org.
        sub = version("haos_adminorghr", "number", number + ".S", "name", "Sub " + number, "parentorg", org,
                "belongcompany", COMPANY, "bsed", "2000-01-01");
        pos1 = position("1", org);
        pos2 = position("2", sub);
        pos3 = position("3", org);
        role = version("hbpm_workroleshr", "number", number + ".W", "name", "Role " + number, "adminorg", org,
                "enable", "1", "status", "C", "bsed", "2000-01-01");

        // The second argument is each person's gender, which the time-condition lookup later reads
        // back.
        person1 = person("1", 1010L);
        person2 = person("2", 1020L);
        employee1 = employee(person1, "1", "2018-01-01");
        employee2 = employee(person2, "2", "2021-06-01");
        // The last argument is the service-length adjustment; 0.5 against 0 lets a filter on
        // adjustlength > 0 tell the two relations apart.
        empentrel1 = empentrel(person1, employee1, "1", "2018-01-01", "0.5");
        empentrel2 = empentrel(person2, employee2, "2", "2021-06-01", "0");
        // The company employment ids are not kept as fields; they are only passed on to the
        // relation and all-relations rows.
        long cmpemp1 = version("hrpi_cmpemp", "person", person1, "employee", employee1, "company", COMPANY,
                "startdate", "2018-01-01", "enddate", "2999-12-31", "businessstatus", "1");
        long cmpemp2 = version("hrpi_cmpemp", "person", person2, "employee", employee2, "company", COMPANY,
                "startdate", "2021-06-01", "enddate", "2999-12-31", "businessstatus", "1");
        version("hrpi_perserlen", "person", person1, "employee", employee1, "joinworktime", "2010-07-01",
                "adjustworkage", BigDecimal.ONE, "joincomdate", "2018-01-01", "firstjoincomdate", "2018-01-01",
                "adjustcomtime", new BigDecimal("0.5"), "businessstatus", "1");
        version("hrpi_perserlen", "person", person2, "employee", employee2, "joinworktime", "2015-09-01",
                "joincomdate", "2021-06-01", "firstjoincomdate", "2021-06-01", "businessstatus", "1");

        // The sixth argument is the primary flag: dep1 and dep3 are primary ("1") and dep2 is not
        // ("0").
        dep1 = depemp(person1, employee1, "1", org, pos1, "1", "2020-01-01");
        dep2 = depemp(person1, employee1, "2", sub, pos2, "0", "2021-01-01");
        dep3 = depemp(person2, employee2, "3", org, pos3, "1", "2021-06-01");
        rel1 = relation(person1, employee1, cmpemp1, dep1, "1", org, pos1, "1", "2020-01-01");
        rel2 = relation(person1, employee1, cmpemp1, dep2, "2", sub, pos2, "0", "2021-01-01");
        rel3 = relation(person2, employee2, cmpemp2, dep3, "3", org, pos3, "1", "2021-06-01");
        all1 = allRelation(person1, employee1, cmpemp1, dep1, "1", "2020-01-01");
        all2 = allRelation(person1, employee1, cmpemp1, dep2, "0", "2021-01-01");
        // Employee 2's all-relations row is saved but its id is not kept.
        allRelation(person2, employee2, cmpemp2, dep3, "1", "2021-06-01");

        version("hrpi_personrolerel", "person", person1, "employee", employee1, "depemp", dep1, "adminorg", org,
                "role", role, "startdate", "2020-01-01", "enddate", "2999-12-31", "sysenddate", "2999-12-31",
                "businessstatus", "1");
        file1 = version("hspm_ermanfile", "number", number + ".F1", "person", person1, "employee", employee1,
                "depemp", dep1, "startdate", "2020-01-01", "enddate", "2999-12-31", "businessstatus", "1");
        version("hspm_ermanfile", "number", number + ".F2", "person", person2, "employee", employee2,
                "depemp", dep3, "startdate", "2021-06-01", "enddate", "2999-12-31", "businessstatus", "1");
        // A plain user row; hrpi_personuserrel then ties it to person 1 and employee 1.
        user = save("bos_user", "number", number, "name", "User " + number, "enable", "1", "isforbidden", "0");
        save("hrpi_personuserrel", "person", person1, "employee", employee1, "user", user, "enable", "1");
        jobRel = version("hrpi_empjobrel", "person", person1, "employee", employee1, "company", COMPANY,
                "position", pos1, "job", JOB, "startdate", "2020-01-01", "enddate", "2999-12-31", "businessstatus", "1");
        // The change record takes the world number as billno, and its entry points at jobRel
        // through idafter, which is how the job relation lookup finds it.
        chgRecord = save("hpfs_chgrecord", "chgaction", 1010L, "billno", number, "datastatus", "1");
        save("hpfs_chgrecordentry", "chgrecord", chgRecord, "chgentity", "hrpi_empjobrel", "idafter", jobRel);
        // An earlier non-employment period for employee 1, ending before the employee start date;
        // employee 2 has none.
        version("hrpi_empnonentrel", "person", person1, "employee", employee1, "empnumber", number + "-1",
                "laborreltype", 1010L, "laborrelstatus", 1020L, "startdate", "2015-01-01", "enddate", "2017-12-31",
                "businessstatus", "1");
        // Makes dep1 the main, non-agency charge person of org.
        save("hrpi_chargeperson", "adminorg", org, "chargeperson", dep1, "ismain", "1", "isagencycharge", Boolean.FALSE,
                "effdt", "2020-01-01", "leffdt", "2999-12-31", "datastatus", "1");
    }

    /**
     * The employee number of employee 1 or 2.
     */
    String empNumber(int employee) {
        // Any int is accepted; if number is "EW5", employee 1 gives "EW5-1", matching what
        // employee() saves for suffix "1".
        return number + "-" + employee;
    }


    /**
     * The ids of the objects, in their order.
     */
    static List<Long> ids(Collection<? extends DynamicObject> objects) {
        // Keeps the collection's order; an empty collection gives an empty list.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject object : objects) {
            ids.add(object.getLong("id"));
        }
        return ids;
    }

    /**
     * The current row of a business object.
     */
    static DynamicObject current(String entityNumber, long boid) {
        // Loads by boid through HRBaseServiceHelper.
        return new HRBaseServiceHelper(entityNumber).loadSingle(boid);
    }

    private long position(String suffix, long adminOrg) {
        // Position numbers use the same ".P" pattern as person numbers, but they live in a
        // different entity.
        return version("hbpm_positionhr", "number", number + ".P" + suffix, "name", "Position " + number + suffix,
                "adminorg", adminOrg, "job", JOB, "isleader", "0", "enable", "1", "status", "C", "bsed", "2000-01-01");
    }

    private long person(String suffix, long gender) {
        // The id is generated before saving so that personindexid can be set to the same value.
        long id = ORM.create().genLongId("hrpi_person");
        long person = version("hrpi_person", "id", id, "number", number + ".P" + suffix,
                "name", "Person " + number + suffix, "personindexid", id, "bsed", "2000-01-01");
        // Each person also gets a non-time-sensitive property row that holds the gender.
        version("hrpi_pernontsprop", "person", person, "name", "Person " + number + suffix, "gender", gender,
                "bsed", "2000-01-01");
        return person;
    }

    private long employee(long person, String suffix, String start) {
        // The empnumber is number + "-" + suffix, the same string empNumber builds.
        return version("hrpi_employee", "person", person, "empnumber", number + "-" + suffix,
                "laborrelstatus", IN_SERVICE, "laborreltype", 1010L, "startdate", start, "enddate", "2999-12-31",
                "sysenddate", "2999-12-31", "businessstatus", "1", "islatestrecord", Boolean.TRUE);
    }

    private long empentrel(long person, long employee, String suffix, String start, String adjust) {
        // The labour relation is saved with the same employee number as its employee.
        return version("hrpi_empentrel", "person", person, "employee", employee, "number", number + ".E" + suffix,
                "empnumber", number + "-" + suffix, "laborreltype", 1010L, "laborrelstatus", IN_SERVICE,
                "labrelstatusprd", IN_SERVICE, "startdate", start, "enddate", "2999-12-31", "sysenddate", "2999-12-31",
                "businessstatus", "1", "adjustlength", new BigDecimal(adjust), "serviceagescheme", "1",
                "islatestrecord", Boolean.TRUE);
    }

    private long depemp(long person, long employee, String suffix, long adminOrg, long position, String primary,
                        String start) {
        // sort is parsed from the suffix, so the suffix must be numeric or Integer.valueOf throws.
        // orgteam repeats the org and dutyworkroles repeats the position, which is what the team
        // and duty-role lookups match on.
        return version("hrpi_depemp", "number", number + ".D" + suffix, "sort", Integer.valueOf(suffix),
                "person", person, "employee", employee, "adminorg", adminOrg, "orgteam", adminOrg,
                "position", position, "dutyworkroles", position, "job", JOB, "postype", FULL_TIME,
                "apositiontype", "1", "isprimary", primary, "startdate", start, "enddate", "2999-12-31",
                "sysenddate", "2999-12-31", "businessstatus", "1");
    }

    private long relation(long person, long employee, long cmpemp, long depemp, String suffix, long adminOrg,
                          long position, String primary, String start) {
        // Relation numbers take ".R" and the suffix, and each relation points at its assignment
        // and company employment.
        return version("hrpi_empposorgrel", "number", number + ".R" + suffix, "person", person,
                "employee", employee, "cmpemp", cmpemp, "depemp", depemp, "company", COMPANY, "adminorg", adminOrg,
                "position", position, "job", JOB, "postype", FULL_TIME, "apositiontype", "1", "isprimary", primary,
                "islatestrecord", Boolean.TRUE, "startdate", start, "enddate", "2999-12-31",
                "sysenddate", "2999-12-31", "businessstatus", "1");
    }

    private long allRelation(long person, long employee, long cmpemp, long depemp, String primary, String start) {
        // Carries no org or position, only the assignment and its primary flag.
        return version("hrpi_emporgrelall", "person", person, "employee", employee, "cmpemp", cmpemp,
                "depemp", depemp, "apositiontype", "1", "isprimary", primary, "startdate", start,
                "enddate", "2999-12-31", "sysenddate", "2999-12-31", "businessstatus", "1");
    }

    private static void entityConf(String entityNumber) {
        // The check makes registration idempotent: worlds built later reuse the row instead of
        // saving a duplicate.
        if (!new HRBaseServiceHelper("hrpi_personentityconf").isExists(new QFilter("entity", "=", entityNumber))) {
            save("hrpi_personentityconf", "entity", entityNumber, "classify", "empattached");
        }
    }


    /**
     * Saves a plain row and returns its id.
     */
    private static long save(String entityNumber, Object... nameValues) {
        // Values are given as alternating name and value pairs.
        return TestData.plain(entityNumber, nameValues);
    }

    /**
     * Saves a new business object through the history engine, init finished, and returns its
     * boid (the id of its current row).
     */
    private static long version(String entityNumber, Object... nameValues) {
        // TestData.row builds the row from name and value pairs, and TestData.version saves it.
        return TestData.version(TestData.row(entityNumber, nameValues));
    }
}
