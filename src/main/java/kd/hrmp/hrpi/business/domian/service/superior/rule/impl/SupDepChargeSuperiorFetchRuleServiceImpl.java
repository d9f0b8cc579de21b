/*
 * Finds superiors from the main charge persons of the collaborating org linked to each department.
 * Input is handled as in the department-charge rule: person, depemp or org ids resolve to org ids
 * and, for the first two, a map of input id to org ids. getSupOrgTeamInfo maps each org to one
 * collaborating org. That org's charge persons at the query date are fetched, filtered to ismain
 * "1" and translated. Results are keyed back to department ids in plain org mode, or to each input
 * id through getPersonSupOrgRelationMap. Null comes back for invalid input, no collaborating org
 * or no charge persons.
 */
package kd.hrmp.hrpi.business.domian.service.superior.rule.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.service.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domian.service.superior.util.PersonSuperiorFetchUtil;

/**
 * 协作组织负责人获取上级
 *
 */
public class SupDepChargeSuperiorFetchRuleServiceImpl extends IHRPIPersonSuperiorFetchRuleService {

    private static final Log LOGGER = LogFactory.getLog(SupDepChargeSuperiorFetchRuleServiceImpl.class);
    /**
     * Sent as the last argument of the batchGetSupOrgTeamInfo call in getSupOrgTeamInfo.
     */
    private static final Long COOP_TYPE = 1010L;

    /**
     *
     * @param paramMap key 为固定常量
     *                 org key的value是List<Long>,是组织Id集合，并且可以附加到orgRelationMap地图
     *                 depemp key的value是List<Long>, 兼职员工的主键id集合
     *                 person key的value是List<Long>,员工id的集合,兼职员工的信息可以使用HRPIDepempRepository.listDepEmpDysByPerson 获取
     * @param queryDate 查询日期
     * @param searchLevel 未使用
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel) {
        LOGGER.info("SupDepChargeSuperiorFetchRuleServiceImpl#getSuperior paramMap:{},queryDate:{},searchLevel{}", paramMap, queryDate, searchLevel);
        Map<Long, Set<Long>> personOrgRelationMap = null;
        String queryType = null;
        // Same precedence as the department-charge rule: person, then depemp, then org.
        boolean existPerson = paramMap.get("person") instanceof List;
        List<Long> orgIds;
        if (!existPerson && !(paramMap.get("depemp") instanceof List)) {
            if (!(paramMap.get("org") instanceof List)) {
                LOGGER.error("param type not suported or param is empty");
                return null;
            }
            queryType = "org";
            orgIds = (List)paramMap.get("org");
            if (orgIds.isEmpty()) {
                LOGGER.info("orgIds is empty");
                return null;
            }
        } else {
            DynamicObject[] depemps = null;
            if (existPerson) {
                queryType = "person";
                List<Long> ids = (List) paramMap.get("person");
                if(!ids.isEmpty()) {
                    depemps = HRPIDepempRepository.listDepEmpDysByPerson(ids, "adminorg.id,person.id");
                }
            } else if (paramMap.get("depemp") instanceof List) {
                queryType = "depemp";
                List<Long> ids = (List) paramMap.get("depemp");
                if(!ids.isEmpty()) {
                    // 根据depemp id 批量获取所有兼职信息
                    depemps = HRPIDepempRepository.listDepByDepIds(ids, "adminorg.id");
                }
            }
            if (depemps == null || depemps.length == 0) {
                LOGGER.info("ids or depemp is empty");
                return null;
            }
            personOrgRelationMap = new HashMap<>(depemps.length);
            orgIds = new ArrayList<>(depemps.length);
            // Person mode merges all of a person's depemp orgs under person.id; depemp mode keys
            // each record by its own id.
            String key = existPerson ? "person.id" : "id";
            for (DynamicObject depemp : depemps) {
                Set<Long> sets = personOrgRelationMap.computeIfAbsent(depemp.getLong(key), val-> new HashSet<>());
                Long orgId = depemp.getLong("adminorg.id");
                sets.add(orgId);
                orgIds.add(orgId);
            }
        }
        // 根据部门id获取协作组织id
        Map<Long, Long> supOrgTeamInfoMap = getSupOrgTeamInfo(orgIds, queryDate);
        if (supOrgTeamInfoMap == null || supOrgTeamInfoMap.isEmpty()) {
            LOGGER.info("supOrgTeamInfoMap is empty");
            return null;
        }
        // 查询协作组织的部门负责人
        List<Map<String, Object>> queryParams = PersonSuperiorFetchUtil.getDepChargeReqParam(supOrgTeamInfoMap.values(), queryDate);
        Map<String, List<Map<String, Object>>> depChargeWithDateMap = new ChargeApplicationImpl().queryChargePersonByOrgIdAndDate(queryParams);
        if (depChargeWithDateMap == null || depChargeWithDateMap.isEmpty()) {
            LOGGER.info("queryChargePersonByOrgIdAndDate result is empty");
            return null;
        }
        Map<Long, List<Map<String, Object>>> depChargeMap = new HashMap<>(depChargeWithDateMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : depChargeWithDateMap.entrySet()) {
            // The org id is the text before the first underscore, parsed with Long.valueOf.
            String[] strings = entry.getKey().split("_");
            entry.getValue().removeIf(val-> !"1".equals(val.get("ismain")));
            if (!entry.getValue().isEmpty()) {
                depChargeMap.put(Long.valueOf(strings[0]), entry.getValue());
            } else {
                LOGGER.info("all is not is main charge : {}", entry.getKey());
            }

        }
        Map<Long, List<Map<String, Object>>> result = null;
        // After translation this map is keyed by collaborating org id, not by department id.
        depChargeMap = PersonSuperiorFetchUtil.translateDepChargeToSuperior(depChargeMap);
        if ("org".equals(queryType)) {
            if(paramMap.get(queryType + "RelationMap") instanceof Map) {
                Map<Long, Set<Long>> orgRelationMap = (Map<Long, Set<Long>>) paramMap.get(queryType + "RelationMap");
                if (!orgRelationMap.isEmpty()) {
                    personOrgRelationMap = orgRelationMap;
                }
            }
            // With no relation map, results are keyed back to department ids: {10 -> 50} plus
            // charges for 50 gives {10 -> charges of 50}. Departments sharing org 50 each receive
            // the same list object.
            if (personOrgRelationMap == null) {
                result = new HashMap<>(depChargeMap.size());
                for (Map.Entry<Long, Long> entry : supOrgTeamInfoMap.entrySet()) {
                    List<Map<String, Object>> list = depChargeMap.get(entry.getValue());
                    if (list != null && !list.isEmpty()) {
                        result.put(entry.getKey(), list);
                    }
                }
            }
        }
        if (personOrgRelationMap != null) {
            // The sets are replaced by the collaborating orgs of their departments. Original
            // department ids are not kept in them.
            personOrgRelationMap = getPersonSupOrgRelationMap(personOrgRelationMap, supOrgTeamInfoMap);
            // The sets hold distinct collaborating orgs, so two departments of one person that
            // share a collaborating org add its charges only once.
            result = new HashMap<>(personOrgRelationMap.size());
            for (Map.Entry<Long, Set<Long>> entry : personOrgRelationMap.entrySet()) {
                List<Map<String, Object>> depChargList = new ArrayList<>();
                for (Long orgId : entry.getValue()) {
                    List<Map<String, Object>> depChargs = depChargeMap.get(orgId);
                    if (depChargs != null && !depChargs.isEmpty()) {
                        depChargList.addAll(depChargs);
                    }
                }
                if (!depChargList.isEmpty()) {
                    result.put(entry.getKey(), depChargList);
                }
            }
        }
        // result is never null here, though it may be empty.
        return result;
    }

    /**
     * Maps each set to the collaborating orgs of its orgs. For example, {7 -> {10, 11}} with
     * {10 -> 50} gives {7 -> {50}}. Keys without any collaborating org are dropped.
     */
    private Map<Long, Set<Long>> getPersonSupOrgRelationMap(Map<Long, Set<Long>> personOrgRelationMap, Map<Long, Long> supOrgTeamInfoMap) {
        // A new map is built; the map passed in is only read.
        Map<Long, Set<Long>> result = new HashMap<>(personOrgRelationMap.size());
        for (Map.Entry<Long, Set<Long>> entry : personOrgRelationMap.entrySet()) {
            Set<Long> supOrgs = new HashSet<>();
            for (Long orgId : entry.getValue()) {
                Long supOrgId = supOrgTeamInfoMap.get(orgId);
                if (supOrgId != null) {
                    supOrgs.add(supOrgId);
                }
            }
            if (!supOrgs.isEmpty()) {
                result.put(entry.getKey(), supOrgs);
            }
        }
        return result;
    }

    /**
     * Calls batchGetSupOrgTeamInfo of IHAOSOrgTeamService in the haos service through
     * HRMServiceHelper with the org ids, date and COOP_TYPE; a null or empty reply gives null.
     */
    private Map<Long, Long> getSupOrgTeamInfo(List<Long> orgIds, Date queryDate) {
        List<Map<String, Object>> supOrgTeamInfo = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService("haos", "IHAOSOrgTeamService", "batchGetSupOrgTeamInfo", new Object[]{orgIds, queryDate, COOP_TYPE});
        if (supOrgTeamInfo == null || supOrgTeamInfo.isEmpty()) {
            return null;
        }
        // Rows whose orgTeamId is not among the requested ids are dropped. Both ids are cast to
        // Long, and Collectors.toMap throws IllegalStateException if two rows share an orgTeamId.
        return supOrgTeamInfo.stream().filter(val->orgIds.contains(val.get("orgTeamId")))
                .collect(Collectors.toMap(val->(Long) val.get("orgTeamId"), val->(Long) val.get("coopOrgTeamId")));
    }
}
