/*
 * Tests two tasks on labour relation records, both run through one upgrade helper that lists
 * employees and sets the task's all-flag to "false". LaborRecordUpgradeService builds records from
 * personnel files and contracts. UpdateEmptyLawLabRecordTask fills a missing law entity from the
 * newest contract and then disables its job and schedule. The Employee fixture writes files,
 * signing companies, contracts and records around one person and employee, and records reads back
 * the current versions.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.task.TaskRows.IN_SERVICE;
import static kd.hrmp.hrpi.business.task.TaskRows.LAW_ENTITY;
import static kd.hrmp.hrpi.business.task.TaskRows.LEFT;
import static kd.hrmp.hrpi.business.task.TaskRows.ORG_HR;
import static kd.hrmp.hrpi.business.task.TaskRows.ORG_RD;
import static kd.hrmp.hrpi.business.task.TaskRows.current;
import static kd.hrmp.hrpi.business.task.TaskRows.enabled;
import static kd.hrmp.hrpi.business.task.TaskRows.plain;
import static kd.hrmp.hrpi.business.task.TaskRows.rows;
import static kd.hrmp.hrpi.business.task.TaskRows.unique;
import static kd.hrmp.hrpi.business.task.TaskRows.version;
import static kd.hrmp.hrpi.business.task.TaskRows.versions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hrmp.hrpi.business.TestData;

/**
 * Labour relation records made from the personnel files and contracts of
 * employees that have none, and the law entity of records without one filled from the newest
 * contract.
 */
class LaborRecordTasksTest {

    /**
     * filetype written on every personnel file of the fixture.
     */
    private static final long MAIN_FILE = 1010L;

    @Test
    void filesAndContractsOfEmployeesWithoutRecordsBecomeTheirRecords() {
        Employee ann = new Employee(IN_SERVICE);
        // Two consecutive files: HR until 2021-05-31, then RD from 2021-06-01 and open-ended.
        ann.file(ORG_HR, "2019-01-01", "2021-05-31");
        ann.file(ORG_RD, "2021-06-01", "2999-12-31");
        // The contract at HR from 2019-03-01 signs through a company that carries LAW_ENTITY.
        ann.contract(ORG_HR, "2019-03-01", ann.signCompany(LAW_ENTITY));
        Employee bob = new Employee(LEFT);
        bob.file(ORG_HR, "2019-01-01", "2023-12-31");

        upgrade(new LaborRecordUpgradeService(), "upgradeAll", ann, bob);
        // A second run for Ann must not add records, so the count below stays at 2.
        upgrade(new LaborRecordUpgradeService(), "upgradeAll", ann);

        DynamicObject[] annRecords = ann.records();
        assertEquals(2, annRecords.length, "one record an organisation, made once");
        // Records come back in the order HR, then RD, which the index-based reads rely on.
        DynamicObject atHr = annRecords[0];
        assertEquals(ORG_HR, atHr.getLong("org_id"));
        assertEquals(TestData.date("2021-05-31"), atHr.getDate("enddate"));
        // The HR record ends in 2021 and is expected with businessstatus "2", while the open RD
        // record has "1".
        assertEquals("2", atHr.getString("businessstatus"));
        List<DynamicObject> hrVersions = versions("hrpi_laborrelrecord", atHr.getLong("id"));
        // The HR record is split at the contract start: the version before 2019-03-01 has no law
        // entity (id 0), and the one from that date has LAW_ENTITY.
        assertEquals(0L, hrVersions.get(0).getLong("lawentity_id"));
        assertEquals(TestData.date("2019-03-01"), hrVersions.get(1).getDate("bsed"));
        assertEquals(LAW_ENTITY, hrVersions.get(1).getLong("lawentity_id"), "from the contract on");
        assertEquals(ORG_RD, annRecords[1].getLong("org_id"));
        assertEquals(TestData.date("2021-06-01"), annRecords[1].getDate("startdate"));
        assertEquals("1", annRecords[1].getString("businessstatus"));
        // The number is digits only with no leading zero.
        assertTrue(annRecords[1].getString("number").matches("[1-9]\\d*"), "a serial of its organisation");
        DynamicObject bobs = bob.records()[0];
        assertEquals(TestData.date("2023-12-31"), bobs.getDate("enddate"), "a leaver's record ends with the file");
    }

    @Test
    void recordsWithoutLawEntityTakeTheOneOfTheNewestContractAndTheTaskStops() {
        Employee cid = new Employee(IN_SERVICE);
        long record = cid.record(ORG_RD, "2020-01-01");
        long otherLawEntity = plain("hbss_lawentity", "number", unique("LE"), "name", "Old Co.");
        // Two contracts at RD, an older one (2020, other law entity) and a newer one (2022,
        // LAW_ENTITY); only the newer one may apply.
        cid.contract(ORG_RD, "2020-01-01", cid.signCompany(otherLawEntity));
        cid.contract(ORG_RD, "2022-01-01", cid.signCompany(LAW_ENTITY));
        Employee dan = new Employee(IN_SERVICE);
        // Dan has a record but no contract, so his law entity must stay empty.
        long withoutContract = dan.record(ORG_RD, "2020-01-01");

        upgrade(new UpdateEmptyLawLabRecordTask(), "updateAll", cid, dan);

        assertEquals(LAW_ENTITY, current("hrpi_laborrelrecord", record).getLong("lawentity_id"));
        // The current version starts at the newest contract date, 2022-01-01, not at the record
        // start.
        assertEquals(TestData.date("2022-01-01"), current("hrpi_laborrelrecord", record).getDate("bsed"));
        assertEquals(0L, current("hrpi_laborrelrecord", withoutContract).getLong("lawentity_id"));
        // After running, the task disables both its job row and its schedule row.
        assertFalse(enabled("sch_job", "3E2P=YFI=AUT"));
        assertFalse(enabled("sch_schedule", "3E2PDCY5139H"));
    }

    /**
     * Runs the task for the listed employees only: the all-flag false and their ids.
     */
    private static void upgrade(AbstractTask task, String allFlag, Employee... employees) {
        StringBuilder ids = new StringBuilder();
        for (Employee employee : employees) {
            // Joins employee ids with commas, for example "5,8".
            ids.append(ids.length() == 0 ? "" : ",").append(employee.employee);
        }
        Map<String, Object> params = new HashMap<>();
        // The flag name differs per task ("upgradeAll" or "updateAll"), so the caller passes it.
        params.put(allFlag, "false");
        params.put("employeeIds", ids.toString());
        task.execute(RequestContext.get(), params);
    }

    /**
     * A person with one employee of the labour relation status since 2019.
     */
    private static final class Employee {

        final String number = unique("LR");

        final long person = version("hrpi_person", "number", number, "name", "Name " + number);

        final long employee;

        Employee(long laborRelStatus) {
            employee = version("hrpi_employee", "person", person, "empnumber", number,
                    "laborrelstatus", laborRelStatus, "startdate", "2019-01-01", "businessstatus", "1",
                    "islatestrecord", Boolean.TRUE);
        }

        void file(long org, String startDate, String endDate) {
            version("hspm_ermanfile", "person", person, "employee", employee, "org", org, "number", number,
                    "filetype", MAIN_FILE, "startdate", startDate, "enddate", endDate, "businessstatus", "1");
        }

        long signCompany(long lawEntity) {
            // The law entity reaches a contract only through this signing company row.
            return plain("hlcm_signcompany", "number", unique("SC"), "name", "Signing company", "lawentity", lawEntity);
        }

        void contract(long org, String startDate, long signCompany) {
            // The contract links by person and organisation (ermanorg), with no employee id.
            version("hlcm_contract", "person", person, "ermanorg", org, "actualsigncompany", signCompany,
                    "protocoltype", "1", "startdate", startDate);
        }

        long record(long org, String startDate) {
            // Open-ended record from the start date, without a law entity.
            return version("hrpi_laborrelrecord", "person", person, "employee", employee, "org", org,
                    "startdate", startDate, "enddate", "2999-12-31", "businessstatus", "1");
        }

        DynamicObject[] records() {
            // Only current versions, so a record split into versions counts once.
            return rows("hrpi_laborrelrecord", new QFilter("employee", "=", employee),
                    new QFilter("iscurrentversion", "=", Boolean.TRUE));
        }
    }
}
