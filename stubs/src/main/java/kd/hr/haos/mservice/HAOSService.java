/*
 * Stand-in for the platform: the haos service IHAOSService (organisations below others), answered
 * from haos_adminorghr in the store.
 */
package kd.hr.haos.mservice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.hr.hbp.mservice.HisDataHelper;

/**
 * The tree is the one of today.
 */
public class HAOSService {

    private static final String ALL_LEVELS = "1";

    /**
     * The organisations below the given ones today, each once, without the given ones: at every
     * level when levelType is "1", else only those directly below.
     *
     * @param adminOrgIds the organisation ids
     * @param levelType "1" for all levels below, anything else for the level directly below
     */
    public List<Long> getSubAdminOrgList(List<Long> adminOrgIds, String levelType) {
        AdminOrgTree tree = AdminOrgTree.at(null);
        Set<Long> orgIds = HisDataHelper.withoutEmpty(adminOrgIds);
        if (ALL_LEVELS.equals(levelType)) {
            return new ArrayList<>(tree.descendants(orgIds, false));
        }
        Set<Long> children = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            children.addAll(tree.children(orgId));
        }
        return new ArrayList<>(children);
    }
}
