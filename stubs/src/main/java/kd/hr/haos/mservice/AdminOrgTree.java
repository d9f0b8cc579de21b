/*
 * Stand-in for the platform: the tree of administrative organisations (haos_adminorghr) as it
 * stands at a date, shared by the stand-ins of the haos services.
 */
package kd.hr.haos.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * Each organisation is its version at the date; its parent is the version's "parentorg" (an
 * organisation id), so the tree follows every change of parent by date.
 */
final class AdminOrgTree {

    static final String ADMIN_ORG = "haos_adminorghr";

    private final Map<Long, DynamicObject> versions;

    private final Map<Long, List<Long>> children = new HashMap<>();

    private AdminOrgTree(Map<Long, DynamicObject> versions) {
        this.versions = versions;
        for (Map.Entry<Long, DynamicObject> entry : versions.entrySet()) {
            long parent = entry.getValue().getLong("parentorg_id");
            if (parent != 0L && parent != entry.getKey()) {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(entry.getKey());
            }
        }
    }

    /**
     * The tree at the date (today when none is given).
     */
    static AdminOrgTree at(Date date) {
        return new AdminOrgTree(HisDataHelper.allVersionsAt(ADMIN_ORG, date == null ? new Date() : date));
    }

    /**
     * The organisation's version in the tree, or null when it doesn't stand at the date.
     */
    DynamicObject version(Long orgId) {
        return versions.get(orgId);
    }

    /**
     * The organisation's parent, or null for a root or an organisation not in the tree.
     */
    Long parent(Long orgId) {
        DynamicObject version = versions.get(orgId);
        if (version == null) {
            return null;
        }
        long parent = version.getLong("parentorg_id");
        return parent == 0L || parent == orgId ? null : parent;
    }

    /**
     * The organisation's level: 1 for a root, one more for each organisation above.
     */
    int level(Long orgId) {
        int level = 1;
        Set<Long> seen = new LinkedHashSet<>();
        Long parent = parent(orgId);
        while (parent != null && seen.add(parent)) {
            level++;
            parent = parent(parent);
        }
        return level;
    }

    /**
     * The organisations directly below.
     */
    List<Long> children(Long orgId) {
        return children.getOrDefault(orgId, Collections.emptyList());
    }

    /**
     * Every organisation below the given ones, at any level, each once, the nearest first; the
     * given ones are included when includeSelf is set (those in the tree).
     */
    Set<Long> descendants(Collection<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        List<Long> queue = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (includeSelf && versions.containsKey(orgId)) {
                result.add(orgId);
            }
            queue.add(orgId);
        }
        Set<Long> visited = new LinkedHashSet<>(queue);
        for (int i = 0; i < queue.size(); i++) {
            for (Long child : children(queue.get(i))) {
                if (visited.add(child)) {
                    result.add(child);
                    queue.add(child);
                }
            }
        }
        return result;
    }
}
