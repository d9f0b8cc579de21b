/*
 * Validates one incoming map for adding a superior relationship; saving is inherited from the
 * history-update logic. After the parent's checks the start date must be present, parse, and not
 * fall after today, the business date is checked, and a depemp may appear only once per report
 * type. Every failure is appended to the fail map under the map's unique key, and the requested
 * superiors are finally checked against the stored depemps.
 */
package kd.hrmp.hrpi.business.domian.service.superior.handler.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.service.superior.handler.common.SuperiorCommonParamParse;
import kd.hrmp.hrpi.business.domian.service.superior.handler.common.SuperiorUpdateHisService;
import kd.hrmp.hrpi.common.entity.SuperiorEntity;
import kd.hrmp.hrpi.common.entity.SuperiorValidateEntity;

public class AddSuperiorHandlerImpl extends SuperiorUpdateHisService {

    private static final Log LOG = LogFactory.getLog(AddSuperiorHandlerImpl.class);


    @Override
    protected void doValidateData(SuperiorValidateEntity superiorValidateEntity, SuperiorEntity superiorEntity) {
        super.doValidateData(superiorValidateEntity, superiorEntity);

        SuperiorCommonParamParse paramParse = SuperiorCommonParamParse.getInstance();
        Map<String, Object> nextMap = superiorValidateEntity.getNextMap();
        Map<Long, DynamicObject> repTypeMap = superiorValidateEntity.getRepTypeMap();
        Map<String, Object> failMap = superiorValidateEntity.getFailMap();
        Map<String, List<Map<String, Object>>> repeatMap = superiorValidateEntity.getRepeatMap();
        Map<Long, DynamicObject> dbDepMap = superiorValidateEntity.getDbDepMap();
        String failKey = paramParse.getLatUniqueKey(nextMap);

        Set<Long> dbDepIds = dbDepMap.keySet();
        Object repTypeObj = nextMap.get("reporttype");
        Object depObj = nextMap.get("depemp");
        Object startDateObj = nextMap.get("startdate");

        // A missing start date is recorded and the date and repeat checks are skipped, but the
        // superior check below still runs.
        if (Objects.isNull(startDateObj)) {
            paramParse.appendMap(failMap, failKey, ResManager.loadKDString("开始时间不能为空。", "AddSuperiorHandlerImpl_1", "hrmp-hrpi-business", new Object[0]));
        } else {
            // 开始时间
            String startTip = ResManager.loadKDString("开始日期", "AddSuperiorHandlerImpl_2", "hrmp-hrpi-business", new Object[0]);
            Date startDate = paramParse.fieldDateValidate(failKey, failMap, startDateObj, startTip);
            // Returning here also skips the repeat and superior checks.
            if (startDate == null) {
                return;
            }
            // A future start date is recorded but does not stop the remaining checks.
            if (HRDateTimeUtils.dayAfter(startDate, new Date())) {
                paramParse.appendMap(failMap, failKey, ResManager.loadKDString("不能新增未来生效的汇报关系，请修改开始日期。", "AddSuperiorHandlerImpl_3", "hrmp-hrpi-business", new Object[0]));
            }
            validateBusDate(superiorValidateEntity, startDate, startTip, true);

            repeatValidate(failMap, repTypeMap, repeatMap, depObj, repTypeObj, failKey);
        }
        // 校验汇报上级人员是否存在于数据库中
        paramParse.fieldListValidate(failKey, failMap, dbDepIds, superiorValidateEntity, nextMap, ResManager.loadKDString("汇报上级人员", "AddSuperiorHandlerImpl_4", "hrmp-hrpi-business", new Object[0]));
    }

    /**
     * Looks up the maps grouped under depemp id and report type id joined by a hyphen; e.g. two
     * maps for depemp 5 and report type 7 share key 5-7, so a failure naming the report type is
     * added. If the report type is absent from repTypeMap, the message is formatted with a null
     * name.
     */
    private void repeatValidate(Map<String, Object> failMap, Map<Long, DynamicObject> repTypeMap, Map<String, List<Map<String, Object>>> repMap, Object depObj, Object repTypeObj, String failKey) {
        Long depId = (Long) depObj;
        Long repTypeId = (Long) repTypeObj;
        List<Map<String, Object>> paramList = repMap.get(depId + "-" + repTypeId);
        String repName = null;
        DynamicObject repDy = repTypeMap.get(repTypeId);
        if (repDy != null) {
            repName = repDy.getString("name");
        }
        if (!CollectionUtils.isEmpty(paramList) && paramList.size() > 1) {
            SuperiorCommonParamParse.getInstance().appendMap(failMap, failKey, String.format(ResManager.loadKDString("%s存在多条数据，如果汇报上级有多个，请按照格式传入多个汇报上级。如果是不同时间的多段关系，则需要按照时间分批传入。", "AddSuperiorHandlerImpl_5", "hrmp-hrpi-business", new Object[0]), repName));
        }
    }
}
