/*
 * Extends the roster onboarding import: after the parent builds the work-experience record, the
 * source's workaddress value is also copied onto it.
 */
package kd.hrmp.hrpi.business.init.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.init.dep.HRPIOnboardDepInitServiceImpl;

/**
 * @Description 拓展花名册入职引入：带出工作履历/工作地点
 */
public class HRPIOnboardDepExtInitServiceImpl extends HRPIOnboardDepInitServiceImpl {

    @Override
    public void cusBuildEmpExp(DynamicObject dy, DynamicObject emp, DynamicObject source) {
        super.cusBuildEmpExp(dy, emp, source);
        dy.set("workaddress", source.get("workaddress"));
    }
}
