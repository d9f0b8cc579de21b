/*
 * Supplies the quit hooks for manage-scope initialization: records are quit records, items get no
 * extra validation, and the latest-record flag is set by comparing end dates. Rollback is refused
 * once the quit batch has produced employment records.
 */
package kd.hrmp.hrpi.business.init.cmp;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;

/**
 * @Description:离职所属关系信息记录任职经历实现类
 */
public class HRPIQuitCmpInitServiceImpl extends HRPICommonCmpInitServiceImpl {

    @Override
    public boolean isQuit() {
        return true;
    }

    @Override
    public void preCusBusinessValidate(DynamicObject item, StringBuilder msg) {
    }

    @Override
    public void cusBusinessValidate(DynamicObject item, StringBuilder msg) {
    }

    @Override
    public void cusBuildManageScope(DynamicObject dy, DynamicObject emp, DynamicObject source) {
        Date endDate = dy.getDate("enddate");
        Date empEndDate = emp.getDate("enddate");
        // Compares the employee's end date with the scope's end date: if both are the same day the
        // scope gets 1, and any other end date gives 0.
        if (empEndDate.equals(endDate)) {
            dy.set("islatestrecord", 1);
        } else {
            dy.set("islatestrecord", 0);
        }
    }

    @Override
    public void validateRollbackEmpExp(String msg) {
        Map<String, Object> map = getOtherMap();
        // Same rollback guard as onboarding, but it is keyed on the quit employment-experience
        // batch.
        Long batchNumber = (Long) map.get("hrpi_quitempexp_init");
        boolean isExist = HRPIDepempRepository.existByInitBatch(batchNumber);
        if (isExist) {
            throw new KDBizException(msg);
        }
    }

}
