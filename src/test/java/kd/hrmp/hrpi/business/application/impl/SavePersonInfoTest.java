/*
 * Exercises savePersonInfo on people hired through the Hires helpers. Each item names a person and
 * a number plus any changed fields, with nested maps for "pernontsprop" and "percontact". Checks
 * read back the person, property and contact rows, and userName polls the system user that a name
 * change is synchronised to. Errors come back per employee number: a leaver, a phone another
 * person holds and a malformed phone are refused, and their stored data stays as it was.
 */
package kd.hrmp.hrpi.business.application.impl;

import static kd.hrmp.hrpi.business.Hires.LEFT;
import static kd.hrmp.hrpi.business.Hires.ORG_HR;
import static kd.hrmp.hrpi.business.Hires.ORG_RD;
import static kd.hrmp.hrpi.business.Hires.POS_HR;
import static kd.hrmp.hrpi.business.Hires.POS_RD_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.currentOne;
import static kd.hrmp.hrpi.business.Hires.errors;
import static kd.hrmp.hrpi.business.Hires.hired;
import static kd.hrmp.hrpi.business.Hires.list;
import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.IApplyApplication;

/**
 * Updating person information changes the person records that the add-employee service
 * made, and a changed name, phone or personal data is synchronised to the system user.
 */
class SavePersonInfoTest {

    @Test
    void updatesPersonInformationAndSyncsTheUser() throws InterruptedException {
        Hire tom = hired("Tom Old", "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        Hire uma = hired("Uma Mail", "2023-01-01", ORG_HR, POS_HR);
        // The test relies on the hired phone starting with this prefix, so that the replacement
        // yields a different phone.
        String newPhone = tom.phone.replace("+86-139", "+86-137");

        // Two items: one changes name, phone and gender; the other changes only gender, birthday
        // and e-mail.
        Map<String, Object> result = IApplyApplication.getInstance().savePersonInfo(list(
                map("person", tom.person, "number", tom.number, "name", "Tom New", "phone", newPhone,
                        "pernontsprop", map("gender", Hires.MALE)),
                map("person", uma.person, "number", uma.number,
                        "pernontsprop", map("gender", Hires.FEMALE, "birthday", TestData.date("1991-02-03")),
                        "percontact", map("peremail", "uma@example.com"))));

        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        assertEquals("Tom New", currentOne("hrpi_person", "name", "id", tom.person).getString("name"));
        DynamicObject tomNonTsProp = currentOne("hrpi_pernontsprop", "name,gender", "person", tom.person);
        // The new name is also written to the property row.
        assertEquals("Tom New", tomNonTsProp.getString("name"));
        assertEquals(Hires.MALE, tomNonTsProp.getLong("gender"));
        assertEquals(newPhone, currentOne("hrpi_percontact", "phone", "person", tom.person).getString("phone"));
        DynamicObject umaNonTsProp = currentOne("hrpi_pernontsprop", "name,birthday", "person", uma.person);
        assertEquals(TestData.date("1991-02-03"), umaNonTsProp.getDate("birthday"));
        // Fields an item leaves out keep their stored values, as the second person's name and
        // phone show.
        assertEquals(uma.name, umaNonTsProp.getString("name"));
        assertEquals(uma.name, currentOne("hrpi_person", "name", "id", uma.person).getString("name"));
        DynamicObject umaContact = currentOne("hrpi_percontact", "phone,peremail", "person", uma.person);
        assertEquals("uma@example.com", umaContact.getString("peremail"));
        assertEquals(uma.phone, umaContact.getString("phone"));
        // The user is synchronised asynchronously, so userName polls until the new name appears.
        assertEquals("Tom New", userName(tom.number));
    }

    @Test
    void refusesLeaversBadPhonesAndSwappedPhones() {
        Hire val = hired("Val Gone", "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        Hire wes = hired("Wes Swap", "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        Hire xia = hired("Xia Swap", "2023-01-01", ORG_HR, POS_HR);
        Hire yan = hired("Yan Bad", "2023-01-01", ORG_HR, POS_HR);
        // The first person is made a leaver before the update; the update then reports that number
        // as unknown.
        IApplyApplication.getInstance().saveEmpentrels(list(map("employee", val.employee, "number", val.number,
                "laborrelstatus", LEFT, "enddate", TestData.date("2024-06-30"))));

        Map<String, Object> result = IApplyApplication.getInstance().savePersonInfo(list(
                map("person", val.person, "number", val.number, "name", "Val Back"),
                map("person", wes.person, "number", wes.number, "phone", xia.phone),
                map("person", xia.person, "number", xia.number, "phone", wes.phone),
                map("person", yan.person, "number", yan.number, "phone", "12345")));

        assertEquals(Boolean.FALSE, result.get("success"));
        Map<Object, String> errors = errors(result);
        assertTrue(errors.get(val.number).contains("工号不存在"), errors::toString);
        assertTrue(errors.get(wes.number).contains("该手机号已存在。"), errors::toString);
        assertTrue(errors.get(xia.number).contains("该手机号已存在。"), errors::toString);
        assertTrue(errors.get(yan.number).contains("手机号码格式不正确，请修改。"), errors::toString);
        // Refused items keep their stored name and phone.
        assertEquals("Val Gone", currentOne("hrpi_person", "name", "id", val.person).getString("name"));
        assertEquals(wes.phone, currentOne("hrpi_percontact", "phone", "person", wes.person).getString("phone"));
    }

    /**
     * A single item that takes another person's phone is refused, and the stored phone is kept.
     */
    @Test
    void refusesAPhoneThatAnotherPersonHas() {
        Hire zed = hired("Zed Take", "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        Hire amy = hired("Amy Keep", "2023-01-01", ORG_HR, POS_HR);

        Map<String, Object> result = IApplyApplication.getInstance().savePersonInfo(list(
                map("person", zed.person, "number", zed.number, "phone", amy.phone)));

        assertTrue(errors(result).get(zed.number).contains("该手机号已存在。"), result::toString);
        assertEquals(zed.phone, currentOne("hrpi_percontact", "phone", "person", zed.person).getString("phone"));
    }

    /**
     * The name of the system user of the number, once the asynchronous synchronisation has written
     * it (waits up to ten seconds), or null.
     */
    private static String userName(String number) throws InterruptedException {
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        DynamicObject user = null;
        for (int i = 0; i < 100; i++) {
            user = users.queryOne("name", new QFilter[]{new QFilter("number", "=", number)});
            // Stops once the user exists and no longer shows the first test's old name; that name
            // is fixed here, so the helper only fits that test.
            if (user != null && !"Tom Old".equals(user.getString("name"))) {
                break;
            }
            Thread.sleep(100L);
        }
        // If no try saw a change, it returns whatever name is stored, and the caller's assertion
        // then reports the old name.
        return user == null ? null : user.getString("name");
    }
}
