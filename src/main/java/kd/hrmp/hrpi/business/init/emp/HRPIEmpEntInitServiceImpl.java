/*
 * Fills the common hooks for in-service employment: a row must carry the in-service status period,
 * each built relation is marked effective with an open-ended end date and the in-service period,
 * no non-employment rows are produced, and rollback is refused while managing-scope data of the
 * linked batch still exists.
 */
package kd.hrmp.hrpi.business.init.emp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPICmpempRepository;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;

public class HRPIEmpEntInitServiceImpl extends HRPIEmpCommonInitServiceImpl {
    @Override
    public void cusBusinessValidate(DynamicObject item, StringBuilder msg) {
        // 用工关系状态的用工关系状态期间必须为"在职"
        Long labrelStatusPrdId = item.getLong("laborrelstatus.labrelstatusprd_id");
        // Any period other than the in-service constant, including null, adds the error.
        if (!HRPIValueConstants.LABRELSTATUSPRD_ING.equals(labrelStatusPrdId)) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("在职相关的用工关系状态不能为空。", "HRPIEmpEntInitServiceImpl_0", "hrmp-hrpi-business"));
        }
        Long labrelStatusClsId = item.getLong("laborrelstatus.labrelstatuscls.id");
    }

    @Override
    public void cusBuildEmpEntRel(DynamicObject target, DynamicObject source) {
        // 业务状态为已生效
        target.set("businessstatus", "1");
        // Open-ended because the employment is still ongoing.
        target.set("enddate", HRBaseUtils.getMaxEndDate());
        target.set("labrelstatusprd", HRPIValueConstants.LABRELSTATUSPRD_ING);
    }

    @Override
    public DynamicObjectCollection buildEmpNonEntCollection(DynamicObjectCollection empentrelCollection) {
        // Returning null leaves the batch save with only employee and relation data.
        return null;
    }

    @Override
    public void validateRollbackCmp(String msg) {
        //回滚校验 本批次所属管理范围数据仍存在时不能回滚
        Map<String, Object> map = getOtherMap();
        // The linked batch number is read from the other-module map under the managing-scope key.
        Long batchNumber = (Long) map.get("hrpi_managingscope_init");
        boolean isExist = HRPICmpempRepository.existByInitBatch(batchNumber);
        if (isExist) {
            throw new KDBizException(msg);
        }
    }


}
