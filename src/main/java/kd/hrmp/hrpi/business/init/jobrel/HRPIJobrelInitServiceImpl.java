/*
 * Handles the variant for employees still employed (`isQuit` returns false). A row's business
 * status is `1` only when its end date equals `HRBaseUtils.getMaxEndDate()`, and `2` otherwise.
 * Validation rejects any end date after that maximum. It also reports an error when the employee's
 * `endDateMap` flag is false.
 */
package kd.hrmp.hrpi.business.init.jobrel;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;

/**
 * HRPI人员职级职等 初始化
 * kd.hrmp.hrpi.business.init.jobrel.HRPIJobrelInitServiceImpl
 *
 **/
public class HRPIJobrelInitServiceImpl extends HRPICommonJobrelInitServiceImpl {

	@Override
    public void cusDynamicObject(DynamicObject item, Map<String, List<DynamicObject>> sortGroup) {
		Date endDate = item.getDate("enddate");
		// The default is `2`, overridden below only when the end date equals the maximum end date.
		item.set("businessstatus", "2");
		if (DateUtil.compareDate(endDate, HRBaseUtils.getMaxEndDate()) == 0) {
			item.set("businessstatus", "1");
		}
	}

	@Override
	public void cusBusinessValidate(DynamicObject item, Map<String, Boolean> endDateMap, StringBuilder msg) {
		Date enddate = item.getDate("enddate");
		if (DateUtil.compareDate(enddate, HRBaseUtils.getMaxEndDate()) > 0) {
			addErrorMsg(msg, ResManager.loadKDString("结束日期必须早于或等于“2999-12-31”。", "HRPIJobrelInitServiceImpl_0", "hrmp-hrpi-business"));
		}
		Boolean flag = endDateMap.get(item.getString("employee.id"));
		// A missing entry (null) raises no error. Only an explicit false does.
		if (flag != null && !flag) {
			CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("该员工必须有且只有一条结束日期为“2999-12-31”的数据。", "HRPIJobrelInitServiceImpl_1", "hrmp-hrpi-business"));
		}
	}

	@Override
	public boolean isQuit() {
		return false;
	}
}
