/*
 * Exercises the re-entry service on employees created, ended and rehired through Hires. One test
 * reads a person's rows for each entity, starting from an employee id, and checks that a zero id
 * or an empty entity list throws. The other sends three re-entry links in one call. The two it can
 * resolve are saved to hrpi_reentryrelate_init and update the current employment relation. The one
 * naming an unknown earlier number is reported in errInfos and saved nowhere.
 */
package kd.hrmp.hrpi.business.domian.service.reentry.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * Re-entry (reEntryService): a person's rows read through an employee, and the link between a
 * re-entry's employee number and the number the person had before, saved for the init center.
 */
class ReEntryServiceImplTest {

    @Test
    void readsThePersonsRowsOfEachEntityThroughTheEmployee() {
        Hire ann = Hires.hired("Ann Again", "2022-01-01", Hires.ORG_RD, Hires.POS_RD_ENGINEER);

        // The result is keyed by entity number. For a single fresh hire each list holds that
        // person's rows: one person row, one depemp row and the assignment.
        Map<String, List<DynamicObject>> rows = HRPIServiceFactory.reEntryService.queryPersonDataByEmployeeId(
                ann.employee, Arrays.asList("hrpi_person", "hrpi_depemp", "hrpi_empposorgrel"));

        assertEquals(ann.person, rows.get("hrpi_person").get(0).getLong("id"));
        assertEquals(1, rows.get("hrpi_person").size());
        assertEquals(ann.depemp, rows.get("hrpi_depemp").get(0).getLong("id"));
        assertEquals(1, rows.get("hrpi_depemp").size());
        assertEquals(Hires.assignment(ann).getLong("id"), rows.get("hrpi_empposorgrel").get(0).getLong("id"));
        // A zero employee id and an empty entity list are both refused by throwing, not by
        // returning an empty map.
        assertThrows(KDException.class, () -> HRPIServiceFactory.reEntryService.queryPersonDataByEmployeeId(0L,
                Collections.singletonList("hrpi_person")));
        assertThrows(KDException.class, () -> HRPIServiceFactory.reEntryService.queryPersonDataByEmployeeId(
                ann.employee, Collections.emptyList()));
    }

    @Test
    void linksEachReEntryToTheNumberBeforeAndRefusesWhatCannotBeLinked() {
        Hire firstGone = Hires.hired("Bea Again", "2019-03-01", Hires.ORG_RD, Hires.POS_RD_ENGINEER);
        Hire secondGone = Hires.hired("Cal Again", "2018-05-01", Hires.ORG_HR, Hires.POS_HR);
        Hires.leave(firstGone, "2022-06-30");
        Hires.leave(secondGone, "2022-08-31");
        Hire firstBack = Hires.rehire(firstGone, "Bea Again", "2023-01-01", Hires.ORG_RD, Hires.POS_RD_ENGINEER);
        Hire secondBack = Hires.rehire(secondGone, "Cal Again", "2023-02-01", Hires.ORG_HR, Hires.POS_HR);
        Hire thirdBack = Hires.hired("Dan Again", "2023-03-01", Hires.ORG_HR, Hires.POS_HR);

        // The third link starts as a valid map built from firstGone's dates. Then its oldempnumber
        // is replaced with a number no employee has, so only the earlier-number lookup can fail
        // for it.
        Map<String, Object> unknownBefore = link(thirdBack, "2023-03-01", firstGone, "2019-03-01", "7");
        unknownBefore.put("oldempnumber", "NOSUCH01");
        // Links are judged one by one. A failing link is reported under its employee number while
        // the other links in the same call are still saved.
        Map<String, Object> result = HRPIServiceFactory.reEntryService.updateReEntryEmpNumberRelate(new ArrayList<>(Arrays.asList(
                link(firstBack, "2023-01-01", firstGone, "2019-03-01", "2"),
                link(secondBack, "2023-02-01", secondGone, "2018-05-01", "1"), unknownBefore)));

        String errors = String.valueOf(result.get("errInfos"));
        assertTrue(errors.contains(thirdBack.number), errors);
        // Each fragment is matched as a substring of the stringified errInfos. The message
        // argument prints the whole text if a check fails.
        assertTrue(errors.contains("\u201c\u524d\u5de5\u53f7_\u524d\u7528\u5de5\u5f00\u59cb\u65e5\u671f\u201d\u4e0d\u5b58\u5728"), errors);
        assertTrue(errors.contains("Service age scheme"), errors);
        // Neither successful link may appear in the errors, so the third link's failure did not
        // affect them.
        assertFalse(errors.contains(firstBack.number) || errors.contains(secondBack.number), errors);
        HRBaseServiceHelper links = new HRBaseServiceHelper("hrpi_reentryrelate_init");
        // Counting the rows shows exactly one saved link for each successful employee number and
        // none for the failed one. Counting also catches a duplicate save.
        assertEquals(1, links.loadDynamicObjectArray(new QFilter[]{new QFilter("empnumber", "=", firstBack.number)}).length);
        assertEquals(1, links.loadDynamicObjectArray(new QFilter[]{new QFilter("empnumber", "=", secondBack.number)}).length);
        assertEquals(0, links.loadDynamicObjectArray(new QFilter[]{new QFilter("empnumber", "=", thirdBack.number)}).length);
        // The current version of the returnee's employment relation now carries the earlier
        // number, the scheme sent in the link and the earlier employee id.
        DynamicObject firstRelation = currentRelation(firstBack.number);
        assertEquals(firstGone.number, firstRelation.getString("oldempnumber"));
        assertEquals("2", firstRelation.getString("serviceagescheme"));
        assertEquals(firstGone.employee, firstRelation.getLong("preemployee"));
        assertEquals("1", currentRelation(secondBack.number).getString("serviceagescheme"));
        // Once a returnee is linked to the leaver's relation, that relation is no longer flagged
        // as the latest record.
        assertFalse(currentRelation(firstGone.number).getBoolean("islatestrecord"));
    }

    /**
     * A re-entry link as the init center gives it: the employee number is not inherited.
     */
    private static Map<String, Object> link(Hire back, String startDate, Hire before, String oldStartDate, String scheme) {
        // The keys are the field names the service reads from each link map. Both dates are passed
        // as Date values from TestData.date, not as strings.
        Map<String, Object> link = new HashMap<>();
        link.put("empnumber", back.number);
        link.put("startdate", TestData.date(startDate));
        link.put("oldempnumber", before.number);
        link.put("oldstartdate", TestData.date(oldStartDate));
        link.put("inheritnumber", "1");
        link.put("serviceagescheme", scheme);
        return link;
    }

    /**
     * Filtering on iscurrentversion narrows loadDynamicObject to the live version of the relation
     * among the older versions.
     */
    private static DynamicObject currentRelation(String number) {
        return new HRBaseServiceHelper("hrpi_empentrel").loadDynamicObject(new QFilter[]{
                new QFilter("empnumber", "=", number), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
    }
}
