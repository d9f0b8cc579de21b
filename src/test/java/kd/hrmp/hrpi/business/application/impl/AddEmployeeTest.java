/*
 * Checks the add-employee service of IApplyApplication against the shared in-memory store. Each
 * test draws fresh hires from Hires, builds their items, optionally edits them to break one rule,
 * and sends them in one batch. It then reads back only the current rows keyed by that hire's own
 * ids, through currentOne and current. Other tests' rows share the store, so assertions never
 * count rows across all people.
 */
package kd.hrmp.hrpi.business.application.impl;

import static kd.hrmp.hrpi.business.Hires.COMPANY;
import static kd.hrmp.hrpi.business.Hires.JOB_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.LEFT;
import static kd.hrmp.hrpi.business.Hires.ON_THE_JOB;
import static kd.hrmp.hrpi.business.Hires.ORG_HR;
import static kd.hrmp.hrpi.business.Hires.ORG_RD;
import static kd.hrmp.hrpi.business.Hires.POS_HR;
import static kd.hrmp.hrpi.business.Hires.POS_RD_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.baseInfo;
import static kd.hrmp.hrpi.business.Hires.currentOne;
import static kd.hrmp.hrpi.business.Hires.empPosOrgRel;
import static kd.hrmp.hrpi.business.Hires.errors;
import static kd.hrmp.hrpi.business.Hires.hire;
import static kd.hrmp.hrpi.business.Hires.hired;
import static kd.hrmp.hrpi.business.Hires.item;
import static kd.hrmp.hrpi.business.Hires.list;
import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.IApplyApplication;

/**
 * Adding employees writes the person, employee, company and assignment records of each
 * item in one batch, through the module's own add-employee service.
 */
class AddEmployeeTest {

    /**
     * Two items in one call, on different organisations and positions, each produce a full set of
     * person, employee, company, assignment and personnel-file rows.
     */
    @Test
    void addsThePersonAndEmploymentRecordsOfEachItem() {
        Hire ann = hire("Ann Lee");
        Hire ben = hire("Ben Ma");

        Map<String, Object> result = IApplyApplication.getInstance().addEmployee(
                list(item(ann, "2023-01-01", ORG_RD, POS_RD_ENGINEER), item(ben, "2023-02-01", ORG_HR, POS_HR)));

        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        for (Hire hire : Arrays.asList(ann, ben)) {
            // The item's "number" becomes both the person number and, below, the employee's
            // empnumber and the entry relation's empnumber.
            assertEquals(hire.number, currentOne("hrpi_person", "number", "id", hire.person).getString("number"));
            DynamicObject nonTsProp = currentOne("hrpi_pernontsprop", "name,gender", "person", hire.person);
            assertEquals(hire.name, nonTsProp.getString("name"));
            // The gender comes from the item's pernontsprop map, which Hires.item always sets to
            // FEMALE.
            assertEquals(Hires.FEMALE, nonTsProp.getLong("gender"));
            assertEquals(hire.phone, currentOne("hrpi_percontact", "phone", "person", hire.person).getString("phone"));
            DynamicObject employee = currentOne("hrpi_employee", "empnumber,laborrelstatus", "id", hire.employee);
            assertEquals(hire.number, employee.getString("empnumber"));
            assertEquals(ON_THE_JOB, employee.getLong("laborrelstatus"));
            assertEquals(hire.number, currentOne("hrpi_empentrel", "empnumber", "employee", hire.employee)
                    .getString("empnumber"));
            assertTrue(currentOne("hrpi_cmpemp", "isprimaryscope", "id", hire.cmpemp).getBoolean("isprimaryscope"));
            // The item sends isprimary as Boolean.TRUE on the position entry, but the depemp row
            // is read back as the text "1".
            assertEquals("1", currentOne("hrpi_depemp", "isprimary", "id", hire.depemp).getString("isprimary"));
            // The item gives only the organisation and the position; company and job are asserted
            // as filled in, with the same values for both positions in this seed data.
            DynamicObject empPosOrgRel = currentOne("hrpi_empposorgrel", "id,company,job,employee", "depemp", hire.depemp);
            assertEquals(COMPANY, empPosOrgRel.getLong("company"));
            assertEquals(JOB_ENGINEER, empPosOrgRel.getLong("job"));
            assertEquals(hire.employee, empPosOrgRel.getLong("employee"));
            DynamicObject file = currentOne("hspm_ermanfile", "number,empposrel", "depemp", hire.depemp);
            assertEquals(hire.number, file.getString("number"));
            // The personnel file points at the assignment row by its id, so this ties the two
            // records of one hire together.
            assertEquals(empPosOrgRel.getLong("id"), file.getLong("empposrel"));
        }
        // Ben's depemp keeps the position from his item, POS_HR, not Ann's engineering position.
        assertEquals(POS_HR, currentOne("hrpi_depemp", "position", "id", ben.depemp).getLong("position"));
    }

    /**
     * Each faulty item is refused on its own with a message, while the valid item in the same
     * batch is still saved.
     */
    @Test
    void refusesFaultyItemsAndAddsTheOthers() {
        // Cid is hired first so his employee number already exists when the batch runs.
        Hire taken = hired("Cid Taken", "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        Hire good = hire("Dee Good");
        Hire sameNumber = hire("Eve Same");
        Hire future = hire("Fay Future");
        Hire badPhone = hire("Gus Phone");
        Hire noGender = hire("Hal Gender");
        Map<String, Object> sameNumberItem = item(sameNumber, "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        // The item reuses Cid's number, so its error is reported under taken.number, not
        // sameNumber.number.
        sameNumberItem.put("number", taken.number);
        Map<String, Object> futureItem = item(future, "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        // Only the position entry gets the future start date; the baseinfo start stays 2023-01-01,
        // so the check is on the assignment date.
        empPosOrgRel(futureItem).put("startdate", TestData.date("2999-01-01"));
        Map<String, Object> badPhoneItem = item(badPhone, "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        badPhoneItem.put("phone", "12345");
        Map<String, Object> noGenderItem = item(noGender, "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        // Replacing the whole pernontsprop map drops the gender that Hires.item set.
        noGenderItem.put("pernontsprop", map("birthday", TestData.date("1990-01-01")));

        Map<String, Object> result = IApplyApplication.getInstance().addEmployee(list(
                item(good, "2023-01-01", ORG_RD, POS_RD_ENGINEER), sameNumberItem, futureItem, badPhoneItem, noGenderItem));

        // A single refused item makes the batch result fail, even though the good item is stored.
        assertEquals(Boolean.FALSE, result.get("success"));
        Map<Object, String> errors = errors(result);
        // Errors are keyed by each item's number, which for the duplicate item is Cid's number.
        assertTrue(errors.get(taken.number).contains("工号已经存在"), errors::toString);
        assertTrue(errors.get(future.number).contains("任职开始日期不能使用未来日期。"), errors::toString);
        assertTrue(errors.get(badPhone.number).contains("手机号码格式不正确，请修改。"), errors::toString);
        assertTrue(errors.get(noGender.number).contains("性别不能为空"), errors::toString);
        assertFalse(errors.containsKey(good.number));
        assertEquals(good.number, currentOne("hrpi_person", "number", "id", good.person).getString("number"));
        // A refused item leaves neither a person nor an assignment under the ids drawn for it.
        for (Hire refused : Arrays.asList(sameNumber, future, badPhone, noGender)) {
            assertEquals(0, Hires.current("hrpi_person", "id", "id", refused.person).length);
            assertEquals(0, Hires.current("hrpi_depemp", "id", "id", refused.depemp).length);
        }
    }

    /**
     * A leaver can be added directly, with its end dates, when the caller is "hpfs".
     */
    @Test
    void addsALeaverWithItsLeavingRecordsForTheCaller() {
        Hire leaver = hire("Ida Gone");
        Map<String, Object> item = item(leaver, "2020-01-01", ORG_HR, POS_HR);
        baseInfo(item).put("laborrelstatus", LEFT);
        baseInfo(item).put("enddate", TestData.date("2022-12-31"));
        empPosOrgRel(item).put("enddate", TestData.date("2022-12-31"));

        // This overload passes the caller; the other tests use the one-argument form.
        Map<String, Object> result = IApplyApplication.getInstance().addEmployee(list(item), "hpfs");

        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        assertEquals(LEFT, currentOne("hrpi_employee", "laborrelstatus", "id", leaver.employee).getLong("laborrelstatus"));
        DynamicObject nonEntRel = currentOne("hrpi_empnonentrel", "startdate,laborrelstatus", "employee", leaver.employee);
        // The non-employment relation starts on 2023-01-01, the day after the 2022-12-31 end date.
        assertEquals(TestData.date("2023-01-01"), nonEntRel.getDate("startdate"));
        assertTrue(currentOne("hrpi_empposorgrel", "islatestrecord", "depemp", leaver.depemp).getBoolean("islatestrecord"));
        DynamicObject[] files = Hires.current("hspm_ermanfile", "startdate,enddate,businessstatus,person", "depemp",
                leaver.depemp);
        // Rows come back in id order: the first file has businessstatus "-1", the second starts
        // the day after the end and belongs to the same person.
        assertEquals(2, files.length);
        assertEquals("-1", files[0].getString("businessstatus"));
        assertEquals(TestData.date("2023-01-01"), files[1].getDate("startdate"));
        assertEquals(leaver.person, files[1].getLong("person"));
    }

    @Test
    void rehiresAPersonOnlyAfterTheyHaveLeft() {
        Hire gone = hired("Jo Back", "2021-01-01", ORG_RD, POS_RD_ENGINEER);
        // This ends Jo's labour relation through saveEmpentrels directly, the same call that
        // Hires.leave makes.
        Map<String, Object> leaving = IApplyApplication.getInstance().saveEmpentrels(list(map("employee", gone.employee,
                "number", gone.number, "laborrelstatus", LEFT, "enddate", TestData.date("2022-06-30"))));
        assertEquals(Boolean.TRUE, leaving.get("success"), leaving::toString);
        Hire staying = hired("Kim Stay", "2021-01-01", ORG_RD, POS_RD_ENGINEER);
        Hire back = hire("Jo Back");
        Hire again = hire("Kim Stay");
        Map<String, Object> backItem = item(back, "2024-01-01", ORG_HR, POS_HR);
        backItem.put("oldperson", gone.person);
        Map<String, Object> againItem = item(again, "2024-01-01", ORG_HR, POS_HR);
        // Kim is still on the job, so naming Kim as oldperson must be refused.
        againItem.put("oldperson", staying.person);

        Map<String, Object> result = IApplyApplication.getInstance().addEmployee(list(backItem, againItem));

        assertTrue(errors(result).get(again.number).contains("该personID在系统中已有“用工进行中”的员工。"),
                result::toString);
        assertFalse(errors(result).containsKey(back.number));
        // The rehire reuses the leaver's person row, which now carries the new employee number.
        assertEquals(back.number, currentOne("hrpi_person", "number", "id", gone.person).getString("number"));
        // The fresh person id that hire() drew for the rehire is never stored, because oldperson
        // takes its place.
        assertEquals(0, Hires.current("hrpi_person", "id", "id", back.person).length);
        DynamicObject employee = currentOne("hrpi_employee", "person,mid,oldempnumber", "id", back.employee);
        assertEquals(gone.person, employee.getLong("person"));
        // The new employee links back to the old one through mid, oldempnumber and the entry
        // relation's preemployee.
        assertEquals(gone.employee, employee.getLong("mid"));
        assertEquals(gone.number, employee.getString("oldempnumber"));
        assertEquals(gone.employee, currentOne("hrpi_empentrel", "preemployee", "employee", back.employee)
                .getLong("preemployee"));
        // The refused rehire of Kim gets no employee row.
        assertEquals(0, Hires.current("hrpi_employee", "id", "id", again.employee).length);
    }

    /**
     * An oldperson that names no stored person is refused, while a valid rehire in the same batch
     * still goes through.
     */
    @Test
    void refusesAnUnknownOldPersonBesideAStoredOne() {
        Hire gone = hired("Lu Back", "2021-01-01", ORG_RD, POS_RD_ENGINEER);
        Hires.leave(gone, "2022-06-30");
        Hire back = hire("Lu Back");
        Hire stranger = hire("Mo Unknown");
        Map<String, Object> backItem = item(back, "2024-01-01", ORG_HR, POS_HR);
        backItem.put("oldperson", gone.person);
        Map<String, Object> strangerItem = item(stranger, "2024-01-01", ORG_HR, POS_HR);
        // A freshly drawn id that was never saved stands for a person the store does not know.
        strangerItem.put("oldperson", ORM.create().genLongId("hrpi_person"));

        Map<String, Object> result = IApplyApplication.getInstance().addEmployee(list(backItem, strangerItem));

        assertTrue(errors(result).containsKey(stranger.number), result::toString);
        assertFalse(errors(result).containsKey(back.number), result::toString);
        assertEquals(gone.person, currentOne("hrpi_employee", "person", "id", back.employee).getLong("person"));
        assertEquals(0, Hires.current("hrpi_employee", "id", "id", stranger.employee).length);
    }
}
