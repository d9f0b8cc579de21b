/*
 * Resolves the people a workflow step should route to and returns them as user ids. getEmpsuprel
 * picks a lookup by relation type: organization main-charge or superior lookups for the leader
 * types, and superior lookups by organization and by person for the superior types. It then
 * converts the collected person ids through PersonServiceImpl. getParamId turns the differently
 * shaped parameter values into id lists. The helpers append into a userIds list owned by the
 * caller rather than returning results. A lazily created shared instance is handed out by
 * getInstance.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;
import kd.hrmp.hrpi.business.domian.service.IWorkFlowService;
import kd.hrmp.hrpi.business.domian.service.superior.PersonSuperiorFetchHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.common.enums.RelationType;

/**
 * @Description 员工信息工作流处理类
 **/
public class WorkFlowServiceImpl implements IWorkFlowService {

    private static final Log LOGGER = LogFactory.getLog(WorkFlowServiceImpl.class);

    /**
     * volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly constructed instance.
     */
    private static volatile IWorkFlowService WORKFLOWSERVICE;

    /**
     * Parameter keys read from the workflow params map; each superior lookup merges two keys per
     * source.
     */
    private static final String DEPEMPPARM = "depemp";

    private static final String DEPEMPQUERYPARM = "depempquery";

    private static final String PERSONQUERYPARM = "personquery";

    /**
     * Uses double-checked locking so only the first caller constructs the instance. Any Throwable
     * is logged rather than thrown, so a failed construction makes this return null, and later
     * calls try again.
     */
    public static IWorkFlowService getInstance() {
        try {
            if (null == WORKFLOWSERVICE) {
                synchronized (WorkFlowServiceImpl.class) {
                    if (null == WORKFLOWSERVICE) {
                        try {
                            WORKFLOWSERVICE = new WorkFlowServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-WorkFlowServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-WorkFlowServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,IWorkFlowService-getInstance()-fail", t);
        }
        return WORKFLOWSERVICE;
    }

    @Override
    public List<Long> getEmpsuprel(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params, RelationType personRelation) {
        List<Long> userIds = new ArrayList<>();
        // 这里针对里面的期望配置人员进行查询
        if (referencePersons == null || referencePersons.isEmpty() || null == params || params.isEmpty()) {
            return userIds;
        }
        LOGGER.info(" workflow param {} {}", businessKey, params);
        switch (personRelation) {
            case LEADER:
                // 主管：根据组织获取主负责人
                List<Long> paramIds = getParamId(params, personRelation.getType());
                List<Map<String, Object>> mainChargeByOrg = PersonRoleServiceImpl.getInstance().getMainChargeByOrg(paramIds);
                mainChargeByOrg.forEach(chargeInfo -> {
                    // Each returned row's "person" value is cast to Long, so rows must hold Long
                    // ids there.
                    userIds.add((Long) chargeInfo.get("person"));
                });
                break;
            case SUPERIOR_LEADER:
                // 上级主管：根据组织获取上级
                List<Long> paramIds2 = getParamId(params, personRelation.getType());
                List<Map<String, Object>> parentAdminOrgCharegeInfo = PersonRoleServiceImpl.getInstance().getSuperiorByOrg(paramIds2);
                parentAdminOrgCharegeInfo.forEach(chargeInfo -> {
                    userIds.add((Long) chargeInfo.get("person"));
                });
                break;
            case SUPERIOR:
                //直接上级
                Date date = getDate(params);//直接上级
                // findParent=false keeps only the first-level superiors, as of the date taken from
                // params.
                getNewSuperior(params, userIds, date, false);
                break;
            case INDIRECT_SUPERIOR:
                // findParent=true returns only second-level superiors; the first level is queried
                // but not added.
                getNewSuperior(params, userIds, getDate(params), true);//间接上级
                break;
            // Other relation types add nothing, so the method returns an empty list.
            default:

                break;
        }

        // Conversion is skipped on empty input. Persons without a user mapping are dropped, so the
        // result can be shorter than the collected person ids.
        return userIds.isEmpty() ? userIds : transPersonIdToUserId(userIds);
    }

    /**
     * Falls back to the current date when "date" is missing or neither a Date nor a String. A
     * String is parsed with the default pattern first, then with yyyy-MM-dd. If both parses fail,
     * the current date is kept.
     */
    private Date getDate(Map<String, Object> params) {
        Date currentDate = DateUtil.getCurrentDate();
        Object param = params.get("date");
        if (param instanceof Date) {
            currentDate = (Date) param;
        }else if (param instanceof String) {
            try {
                currentDate = HRDateTimeUtils.parseDate((String) param);
            }catch (Exception es){
                try {
                    currentDate = HRDateTimeUtils.parseDate((String) param, "yyyy-MM-dd");
                }catch (Exception ex){
                    LOGGER.error("parseError1", ex);
                }
                // This logs the first failure even when the yyyy-MM-dd fallback succeeded.
                LOGGER.error("parseError", es);
            }
        }
        return currentDate;
    }

    /**
     * Organization ids merge the "depemp" and "depempquery" keys; person ids merge "personquery"
     * and "person". Each set is deduplicated, but the organization results are appended before the
     * person results, and duplicates across the two lookups stay in userIds.
     */
    private void getNewSuperior(Map<String, Object> params, List<Long> userIds, Date date, boolean findParent) {
        Set<Long> depSets = getIds(params, DEPEMPPARM, DEPEMPQUERYPARM);
        Set<Long> personSets = getIds(params, PERSONQUERYPARM, "person");
        // 分别按所属组织和人员查找上级
        findSuperior(new ArrayList<>(depSets), true, userIds, date, findParent);
        findSuperior(new ArrayList<>(personSets), false, userIds, date, findParent);
    }

    /**
     * 获取所属组织或人员的直接上级或间接上级
     *
     * @param paramIds 人员或所属组织
     * @param queryByDepemp 是否根据所属组织查询
     * @param userIds 接收结果返参
     * @param date 查询日期
     * @param findParent 是否找间接上级
     */
    private void findSuperior(List<Long> paramIds, boolean queryByDepemp, List<Long> userIds, Date date, boolean findParent) {
        if (paramIds == null || paramIds.isEmpty()) {
            return;
        }
        //第一层查找，用当前人员或所属组织查找
        String queryKey = queryByDepemp ? "depemp" : "person";
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put(queryKey, paramIds);
        Map<Long, List<Map<String, Object>>> directSuperiorMap = PersonSuperiorFetchHelper.getSuperior(paramMap, date);
        // In the direct case the "person.id" of every superior row is appended; an empty map
        // appends nothing.
        if (!findParent) {
            for (List<Map<String, Object>> value : directSuperiorMap.values()) {
                value.forEach(superior -> userIds.add((Long) superior.get("person.id")));
            }
            return;
        }
        if (HRMapUtils.isEmpty(directSuperiorMap)) {
            return;
        }
        List<Map<String, Object>> directDys = directSuperiorMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // For a person lookup this takes each first-level row's person.id, so the second query
        // finds superiors of superiors; for an organization lookup it takes each row's depemp.id.
        // The list is not deduplicated.
        List<Long> queryKeyIds = directDys.stream().map(dy -> (Long) dy.get(queryKey + ".id")).collect(Collectors.toList());
        //第二层用第一层得到的值继续查找。
        Map<String, Object> dirParamMap = new HashMap<>(4);
        dirParamMap.put(queryKey, queryKeyIds);
        Map<Long, List<Map<String, Object>>> indirectSuperiorMap = PersonSuperiorFetchHelper.getSuperior(dirParamMap, date);
        for (List<Map<String, Object>> value : indirectSuperiorMap.values()) {
            value.forEach(superior -> userIds.add((Long) superior.get("person.id")));
        }
    }

    /**
     * 获取直接上级。
     *
     * @param params  入参
     * @param userIds 结果集
     */
    private void getDirectSuperior(Map<String, Object> params, List<Long> userIds) {
        Set<Long> depSets = getIds(params, DEPEMPPARM, DEPEMPQUERYPARM);
        Set<Long> personSets = getIds(params, PERSONQUERYPARM, "person");
        getDirectSuperior(new ArrayList(depSets), true, userIds);
        getDirectSuperior(new ArrayList(personSets), false, userIds);
    }

    /**
     * 获取直接上级。
     *
     * @param params  入参
     * @param userIds 结果集
     */
    private void getDirectSuperior(Map<String, Object> params, List<Long> userIds, Date date) {
        Set<Long> depSets = getIds(params, DEPEMPPARM, DEPEMPQUERYPARM);
        Set<Long> personSets = getIds(params, PERSONQUERYPARM, "person");
        getDirectSuperior(new ArrayList(depSets), true, userIds, date);
        getDirectSuperior(new ArrayList(personSets), false, userIds, date);
    }

    /**
     * 获取间接上级
     *
     * @param params  入参
     * @param userIds 结果集
     */
    private void getIndirectSuperior(Map<String, Object> params, List<Long> userIds) {
        Set<Long> depSets = getIds(params, DEPEMPPARM, DEPEMPQUERYPARM);
        Set<Long> personSets = getIds(params, PERSONQUERYPARM, "person");
        getIndirectSuperior(new ArrayList(depSets), true, userIds);
        getIndirectSuperior(new ArrayList(personSets), false, userIds);
    }

    /**
     * 从参数集中获取指定的参数（去重）
     *
     * @param params 入参
     * @param keys 指定的参数
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> getIds(Map<String, Object> params, String... keys) {
        Set<Long> result = new HashSet<>();
        for (String key : keys) {
            result.addAll(getParamId(params, key));
        }
        return result;
    }

    private void getIndirectSuperior(List<Long> paramIds, boolean queryByDepemp, List<Long> userIds) {
        if (paramIds == null || paramIds.isEmpty()) {
            return;
        }
        // Column path used by the repository to match the role relations of either organizations
        // or persons.
        String queryKey = queryByDepemp ? "depemp.id" : "person.id";
        //1.先找到人员或组织相关的岗位
        DynamicObjectCollection roleIds = HRPIPersonRolerelRepository.getRolesByPersonId(queryKey, paramIds);
        if (roleIds.isEmpty()) {
            return;
        }
        //2.根据岗位去找父岗位
        Set<Long> roleSet = new HashSet<>(roleIds.size());
        roleIds.forEach(role -> roleSet.add(role.getLong("role.id")));
        // Parent relations are fetched for the whole role set at once. A role already at the top
        // has none, so the list can be empty.
        List<DynamicObject> roleList = HRPIPersonRolerelRepository.getAllParentRelations(roleSet);
        LOGGER.info(" getIndirectSuperior info {}", roleList);
        //如果岗位结构已经最上级，那么父结构可能为空
        if (roleList.size() > 0) {
            Set<Long> parentRoleId = new HashSet<>(roleList.size());
            // Only relations whose role.id is one of the found roles are used, and their parent.id
            // values become the roles to resolve.
            roleList.stream()
                    .filter(role -> roleSet.contains(role.getLong("role.id")))
                    .forEach(parRole -> parentRoleId.add(parRole.getLong("parent.id")));
            //根据父岗位找对应的人员，这些人员就是间接上级
            if (!parentRoleId.isEmpty()) {
                // The people holding the parent roles are the indirect superiors; each row's
                // "person.id" is appended.
                List<Map<String, Object>> superiorByRole = PersonRoleServiceImpl.getInstance().getSuperiorByRole(new ArrayList<>(parentRoleId));
                for (Map<String, Object> value : superiorByRole) {
                    userIds.add((Long) value.get("person.id"));
                }
            }
        }
    }

    private void getDirectSuperior(List<Long> paramIds, boolean queryByDepemp, List<Long> userIds) {
        if (paramIds == null || paramIds.isEmpty()) {
            return;
        }
        // Organization ids and person ids use different PersonRoleServiceImpl queries. Both return
        // maps of lists that are flattened into userIds.
        Map<Long, List<Map<String, Object>>> directSuperior = queryByDepemp ?
                PersonRoleServiceImpl.getInstance().getDirectSuperiorByDepempId(paramIds) :
                PersonRoleServiceImpl.getInstance().getDirectSuperior(paramIds);
        for (List<Map<String, Object>> value : directSuperior.values()) {
            value.forEach(superior -> userIds.add((Long) superior.get("person.id")));
        }
    }

    private void getDirectSuperior(List<Long> paramIds, boolean queryByDepemp, List<Long> userIds, Date date) {
        if (paramIds == null || paramIds.isEmpty()) {
            return;
        }
        // Same dispatch as the date-less overload, with the query date passed through.
        Map<Long, List<Map<String, Object>>> directSuperior = queryByDepemp ?
                PersonRoleServiceImpl.getInstance().getDirectSuperiorByDepempId(paramIds, date) :
                PersonRoleServiceImpl.getInstance().getDirectSuperior(paramIds, date);
        for (List<Map<String, Object>> value : directSuperior.values()) {
            value.forEach(superior -> userIds.add((Long) superior.get("person.id")));
        }
    }

    /**
     * Accepts three shapes. A single DynamicObject yields its id, so one with id 100 gives [100].
     * A multi-basedata collection yields each row's "fbasedataid.id". A List is copied as is,
     * assuming Long elements. Any other type, including null or a bare number, gives an empty
     * list.
     */
    private List<Long> getParamId(Map<String, Object> params, String paramKey) {
        List<Long> result = new ArrayList<>();
        Object param = params.get(paramKey);
        try {
            if (param instanceof DynamicObject) {
                DynamicObject paramDy = (DynamicObject) params.get(paramKey);
                if (paramDy == null) {
                    return result;
                }
                Long paramId = paramDy.getLong("id");
                result.add(paramId);
            } else if (param instanceof MulBasedataDynamicObjectCollection) {
                DynamicObjectCollection paramDys = (DynamicObjectCollection) params.get(paramKey);
                if (paramDys == null || paramDys.size() == 0) {
                    return result;
                }
                paramDys.forEach(pm -> {
                    result.add(pm.getLong("fbasedataid.id"));
                });
                return result;
            } else if (param instanceof List) {
                List<Long> paramDys = (List<Long>) params.get(paramKey);
                if (paramDys == null || paramDys.isEmpty()) {
                    return result;
                }
                result.addAll(paramDys);
                return result;
            } else {
                return result;
            }
        } catch (Exception ex) {
            // A failure while reading rows is logged, and whatever ids were added before it are
            // returned.
            LOGGER.error(" params get error ", ex);
        }
        return result;

    }

    private List<Long> transPersonIdToUserId(List<Long> personIds) {
        LOGGER.info(" workflow transPersonIdToUserId {}", personIds);
        List<Long> userIds = new ArrayList<>(personIds.size());
        Map<String, List<Long>> queryMap = new HashMap<>();
        // The person ids go to the service under the key "person".
        queryMap.put("person", personIds);
        Map<String, Object> userInfoMap = PersonServiceImpl.getInstance().getUserIdByPersonInfo(queryMap);
        // Results are read only when "success" is exactly Boolean.TRUE. Otherwise the returned
        // list stays empty.
        if (!userInfoMap.isEmpty() && userInfoMap.get("success") == Boolean.TRUE) {
            Map<Long, Object> data = (Map<Long, Object>) userInfoMap.get("data");
            // Each value in "data" is a map whose "user" entry is the user id. Null or empty
            // entries are skipped, so persons without a user add nothing.
            data.values().forEach(user -> {
                Map<String, Long> userMap = (Map<String, Long>) user;
                if (userMap == null || userMap.isEmpty()) {
                    return;
                }
                userIds.add(userMap.get("user"));
            });
        }
        return userIds;
    }
}
