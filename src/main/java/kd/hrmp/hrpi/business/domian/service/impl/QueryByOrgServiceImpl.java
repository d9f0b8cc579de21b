/*
 * Finds the people who hold positions under administrative orgs, org teams, positions and duty
 * work roles, and shapes the results into maps for callers. Most lookups go to
 * HRPIDepempRepository, and getAllUsersOfOrg can first widen its org list through the "haos"
 * batchGetAllSubOrg service. The person-list methods group repository rows by org and flatten them
 * in getPersonByOrgGroup, and both active-person methods share getActivePersonByCurrentPerson. The
 * charge-info methods merge department-head rows from roleService with per-org headcounts in
 * getCountMap. Most failures inside the try blocks are logged and rethrown as KDBizException with
 * a localized message.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IQueryByOrgService;

public class QueryByOrgServiceImpl implements IQueryByOrgService {

    private static final Log LOGGER = LogFactory.getLog(QueryByOrgServiceImpl.class);

    /**
     * Declared volatile so that a thread reading it outside the lock in getInstance sees a fully
     * built instance.
     */
    private static volatile IQueryByOrgService QUERYBYORGSERVICE;


    /**
     * Creates the shared instance lazily under a class lock. If the constructor throws, the error
     * is logged and null is returned, and the next call tries again because the field is still
     * null.
     */
    public static IQueryByOrgService getInstance(){
        try {
            if (null == QUERYBYORGSERVICE) {
                //加锁
                synchronized (QueryByOrgServiceImpl.class) {
                    // The second check inside the lock stops two threads that both passed the
                    // first check from each building an instance.
                    if (null == QUERYBYORGSERVICE) {
                        try {
                            QUERYBYORGSERVICE = new QueryByOrgServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-QueryByOrgServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-QueryByOrgServiceImpl()-fail",t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,QueryByOrgServiceImpl-getInstance()-fail",t);
        }
        return QUERYBYORGSERVICE;
    }

    @Override
    public Map<Long, Set<Long>> getAllUsersOfOrg(String posType,List<Long> orgIds, boolean includeSubOrg) {
        if (CollectionUtils.isEmpty(orgIds))
            return Collections.emptyMap();
        try {
            List<Long> orgFinalIds;
            if (includeSubOrg) {
                // true：代表组织下级包含的所有人员
                // 查询组织的下级，再根据组织的下级去查对应的任职信息
                List<Map<String,Object>> batchGetAllSubOrgList = (List<Map<String,Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService", "batchGetAllSubOrg", new Object[]{orgIds, new Date()});
                // An empty answer from the sub-org service falls back to the original ids, so the
                // people directly under those orgs are still queried.
                if (!CollectionUtils.isEmpty(batchGetAllSubOrgList)) {
                    // 设定组织找到所有的下级组织
                    orgFinalIds = batchGetAllSubOrgList.stream().map(batchGetAllSubOrgMap -> Long.valueOf(String.valueOf(batchGetAllSubOrgMap.get("orgId")))).collect(Collectors.toList());
                }else {
                    // 如果组织没有找到对应的下级组织，则使用原始组织来找对应的任职
                    orgFinalIds = orgIds;
                }
            }else {
                // false：代表组织对应的直属人员，仅包含该组织下的人员
                orgFinalIds = orgIds;
            }
            //根据最终的组织集合查询对应的人员，有可能出现空的
            Map<Long, Set<Long>> result = HRPIDepempRepository.getAllUsersOfOrg(posType,orgFinalIds);
            return result;
        } catch (KDException e) {
            // 调用中间服务异常
            LOGGER.error("orgFinalIds orgIds:{} error:{}",orgIds,e);
            // KDException is caught before Exception so that failures from the platform calls get
            // the sub-org service message, while any other failure gets the generic
            // check-your-data message.
            throw new KDBizException(ResManager.loadKDString("查询下级组织服务异常。", "PersonServiceImpl_1",
                    "hrmp-hrpi-business", new Object[0]));
        }
        catch (Exception ex) {
            LOGGER.error("getAllUsers orgIds:{} error:{}",orgIds,ex);
            throw new KDBizException(ResManager.loadKDString("查询失败，请检查数据。", "PersonServiceImpl_2",
                    "hrmp-hrpi-business", new Object[0]));
        }
    }

    @Override
    public Map<Long, Set<Long>> getAllUsersOfOrgteam(String posType,List<Long> orgteamIds, boolean includeSubOrg) {
        if (CollectionUtils.isEmpty(orgteamIds))
            return Collections.emptyMap();
        try {
            //根据组织集合查询对应的人员，有可能出现空的
            Map<Long, Set<Long>> result = HRPIDepempRepository.getAllUsersOfOrgteam(posType,orgteamIds);
            return result;
        } catch (KDException e) {
            // 调用中间服务异常
            LOGGER.error("orgFinalIds orgIds:{} error:{}",orgteamIds,e);
            throw new KDBizException(ResManager.loadKDString("查询下级组织服务异常。", "PersonServiceImpl_1",
                    "hrmp-hrpi-business", new Object[0]));
        }
        catch (Exception ex) {
            LOGGER.error("getAllUsers orgIds:{} error:{}",orgteamIds,ex);
            throw new KDBizException(ResManager.loadKDString("查询失败，请检查数据。", "PersonServiceImpl_2",
                    "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * Unlike the org and team queries, repository failures here and in getAllUsersOfDutyworkroles
     * are not wrapped in KDBizException and reach the caller as thrown.
     */
    @Override
    public Map<Long, Set<Long>> getAllUsersOfPosition(String posType,List<Long> positionIds) {
        //根据岗位获取对应的人员map的key为岗位id，value为对应的人员集合
        return CollectionUtils.isEmpty(positionIds) ? Collections.emptyMap() :
                HRPIDepempRepository.getAllUsersOfPosition(posType,positionIds);
    }

    @Override
    public Map<Long, Set<Long>> getAllUsersOfDutyworkroles(String posType,List<Long> dutyworkrolesIds) {
        //根据工作职务获取对应的人员map的key为工作职务id，value为对应的人员集合
        return CollectionUtils.isEmpty(dutyworkrolesIds) ? Collections.emptyMap() :
                HRPIDepempRepository.getAllUsersOfDutyworkroles(posType,dutyworkrolesIds);
    }

    @Override
    public List<Map<String, Object>> listPersonInfoFromProjteam(Long projTeamId) {
        return null;
    }

    @Override
    public List<Map<String, Object>> getPersonByOrgs(List<Long> adminOrgIds, Date queryDate) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // 根据组织和时间查询当前的人员结构
        DynamicObject[] currentPersonByAdminOrg = HRPIDepempRepository.getCurrentPersonByAdminOrgs(adminOrgIds, queryDate);
        if (!HRArrayUtils.isEmpty(currentPersonByAdminOrg)){
            // 根据组织进行分组操作
            Map<Long, List<DynamicObject>> personGroupByOrg = Arrays.stream(currentPersonByAdminOrg).collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
            getPersonByOrgGroup(resultList, personGroupByOrg);
        }
        return resultList;
    }

    @Override
    public List<Map<String, Object>> getPersonByOrgteams(List<Long> orgteamIds, Date queryDate) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // 根据组织和时间查询当前的人员结构
        DynamicObject[] currentPersonByOrgteam = HRPIDepempRepository.getCurrentPersonByOrgteams(orgteamIds, queryDate);
        if (!HRArrayUtils.isEmpty(currentPersonByOrgteam)){
            // 根据组织进行分组操作
            Map<Long, List<DynamicObject>> personGroupByOrgteam = Arrays.stream(currentPersonByOrgteam).collect(Collectors.groupingBy(dy -> dy.getLong("orgteam.id")));
            getPersonByOrgGroup(resultList, personGroupByOrgteam);
        }
        return resultList;
    }

    /**
     * Appends to the caller's list rather than returning a new one. Any failure while reading a
     * field is logged and rethrown as KDBizException, so the caller never returns a partly filled
     * list.
     */
    private void getPersonByOrgGroup(List<Map<String, Object>> list, Map<Long, List<DynamicObject>> personGroupByOrg){
        try {
            for (Map.Entry<Long, List<DynamicObject>> mapInfo : personGroupByOrg.entrySet()) {
                // 当前组织下的人员集合
                List<DynamicObject> currentPersonList = mapInfo.getValue();
                // 获取人员数量
                int count = mapInfo.getValue().size();
                // 循环集合操作，得到想要的数据信息
                for (DynamicObject personInfo : currentPersonList) {
                    // A capacity of 16 with the default 0.75 load factor allows 12 entries, so the
                    // ten keys below fit without a resize.
                    Map<String, Object> personMap = new HashMap<>(16);
                    personMap.put("id", personInfo.getLong("id"));
                    personMap.put("person", personInfo.getLong("person.id"));
                    personMap.put("employee", personInfo.getLong("employee.id"));
                    personMap.put("orgteam", personInfo.getLong("orgteam.id"));
                    personMap.put("otclassify", personInfo.getLong("otclassify.id"));
                    personMap.put("adminorg", personInfo.getLong("adminorg.id"));
                    personMap.put("name", personInfo.getString("person.name"));
                    personMap.put("number", personInfo.getString("person.number"));
                    personMap.put("postype",personInfo.getString("postype.name"));
                    personMap.put("count", count);
                    list.add(personMap);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("getCurrentPersonByAdminOrg error", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败", "QueryByOrgServiceImpl_1",
                    "hrmp-hrpi-business", new Object[0]));
        }
    }

    @Override
    public Map<String, Object> getActivePersonByOrg(Long adminOrgId) {
        // Wraps the single id in a list and passes a null date to the repository. The result shape
        // comes from getActivePersonByCurrentPerson.
        DynamicObject[] currentPersonDys = HRPIDepempRepository.getCurrentPersonByAdminOrgs(Collections.singletonList(adminOrgId), null);
        return getActivePersonByCurrentPerson(currentPersonDys);
    }

    @Override
    public Map<String, Object> getActivePersonByOrgteam(Long orgteamId) {
        DynamicObject[] currentPersonDys = HRPIDepempRepository.getCurrentPersonByOrgteams(Collections.singletonList(orgteamId), null);
        return getActivePersonByCurrentPerson(currentPersonDys);
    }

    /**
     * The result always holds "count", but holds "list" only when rows exist. Zero rows give
     * {count=0} with no list key, and two rows give count 2 and a two-element list.
     */
    private Map<String, Object> getActivePersonByCurrentPerson(DynamicObject[] currentPersonDys){
        Map<String, Object> resultMap = new HashMap<>(16);
        int personCount = 0;
        if (!HRArrayUtils.isEmpty(currentPersonDys)){
            personCount = currentPersonDys.length;
            // Sized to the row count because exactly one map is added per row.
            List<Map<String, Object>> personList = new ArrayList<>(personCount);
            try {
                for (DynamicObject personInfo : currentPersonDys) {
                    Map<String, Object> personMap = new HashMap<>(16);
                    personMap.put("id", personInfo.getLong("id"));
                    personMap.put("person", personInfo.getLong("person.id"));
                    personMap.put("employee", personInfo.getLong("employee.id"));
                    personMap.put("name", personInfo.getString("person.name"));
                    personMap.put("number", personInfo.getString("person.number"));
                    personMap.put("postype",personInfo.getString("postype.name"));
                    personList.add(personMap);
                }
            } catch (Exception ex) {
                LOGGER.error("getActivePersonByOrg error", ex);
                throw new KDBizException(ResManager.loadKDString("查询失败", "QueryByOrgServiceImpl_1",
                        "hrmp-hrpi-business", new Object[0]));
            }
            resultMap.put("list", personList);
        }
        resultMap.put("count", personCount);
        return resultMap;
    }

    @Override
    public List<Map<String, Object>> getPersonCountAndChargeInfo(List<Long> adminOrgIds, Date queryDate) {
        LOGGER.info("getPersonCountAndChargeInfo adminOrgIds {} queryData {}", adminOrgIds, queryDate);
        // adminOrgIds must be non-null, because its size is read before any query runs.
        List<Map<String, Object>> resultList = new ArrayList<>(adminOrgIds.size());
        // 根据组织id查询对应的部门负责人
        List<Map<String, Object>> mainChargePeoDys = HRPIServiceFactory.roleService.getMainChargeInfoByOrg(adminOrgIds,queryDate);
        // 根据组织查询对应组织的人员信息
        DynamicObject[] currentPersonDys = HRPIDepempRepository.getCurrentPersonByOrgteams(adminOrgIds, queryDate);
        // 如果两个都为空的话，则直接返回，不需要进行处理
        if (CollectionUtils.isEmpty(mainChargePeoDys) && HRArrayUtils.isEmpty(currentPersonDys)){
            return resultList;
        }
        try {
            getCountMap(resultList,mainChargePeoDys,currentPersonDys);
            return resultList;
        } catch (Exception ex) {
            LOGGER.error("getPersonCountAndChargeInfo error", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败", "QueryByOrgServiceImpl_1",
                    "hrmp-hrpi-business", new Object[0]));
        }
    }


    @Override
    public List<Map<String, Object>> getPersonChargeInfo(List<Long> adminOrgIds, Date queryDate) {
        LOGGER.info("getPersonCountAndChargeInfo adminOrgIds {} queryData {}", adminOrgIds, queryDate);
        List<Map<String, Object>> resultList = new ArrayList<>(adminOrgIds.size());
        // 根据组织id查询对应的部门负责人
        List<Map<String, Object>> mainChargePeoDys = HRPIServiceFactory.roleService.getMainChargeInfoByOrg(adminOrgIds,queryDate);
        // 根据组织查询对应组织的人员信息
        DynamicObject[] currentPersonDys = HRPIDepempRepository.getCurrentPersonByOrgs("orgteam.id",adminOrgIds, queryDate);
        // 如果两个都为空的话，则直接返回，不需要进行处理
        if (CollectionUtils.isEmpty(mainChargePeoDys) && HRArrayUtils.isEmpty(currentPersonDys)){
            return resultList;
        }
        try {
            getCountMap(resultList,mainChargePeoDys,currentPersonDys);
            return resultList;
        } catch (Exception ex) {
            LOGGER.error("getPersonCountAndChargeInfo error", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败", "QueryByOrgServiceImpl_1",
                    "hrmp-hrpi-business", new Object[0]));
        }
    }


    /**
     * Counts person rows per "adminorg.id" and groups head maps by their "adminorg" value. Then it
     * emits rows for the union of both key sets. For example, counts {1:4, 2:2} and heads
     * {1:[A,B], 3:[C]} give A and B with count 4, a placeholder for org 2 with count 2, and C with
     * count 0. An org with neither people nor a head produces no row.
     */
    private void getCountMap(List<Map<String, Object>> resultList,List<Map<String, Object>> mainChargePeoDys,
                              DynamicObject[] currentPersonDys) {
        Map<Long, Long> countMap = !HRArrayUtils.isEmpty(currentPersonDys) ?
            // 组织进行分组获取对应组织的人员数量, 获取组织和人员数量
            Arrays.stream(currentPersonDys).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("adminorg.id"), Collectors.counting()))
            : Collections.emptyMap();
        // map对应信息：组织id和负责人信息，获取对应的组织和部门负责人信息
        Map<Long, List<Map<String, Object>>> manChargeMap = !CollectionUtils.isEmpty(mainChargePeoDys) ? mainChargePeoDys.stream().collect(Collectors.groupingBy(chargeMap -> (Long) chargeMap.get("adminorg"), Collectors.toList()))
            : Collections.emptyMap();
        LOGGER.info("getPersonCountAndChargeInfo countMap {}",manChargeMap);


        // The union is built in a new set because countMap may be the immutable empty map, and
        // addAll on its key-set view would alter or fail on the map itself.
        Set<Long> queryOrgIdSet = new HashSet<>(countMap.keySet());
        queryOrgIdSet.addAll(manChargeMap.keySet());
        queryOrgIdSet.forEach(orgId -> {
            // 获取当前组织上的人员数量
            Long aLong = countMap.get(orgId);
            // 处理员工数量为null的情况
            int count = aLong == null ? 0 : Integer.parseInt(aLong.toString());
            // 根据组织id集合，获取当前批次组织对应的负责人信息，如果不为空，则进行指定内容填充操作即可
            List<Map<String, Object>> mainChargePeoItem = manChargeMap.get(orgId);
            // 如果当前组织下有负责人信息，则填充人员数量，反之组装空的负责人信息
            if (!CollectionUtils.isEmpty(mainChargePeoItem)){
                // Head maps from roleService are changed in place. Each head of an org gets the
                // same count and becomes its own result row.
                mainChargePeoItem.forEach(mainChargeMap -> {
                    mainChargeMap.put("count", count);
                    resultList.add(mainChargeMap);
                });
            }else {
                // The placeholder carries the same keys as a head row, so callers can read every
                // row alike. It uses empty strings, null dates and person 0L where no head exists.
                Map<String, Object> itemMap = new HashMap<>(16);
                // 负责人组织信息
                itemMap.put("adminorg", orgId);
                // 负责人姓名
                itemMap.put("name", "");
                // 负责人人员编码
                itemMap.put("number", "");
                // 负责人头像信息
                itemMap.put("headsculpture", "");
                // 负责人对应的雇佣关系
                itemMap.put("laborreltype", "");
                itemMap.put("laborrelstatus", "");
                // 开始时间
                itemMap.put("startdate", null);
                // 结束时间
                itemMap.put("enddate", null);
                // 任职类型
                itemMap.put("postype", "");
                // 是否主任职
                itemMap.put("isprimary", "");
                // 人员
                itemMap.put("person", 0L);
                // 业务状态
                itemMap.put("businessstatus", "");
                // 岗位
                itemMap.put("position", "");
                // 标准职位（旧的标准岗位）
                itemMap.put("stdposition", "");
                // 员工数量
                itemMap.put("count", count);
                resultList.add(itemMap);
            }
        });
    }
}
