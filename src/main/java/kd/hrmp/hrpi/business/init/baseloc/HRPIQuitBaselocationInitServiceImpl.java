/*
 * Applies the departed-employee rules to resident work location import. The row whose end date
 * falls on the same day as the last record in the employee's sorted group is saved as effective
 * and all others as ineffective, with no checks beyond the base class.
 */
package kd.hrmp.hrpi.business.init.baseloc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;

public class HRPIQuitBaselocationInitServiceImpl extends HRPIBaselocCommonInitServiceImpl {
    @Override
    public boolean isQuit() {
        return true;
    }

    @Override
    public void cusDynamicObject(DynamicObject item, Map<String, List<DynamicObject>> sortGroup) {
        // 失效
        item.set("businessstatus", "2");
        // The group always exists and contains this row, since getSortGroup was built from the
        // same data list; the last element is the final record in the order getSortGroup produced.
        List<DynamicObject> list = sortGroup.get(item.getString("employee.id"));
        DynamicObject dy = list.get(list.size() - 1);
        // 若结束日期等于该员工最后一条记录的结束日期，则业务状态为生效
        if (DateUtil.dayEquals(item.getDate("enddate"), dy.getDate("enddate"))) {
            item.set("businessstatus", "1");
        }
    }

    /**
     * Departed-employee rows need no checks beyond those run in the base class.
     */
    @Override
    public void cusBusinessValidate(DynamicObject item, StringBuilder msg, Map<String, Boolean> endDateMap) {

    }
}
