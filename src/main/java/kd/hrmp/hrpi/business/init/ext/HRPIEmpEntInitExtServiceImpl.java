/*
 * Extends the roster onboarding-information import: after the parent builds the entry record, the
 * source's isspecialwork value is copied onto the target.
 */
package kd.hrmp.hrpi.business.init.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.init.emp.HRPIEmpEntInitServiceImpl;

/**
 * @Description 花名册入职信息引入
 */
public class HRPIEmpEntInitExtServiceImpl extends HRPIEmpEntInitServiceImpl {

    /**
     * @Description 入职信息引入时带出是否特殊工种
     */
    @Override
    public void cusBuildEmpEntRel(DynamicObject target, DynamicObject source) {
        super.cusBuildEmpEntRel(target, source);
        target.set("isspecialwork", source.get("isspecialwork"));
    }
}
