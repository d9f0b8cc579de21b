/*
 * Stand-in for the platform: the hrcs service IHRCSStrategyService (which HR business unit
 * manages an administrative organisation for a business type), answered from hrcs_hrbustrategy
 * and haos_adminorghr in the store.
 */
package kd.hr.hrcs.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * A row of hrcs_hrbustrategy gives an administrative organisation (adminorg) its HR business
 * unit (hrbu) for a business type (businesstype, an id) and, when it names one, a kind of business
 * object (busobjtype). An organisation without a row of its own has the strategy of the nearest
 * organisation above it that has one, as the organisation tree stands today. Disabled rows
 * (enable "0") don't count.
 */
public class HRCSStrategyService {

    private static final String STRATEGY = "hrcs_hrbustrategy";

    private static final String ADMIN_ORG = "haos_adminorghr";

    /**
     * The HR business unit of each organisation for each of its business types: one map per
     * organisation and type that has one, with adminOrgId, businessType and hrBuId.
     *
     * @param orgBusinessTypes the business types asked for, by organisation id
     * @param busObjType the kind of business object (e.g. the entity of the records managed)
     */
    public List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgBusinessTypes, String busObjType) {
        List<Map<String, Long>> result = new ArrayList<>();
        if (orgBusinessTypes == null || orgBusinessTypes.isEmpty()) {
            return result;
        }
        Map<String, Long> hrBuByOrgAndType = new HashMap<>();
        Map<String, Boolean> specific = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper(STRATEGY).queryOriginalArray(
                "adminorg,businesstype,busobjtype,hrbu,enable", new QFilter[0])) {
            String rowObjType = row.getString("busobjtype");
            boolean forAll = rowObjType == null || rowObjType.isEmpty();
            if ("0".equals(row.getString("enable")) || (!forAll && !rowObjType.equals(busObjType))) {
                continue;
            }
            String key = row.getLong("adminorg") + "_" + row.getLong("businesstype");
            // A row for the kind of business object outranks a row for every kind.
            if (!forAll || !Boolean.TRUE.equals(specific.get(key))) {
                hrBuByOrgAndType.put(key, row.getLong("hrbu"));
                specific.put(key, !forAll);
            }
        }
        Map<Long, DynamicObject> orgs = HisDataHelper.allVersionsAt(ADMIN_ORG, new Date());
        for (Map.Entry<Long, Set<Long>> entry : orgBusinessTypes.entrySet()) {
            Long orgId = ObjectConverter.toLong(entry.getKey());
            Collection<Long> types = entry.getValue() == null ? new ArrayList<>() : entry.getValue();
            for (Object type : types) {
                Long businessType = ObjectConverter.toLong(type);
                Long hrBu = findUpwards(orgs, orgId, businessType, hrBuByOrgAndType);
                if (hrBu != null && hrBu != 0L) {
                    Map<String, Long> answer = new HashMap<>();
                    answer.put("adminOrgId", orgId);
                    answer.put("businessType", businessType);
                    answer.put("hrBuId", hrBu);
                    result.add(answer);
                }
            }
        }
        return result;
    }

    private static Long findUpwards(Map<Long, DynamicObject> orgs, Long orgId, Long businessType,
                                    Map<String, Long> hrBuByOrgAndType) {
        Set<Long> seen = new LinkedHashSet<>();
        Long current = orgId;
        while (current != null && current != 0L && seen.add(current)) {
            Long hrBu = hrBuByOrgAndType.get(current + "_" + businessType);
            if (hrBu != null) {
                return hrBu;
            }
            DynamicObject version = orgs.get(current);
            current = version == null ? null : version.getLong("parentorg_id");
        }
        return null;
    }
}
