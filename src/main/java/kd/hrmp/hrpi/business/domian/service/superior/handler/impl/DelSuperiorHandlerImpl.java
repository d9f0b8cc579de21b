/*
 * Delete handler whose validation adds the shared effective-superior check after the parent's
 * checks; its save path comes from SuperiorStatusChangeHisService.
 */
package kd.hrmp.hrpi.business.domian.service.superior.handler.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.hrmp.hrpi.business.domian.service.superior.handler.common.SuperiorStatusChangeHisService;
import kd.hrmp.hrpi.common.entity.SuperiorEntity;
import kd.hrmp.hrpi.common.entity.SuperiorValidateEntity;

public class DelSuperiorHandlerImpl extends SuperiorStatusChangeHisService {

    @Override
    protected void doValidateData(SuperiorValidateEntity superiorValidateEntity, SuperiorEntity superiorEntity) {
        super.doValidateData(superiorValidateEntity, superiorEntity);
        super.commonHasEffectSuper(superiorValidateEntity);
    }

    /**
     * Returns the localized text meaning no deletion is needed.
     */
    @Override
    protected String getChildTip() {
        return ResManager.loadKDString("无需删除", "DelSuperiorHandlerImpl_1", "hrmp-hrpi-business", new Object[0]);
    }

}
