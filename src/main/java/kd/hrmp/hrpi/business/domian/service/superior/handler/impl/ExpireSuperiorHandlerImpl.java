/*
 * Expire handler that, after the parent's validation, requires an end date that parses and is not
 * after today, checks it against the business date, and then runs the shared effective-superior
 * check. Failures go to the fail map under the map's unique key; the two text overrides return
 * localized words meaning no expiry is needed and relationship.
 */
package kd.hrmp.hrpi.business.domian.service.superior.handler.impl;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.service.superior.handler.common.SuperiorCommonParamParse;
import kd.hrmp.hrpi.business.domian.service.superior.handler.common.SuperiorStatusChangeHisService;
import kd.hrmp.hrpi.common.entity.SuperiorEntity;
import kd.hrmp.hrpi.common.entity.SuperiorValidateEntity;

public class ExpireSuperiorHandlerImpl extends SuperiorStatusChangeHisService {

    @Override
    protected String getChildTip() {
        return ResManager.loadKDString("无需失效", "ExpireSuperiorHandlerImpl_4", "hrmp-hrpi-business", new Object[0]);
    }

    @Override
    protected String getDateTip() {
        return ResManager.loadKDString("关系", "ExpireSuperiorHandlerImpl_5", "hrmp-hrpi-business", new Object[0]);
    }

    @Override
    protected void doValidateData(SuperiorValidateEntity superiorValidateEntity, SuperiorEntity superiorEntity) {
        super.doValidateData(superiorValidateEntity, superiorEntity);
        Map<String, Object> nextMap = superiorValidateEntity.getNextMap();
        Map<String, Object> failMap = superiorValidateEntity.getFailMap();
        Object endDateObj = nextMap.get("enddate");
        SuperiorCommonParamParse paramParse = SuperiorCommonParamParse.getInstance();
        String failKey = paramParse.getLatUniqueKey(nextMap);
        String endTip = ResManager.loadKDString("结束日期", "ExpireSuperiorHandlerImpl_1", "hrmp-hrpi-business", new Object[0]);
        if (Objects.isNull(endDateObj)) {
            SuperiorCommonParamParse.getInstance().appendMap(failMap, failKey, ResManager.loadKDString("结束日期不能为空。", "ExpireSuperiorHandlerImpl_2", "hrmp-hrpi-business", new Object[0]));
        } else {
            Date endDate = SuperiorCommonParamParse.getInstance().fieldDateValidate(failKey, failMap, endDateObj, endTip);
            // Returning here skips the effective-superior check, which otherwise runs even after a
            // missing or future end date.
            if (endDate == null) {
                return;
            }
            // A future end date is recorded and the business-date check is skipped; here the last
            // argument is false, where the add handler passes true for its start date.
            if (HRDateTimeUtils.dayAfter(endDate, new Date())) {
                paramParse.appendMap(failMap, failKey, ResManager.loadKDString("结束日期应早于或等于当前日期。", "ExpireSuperiorHandlerImpl_3", "hrmp-hrpi-business", new Object[0]));
            } else {
                validateBusDate(superiorValidateEntity, endDate, endTip, false);
            }
        }
        super.commonHasEffectSuper(superiorValidateEntity);
    }
}
