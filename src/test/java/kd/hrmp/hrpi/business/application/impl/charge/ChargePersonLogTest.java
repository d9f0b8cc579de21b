/*
 * Covers two things: getLogContent's text for add, modify and discard logs, and openLogList
 * showing the log list on a form view. The first test runs the three operations in order and
 * relies on logs(org) returning their logs in that order. The second test passes a HostFormView
 * and reads back the forms it was asked to show.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.COMPANY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.MANUAL_ENTRY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charge;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charges;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.day;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.employee;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.logs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.HostFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.Employee;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;

/**
 * The text each charge log shows, and the log list opened from the form that calls the
 * module.
 */
class ChargePersonLogTest {

    private final IChargeApplication application = new ChargeApplicationImpl();

    @Test
    void eachLogReadsAsItsOperationAndPersonsOrAsItsChangedFields() {
        long org = ChargeWorld.org(COMPANY);
        Employee head = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        Employee deputy = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        // Kept in a variable so the same charge can be discarded later.
        DynamicObject deputyCharge = charge(deputy, org, "2024-01-01", "2999-12-31", "0", MANUAL_ENTRY);
        application.addChargePerson(new ChargePersonParam(Arrays.asList(
                charge(head, org, "2024-01-01", "2999-12-31", "1", MANUAL_ENTRY), deputyCharge),
                ChangeSourceEnum.MANUAL_ENTRY, false));
        DynamicObject changed = charges(head.depemp)[0];
        changed.set("effdt", day("2024-02-01"));
        // Only effdt changes, so the modify log lists a single field.
        application.modifyChargePerson(changed, ChangeSourceEnum.MANUAL_ENTRY);
        application.discardChargePerson(new ChargePersonParam(Collections.singletonList(deputyCharge),
                ChangeSourceEnum.MANUAL_ENTRY, false));
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(Arrays.asList(logs(org)));

        // The returned texts are keyed by log id.
        Map<Long, String> contents = application.getLogContent(page);

        // An add log lists each person as name with number in full-width brackets, joined by "、".
        assertEquals("Add：" + head.name + "（" + head.number + "）、" + deputy.name + "（" + deputy.number + "）",
                contents.get(page.get(0).getLong("id")));
        // A modify log names the person, then each changed field with its old and new values.
        assertEquals(head.name + "（" + head.number + "）：Effective date（“2024-01-01”修改为“2024-02-01”）；",
                contents.get(page.get(1).getLong("id")));
        assertEquals("Discard：" + deputy.name + "（" + deputy.number + "）", contents.get(page.get(2).getLong("id")));
        // the open end of the discarded record shows as no date
        assertNull(page.get(2).getDate("effdt"));
    }

    @Test
    void theLogListOpensInANewTabOfTheCallingForm() {
        HostFormView view = new HostFormView();

        // The LinkedHashSet keeps insertion order, and the list receives the ids joined by commas
        // in that order.
        application.openLogList(view, new LinkedHashSet<>(Arrays.asList(3000000000003L, 3000000000002L)));
        // An empty set still opens the list, just with no custom parameters.
        application.openLogList(view, Collections.emptySet());

        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("hrpi_chargepersonlog", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        assertEquals("3000000000003,3000000000002", list.getCustomParams().get("adminOrgIds"));
        assertTrue(view.getShownForms().get(1).getCustomParams().isEmpty());
    }
}
