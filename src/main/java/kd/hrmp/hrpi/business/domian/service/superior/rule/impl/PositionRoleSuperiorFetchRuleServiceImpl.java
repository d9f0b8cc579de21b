package kd.hrmp.hrpi.business.domian.service.superior.rule.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;
import kd.hrmp.hrpi.business.domian.service.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domian.service.superior.util.PersonSuperiorFetchUtil;

/**
 * 专用岗位角色获取上级
 * <p>
 * Finds superiors through work roles. Each assignment holds the work role of its position
 * (hrpi_personrolerel); that role reports to a parent role along the work-role reporting lines;
 * the persons who hold the parent role at the query date are the superiors. A vacant parent role
 * is passed over for the role above it, as long as the search level allows.
 */
public class PositionRoleSuperiorFetchRuleServiceImpl extends IHRPIPersonSuperiorFetchRuleService {

    private static final Log LOGGER = LogFactory.getLog(PositionRoleSuperiorFetchRuleServiceImpl.class);

    /**
     * @param paramMap    key 为固定常量 depemp或person, key的value是List<Long>,是兼职员工的主键id或员工id
     * @param queryDate   查询日期
     * @param searchLevel 向上取几级角色：the number of reporting levels climbed at most to find a
     *                    parent role that someone holds; below 1 counts as 1
     * @return superiors by the queried id (depemp id or person id), in the same shape as the
     * reporting-relation rule; null when the ids are missing or nobody is found
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel) {
        LOGGER.info("PositionRoleSuperiorFetchRuleServiceImpl#getSuperior paramMap:{},queryDate:{},searchLevel{}", paramMap, queryDate, searchLevel);
        List<Long> ids;
        String queryType;
        // As in the sibling rules, person wins over depemp when both hold Lists.
        if (paramMap.get("person") instanceof List) {
            ids = (List<Long>) paramMap.get("person");
            queryType = "person";
        } else if (paramMap.get("depemp") instanceof List) {
            ids = (List<Long>) paramMap.get("depemp");
            queryType = "depemp";
        } else {
            LOGGER.error("param type not suported or param is empty");
            return null;
        }
        if (ids.isEmpty()) {
            LOGGER.error("ids is empty");
            return null;
        }
        Date date = PersonSuperiorFetchUtil.handleQueryDate(queryDate);
        String queryKey = PersonSuperiorFetchUtil.getQueryKey(queryType);
        int maxLevel = searchLevel == null || searchLevel < 1 ? 1 : searchLevel;

        // 查询员工在查询日期持有的工作角色
        DynamicObjectCollection roleRels = HRPIPersonRolerelRepository.getRolesByPersonId(queryKey, ids, date,
                "role.id,person.id,depemp.id");
        if (roleRels == null || roleRels.isEmpty()) {
            LOGGER.info("no work role found for {}", ids);
            return null;
        }
        Map<Long, Set<Long>> idRolesMap = new LinkedHashMap<>(ids.size());
        Map<Long, Set<Long>> idPersonsMap = new HashMap<>(ids.size());
        for (DynamicObject roleRel : roleRels) {
            long roleId = roleRel.getLong("role.id");
            if (roleId == 0L) {
                continue;
            }
            long id = roleRel.getLong(queryKey);
            idRolesMap.computeIfAbsent(id, key -> new LinkedHashSet<>()).add(roleId);
            idPersonsMap.computeIfAbsent(id, key -> new LinkedHashSet<>()).add(roleRel.getLong("person.id"));
        }
        if (idRolesMap.isEmpty()) {
            return null;
        }
        Set<Long> ownRoleIds = idRolesMap.values().stream().flatMap(Set::stream).collect(Collectors.toSet());

        // 角色的汇报上级角色（查询服务返回所有上级层级）
        Map<Long, Set<Long>> parentRoleMap = getParentRoleMap(ownRoleIds, date);
        if (parentRoleMap.isEmpty()) {
            LOGGER.info("no parent work role found for roles {}", ownRoleIds);
            return null;
        }
        // 查询可能用到的上级角色的任职人员
        Set<Long> candidateRoleIds = collectParentRoles(ownRoleIds, parentRoleMap, maxLevel);
        Map<Long, List<DynamicObject>> roleHolderMap = getRoleHolderMap(candidateRoleIds, date);

        Map<Long, List<Map<String, Object>>> result = new HashMap<>(idRolesMap.size());
        for (Map.Entry<Long, Set<Long>> entry : idRolesMap.entrySet()) {
            Set<Long> ownPersonIds = idPersonsMap.getOrDefault(entry.getKey(), new LinkedHashSet<>());
            List<Map<String, Object>> superiors = findSuperiors(entry.getValue(), ownPersonIds, parentRoleMap,
                    roleHolderMap, maxLevel);
            if (!superiors.isEmpty()) {
                result.put(entry.getKey(), superiors);
            }
        }
        return result;
    }

    /**
     * Climbs from the given roles one reporting level at a time, at most maxLevel levels, and
     * returns the holders of the first level whose roles someone other than the subordinate
     * holds. A holder reached through several roles is listed once.
     */
    private List<Map<String, Object>> findSuperiors(Set<Long> roleIds, Set<Long> ownPersonIds,
                                                    Map<Long, Set<Long>> parentRoleMap,
                                                    Map<Long, List<DynamicObject>> roleHolderMap, int maxLevel) {
        Set<Long> visited = new LinkedHashSet<>(roleIds);
        Set<Long> currentRoles = roleIds;
        for (int level = 1; level <= maxLevel; level++) {
            Set<Long> parentRoles = new LinkedHashSet<>();
            for (Long roleId : currentRoles) {
                for (Long parentId : parentRoleMap.getOrDefault(roleId, new LinkedHashSet<>())) {
                    // A cycle in the reporting lines must not send the climb round in circles.
                    if (visited.add(parentId)) {
                        parentRoles.add(parentId);
                    }
                }
            }
            if (parentRoles.isEmpty()) {
                break;
            }
            Map<Long, Map<String, Object>> superiorByDepemp = new LinkedHashMap<>();
            for (Long parentRoleId : parentRoles) {
                for (DynamicObject holder : roleHolderMap.getOrDefault(parentRoleId, new ArrayList<>())) {
                    // Nobody is his own superior, even when he holds the parent role as well.
                    if (ownPersonIds.contains(holder.getLong("person.id"))) {
                        continue;
                    }
                    superiorByDepemp.putIfAbsent(holder.getLong("depemp.id"), toSuperiorInfo(holder));
                }
            }
            if (!superiorByDepemp.isEmpty()) {
                return new ArrayList<>(superiorByDepemp.values());
            }
            currentRoles = parentRoles;
        }
        return new ArrayList<>(0);
    }

    /**
     * The parent roles of each role, from the reporting lines effective at the date.
     */
    private Map<Long, Set<Long>> getParentRoleMap(Set<Long> roleIds, Date date) {
        List<DynamicObject> relations = HRPIPersonRolerelRepository.getAllParentRelations(roleIds, date);
        Map<Long, Set<Long>> parentRoleMap = new HashMap<>(relations.size());
        for (DynamicObject relation : relations) {
            long roleId = relation.getLong("role.id");
            long parentId = relation.getLong("parent.id");
            if (roleId != 0L && parentId != 0L) {
                parentRoleMap.computeIfAbsent(roleId, key -> new LinkedHashSet<>()).add(parentId);
            }
        }
        return parentRoleMap;
    }

    /**
     * Every role within maxLevel reporting levels above the given roles.
     */
    private Set<Long> collectParentRoles(Set<Long> roleIds, Map<Long, Set<Long>> parentRoleMap, int maxLevel) {
        Set<Long> collected = new LinkedHashSet<>();
        Set<Long> currentRoles = roleIds;
        for (int level = 1; level <= maxLevel && !currentRoles.isEmpty(); level++) {
            Set<Long> parentRoles = new LinkedHashSet<>();
            for (Long roleId : currentRoles) {
                for (Long parentId : parentRoleMap.getOrDefault(roleId, new LinkedHashSet<>())) {
                    if (collected.add(parentId)) {
                        parentRoles.add(parentId);
                    }
                }
            }
            currentRoles = parentRoles;
        }
        return collected;
    }

    /**
     * The person-role rows of the roles at the date, by role id.
     */
    private Map<Long, List<DynamicObject>> getRoleHolderMap(Set<Long> roleIds, Date date) {
        if (roleIds.isEmpty()) {
            return new HashMap<>(0);
        }
        DynamicObject[] holders = HRPIPersonRolerelRepository.getParentRoleRel(roleIds, date);
        if (holders == null || holders.length == 0) {
            return new HashMap<>(0);
        }
        return Arrays.stream(holders).collect(Collectors.groupingBy(holder -> holder.getLong("role.id")));
    }

    /**
     * The superior in the shape the reporting-relation rule gives: the superior's name, number and
     * photo, his admin org, and his person, depemp and employee ids under the plain keys.
     */
    private Map<String, Object> toSuperiorInfo(DynamicObject holder) {
        Map<String, Object> infoMap = new HashMap<>(16);
        infoMap.put("superior.number", holder.getString("person.number"));
        infoMap.put("superior.name", holder.getString("person.name"));
        infoMap.put("superior.headsculpture", holder.getString("person.headsculpture"));
        infoMap.put("superioradminorg.id", holder.getLong("adminorg.id"));
        infoMap.put("superioradminorg.name", holder.getString("adminorg.name"));
        infoMap.put("superioradminorg.number", holder.getString("adminorg.number"));
        infoMap.put("superiorrole.id", holder.getLong("role.id"));
        infoMap.put("person.id", holder.getLong("person.id"));
        infoMap.put("depemp.id", holder.getLong("depemp.id"));
        infoMap.put("employee.id", holder.getLong("employee.id"));
        return infoMap;
    }
}
