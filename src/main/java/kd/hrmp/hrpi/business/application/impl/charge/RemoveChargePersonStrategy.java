/*
 * Ends charge-person assignments. It loads the records matching the parameters and, for each one,
 * finds the parameter map keyed either by its admin org plus charge person or by its employee
 * alone. It sets the end date to that map's effdt and applies the optional explanation. It then
 * removes the collected records in one call and, unless a map sets isSynChargeToUser to false,
 * passes them on to update user role permissions.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * 移除负责人
 *
 */

public class RemoveChargePersonStrategy extends AbstractChargePersonStrategy {

    @Override
    public List<Long> setChargePerson(List<Map<String, Object>> chargePersonParam) {
        if (!CollectionUtils.isEmpty(chargePersonParam)) {
            // 获取数据
            DynamicObject[] removeChargePersonArr = getChargePersonByPersonAndAdminOrg(chargePersonParam);
            // When no record matches, the call returns null before either the removal or the sync
            // runs.
            if (removeChargePersonArr == null || removeChargePersonArr.length == 0) {
                return null;
            }

            // 批量设值
            for (DynamicObject chargePerson : removeChargePersonArr) {
                long adminOrgId = chargePerson.getLong("adminorg.id");
                long chargePersonId = chargePerson.getLong("chargeperson.id");
                long employeeId = chargePerson.getLong("chargeperson.employee.id");

                // 是否在指定的组织下移除指定人员
                String paramKey1 = buildParamKey(adminOrgId, chargePersonId, 0L);
                // 是否按人员在所有组织下移除
                String paramKey2 = buildParamKey(0L, 0L, employeeId);
                // 获取当前负责人的变化参数
                Map<String, Object> param = paramMap.containsKey(paramKey1) ?
                        paramMap.get(paramKey1) :
                        paramMap.get(paramKey2);
                // The org-and-person key wins when both keys exist. A record matched by neither
                // key is left untouched and kept out of both lists.
                if (!CollectionUtils.isEmpty(param)) {
                    // 结束日期=生效日期
                    Object effDt = param.get("effdt");
                    chargePerson.set("leffdt", effDt);
                    // 变动说明
                    setIfNonNull(val -> chargePerson.set("explain", val), param.get("explain"));
                    chargePersonList.add(chargePerson);
                    // A missing isSynChargeToUser flag counts as true, so only an explicit false
                    // keeps the record out of the permission sync.
                    if ((Boolean)param.getOrDefault("isSynChargeToUser",true)) {
                        synChargeToUserList.add(chargePerson);
                    }
                }
            }
            // 移除负责人
            if(!CollectionUtils.isEmpty(chargePersonList)){
                chargeApplication.removeChargePerson(new ChargePersonParam(chargePersonList, chargePersonParam, true));
            }
            // 维护用户角色权限
            if (!CollectionUtils.isEmpty(synChargeToUserList)) {
                HRPIServiceFactory.synChargeToUserService.removeCharge(synChargeToUserList);
            }
        }
            return chargePersonList.stream().map(chargePerson -> chargePerson.getLong("id")).collect(Collectors.toList());
    }
}
