/*
 * Creates new charge-person records from parameter rows. Rows are first checked against effective
 * records already stored for the same adminorg and depemp pair; a row is dropped if its date range
 * overlaps any of them. Each remaining row becomes a new record with a pre-generated id,
 * pernontsprop looked up by person, and defaults for a missing end date and main flag. The records
 * are saved in one batch through chargeApplication. Those whose row does not opt out are also sent
 * to the user-sync service, and the method returns the new ids.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

public class AddChargePersonStrategy extends AbstractChargePersonStrategy {

    @Override
    public List<Long> setChargePerson(List<Map<String, Object>> chargePersonParam) {
        if (!CollectionUtils.isEmpty(chargePersonParam)) {
            // When nothing matching is stored, this returns the input list itself.
            List<Map<String, Object>> resultChargePersonParam = filterRepeatChargePerson(chargePersonParam);
            // 去除重复记录后，已无记录需要新增
            if (resultChargePersonParam == null || resultChargePersonParam.size() == 0) {
                return Lists.newArrayListWithExpectedSize(0);
            }

            // Loads pernontsprops for all distinct persons in one query. On duplicates for a
            // person the first is kept, and a person with none gets null in the record's
            // pernontsprop field.
            Set<Long> personIds = resultChargePersonParam.stream().map(param -> (Long) param.get("person")).collect(Collectors.toSet());
            DynamicObject[] perNonTsPropArr = HRPIPersonRepository.listPernontsprops(new ArrayList<>(personIds));
            Map<Long, DynamicObject> perNonTsPropInfoMap = Arrays.stream(perNonTsPropArr).collect(Collectors
                    .toMap(perNonTsProp -> perNonTsProp.getLong("person.id"), perNonTsProp -> perNonTsProp, (o1, o2) -> o1));

            // One id per surviving row, taken in list order through the counter i, so the array
            // and the row list must stay the same length.
            long[] ids = ORM.create().genLongIds("hrpi_chargeperson", resultChargePersonParam.size());
            int i = 0;
            for (Map<String, Object> param : resultChargePersonParam) {
                DynamicObject chargePerson = chargePersonRepository.getServiceHelper().generateEmptyDynamicObject();
                chargePerson.set("id", ids[i]);
                chargePerson.set("adminorg", param.get("adminorg"));
                chargePerson.set("effdt", param.get("effdt"));
                Object leffdtObject = param.get("leffdt");
                if (Objects.nonNull(leffdtObject)) {
                    chargePerson.set("leffdt", leffdtObject);
                }else {
                    // Uses the same default end date as the overlap check in
                    // filterRepeatChargePerson, so a stored record and the check agree on
                    // open-ended rows.
                    chargePerson.set("leffdt", HRBaseUtils.getMaxEndDate());
                }
                Long personId = (Long) param.get("person");
                chargePerson.set("chargeperson", param.get("depemp"));
                chargePerson.set("pernontsprop", perNonTsPropInfoMap.get(personId));
                chargePerson.set("changesource", param.get("changesource"));
                // New records are never agency charges; ismain falls back to "1" when the row
                // omits it.
                chargePerson.set("isagencycharge", "0");
                Object ismain = param.get("ismain");
                chargePerson.set("ismain", ismain != null ? ismain : "1");
                chargePerson.set("creator", RequestContext.get().getCurrUserId());
                chargePerson.set("explain", param.get("explain"));
                chargePersonList.add(chargePerson);
                // Sync to the user side defaults to true when the row has no isSynChargeToUser
                // key.
                boolean isSynChargeToUser = (boolean) param.getOrDefault("isSynChargeToUser", true);
                if (isSynChargeToUser) {
                    synChargeToUserList.add(chargePerson);
                }
                i++;
            }
            // ChargePersonParam indexes these rows by "adminorg-depemp" or employee id, which lets
            // the change source of each saved record be found.
            chargeApplication.addChargePerson(new ChargePersonParam(chargePersonList, chargePersonParam, false));
            if (!CollectionUtils.isEmpty(synChargeToUserList)) {
                HRPIServiceFactory.synChargeToUserService.addCharge(synChargeToUserList);
            }
        }

        // With empty input, this returns whatever chargePersonList already holds.
        return chargePersonList.stream().map(chargePerson -> chargePerson.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 过滤重复分管记录
     */
    private List<Map<String, Object>> filterRepeatChargePerson(List<Map<String, Object>> chargePersonParam) {
        List<Map<String, Object>> resultChargePersonParam = Lists.newArrayListWithExpectedSize(chargePersonParam.size());
        // Fills paramMap through the override below and loads stored records for the same adminorg
        // and depemp ids.
        DynamicObject[] chargePersonArrFromDb = getChargePersonByPersonAndAdminOrg(chargePersonParam);
        if (chargePersonArrFromDb == null || chargePersonArrFromDb.length == 0) {
            return chargePersonParam;
        }

        // The key has the form "adminorg-chargeperson" to match the row key built below. If one
        // pair has several records, each of them is compared.
        Map<String, List<DynamicObject>> keyVsDynMap = Arrays.stream(chargePersonArrFromDb)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("adminorg.id") + "-" + dyn.getLong("chargeperson.id")));

        for (Map<String, Object> param : chargePersonParam) {
            Long adminOrgId = (Long) param.get("adminorg");
            Long depEmpId = (Long) param.get("depemp");
            // Example: adminorg 10 and depemp 20 give "10-20", which finds only stored records
            // with adminorg.id 10 and chargeperson.id 20.
            String key = adminOrgId + "-" + depEmpId;
            List<DynamicObject> chargePersonDyns = keyVsDynMap.get(key);
            if (Objects.nonNull(chargePersonDyns)) {
                Object effdtObject = param.get("effdt");
                // A row that has stored records but no effdt is dropped, not added.
                if (Objects.isNull(effdtObject)) {
                    logger.info("effdt is empty!");
                    continue;
                }

                Date effdt = (Date) effdtObject;
                Date leffdt = new Date();
                Object leffdtObject =  param.get("leffdt");
                if (Objects.nonNull(leffdtObject)) {
                    leffdt = (Date) leffdtObject;
                }else {
                    // An open-ended row runs to the maximum end date, so it overlaps every stored
                    // record that does not end before the row starts.
                    leffdt = HRBaseUtils.getMaxEndDate();
                }

                boolean overlap = false;
                for (DynamicObject chargePersonDyn : chargePersonDyns) {
                    Date effdtFromDb = chargePersonDyn.getDate("effdt");
                    Date leffdtFromDb = chargePersonDyn.getDate("leffdt");
                    // One overlapping stored record is enough to drop the row.
                    if (isOverlap(effdt, leffdt, effdtFromDb, leffdtFromDb)) {
                        overlap = true;
                        break;
                    }
                }
                if (overlap) {
                    continue;
                }
                resultChargePersonParam.add(param);
            } else {
                resultChargePersonParam.add(param);
            }
        }

        return resultChargePersonParam;
    }

    /**
     * 判断时间是否重叠，如有部分重叠情况，也识别为重叠
     */
    private boolean isOverlap(Date startDateFromDB, Date endDateFromDB, Date startDate, Date endDate) {
        // Two ranges are disjoint only when one ends before the other starts, as judged by
        // HRDateTimeUtils.dayBefore. Any other case counts as overlap, partial overlap included.
        // The test is symmetric, so swapping the two ranges gives the same result.
        if (HRDateTimeUtils.dayBefore(endDateFromDB, startDate) || HRDateTimeUtils.dayBefore(endDate, startDateFromDB)) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the base version, this does not resolve employee-only rows. Adminorg and depemp ids
     * go into the query as given, nulls included, and rows are keyed "adminorg-depemp" to match
     * the grouping key in filterRepeatChargePerson.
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

        return chargePersonRepository.loadEffingByPersonAndAdminOrg(depEmpIds, adminOrgIds);
    }
}
