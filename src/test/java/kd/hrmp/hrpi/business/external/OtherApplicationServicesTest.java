/*
 * Loads versioned rows of organisations, positions, standard positions and jobs, and then calls
 * the module's code that reads those applications' data. That code includes the sub-organisation
 * lookup of HbpmServiceImpl, the filling of version ids on assignments, the init-center parameter
 * lookup, the quit information of a left employee and the identity-card check of new black-list
 * entries. seedHistory turns each list of versions into non-current rows plus one current row
 * whose id is the business object id. Because of that, a current version id equals the object's
 * own id, and a date before 2024-01-01 must lead to the *_BEFORE ids. The tests share this data
 * and otherwise seed their own rows through Seeds.load.
 */
package kd.hrmp.hrpi.business.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Seeds;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.impl.BlackListEmpInfoServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.BlackListServiceImpl;
import kd.hrmp.hrpi.business.external.impl.HbpmServiceImpl;
import kd.hrmp.hrpi.business.helper.EmpposorgrelServiceHelper;

/**
 * The services of other applications that the module calls answer from their data in the store:
 * one test per application, through the module's own callers, over organisations, positions and
 * jobs that changed on 2024-01-01.
 */
class OtherApplicationServicesTest {

    /**
     * Text that the black-list service puts into an entry's outcome when it refuses the
     * identity-card number.
     */
    private static final String ID_CARD_REFUSED = "身份证格式不正确";

    /**
     * Business object ids; the id of an object's current row is also its business object id.
     */
    private static final long ROOT = 4_401_000_000_001L;

    private static final long SALES = 4_401_000_000_002L;

    /**
     * Moves from under ROOT to under OTHER_ROOT on 2024-01-01.
     */
    private static final long MOVED = 4_401_000_000_003L;

    /**
     * Id of MOVED's version up to 2023-12-31, while it was still under ROOT.
     */
    private static final long MOVED_BEFORE = 4_401_000_000_031L;

    private static final long OTHER_ROOT = 4_401_000_000_004L;

    private static final long POSITION = 4_401_000_000_101L;

    /**
     * Id of POSITION's version from 2020-01-01 to 2023-12-31.
     */
    private static final long POSITION_BEFORE = 4_401_000_000_111L;

    private static final long STD_POSITION = 4_401_000_000_201L;

    /**
     * Id of STD_POSITION's version up to 2023-12-31.
     */
    private static final long STD_POSITION_BEFORE = 4_401_000_000_211L;

    private static final long JOB = 4_401_000_000_301L;

    /**
     * Id of JOB's version up to 2023-12-31.
     */
    private static final long JOB_BEFORE = 4_401_000_000_311L;

    @BeforeAll
    static void seedChangedData() {
        TestData.seedBaseData();
        // ROOT, SALES and OTHER_ROOT each have one version over all time; SALES always sits under
        // ROOT.
        seedHistory("haos_adminorghr", ROOT, version(4_401_000_000_011L, "1900-01-01", "2999-12-31", "number", "PLT-R"));
        seedHistory("haos_adminorghr", SALES, version(4_401_000_000_021L, "1900-01-01", "2999-12-31",
                "number", "PLT-S", "parentorg", ROOT));
        seedHistory("haos_adminorghr", OTHER_ROOT, version(4_401_000_000_041L, "1900-01-01", "2999-12-31",
                "number", "PLT-O"));
        seedHistory("haos_adminorghr", MOVED,
                version(MOVED_BEFORE, "1900-01-01", "2023-12-31", "number", "PLT-M", "parentorg", ROOT),
                version(4_401_000_000_032L, "2024-01-01", "2999-12-31", "number", "PLT-M", "parentorg", OTHER_ROOT));
        // Both position versions belong to MOVED; only the version ids tell the dates apart.
        seedHistory("hbpm_positionhr", POSITION,
                version(POSITION_BEFORE, "2020-01-01", "2023-12-31", "number", "PLT-P", "adminorg", MOVED),
                version(4_401_000_000_112L, "2024-01-01", "2999-12-31", "number", "PLT-P", "adminorg", MOVED));
        seedHistory("hbpm_stposition", STD_POSITION,
                version(STD_POSITION_BEFORE, "2020-01-01", "2023-12-31", "number", "PLT-SP"),
                version(4_401_000_000_212L, "2024-01-01", "2999-12-31", "number", "PLT-SP"));
        seedHistory("hbjm_jobhr", JOB,
                version(JOB_BEFORE, "2020-01-01", "2023-12-31", "number", "PLT-J"),
                version(4_401_000_000_312L, "2024-01-01", "2999-12-31", "number", "PLT-J"));
    }

    @Test
    void haosAnswersTheSubOrganisationsOfTheTreeAtTheDate() {
        // Each answer includes the root itself. MOVED is under ROOT on 2023-06-30 and under
        // OTHER_ROOT on 2024-06-30.
        assertEquals(new HashSet<>(Arrays.asList(ROOT, SALES, MOVED)), subOrgIds(ROOT, "2023-06-30"));
        assertEquals(new HashSet<>(Arrays.asList(ROOT, SALES)), subOrgIds(ROOT, "2024-06-30"));
        assertEquals(new HashSet<>(Arrays.asList(OTHER_ROOT, MOVED)), subOrgIds(OTHER_ROOT, "2024-06-30"));
    }

    @Test
    void hbpmAnswersThePositionVersionsAnEndedAssignmentHeld() {
        // "2" with an end date of 2023-06-30 marks ended assignments, and "1" with no end date
        // marks the current one. Their modes select the position, the standard position or the
        // job.
        DynamicObject ended = assignment("2", "1", "2023-06-30");
        DynamicObject stdEnded = assignment("2", "0", "2023-06-30");
        DynamicObject current = assignment("1", "1", null);

        EmpposorgrelServiceHelper.setEmpposorgrelHisInfo(Arrays.asList(ended, stdEnded, current));

        // The ended assignment gets the ids of the versions in effect on its end date.
        assertEquals(MOVED_BEFORE, ended.getLong("adminorgvid_id"));
        assertEquals(POSITION_BEFORE, ended.getLong("positionvid_id"));
        assertEquals(STD_POSITION_BEFORE, stdEnded.getLong("stdpositionvid_id"));
        // In standard-position mode only the standard position is moved back to its earlier
        // version; positionvid holds the current row id.
        assertEquals(POSITION, stdEnded.getLong("positionvid_id"));
        // The current assignment gets the current rows, whose ids equal the business object ids.
        assertEquals(MOVED, current.getLong("adminorgvid_id"));
        assertEquals(POSITION, current.getLong("positionvid_id"));
    }

    @Test
    void hbjmAnswersTheJobVersionAnEndedAssignmentHeld() {
        DynamicObject ended = assignment("2", "2", "2023-06-30");

        EmpposorgrelServiceHelper.setEmpposorgrelHisInfo(Collections.singletonList(ended));

        assertEquals(JOB_BEFORE, ended.getLong("jobvid_id"));
    }

    @Test
    void hricAnswersTheInitCenterSettingsByNumber() {
        // The parameter is stored as the string "500" with value type integer and answers as the
        // Long 500.
        Seeds.load(JSON.parseObject("{\"hric_paramconfig\": [{\"id\": 4401000000401, \"number\": \"plt_pagesize\","
                + " \"value\": \"500\", \"valuetype\": \"integer\"}]}", Feature.OrderedField));

        assertEquals(500L, HRPIServiceFactory.initCenterParam.queryParamConfigOfInitCenter("plt_pagesize"));
        // An unknown number answers null.
        assertNull(HRPIServiceFactory.initCenterParam.queryParamConfigOfInitCenter("plt_unknown"));
    }

    @Test
    void htmAnswersTheQuitBillOfALeftEmployee() {
        long person = 4_401_000_000_501L;
        long employee = 4_401_000_000_511L;
        // The contact has phone …001 and the quit bill has aphone …002, so the phone asserted
        // below shows which source is used.
        Seeds.load(JSON.parseObject("{"
                + "\"hrpi_person\": [{\"id\": " + person + ", \"number\": \"QUIT001\", \"name\": \"Quinn\"}],"
                + "\"hrpi_employee\": [{\"id\": " + employee + ", \"person\": " + person + ", \"empnumber\": \"QUIT001\"}],"
                + "\"hrpi_pernontsprop\": [{\"id\": 4401000000521, \"person\": " + person + ", \"name\": \"Quinn\"}],"
                + "\"hrpi_percontact\": [{\"id\": 4401000000531, \"person\": " + person + ", \"phone\": \"13600000001\"}],"
                + "\"htm_quitbill\": [{\"id\": 4401000000541, \"employee\": " + employee + ", \"quitapply\": 4401000000549,"
                + " \"aphone\": \"13600000002\", \"contractenddate\": \"2024-03-31\", \"dephis\": " + SALES + ","
                + " \"poshis\": " + POSITION + ", \"jobhis\": " + JOB + "}]}", Feature.OrderedField));

        Map<String, Object> quitInfos = new BlackListEmpInfoServiceImpl()
                .queryOutEmpInfoByEmpId(new ArrayList<>(Collections.singletonList(employee)));

        // The answer is keyed by the employee id as a String.
        Map<?, ?> quitInfo = (Map<?, ?>) quitInfos.get(String.valueOf(employee));
        assertEquals("Quinn", quitInfo.get("name"));
        // The phone is taken from the quit bill's aphone, and the quit date from contractenddate.
        assertEquals("13600000002", quitInfo.get("phone"));
        assertEquals(TestData.date("2024-03-31"), quitInfo.get("quitdate"));
        // The organisation and the position come from the bill's dephis and poshis.
        assertEquals(SALES, quitInfo.get("adminorg"));
        assertEquals(POSITION, quitInfo.get("position"));
    }

    @Test
    void bosChecksTheIdentityCardNumbersOfNewBlackListEntries() {
        // Entries name their reason by this name in toreason.
        Seeds.load(JSON.parseObject("{\"hrpi_toblacklistreason\": [{\"id\": 4401000000601, \"number\": \"PLT-BL\","
                + " \"name\": \"PLT misconduct\"}]}", Feature.OrderedField));
        Map<String, Object> valid = blackListEntry("Ida", "13500000001", "110101199003071233");
        // The two numbers differ only in their last digit; the test expects only the second to be
        // refused.
        Map<String, Object> invalid = blackListEntry("Ivan", "13500000002", "110101199003071234");

        Map<String, Object> result = new BlackListServiceImpl().newBlackList(Arrays.asList(valid, invalid));

        Map<?, ?> outcomes = (Map<?, ?>) result.get("data");
        // Outcomes are keyed by name, phone and reason name joined together. The whole result is
        // the failure message.
        assertTrue(String.valueOf(outcomes.get("Ivan13500000002PLT misconduct")).contains(ID_CARD_REFUSED),
                String.valueOf(result));
        assertFalse(String.valueOf(outcomes.get("Ida13500000001PLT misconduct")).contains(ID_CARD_REFUSED),
                String.valueOf(result));
    }

    /**
     * An assignment to MOVED on POSITION (mode "1"), STD_POSITION (mode "0") or JOB (mode "2").
     */
    private static DynamicObject assignment(String businessStatus, String positionMode, String endDate) {
        DynamicObject empposorgrel = EntityMetadataCache.getDataEntityType("hrpi_empposorgrel").createInstance();
        empposorgrel.set("businessstatus", businessStatus);
        empposorgrel.set("apositiontype", positionMode);
        empposorgrel.set("adminorg", MOVED);
        empposorgrel.set("position", POSITION);
        empposorgrel.set("stdposition", STD_POSITION);
        empposorgrel.set("job", JOB);
        // A null end date leaves the current assignment open.
        empposorgrel.set("enddate", endDate == null ? null : TestData.date(endDate));
        return empposorgrel;
    }

    /**
     * A black-list entry of a person outside the system, with the given identity card.
     */
    private static Map<String, Object> blackListEntry(String name, String phone, String identityCardNumber) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("name", name);
        entry.put("phone", phone);
        // Must match the seeded reason's name, which also forms the end of the outcome key.
        entry.put("toreason", "PLT misconduct");
        // "0" marks a person outside the system, so no employee is looked up.
        entry.put("issysperson", "0");
        entry.put("datasource", "1");
        entry.put("adminororg", "Sample Company");
        entry.put("maincardtype", "Identity card");
        entry.put("maincardnumber", identityCardNumber);
        return entry;
    }

    private static Set<Long> subOrgIds(long orgId, String date) {
        // Wraps the id in an ArrayList before the call. The lookup is given a single organisation
        // and a date, and answers one map per organisation of the tree.
        List<Map<String, Object>> subOrgs = HbpmServiceImpl.getInstance()
                .getAdminOrgHisVersion(new ArrayList<>(Collections.singletonList(orgId)), TestData.date(date));
        Set<Long> ids = new HashSet<>();
        for (Map<String, Object> subOrg : subOrgs) {
            // Each map's orgId must be a Long, or the cast throws. The set ignores order and
            // duplicates.
            ids.add((Long) subOrg.get("orgId"));
        }
        return ids;
    }

    /**
     * One version: id, bsed, bsled, then field names and values.
     */
    private static Object[] version(long id, String bsed, String bsled, Object... fieldValues) {
        Object[] version = new Object[3 + fieldValues.length];
        version[0] = id;
        version[1] = bsed;
        version[2] = bsled;
        // Field name and value pairs start at index 3, where row reads them.
        System.arraycopy(fieldValues, 0, version, 3, fieldValues.length);
        return version;
    }

    /**
     * Saves a business object of a history entity: a row for each version (ended before today or
     * in effect) and its current row with the fields of the last version.
     */
    private static void seedHistory(String entityNumber, long boid, Object[]... versions) {
        JSONArray rows = new JSONArray();
        for (Object[] version : versions) {
            // Each version becomes a non-current row under its own id.
            rows.add(row((Long) version[0], boid, false, version));
        }
        // The current row takes the last version's dates and fields, so versions must be given
        // oldest first. With no versions, the index is out of bounds.
        rows.add(row(boid, boid, true, versions[versions.length - 1]));
        JSONObject seed = new JSONObject();
        seed.put(entityNumber, rows);
        Seeds.load(seed);
    }

    private static JSONObject row(long id, long boid, boolean current, Object[] version) {
        // true makes the JSONObject ordered, so the row keeps its fields in insertion order.
        JSONObject row = new JSONObject(true);
        row.put("id", id);
        row.put("boid", boid);
        row.put("iscurrentversion", current);
        row.put("bsed", version[1]);
        row.put("bsled", version[2]);
        // An end date before the moment the test runs, such as 2023-12-31, gives status "2". An
        // end date of 2999-12-31 gives "1", and the current row is always "1".
        boolean ended = TestData.date((String) version[2]).before(new Date());
        row.put("datastatus", !current && ended ? "2" : "1");
        // A name without a value after it is skipped by the i + 1 bound.
        for (int i = 3; i + 1 < version.length; i += 2) {
            row.put((String) version[i], version[i + 1]);
        }
        return row;
    }
}
