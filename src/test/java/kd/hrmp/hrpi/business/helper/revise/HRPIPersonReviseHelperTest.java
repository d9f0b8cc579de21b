/*
 * Seeds one person with two assignment versions and three labour-relation rows, plus revise logs
 * that point from a before row to an after row, then reads those logs through
 * HRPIPersonReviseHelper. The summary test checks the text built for each log id, and the detail
 * tests check the before and after values of each revised field. TestData.seedBaseData runs before
 * these rows, which refer to organisation, position and job ids not seeded in this class.
 */
package kd.hrmp.hrpi.business.helper.revise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Seeds;
import kd.hrmp.hrpi.business.TestData;

/**
 * Revise logs of assignments and labour relations read back as summaries and details: an
 * addition or deletion names its page, a modification each revised field by its display value,
 * and service length is counted for display by the relation's scheme.
 */
class HRPIPersonReviseHelperTest {

    /**
     * Log entities the helper reads: one for assignment revisions, one for labour-relation
     * revisions.
     */
    private static final String ASSIGNMENT_LOG = "hspm_revempposlog";

    private static final String RELATION_LOG = "hspm_revempentrellog";

    private static final long MODIFIED_ASSIGNMENT = 7_185_000_000_201L;

    private static final long ADDED_ASSIGNMENT = 7_185_000_000_202L;

    private static final long DELETED_ASSIGNMENT = 7_185_000_000_203L;

    private static final long MODIFIED_RELATION = 7_185_000_000_211L;

    private static final long ADDED_RELATION = 7_185_000_000_212L;

    @BeforeAll
    static void seed() {
        TestData.seedBaseData();
        // Both assignments share one boid, so the modification log compares version 101 before
        // with 102 after. Employees 011 and 012 share mid 011, which ties relation 111 of the
        // first to relations 112 and 113 of the second.
        Seeds.load(JSON.parseObject("{"
                + "\"hrpi_person\": [{\"id\": 7185000000001, \"number\": \"REV001\", \"name\": \"Rev\"}],"
                + "\"hrpi_employee\": [{\"id\": 7185000000011, \"person\": 7185000000001, \"mid\": 7185000000011},"
                + " {\"id\": 7185000000012, \"person\": 7185000000001, \"mid\": 7185000000011}],"
                + "\"hrpi_empposorgrel\": [" + assignment(7_185_000_000_101L, "2022-01-01",
                "\"adminorg\": 3000000000002, \"position\": 3000000000203, \"apositiontype\": \"1\"") + ", "
                + assignment(7_185_000_000_102L, "2022-03-01",
                "\"adminorg\": 3000000000003, \"job\": 3000000000101, \"apositiontype\": \"2\"") + "],"
                // an earlier employment of the same natural employee, then a relation revised to count it in
                + "\"hrpi_empentrel\": [" + relation(7_185_000_000_111L, 7_185_000_000_111L, 7_185_000_000_011L, "2016-01-01",
                "2018-01-01", "1", "2") + ", "
                + relation(7_185_000_000_112L, 7_185_000_000_110L, 7_185_000_000_012L, "2020-01-01", "2023-07-01", "1", "3")
                + ", " + relation(7_185_000_000_113L, 7_185_000_000_110L, 7_185_000_000_012L, "2020-01-01", "2023-07-01", "2",
                "5.5") + "],"
                + "\"" + ASSIGNMENT_LOG + "\": [" + log(MODIFIED_ASSIGNMENT, "5", "hrpi_empposorgrel", 7_185_000_000_101L,
                7_185_000_000_102L) + ", " + log(ADDED_ASSIGNMENT, "0", "hrpi_empposorgrel", 0L, 7_185_000_000_102L) + ", "
                + log(DELETED_ASSIGNMENT, "1", "hrpi_empposorgrel", 7_185_000_000_101L, 0L) + "],"
                + "\"" + RELATION_LOG + "\": [" + log(MODIFIED_RELATION, "5", "hrpi_empentrel", 7_185_000_000_112L,
                7_185_000_000_113L) + ", " + log(ADDED_RELATION, "0", "hrpi_empentrel", 0L, 7_185_000_000_113L) + "]}",
                Feature.OrderedField));
    }

    @Test
    void summariesNameThePageOfAnAdditionOrDeletionAndEachRevisedFieldOfAModification() {
        List<Long> logIds = Arrays.asList(MODIFIED_ASSIGNMENT, ADDED_ASSIGNMENT, DELETED_ASSIGNMENT);
        // Each modified field gives one line in this form, with old and new display values and the
        // empty word where one side has none. The order is administrative organisation, position,
        // job, assignment mode, start date.
        String adminOrgLine = "将Administrative organization由Human Resources修订为Research;\n";
        String otherLines = "将Position由HR specialist修订为空;\n将Job由空修订为Engineer;\n"
                + "将Assignment mode由Position修订为Job;\n将Start date由2022-01-01修订为2022-03-01;\n";

        // There are three calls: all fields, the administrative organisation ignored, and a later
        // call for one log with no ignore list.
        Map<Long, String> summaries = HRPIPersonReviseHelper.getIdVsAbstractMap(ASSIGNMENT_LOG, logIds);
        Map<Long, String> withoutAdminOrg = HRPIPersonReviseHelper.getIdVsAbstractMap(ASSIGNMENT_LOG, logIds,
                Collections.singletonList("adminorg"));
        // This call comes after one that passed an ignore list and still shows the administrative
        // organisation line, so an ignore list applies only to its own call.
        Map<Long, String> again = HRPIPersonReviseHelper.getIdVsAbstractMap(ASSIGNMENT_LOG,
                Collections.singletonList(MODIFIED_ASSIGNMENT));

        assertEquals(adminOrgLine + otherLines, summaries.get(MODIFIED_ASSIGNMENT));
        // An addition or deletion log gives a fixed text naming the assignment page instead of
        // field lines.
        assertEquals("新增任职经历", summaries.get(ADDED_ASSIGNMENT));
        assertEquals("删除任职经历", summaries.get(DELETED_ASSIGNMENT));
        assertEquals(otherLines, withoutAdminOrg.get(MODIFIED_ASSIGNMENT));
        assertEquals(adminOrgLine + otherLines, again.get(MODIFIED_ASSIGNMENT), "ignored fields are ignored once");
    }

    @Test
    void detailsShowServiceLengthCountedByTheSchemeAndAnAdditionAgainstBlanks() {
        // Log 211 compares relation 112 (count anew, stored length 3) with 113 (continuous, stored
        // 5.5), and log 212 has no before row. The before length shows 3.5, not the stored 3, so
        // the shown length is recomputed rather than read.
        Map<String, String[]> modified = details(MODIFIED_RELATION);
        Map<String, String[]> added = details(ADDED_RELATION);

        // 2020-01-01 to the end on 2023-07-01, plus the earlier 2016-01-01 to 2018-01-01 once continuous
        assertArrayEquals(new String[]{"3.5", "5.5"}, modified.get("servicelength"));
        assertArrayEquals(new String[]{"Count anew", "Continuous"}, modified.get("serviceagescheme"));
        // The two seeded rows differ only in scheme and stored length, so exactly two detail rows
        // appear.
        assertEquals(2, modified.size());
        // With no before row, each field's before side is blank in its own way: null for a date, 0
        // for a length and an empty string for a switch.
        assertArrayEquals(new String[]{null, "2020-01-01"}, added.get("startdate"));
        assertArrayEquals(new String[]{"0", "5.5"}, added.get("servicelength"));
        assertArrayEquals(new String[]{"", "否"}, added.get("isprobation"), "a switch off is still listed");
    }

    @Test
    void displayValuesAndYearsBetweenDates() {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hrpi_empentrel");
        DynamicObject relation = type.createInstance();
        relation.set("adjustlength", new BigDecimal("0.75"));
        relation.set("isprobation", Boolean.TRUE);

        // 0.75 shows as 0.7, so the display truncates to one decimal rather than rounding. A true
        // switch shows the yes word, and a null property gives null.
        assertEquals("0.7", HRPIPersonReviseHelper.getDisplayValueByProp(relation, type.getProperty("adjustlength")));
        assertEquals("是", HRPIPersonReviseHelper.getDisplayValueByProp(relation, type.getProperty("isprobation")));
        assertNull(HRPIPersonReviseHelper.getDisplayValueByProp(relation, null));
        // calcYearsDiff takes the later date first: 2020-01-01 to 2023-07-01 is 3.5 years,
        // compared by value. Reversed dates give exactly BigDecimal.ZERO, checked with equals, so
        // the scale must be 0 too.
        assertEquals(0, new BigDecimal("3.5").compareTo(HRPIPersonReviseHelper.calcYearsDiff(
                TestData.date("2023-07-01"), TestData.date("2020-01-01"))));
        assertEquals(BigDecimal.ZERO, HRPIPersonReviseHelper.calcYearsDiff(TestData.date("2019-12-31"),
                TestData.date("2020-01-01")));
    }

    @Test
    void aWholeDecimalIsShownWhole() {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hrpi_empentrel");
        DynamicObject relation = type.createInstance();
        relation.set("adjustlength", new BigDecimal("10"));

        // A whole 10 keeps no trailing .0, unlike the one-decimal display of 0.75.
        assertEquals("10", HRPIPersonReviseHelper.getDisplayValueByProp(relation, type.getProperty("adjustlength")));
    }

    /**
     * The detail rows of the labour-relation log: revised field to its shown values before and
     * after.
     */
    private static Map<String, String[]> details(long logId) {
        // Keyed by field name, so a field listed twice would keep only its last row.
        Map<String, String[]> details = new HashMap<>();
        for (DynamicObject row : HRPIPersonReviseHelper.generateLogDetailDyn(RELATION_LOG, logId)
                .getDynamicObjectCollection("reviselogdetail")) {
            details.put(row.getString("revisefield"), new String[]{row.getString("revisebefore"),
                    row.getString("reviseafter")});
        }
        return details;
    }

    private static String assignment(long id, String startDate, String fields) {
        // Both assignment rows share boid 7185000000100 and neither is the current version; the
        // fields argument adds what differs between them.
        return "{\"id\": " + id + ", \"boid\": 7185000000100, \"iscurrentversion\": false, \"person\": 7185000000001,"
                + " \"isprimary\": \"1\", \"startdate\": \"" + startDate + "\", \"enddate\": \"2999-12-31\", " + fields + "}";
    }

    private static String relation(long id, long boid, long employee, String startDate, String endDate, String scheme,
                                   String serviceLength) {
        // A row is its own current version exactly when its id equals its boid. This makes
        // relation 111 current and the two rows of boid 110 history versions.
        return "{\"id\": " + id + ", \"boid\": " + boid + ", \"iscurrentversion\": " + (id == boid) + ","
                + " \"person\": 7185000000001, \"employee\": " + employee + ", \"startdate\": \"" + startDate + "\","
                + " \"enddate\": \"" + endDate + "\", \"laborrelstatus\": 1020, \"labrelstatusprd\": 1020,"
                + " \"serviceagescheme\": \"" + scheme + "\", \"servicelength\": " + serviceLength + "}";
    }

    private static String log(long id, String reviseType, String entity, long before, long after) {
        // revisenumber holds the entity of the revised rows, and revisebefore and reviseafter hold
        // their ids, with 0 for the side that does not exist.
        return "{\"id\": " + id + ", \"revisetype\": \"" + reviseType + "\", \"revisenumber\": \"" + entity + "\","
                + " \"revisebefore\": " + before + ", \"reviseafter\": " + after + "}";
    }
}
