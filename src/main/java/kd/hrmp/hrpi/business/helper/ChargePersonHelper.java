/*
 * Helpers for checking department-head (charge person) work records. One keeps only records whose
 * organisation matches the head's own organisation. The other asks the hbpm position service
 * whether an organisation has a leader position.
 */
package kd.hrmp.hrpi.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * @desc: 负责人任职经历校验相关的工具类
 */
public class ChargePersonHelper {

    private static final String CHARGE_PERSON = "chargeperson";

    /**
     * 过滤同部门负责人
     *
     * @param chargePersonList 部门负责人任职经历实体
     * @return 过滤后的部门负责人任职经历
     */
    public static List<DynamicObject> filterChargePersonList(final List<DynamicObject> chargePersonList) {
        List<DynamicObject> fitChargePersonList = new ArrayList<>(chargePersonList.size());
        // Each record must hold a "chargeperson" reference. For example, a record with adminorg.id
        // 100 is kept when its chargeperson's adminorg.id is also 100 and dropped when that is
        // 200. Input order is preserved.
        for (DynamicObject chargePerson : chargePersonList) {
            long adminOrgId = chargePerson.getLong("adminorg.id");
            long depEmpAdminOrgId = chargePerson.getDynamicObject(CHARGE_PERSON).getLong("adminorg.id");
            if (adminOrgId == depEmpAdminOrgId) {
                fitChargePersonList.add(chargePerson);
            }
        }
        return fitChargePersonList;
    }

    /**
     * 调用hbpm服务，判断组织是否存在负责人岗位
     *
     * @param adminOrgId 组织id
     */
    public static boolean getCurrentOrgMainDutyPosition(long adminOrgId) {
        Map<String, Object> mainDutyPosition = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "hbpm", "IPositionService", "queryOrgLeaderPosition",
                new Object[]{Collections.singletonList(adminOrgId)});
        Integer success = 200;
        // Success means a "code" entry equal to the Integer 200, and any other code throws
        // KDBizException. So false is returned only when the call succeeded but the "data" list
        // was empty.
        if (success.equals(mainDutyPosition.get("code"))) {
            List<Map<String, Object>> result = (List<Map<String, Object>>) mainDutyPosition.get("data");
            return CollectionUtils.isNotEmpty(result);
        } else {
            throw new KDBizException(ResManager.loadKDString("调用“IPositionService.queryOrgLeaderPosition”异常。",
                    "ChargePersonHelper_0", "hrmp-hrpi-business", new Object[0]));
        }
    }
}
