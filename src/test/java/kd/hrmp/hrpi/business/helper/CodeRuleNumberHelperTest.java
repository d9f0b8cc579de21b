package kd.hrmp.hrpi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Seeds;
import kd.bos.orm.ORM;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiDepempGenericSaveRuleServiceImpl;

/**
 * Numbering of new assignments on save: the main assignment of an employee who already has one
 * takes the next serial of the depemp code rule, any other assignment the next assign number.
 */
class CodeRuleNumberHelperTest {

    private static final long PERSON = 4_100_000_000_001L;

    private static final long EMPLOYEE = 4_100_000_000_011L;

    private static final String EMP_NUMBER = "CRN001";

    /**
     * The number of each seeded employee, as the depemp save rule finds it for him.
     */
    private static final Map<Long, String> EMP_NUMBERS = new HashMap<>();

    @Test
    void mainAssignmentsTakeSuccessiveSerialsAndOthersTheNextAssignNumber() {
        seedEmployee(PERSON, EMPLOYEE, EMP_NUMBER);

        assertEquals(EMP_NUMBER + "-1-1", numberNew(true));
        assertEquals(EMP_NUMBER + "-1-2", numberNew(true));
        assertEquals(EMP_NUMBER + "-2", numberNew(false));
        // an assignment that comes with the next assign number takes it, and the one after counts on
        assertEquals(EMP_NUMBER + "-3", number(depemp(PERSON, EMPLOYEE, false, "3")));
        assertEquals(EMP_NUMBER + "-4", numberNew(false));
    }

    @Test
    void eachEmployeeOfABatchCountsOnFromHisOwnAssignNumbers() {
        seedEmployee(PERSON + 100, EMPLOYEE + 100, "CRN002", "4");
        seedEmployee(PERSON + 200, EMPLOYEE + 200, "CRN003");
        DynamicObject second = depemp(PERSON + 100, EMPLOYEE + 100, false, null);
        DynamicObject third = depemp(PERSON + 200, EMPLOYEE + 200, false, null);

        number(second, third);

        assertEquals("CRN002-5", second.getString("number"));
        assertEquals("CRN003-2", third.getString("number"));
    }

    @Test
    void anAssignNumberThatIsNoNumberFailsTheNumbering() {
        seedEmployee(PERSON + 300, EMPLOYEE + 300, "CRN004");

        assertThrows(NumberFormatException.class, () -> number(depemp(PERSON + 300, EMPLOYEE + 300, false, "first")));
    }

    /**
     * An employee whose person has the same number, with a main assignment numbered 1 and further
     * assignments with the given assign numbers.
     */
    private static void seedEmployee(long person, long employee, String number, String... otherAssignNos) {
        StringBuilder depemps = new StringBuilder(depempJson(employee + 10, person, employee, "1", number, "1"));
        for (int i = 0; i < otherAssignNos.length; i++) {
            depemps.append(",").append(depempJson(employee + 11 + i, person, employee, "0", number, otherAssignNos[i]));
        }
        EMP_NUMBERS.put(employee, number);
        Seeds.load(JSON.parseObject("{"
                + "\"hrpi_person\": [{\"id\": " + person + ", \"number\": \"" + number + "\", \"name\": \"Code Rule\"}],"
                + "\"hrpi_employee\": [{\"id\": " + employee + ", \"person\": " + person + ", \"empnumber\": \"" + number + "\"}],"
                + "\"hrpi_depemp\": [" + depemps + "]}", Feature.OrderedField));
    }

    private static String depempJson(long id, long person, long employee, String primary, String number, String assignNo) {
        return "{\"id\": " + id + ", \"person\": " + person + ", \"employee\": " + employee + ","
                + " \"isprimary\": \"" + primary + "\", \"assignno\": \"" + assignNo + "\", \"number\": \"" + number
                + "-" + assignNo + "\", \"businessstatus\": \"1\","
                + " \"startdate\": \"2020-01-01\", \"createtime\": \"2020-01-01 09:00:00\"}";
    }

    /**
     * Numbers one new assignment of the employee as the depemp save rule does and returns its
     * number; a main assignment also gets the serial after the last hyphen.
     */
    private static String numberNew(boolean primary) {
        DynamicObject depemp = depemp(PERSON, EMPLOYEE, primary, null);
        String number = number(depemp);
        if (primary) {
            assertEquals(number.substring(number.lastIndexOf('-') + 1), depemp.getString("serialno"));
        }
        return number;
    }

    private static DynamicObject depemp(long person, long employee, boolean primary, String assignNo) {
        DynamicObject depemp = EntityMetadataCache.getDataEntityType("hrpi_depemp").createInstance();
        depemp.set("id", ORM.create().genLongId("hrpi_depemp"));
        depemp.set("person", person);
        depemp.set("employee", employee);
        depemp.set("isprimary", primary ? "1" : "0");
        depemp.set("assignno", assignNo);
        return depemp;
    }

    /**
     * Numbers the new assignments in one call of the depemp save rule, each employee by the number
     * of his person, and returns the number of the first.
     */
    private static String number(DynamicObject... depemps) {
        DynamicObjectCollection rows = new DynamicObjectCollection(depemps[0].getDynamicObjectType(), null);
        Map<Long, String> empNumbers = new HashMap<>();
        for (DynamicObject depemp : depemps) {
            rows.add(depemp);
            long employee = depemp.getLong("employee_id");
            empNumbers.put(employee, EMP_NUMBERS.get(employee));
        }

        HrpiDepempGenericSaveRuleServiceImpl.getInstance().generateNumberAndSerialNo("hrpi_depemp", rows, empNumbers);

        return depemps[0].getString("number");
    }
}
