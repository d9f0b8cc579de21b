/*
 * Applies the serving-employee rules to resident work location import. Only rows ending on the
 * maximum end date are saved as effective, and validation requires each employee to have exactly
 * one such row, as reported by the end-date map.
 */
package kd.hrmp.hrpi.business.init.baseloc;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;

public class HRPIBaselocationInitServiceImpl extends HRPIBaselocCommonInitServiceImpl {
    @Override
    public boolean isQuit() {
        return false;
    }

    @Override
    public void cusDynamicObject(DynamicObject item, Map<String, List<DynamicObject>> sortGroup) {
        // Example: an end date on the maximum end date gives compareDate 0 and status "1"; any
        // earlier or later end date keeps "2".
        Date endDate = item.getDate("enddate");
        // 失效
        item.set("businessstatus", "2");
        // 在职（结束日期为2999-12-31则为生效），有且只有一条结束日期为2999-12-31的数据。
        if (DateUtil.compareDate(endDate, HRBaseUtils.getMaxEndDate()) == 0) {
            // 生效
            item.set("businessstatus", "1");
        }
    }

    @Override
    public void cusBusinessValidate(DynamicObject item, StringBuilder msg, Map<String, Boolean> endDateMap) {
        // A missing entry adds no error; only an explicit false from checkEndDate produces the
        // "exactly one open-ended record" message.
        Boolean flag = endDateMap.get(item.getString("employee.id"));
        if (flag != null && !flag) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("该员工必须有且只有一条结束日期为“2999-12-31”的数据。", "HRPIBaselocationInitServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
        }
    }
}
