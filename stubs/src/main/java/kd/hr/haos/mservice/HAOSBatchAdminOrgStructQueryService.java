/*
 * Stand-in for the platform: the haos service IHAOSBatchAdminOrgStructQueryService (where
 * administrative organisations stand in the organisation tree at a date), answered from
 * haos_adminorghr in the store.
 */
package kd.hr.haos.mservice;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.mservice.HisDataHelper;

/**
 * The structure of an organisation is its place in the tree of administrative organisations.
 */
public class HAOSBatchAdminOrgStructQueryService {

    /**
     * Each organisation's place in the tree at the date, by the organisation id as text:
     * "adminorg" (its id), "parentorg" (the organisation above, null for a root), "level",
     * "number", "name" and "vid" (the version id). Organisations that don't stand at the date are
     * left out.
     *
     * @param adminOrgIds the organisation ids
     * @param queryDate the date (today when none is given)
     * @param includeSubOrgs whether every organisation below them is answered as well
     */
    public Map<String, Map<String, Object>> adminOrgStructQuery(List<Long> adminOrgIds, Date queryDate,
                                                                Boolean includeSubOrgs) {
        AdminOrgTree tree = AdminOrgTree.at(queryDate);
        Collection<Long> orgIds = Boolean.TRUE.equals(includeSubOrgs)
                ? tree.descendants(HisDataHelper.withoutEmpty(adminOrgIds), true)
                : HisDataHelper.withoutEmpty(adminOrgIds);
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            if (tree.version(orgId) != null) {
                result.put(String.valueOf(orgId), structInfo(tree, orgId, tree.parent(orgId)));
            }
        }
        return result;
    }

    /**
     * One organisation's place: adminorg, parentorg, level, number, name and vid.
     */
    static Map<String, Object> structInfo(AdminOrgTree tree, Long orgId, Long parentId) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("adminorg", orgId);
        info.put("parentorg", parentId);
        info.put("level", tree.level(orgId));
        info.put("number", tree.version(orgId).getString("number"));
        info.put("name", tree.version(orgId).getString("name"));
        info.put("vid", tree.version(orgId).getLong("id"));
        return info;
    }
}
