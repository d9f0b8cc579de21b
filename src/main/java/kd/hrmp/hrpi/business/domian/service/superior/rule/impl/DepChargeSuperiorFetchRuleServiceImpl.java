/*
 * Finds direct superiors from the main charge persons of administrative orgs. Input is one list of
 * person ids, depemp ids or org ids, checked in that order. Person and depemp ids are loaded as
 * depemp records to map each input id to its org ids. Charge persons for all org ids at the query
 * date are fetched, entries whose ismain is not "1" are dropped, and the rest pass through
 * translateDepChargeToSuperior. Each input id then gathers the lists of its orgs. Invalid or empty
 * input, or no charge persons found, gives null.
 */
package kd.hrmp.hrpi.business.domian.service.superior.rule.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.service.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domian.service.superior.util.PersonSuperiorFetchUtil;

/**
 * 部门负责人获取上级
 *
 */
public class DepChargeSuperiorFetchRuleServiceImpl extends IHRPIPersonSuperiorFetchRuleService {

    private static final Log LOGGER = LogFactory.getLog(DepChargeSuperiorFetchRuleServiceImpl.class);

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
        LOGGER.info("DepChargeSuperiorFetchRuleServiceImpl#getSuperior paramMap:{},queryDate:{},searchLevel{}", paramMap, queryDate, searchLevel);
        Map<Long, Set<Long>> personOrgRelationMap = null;
        String queryType = null;
        // Person ids win when several keys are present; depemp is used only without person, and
        // org only without both.
        boolean existPerson = paramMap.get("person") instanceof List;
        List<Long> orgIds;
        if (!existPerson && !(paramMap.get("depemp") instanceof List)) {
            if (!(paramMap.get("org") instanceof List)) {
                LOGGER.error("param type not suported or param is empty");
                // Returns null rather than an empty map, so callers must check for null.
                return null;
            }
            queryType = "org";
            // In org mode personOrgRelationMap stays null here; it is set only if the caller
            // supplies a non-empty orgRelationMap further down.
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
            // Person mode groups by person.id, so a person with several depemp records gets all
            // their orgs; for example depemps in orgs 10 and 11 for person 7 give {7 -> {10, 11}}
            // and orgIds [10, 11]. Depemp mode groups by each record's own id.
            String key = existPerson ? "person.id" : "id";
            for (DynamicObject depemp : depemps) {
                Set<Long> sets = personOrgRelationMap.computeIfAbsent(depemp.getLong(key), val-> new HashSet<>());
                Long orgId = depemp.getLong("adminorg.id");
                sets.add(orgId);
                // orgIds can hold the same org more than once when several records share it.
                orgIds.add(orgId);
            }
        }
        // 查询所有的部门负责人
        List<Map<String, Object>> queryParams = PersonSuperiorFetchUtil.getDepChargeReqParam(orgIds, queryDate);
        Map<String, List<Map<String, Object>>> depChargeWithDateMap = new ChargeApplicationImpl().queryChargePersonByOrgIdAndDate(queryParams);
        if (depChargeWithDateMap == null || depChargeWithDateMap.isEmpty()) {
            LOGGER.info("queryChargePersonByOrgIdAndDate result is empty");
            return null;
        }
        Map<Long, List<Map<String, Object>>> depChargeMap = new HashMap<>(depChargeWithDateMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : depChargeWithDateMap.entrySet()) {
            // Only the text before the first underscore is used, parsed with Long.valueOf as the
            // org id; a non-numeric prefix throws NumberFormatException.
            String[] strings = entry.getKey().split("_");
            // This removes entries from the lists returned by the charge query itself, not from
            // copies.
            entry.getValue().removeIf(val-> !"1".equals(val.get("ismain")));
            if (!entry.getValue().isEmpty()) {
                depChargeMap.put(Long.valueOf(strings[0]), entry.getValue());
            } else {
                LOGGER.info("all is not is main charge : {}", entry.getKey());
            }

        }
        Map<Long, List<Map<String, Object>>> result = null;
        depChargeMap = PersonSuperiorFetchUtil.translateDepChargeToSuperior(depChargeMap);
        if ("org".equals(queryType)) {
            // In org mode the caller may pass a map under "orgRelationMap" to regroup results by
            // its own ids; without a non-empty one the translated map is returned keyed by org id.
            if(paramMap.get(queryType + "RelationMap") instanceof Map) {
                Map<Long, Set<Long>> orgRelationMap = (Map<Long, Set<Long>>) paramMap.get(queryType + "RelationMap");
                if (!orgRelationMap.isEmpty()) {
                    personOrgRelationMap = orgRelationMap;
                }
            }
            if (personOrgRelationMap == null) {
                return depChargeMap;
            }
        }
        // Each key's list joins the charge lists of all its orgs; keys whose orgs have none are
        // left out.
        if (personOrgRelationMap != null) {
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
        // result is never null at this point, but it can be an empty map.
        return result;
    }
}
