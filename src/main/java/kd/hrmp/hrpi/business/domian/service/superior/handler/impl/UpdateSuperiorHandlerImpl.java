/*
 * Validates a request to change a reporting-superior record. It runs the parent's base checks
 * first, then reads the submitted field map and appends any failure message to the shared fail map
 * under one key per row. The start date must be present, parse, not fall after today and pass
 * validateBusDate. The superior person list is then checked against the loaded department records,
 * and the inherited commonHasEffectSuper check runs last.
 */
package kd.hrmp.hrpi.business.domian.service.superior.handler.impl;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.service.superior.handler.common.SuperiorCommonParamParse;
import kd.hrmp.hrpi.business.domian.service.superior.handler.common.SuperiorUpdateHisService;
import kd.hrmp.hrpi.common.entity.SuperiorEntity;
import kd.hrmp.hrpi.common.entity.SuperiorValidateEntity;

/**
 * @Description 修改校验
 */
public class UpdateSuperiorHandlerImpl extends SuperiorUpdateHisService {


    @Override
    protected void doValidateData(SuperiorValidateEntity superiorValidateEntity, SuperiorEntity superiorEntity) {
        /**
         * 1.基础校验
         * 2.日期校验
         * 3.汇报上级人员校验
         */
        super.doValidateData(superiorValidateEntity, superiorEntity);
        SuperiorCommonParamParse paramParse = SuperiorCommonParamParse.getInstance();
        Map<String, Object> nextMap = superiorValidateEntity.getNextMap();//前台json映射
        Map<String, Object> failMap = superiorValidateEntity.getFailMap();
        Map<Long, DynamicObject> dbDepMap = superiorValidateEntity.getDbDepMap();
        // Every failure for this row is appended under this single key, so several messages can
        // pile up for one record.
        String failKey = paramParse.getLatUniqueKey(nextMap);
        Set<Long> dbDepIds = dbDepMap.keySet();
        //日期校验
        Object startDateObj = nextMap.get("startdate");
        if (Objects.isNull(startDateObj)) {
            // A missing start date records a failure but does not stop validation, so the person
            // check below still runs for this row.
            paramParse.appendMap(failMap, failKey, ResManager.loadKDString("开始时间不能为空。", "AddSuperiorHandlerImpl_1", "hrmp-hrpi-business", new Object[0]));
        } else {
            String startTip = ResManager.loadKDString("开始日期", "AddSuperiorHandlerImpl_2", "hrmp-hrpi-business", new Object[0]);
            Date startDate = SuperiorCommonParamParse.getInstance().fieldDateValidate(failKey, failMap, startDateObj, startTip);
            // A null from fieldDateValidate ends validation here, so the person check and
            // commonHasEffectSuper are skipped, unlike the missing-date case above.
            if (startDate == null) return;
            // dayAfter compares against the current moment, so a start date later than today is
            // rejected, yet validateBusDate still runs and may add further messages.
            if (HRDateTimeUtils.dayAfter(startDate, new Date())) {
                paramParse.appendMap(failMap, failKey, ResManager.loadKDString("开始日期必须早于或等于当前日期。", "UpdateSuperiorHandlerImpl_1", "hrmp-hrpi-business", new Object[0]));
            }
            validateBusDate(superiorValidateEntity, startDate, startTip, true);
        }
        //汇报上级人员校验
        paramParse.fieldListValidate(failKey, failMap, dbDepIds, superiorValidateEntity, nextMap, ResManager.loadKDString("汇报上级人员", "AddSuperiorHandlerImpl_4", "hrmp-hrpi-business", new Object[0]));
        super.commonHasEffectSuper(superiorValidateEntity);
    }

    @Override
    protected String getChildTip() {
        // Localized text for the modify action, returned to the parent through this override.
        return ResManager.loadKDString("不能修改","UpdateSuperiorHandlerImpl_2","hrmp-hrpi-business", new Object[0]);
    }
}
