/*
 * Stand-in for the platform: the haos service IHAOSStructProjectService (where administrative
 * organisations stand in the structure of a structure project), answered from haos_orgstruct in
 * the store.
 */
package kd.hr.haos.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * A structure project (haos_orgstructproject) arranges administrative organisations in a tree of
 * its own: each business object of haos_orgstruct places an organisation (adminorg) under another
 * (parentorg, none for a root) in a project, its version at the date counting. An organisation the
 * project doesn't place at the date is not in its structure.
 */
public class HAOSStructProjectService {

    private static final String STRUCT = "haos_orgstruct";

    private static final String PROJECT = "haos_orgstructproject";

    /**
     * Each organisation's place in the project's structure at the date, by the organisation id as
     * text: "adminorg", "parentorg" (null for a root), "level" (in the project's tree), "number",
     * "name" and "vid" (the organisation's version at the date). Organisations that the project
     * doesn't place at the date are left out.
     *
     * @param adminOrgIds the organisation ids
     * @param queryDate the date (today when none is given)
     * @param structProjectId the structure project
     * @param includeSubOrgs whether every organisation below them in the project is answered too
     */
    public Map<String, Map<String, Object>> queryStructInfoByProId(List<Long> adminOrgIds, Date queryDate,
                                                                   Long structProjectId, Boolean includeSubOrgs) {
        if (structProjectId == null || new HRBaseServiceHelper(PROJECT).loadSingle(structProjectId) == null) {
            throw new KDBizException(String.format("Structure project %s doesn't exist.", structProjectId));
        }
        Date date = queryDate == null ? new Date() : queryDate;
        Map<Long, Long> parents = new HashMap<>();
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : HisDataHelper.rowsAt(STRUCT, date, new QFilter("structproject", "=", structProjectId))) {
            long orgId = row.getLong("adminorg_id");
            long parentId = row.getLong("parentorg_id");
            parents.put(orgId, parentId == 0L ? null : parentId);
            if (parentId != 0L) {
                children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(orgId);
            }
        }
        Collection<Long> orgIds = HisDataHelper.withoutEmpty(adminOrgIds);
        if (Boolean.TRUE.equals(includeSubOrgs)) {
            List<Long> queue = new ArrayList<>(orgIds);
            Set<Long> all = new LinkedHashSet<>(orgIds);
            for (int i = 0; i < queue.size(); i++) {
                for (Long child : children.getOrDefault(queue.get(i), new ArrayList<>())) {
                    if (all.add(child)) {
                        queue.add(child);
                    }
                }
            }
            orgIds = all;
        }
        AdminOrgTree tree = AdminOrgTree.at(date);
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            if (!parents.containsKey(orgId)) {
                continue;
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("adminorg", orgId);
            info.put("parentorg", parents.get(orgId));
            info.put("level", level(parents, orgId));
            DynamicObject version = tree.version(orgId);
            info.put("number", version == null ? null : version.getString("number"));
            info.put("name", version == null ? null : version.getString("name"));
            info.put("vid", version == null ? null : version.getLong("id"));
            result.put(String.valueOf(orgId), info);
        }
        return result;
    }

    private static int level(Map<Long, Long> parents, Long orgId) {
        int level = 1;
        Set<Long> seen = new LinkedHashSet<>();
        Long parent = parents.get(orgId);
        while (parent != null && seen.add(parent)) {
            level++;
            parent = parents.get(parent);
        }
        return level;
    }
}
