/*
 * Handles the variant for employees who have left (`isQuit` returns true). A row's end date must
 * fall strictly before `HRBaseUtils.getMaxEndDate()`. A row gets business status `1` when its end
 * date is the same day as the last row in its employee's group, and `2` otherwise.
 */
package kd.hrmp.hrpi.business.init.jobrel;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;

public class HRPIQuitJobrelInitServiceImpl extends HRPICommonJobrelInitServiceImpl {

	@Override
	public void cusDynamicObject(DynamicObject item, Map<String, List<DynamicObject>> sortGroup) {
		item.set("businessstatus", "2");
		// This assumes the employee id has a non-empty group in `sortGroup`. The group's final
		// element serves as the reference end date.
		List<DynamicObject> list = sortGroup.get(item.getString("employee.id"));
		DynamicObject dy = list.get(list.size() - 1);
		if (DateUtil.dayEquals(item.getDate("enddate"), dy.getDate("enddate"))){
			item.set("businessstatus", "1");
		}
	}

	@Override
	public void cusBusinessValidate(DynamicObject item, Map<String, Boolean> endDateMap, StringBuilder msg) {
		Date enddate = item.getDate("enddate");
		// Unlike the other variant, an end date equal to the maximum also fails here, because the
		// test is `>= 0`.
		if (DateUtil.compareDate(enddate, HRBaseUtils.getMaxEndDate()) >= 0) {
			addErrorMsg(msg, ResManager.loadKDString("结束日期必须早于“2999-12-31”。", "HRPIQuitJobrelInitServiceImpl_2", "hrmp-hrpi-business"));
		}
	}

	@Override
	public boolean isQuit() {
		return true;
	}
}
