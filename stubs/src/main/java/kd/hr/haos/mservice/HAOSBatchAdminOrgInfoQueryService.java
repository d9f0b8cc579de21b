/*
 * Stand-in for the platform: the haos service IHAOSBatchAdminOrgInfoQueryService (information on
 * administrative organisations at a date), answered from haos_adminorghr in the store.
 */
package kd.hr.haos.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * Organisations are asked for by their id (boid) and answered with their version at the date.
 */
public class HAOSBatchAdminOrgInfoQueryService {

    private static final String ERROR = "error";

    /**
     * Each organisation's version at the date, by the organisation id as text: every field of the
     * version (see {@link HisDataHelper#toMap}), with "id" and "boid" the organisation id, "vid"
     * the version id, "belongcompany" the company the organisation belongs to (its own
     * belongcompany, else that of the nearest organisation above that has one) and "companyname"
     * that company's name. Organisations that don't stand at the date are left out. Without ids
     * the answer holds only the entry "error" with a message.
     *
     * @param adminOrgIds the organisation ids
     * @param queryDate the date (today when none is given)
     */
    public Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> adminOrgIds, Date queryDate) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (adminOrgIds == null || adminOrgIds.isEmpty()) {
            Map<String, Object> error = new HashMap<>();
            error.put("msg", "adminOrgIds is empty");
            result.put(ERROR, error);
            return result;
        }
        AdminOrgTree tree = AdminOrgTree.at(queryDate);
        for (Long orgId : HisDataHelper.withoutEmpty(adminOrgIds)) {
            DynamicObject version = tree.version(orgId);
            if (version == null) {
                continue;
            }
            Map<String, Object> info = HisDataHelper.toMap(version);
            info.put("id", orgId);
            info.put("boid", orgId);
            info.put("vid", version.getLong("id"));
            Long company = belongCompany(tree, orgId);
            info.put("belongcompany", company);
            DynamicObject companyVersion = company == null ? null : tree.version(company);
            info.put("companyname", companyVersion == null ? null : companyVersion.getString("name"));
            result.put(String.valueOf(orgId), info);
        }
        return result;
    }

    /**
     * The organisations and every organisation below them at the date, each once, the asked ones
     * first: orgId, parentOrgId, vid, number, name and level.
     *
     * @param adminOrgIds the organisation ids
     * @param queryDate the date (today when none is given)
     */
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> adminOrgIds, Date queryDate) {
        if (adminOrgIds == null || adminOrgIds.isEmpty()) {
            return Collections.emptyList();
        }
        AdminOrgTree tree = AdminOrgTree.at(queryDate);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long orgId : tree.descendants(HisDataHelper.withoutEmpty(adminOrgIds), true)) {
            DynamicObject version = tree.version(orgId);
            Map<String, Object> row = new HashMap<>();
            row.put("orgId", orgId);
            row.put("parentOrgId", tree.parent(orgId));
            row.put("vid", version.getLong("id"));
            row.put("number", version.getString("number"));
            row.put("name", version.getString("name"));
            row.put("level", tree.level(orgId));
            result.add(row);
        }
        return result;
    }

    private static Long belongCompany(AdminOrgTree tree, Long orgId) {
        Set<Long> seen = new LinkedHashSet<>();
        Long current = orgId;
        while (current != null && seen.add(current)) {
            DynamicObject version = tree.version(current);
            if (version == null) {
                return null;
            }
            long company = version.getLong("belongcompany_id");
            if (company != 0L) {
                return company;
            }
            current = tree.parent(current);
        }
        return null;
    }
}
