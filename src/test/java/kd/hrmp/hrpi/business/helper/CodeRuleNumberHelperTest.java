package kd.hrmp.hrpi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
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

    @Test
    void mainAssignmentsTakeSuccessiveSerialsAndOthersTheNextAssignNumber() {
        Seeds.load(JSON.parseObject("{"
                + "\"hrpi_person\": [{\"id\": " + PERSON + ", \"number\": \"" + EMP_NUMBER + "\", \"name\": \"Code Rule\"}],"
                + "\"hrpi_employee\": [{\"id\": " + EMPLOYEE + ", \"person\": " + PERSON + ", \"empnumber\": \"" + EMP_NUMBER + "\"}],"
                + "\"hrpi_depemp\": [{\"id\": 4100000000021, \"person\": " + PERSON + ", \"employee\": " + EMPLOYEE + ","
                + " \"isprimary\": \"1\", \"assignno\": \"1\", \"number\": \"" + EMP_NUMBER + "-1\", \"businessstatus\": \"1\","
                + " \"startdate\": \"2020-01-01\", \"createtime\": \"2020-01-01 09:00:00\"}]}", Feature.OrderedField));

        assertEquals(EMP_NUMBER + "-1-1", numberNew(true));
        assertEquals(EMP_NUMBER + "-1-2", numberNew(true));
        assertEquals(EMP_NUMBER + "-2", numberNew(false));
    }

    /**
     * Numbers one new assignment of the employee as the depemp save rule does and returns its
     * number; a main assignment also gets the serial after the last hyphen.
     */
    private static String numberNew(boolean primary) {
        DynamicObject depemp = EntityMetadataCache.getDataEntityType("hrpi_depemp").createInstance();
        depemp.set("id", ORM.create().genLongId("hrpi_depemp"));
        depemp.set("person", PERSON);
        depemp.set("employee", EMPLOYEE);
        depemp.set("isprimary", primary ? "1" : "0");
        DynamicObjectCollection depemps = new DynamicObjectCollection(depemp.getDynamicObjectType(), null);
        depemps.add(depemp);
        Map<Long, String> empNumbers = new HashMap<>(Collections.singletonMap(EMPLOYEE, EMP_NUMBER));

        HrpiDepempGenericSaveRuleServiceImpl.getInstance().generateNumberAndSerialNo("hrpi_depemp", depemps, empNumbers);

        String number = depemp.getString("number");
        if (primary) {
            assertEquals(number.substring(number.lastIndexOf('-') + 1), depemp.getString("serialno"));
        }
        return number;
    }
}
