/*
 * Stand-in for the platform: the htm service IQuitBillQuery (the quit bills of employees),
 * answered from htm_quitbill in the store.
 */
package kd.hr.htm.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * A quit bill (htm_quitbill) records an employee's leaving: the quit application it came from
 * (quitapply), the phone and e-mail given (aphone, aemail), the last day (contractenddate), reason
 * and type, the organisation the employee was attached to (aaffiliateadminorg) and the versions of
 * department, position and job held (dephis, poshis, jobhis).
 */
public class QuitBillQuery {

    private static final String QUIT_BILL = "htm_quitbill";

    /**
     * The latest quit bill (by last day, then the newest) of each employee that has one, by
     * employee id (a Long): every field of the bill (see {@link HisDataHelper#toMap}: references
     * as ids).
     *
     * @param employeeIds the employee ids
     * @param billStatus the status of the bills wanted; blank for any
     */
    public Map<Long, Object> queryQuitBillByEmployeeIds(List<Long> employeeIds, String billStatus) {
        Map<Long, Object> result = new HashMap<>();
        Set<Long> ids = HisDataHelper.withoutEmpty(employeeIds);
        if (ids.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("employee", "in", ids);
        if (billStatus != null && !billStatus.trim().isEmpty()) {
            filter.and(new QFilter("billstatus", "=", billStatus.trim()));
        }
        Map<Long, DynamicObject> latest = new HashMap<>();
        for (DynamicObject bill : new HRBaseServiceHelper(QUIT_BILL).loadDynamicObjectArray(new QFilter[]{filter})) {
            long employeeId = bill.getLong("employee_id");
            DynamicObject known = latest.get(employeeId);
            if (known == null || later(bill, known)) {
                latest.put(employeeId, bill);
            }
        }
        for (Map.Entry<Long, DynamicObject> entry : latest.entrySet()) {
            result.put(entry.getKey(), HisDataHelper.toMap(entry.getValue()));
        }
        return result;
    }

    private static boolean later(DynamicObject bill, DynamicObject other) {
        Date day = bill.getDate("contractenddate");
        Date otherDay = other.getDate("contractenddate");
        if (day != null && otherDay != null && !day.equals(otherDay)) {
            return day.after(otherDay);
        }
        if (day == null || otherDay == null) {
            if (day != otherDay) {
                return day != null;
            }
        }
        return bill.getLong("id") > other.getLong("id");
    }
}
