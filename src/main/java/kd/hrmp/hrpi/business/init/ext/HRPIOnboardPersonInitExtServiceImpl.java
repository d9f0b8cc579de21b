/*
 * Extends the person basic-information import: after the parent's region building, the source's
 * partydate value is also copied onto the target.
 */
package kd.hrmp.hrpi.business.init.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.init.person.HRPIOnboardPersonInitServiceImpl;

/**
 * @Description 人员基本信息引入扩展
 */
public class HRPIOnboardPersonInitExtServiceImpl extends HRPIOnboardPersonInitServiceImpl {

    /**
     * @Description 自定义-人员基本信息引入-个人信息-政治面貌日期拓展
     */
    @Override
    public void cusBuildRegion(DynamicObject target, DynamicObject source) {
        super.cusBuildRegion(target, source);
        target.set("partydate", source.get("partydate"));
    }
}
