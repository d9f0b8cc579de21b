/*
 * Supplies the onboarding hooks for manage-scope initialization: records are not quit records,
 * each imported item is validated, and rollback is refused once linked employment records exist.
 * preCusBusinessValidate adds each employee with an effective primary scope to the inherited
 * primarySet. cusBusinessValidate then flags employees missing from that set, so every item must
 * be pre-validated before the second pass runs.
 */
package kd.hrmp.hrpi.business.init.cmp;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;

/**
 * @Description:入职所属关系信息记录任职经历实现类
 */
public class HRPIOnboardCmpInitServiceImpl extends HRPICommonCmpInitServiceImpl {

    @Override
    public boolean isQuit() {
        return false;
    }

    @Override
    public void preCusBusinessValidate(DynamicObject item, StringBuilder msg) {
        Date enddate = (Date) item.get("enddate");
        Date lastworkdate = (Date) item.get("lastworkdate");
        // A scope whose end date is the maximum end date is still open, so a last working day is
        // rejected on it.
        if (HRBaseUtils.getMaxEndDate().equals(enddate) && Objects.nonNull(lastworkdate)) {
            // 未结束的所属管理范围，不允许填写最后工作日。
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("未结束的所属管理范围，不允许填写最后工作日。", "HRPIOnboardCmpInitServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
        }
        if(isEffectAndPrimary(item)){
            long employeeId = item.getLong("employee.id");
            // Items without a linked employee are skipped here and never enter primarySet.
            if (employeeId == 0) {
                return;
            }
            // 同一人员不允许存在多条生效的主管理范围
            if (!primarySet.add(employeeId)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("存在多条生效的主管理范围。", "HRPIOnboardCmpInitServiceImpl_1", "hrmp-hrpi-business", new Object[0]));
            }
        }
    }

    @Override
    public void cusBusinessValidate(DynamicObject item, StringBuilder msg) {
        long employeeId = item.getLong("employee.id");
        // Items without an employee are not checked, matching the skip in pre-validation.
        if (employeeId == 0) {
            return;
        }
        if (!primarySet.contains(employeeId)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("不存在生效的主管理范围。", "HRPIOnboardCmpInitServiceImpl_2", "hrmp-hrpi-business", new Object[0]));
        }
    }

    @Override
    public void cusBuildManageScope(DynamicObject dy, DynamicObject emp, DynamicObject source) {
        // Onboarding scopes are always written with islatestrecord 0.
        dy.set("islatestrecord", 0);
    }

    @Override
    public void validateRollbackEmpExp(String msg) {
        Map<String, Object> map = getOtherMap();
        // Reads the onboarding employment-experience batch number from the shared map; if that
        // batch has already produced records, rollback stops with the caller's message.
        Long batchNumber = (Long) map.get("hrpi_onboardempexp_init");
        boolean isExist = HRPIDepempRepository.existByInitBatch(batchNumber);
        if (isExist) {
            throw new KDBizException(msg);
        }
    }

}
