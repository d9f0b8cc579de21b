/*
 * Discards existing charge records named by parameter rows. The overridden lookup loads records
 * for the rows' adminorg and depemp ids and keeps those whose pair matches a row. It leaves out
 * records with change source id 1040 when the matching row sets isexcludemanual. setChargePerson
 * then collects the matched records, passes them to chargeApplication to discard, tells the
 * user-sync service to remove them and returns their ids.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

public class DiscardChargePersonStrategy extends AbstractChargePersonStrategy {

    @Override
    public List<Long> setChargePerson(List<Map<String, Object>> chargePersonParam) {
        logger.info("DiscardChargePersonStrategy setChargePerson begin!");
        if (!CollectionUtils.isEmpty(chargePersonParam)) {
            //查询分管
            DynamicObject[] chargePersonArr = getChargePersonByPersonAndAdminOrg(chargePersonParam);
            // Returns null rather than an empty list when nothing is found.
            if (chargePersonArr == null || chargePersonArr.length == 0) {
                return null;
            }
            logger.info("Discard Charge Person size:" + chargePersonArr.length);
            for (DynamicObject chargePerson : chargePersonArr) {
                long adminOrgId = chargePerson.getLong("adminorg.id");
                long chargePersonId = chargePerson.getLong("chargeperson.id");
                long employeeId = chargePerson.getLong("chargeperson.employee.id");
                // Keys in the buildParamKey form: "10-20" for adminorg 10 and chargeperson 20, and
                // the bare employee id for the second key.
                String paramKey1 = buildParamKey(adminOrgId,chargePersonId,0L);
                String paramKey2 = buildParamKey(0L,0L,employeeId);
                if (paramMap.containsKey(paramKey1) || paramMap.containsKey(paramKey2)) {
                    chargePersonList.add(chargePerson);
                }
            }

            if (!CollectionUtils.isEmpty(chargePersonList)) {
                chargeApplication.discardChargePerson(new ChargePersonParam(chargePersonList, chargePersonParam, false));
                // The user-sync removal runs after the discard call and only for a non-empty list.
                HRPIServiceFactory.synChargeToUserService.removeCharge(chargePersonList);
            }
        }

        return chargePersonList.stream().map(chargePerson -> chargePerson.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Rows are used as given: depemp ids are not resolved from employee ids, and null ids go into
     * the query sets.
     */
    @Override
    protected DynamicObject[] getChargePersonByPersonAndAdminOrg(List<Map<String, Object>> chargePersonParam) {
        if (CollectionUtils.isEmpty(chargePersonParam)) {
            return null;
        }

        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);
        for (Map<String, Object> param : chargePersonParam) {
            Long adminOrgId = (Long) param.get("adminorg");
            Long depEmpId = (Long) param.get("depemp");
            adminOrgIds.add(adminOrgId);
            depEmpIds.add(depEmpId);
            this.paramMap.put(adminOrgId + "-" + depEmpId, param);
        }

        //查询出人员下所有的分管id
        DynamicObject[] chargePersonDynArr = chargePersonRepository.loadEffingByPersonAndAdminOrg(depEmpIds, adminOrgIds);
        List<DynamicObject> chargePersonDynList = Lists.newArrayListWithExpectedSize(chargePersonDynArr.length);

        for (DynamicObject chargePerson : chargePersonDynArr) {
            // 按adminorg.id-chargeperson.id匹配参数，isexcludemanual为true时排除变动来源为1040的记录
            String paramKey = chargePerson.getLong("adminorg.id") + "-" + chargePerson.getLong("chargeperson.id");
            // This local map holds one row's parameters and shadows the paramMap field.
            Map<String, Object> paramMap = this.paramMap.get(paramKey);
            if (!Objects.isNull(paramMap)) {
                Boolean isExcludeManual = (Boolean) paramMap.getOrDefault("isexcludemanual", false);
                // A record is kept unless its row sets isexcludemanual and the record's change
                // source id is 1040.
                if (!isExcludeManual || 1040L != chargePerson.getLong("changesource.id")) {
                    chargePersonDynList.add(chargePerson);
                }
            }
        }

        return chargePersonDynList.toArray(new DynamicObject[0]);
    }
}
