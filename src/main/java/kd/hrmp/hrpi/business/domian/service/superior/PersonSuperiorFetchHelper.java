/*
 * Resolves the superiors of employees at a query date, given either person ids or depemp record
 * ids. The two-argument getSuperior loads the depemp records and asks the charge application for
 * each record's tag. It groups the ids by tag and calls the tag-level getSuperior once per group
 * with a copied parameter map. The tag-level method takes the ordered rules for that tag from
 * SuperiorRuleConfig and runs each rule's handler class by reflection, passing only the ids that
 * no earlier rule resolved, so the first rule to return a superior for an id wins. Results keyed
 * by depemp id are mapped back to person ids when the caller queried by person.
 */
package kd.hrmp.hrpi.business.domian.service.superior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.domian.repository.HBSSBaseDataRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.service.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domian.service.superior.util.PersonSuperiorFetchUtil;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;

public class PersonSuperiorFetchHelper {

    private static final Log LOGGER = LogFactory.getLog(PersonSuperiorFetchHelper.class);

    /**
     * Single shared instance, used by getDepempTagMap to query the charge tags of all depemp
     * records in one call.
     */
    private static final IChargeApplication CHARGE_APPLICATION = new ChargeApplicationImpl();

    /**
     * query superiors by person ids or depemp ids, grouped by charge tag
     */
    public static Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate) {
        // Returns an empty map when the ids are missing or are not a list, when the depemp lookup
        // finds nothing, and when any exception is raised, which is logged first.
        LOGGER.info("PersonSuperiorFetchHelper#getSuperior paramMap:{}, queryDate:{}", paramMap, queryDate);

        try {
            List<Long> ids;
            queryDate = PersonSuperiorFetchUtil.handleQueryDate(queryDate);

            String queryKey;

            DynamicObject[] depemps;
            // The person key is checked first, so when both lists are present the depemp list is
            // ignored.
            if (paramMap.get("person") instanceof List) {
                ids = (List<Long>) paramMap.get("person");
                queryKey = "person";
                depemps = HRPIDepempRepository.listDepEmpDysByPerson(new ArrayList<>(ids), "adminorg.id,person.id,enddate,employee.laborrelstatus.id");
            } else if (paramMap.get("depemp") instanceof List) {
                ids = (List<Long>) paramMap.get("depemp");
                queryKey = "depemp";
                depemps = HRPIDepempRepository.listDepByDepIds(ids, "adminorg.id,person.id,enddate,employee.laborrelstatus.id");
            } else {
                LOGGER.error("param type not suported or param is empty");
                return new HashMap<>(0);
            }

            if (depemps == null || depemps.length == 0) {
                LOGGER.error("fetch depemp is empty");
                return new HashMap<>(0);
            }

            // Filled only for person queries, mapping depemp id to person id; it is used below to
            // re-key the results by person.
            Map<Long, Long> personDepempMap = null;
            if ("person".equals(queryKey)) {
                personDepempMap = new HashMap<>(depemps.length);
                // This removes the key from the caller's own map. Each per-tag map copies every
                // other key of paramMap, and getNewParamMap(Map, Map) checks person before depemp,
                // so leaving the key in would make later rules narrow the person ids instead of
                // the tag's depemp ids.
                paramMap.remove("person");
                LOGGER.info("remove person ids：{}", paramMap);
            }

            for (DynamicObject depemp : depemps) {
                if (personDepempMap != null) {
                    personDepempMap.put(depemp.getLong("id"), depemp.getLong("person.id"));
                }
            }
            LOGGER.info("personDepempMap：{}", personDepempMap);

            // split person to three category
            Map<String, List<Long>> depempTagMap = getDepempTagMap(depemps, queryDate);

            Map<Long, List<Map<String, Object>>> result = new HashMap<>(ids.size());

            // query person superior
            for (Map.Entry<String, List<Long>> entry : depempTagMap.entrySet()) {
                // Every tag group is queried by depemp id, even when the caller passed person ids.
                Map<String, Object> newParamMap = getNewParamMap(paramMap, "depemp", entry.getValue());

                Map<Long, List<Map<String, Object>>> res = getSuperior(newParamMap, queryDate, entry.getKey());
                if (res != null) {
                    Map<Long, Long> finalPersonDepempMap = personDepempMap;
                    res.forEach((key, value) -> {
                        // Keys come back as depemp ids and are translated to person ids for person
                        // queries. When two depemps of one person both return superiors, their
                        // lists are concatenated into the first list; for example, depemps 11 and
                        // 12 of person 5, each returning one superior, give result key 5 with two
                        // entries.
                        List list = result.merge(finalPersonDepempMap != null ? finalPersonDepempMap.get(key) : key, value, (value1, value2) -> {
                            value1.addAll(value2);
                            return value1;
                        });
                    });
                }
            }
            return result;
        } catch (Exception ex) {
            LOGGER.error("PersonSuperiorFetchHelper#getSuperior ex：", ex);
            return new HashMap<>(0);
        }
    }

    /**
     * Builds one tag query per depemp from its person, admin org and the query date, then groups
     * the returned chargeperson.id values by their ismain string. Traced example: depemps [1,2,3]
     * and a single result with ismain "1" and chargeperson.id 1 give {"1":[1], "2":[2,3]}.
     */
    private static Map<String, List<Long>> getDepempTagMap(DynamicObject[] depemps, Date queryDate) {
        List<QueryTagParam> queryTagParamList = new ArrayList<>(depemps.length);
        List<Long> depempIds = new ArrayList<>(depemps.length);
        for (DynamicObject depemp : depemps) {
            QueryTagParam param = new QueryTagParam();
            Long personId = depemp.getLong("person.id");
            param.setPersonId(personId);
            param.setDepId(depemp.getLong("adminorg.id"));
            param.setDate(queryDate);
            queryTagParamList.add(param);

            Long depempId = depemp.getLong("id");
            depempIds.add(depempId);
        }
        Map<String, List<Long>> depempTagMap = new HashMap<>(4);
        DynamicObject[] chargePersons = CHARGE_APPLICATION.queryChargeTag(queryTagParamList);
        LOGGER.info("queryChargeTag result：{}", chargePersons);
        if (chargePersons == null || chargePersons.length == 0) {
            // With no tag result at all, every depemp id falls back to tag "2".
            depempTagMap.put("2", depempIds);
        } else {
            Arrays.stream(chargePersons).forEach(chargePerson -> {
                String tag = chargePerson.getString("ismain");
                List<Long> pers = depempTagMap.computeIfAbsent(tag, val -> new ArrayList<>());
                pers.add(chargePerson.getLong("chargeperson.id"));
            });
            List<Long> newIds = new ArrayList<>(depempIds);
            // Depemps not listed under any tag are grouped under "2", added to any list the query
            // already put under that key.
            depempTagMap.forEach((key, value) -> newIds.removeAll(value));
            if (!newIds.isEmpty()) {
                depempTagMap.computeIfAbsent("2", val -> new ArrayList<>()).addAll(newIds);
            }
        }
        return depempTagMap;
    }

    /**
     * Copies paramMap before overwriting the key, so the caller's map stays unchanged across the
     * per-tag calls.
     */
    private static Map<String, Object> getNewParamMap(Map<String, Object> paramMap, String queryKey, List<Long> ids) {
        Map<String, Object> newParamMap = new HashMap<>(paramMap);
        newParamMap.put(queryKey, ids);
        return newParamMap;
    }

    private static Map<Long, Date> getDepempQueryDateMap(DynamicObject[] depemps, Date queryDate) {

        Set<Long> labStatusSet = Arrays.stream(depemps)
                .map(val -> val.getLong("employee.laborrelstatus.id"))
                .collect(Collectors.toSet());
        Map<Long, Long> labStatusSetMap = HBSSBaseDataRepository.queryLabStatusPrd(labStatusSet);

        Map<Long, Date> map = new HashMap<>(depemps.length);
        for (DynamicObject depemp : depemps) {

            Long statusId = depemp.getLong("employee.laborrelstatus.id");
            Date endDate;

            if (labStatusSetMap != null
                    && labStatusSetMap.get(statusId) != 1010L
                    && (endDate = depemp.getDate("enddate")) != null
                    && queryDate.compareTo(endDate) > 0) {

                map.put(depemp.getLong("id"), endDate);
            } else {
                map.put(depemp.getLong("id"), queryDate);
            }
        }

        return map;
    }

    /**
     * query person superior for one charge tag
     */
    public static Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, String tag) {

        LOGGER.info("PersonSuperiorFetchHelper#getSuperior paramMap:{}, queryDate:{},tag:{}", paramMap, queryDate, tag);

        queryDate = PersonSuperiorFetchUtil.handleQueryDate(queryDate);

        // Holds the first answer per id. Rules run in configuration order; before each rule, ids
        // already present here are dropped from its input, and putIfAbsent keeps earlier answers.
        // For example, with ids [10,20,30], if the first rule returns 10, the second rule is asked
        // about [20,30] only.
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        // getSuperiorRule returns null for any tag other than "0", "1" or "2".
        List<Map<String, Object>> rules = SuperiorRuleConfig.getSuperiorRule(tag);
        LOGGER.info("tag:{},superiorRule:{}", tag, rules);
        if (CollectionUtils.isNotEmpty(rules)) {
            for (Map<String, Object> rule : rules) {
                Map<String, Object> newParamMap = getNewParamMap(paramMap, result);
                Map<Long, List<Map<String, Object>>> res = executePlugin(rule, newParamMap, queryDate);
                LOGGER.info("tag:{},rule:{}, match_result:{}", tag, rule, res != null ? res.keySet() : null);
                if (res != null) {
                    res.forEach(result::putIfAbsent);
                }
            }
        }
        return result;
    }

    /**
     * Returns paramMap itself when nothing is resolved yet, when there is no id list, or when the
     * list is empty. Otherwise it returns a copy whose person list (preferred) or depemp list
     * excludes the keys already in result.
     */
    private static Map<String, Object> getNewParamMap(Map<String, Object> paramMap, Map<Long, List<Map<String, Object>>> result) {
        if (result.size() > 0) {
            boolean existPerson = paramMap.get("person") instanceof List;
            if (existPerson || paramMap.get("depemp") instanceof List) {
                List<Long> ids = null;
                String queryType = null;
                if (existPerson) {
                    ids = (List<Long>) paramMap.get("person");
                    queryType = "person";
                } else if (paramMap.get("depemp") instanceof List) {
                    ids = (List<Long>) paramMap.get("depemp");
                    queryType = "depemp";
                }
                if (ids == null || ids.isEmpty()) {
                    return paramMap;
                }
                Map<String, Object> newParamMap = new HashMap<>(paramMap);
                Set<Long> hasDataIds = result.keySet();
                // Works on a new list, so removeIf does not alter the list held by the incoming
                // map.
                List<Long> newIds = ids.stream().collect(Collectors.toList());
                newIds.removeIf(val -> hasDataIds.contains(val));
                newParamMap.put(queryType, newIds);
                return newParamMap;
            }
        }
        return paramMap;
    }

    /**
     * run plugin
     */
    private static Map<Long, List<Map<String, Object>>> executePlugin(Map<String, Object> rule, Map<String, Object> paramMap, Date queryDate) {
        try {
            // The class name comes from the "handler" entry that SuperiorRuleConfig attaches. The
            // class must implement IHRPIPersonSuperiorFetchRuleService and have a public
            // no-argument constructor, and a new instance is created for every call.
            String className = (String) rule.get("handler");
            if (HRStringUtils.isEmpty(className)) {
                LOGGER.info("handler class is null,the rule:{}", rule);
                return null;
            }
            Class clazz = Class.forName(className);
            IHRPIPersonSuperiorFetchRuleService service = (IHRPIPersonSuperiorFetchRuleService) clazz.newInstance();
            // A missing or non-positive searchlevel becomes 1. A value that is not an Integer
            // throws, and like any other failure here it is logged and yields null, so the caller
            // skips this rule.
            Integer searchLevel = (Integer) rule.get("searchlevel");
            if (searchLevel == null || searchLevel < 1) {
                searchLevel = 1;
            }
            return service.getSuperior(paramMap, queryDate, searchLevel);
        } catch (Exception ex) {
            LOGGER.error("getSuperior_ex:", ex);
        }
        return null;
    }

}
