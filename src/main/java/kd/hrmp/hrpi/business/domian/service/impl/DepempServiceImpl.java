/*
 * Answers HR queries about employment records and their organisation, position and employee
 * relations, and swaps primary and secondary assignments. Simple lookups hand off to repository
 * classes. Each list endpoint validates a request map into a shared error set, builds a QFilter
 * array, queries the relation entities, turns the DynamicObjects into maps and groups them by a
 * key the caller picks. Enrichment methods batch-load related person and employee rows and fold
 * them into each result map through putIdFieldMap. The primary swap runs
 * changePrimaryEmpPosOrgRel, validateMustField, removeSamePersonChange, then filterAndWriteData,
 * which share an errorMap and save one map of entity name to rebuilt rows.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.domian.builder.GenericParamBuilder;
import kd.hrmp.hrpi.business.domian.builder.ServiceResultBuilder;
import kd.hrmp.hrpi.business.domian.repository.HBSSBaseDataRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIManFileRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.repository.RepositoryUtil;
import kd.hrmp.hrpi.business.domian.service.IDepempService;
import kd.hrmp.hrpi.business.domian.service.IHRPIOperationService;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.PersonGenericServiceImpl;
import kd.hrmp.hrpi.business.helper.HRPIBusinessDataServiceHelper;
import kd.hrmp.hrpi.business.helper.ResultBuilder;
import kd.hrmp.hrpi.business.helper.ValidateHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.IRPCConstants;
import kd.hrmp.hrpi.common.entity.ChangePrimaryEntity;
import kd.hrmp.hrpi.common.enums.ErrorCodeEnum;

/**
 * Holds no instance fields, only static constants and the static singleton, so one instance can
 * serve every caller.
 */
public class DepempServiceImpl implements IDepempService<DynamicObject>{
    private static final Log LOG = LogFactory.getLog(DepempServiceImpl.class);
    /**
     * Entity name of the position-type base data; getPosCateGory queries it for the types whose
     * category is the full-time category constant.
     */
    public static final String  HBSS_POSTYPE = "hbss_postype";

    //单例模式，加锁防并发
    private static volatile IDepempService depempService=null;
    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the second null check inside the lock stops two threads from each creating one.
     * A constructor failure is only logged, so the field stays null, this call returns null and
     * the next call tries again.
     */
    public static IDepempService getInstance() {
        try {
            if (null == depempService) {
                synchronized (DepempServiceImpl.class) {
                    if (null == depempService) {
                        try {
                            depempService = new DepempServiceImpl();
                            LOG.info("HRPIServiceFactory-dependency-check,new-DepempServiceImpl()-success");
                        } catch (Throwable t) {
                            LOG.error("HRPIServiceFactory-dependency-check,new-DepempServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOG.error("HRPIServiceFactory-dependency-check,DepempServiceImpl-getInstance()-fail", t);
        }
        return depempService;
    }

    /**
     * Whitelist for updatePosOrgRel: only input-map keys in this set are written onto the copied
     * relation row, so keys such as boId or depEmpId never reach the entity.
     */
    private static final Set<String> MODIFY_PROP_POSORGREL = new HashSet<>(Arrays.asList("number","islatestrecord","description","startdate","enddate","sysenddate","company","businessstatus"));

    /**
     * Public and empty, so the class can also be created directly instead of through getInstance.
     */
    public DepempServiceImpl(){

    }
    /***
     * 查询返回任职记录
     *
     * @param depempId 身份id
     * @return
     */
    @Override
    public DynamicObject getDepemp(Long depempId){
        // Returns whatever the repository loads for the id, including null when nothing is found.
        return HRPIDepempRepository.getDepemp(depempId);
    }

    /***
     * 查询返回任职相关的 人员，员工，基本入职信息 的id
     *
     * @param depempId
     * @return
     */
    @Override
    public Map<String, Long> getDepempIds(Long depempId){
        // Reads the four related ids from one model row and returns them under fixed keys:
        // person_id, employee_id, cmpemp_id and depemp_id. A read failure on the row is rethrown
        // as a localized business exception.
        DynamicObject depempIdsDy = HRPIDepempRepository.getDepempModelIds(depempId);
        if (null != depempIdsDy) {
            Map<String, Long> depempIds = new HashMap<>();
            try {
                depempIds.put("person_id", depempIdsDy.getLong("person"));
                depempIds.put("employee_id", depempIdsDy.getLong("employee"));
                depempIds.put("cmpemp_id", depempIdsDy.getLong("cmpemp"));
                depempIds.put("depemp_id", depempIdsDy.getLong("id"));
                return depempIds;
            } catch (Exception ex) {
                throw new KDBizException(ResManager.loadKDString("查询失败", "DepempServiceImpl_1", "hrmp-hrpi-business"));
            }
        }else{
            // A missing record gives an empty map rather than null, so callers can test isEmpty.
            return new HashMap<>(0);
        }
    }

    /***
     * 根据身份id查询员工组织关系
     *
     * @param depempId 身份id
     * @return
     */
    @Override
    public DynamicObject getEmpOrgrel(Long depempId) {
        // Wraps the single id in a one-element list to reuse the batch query, and returns only the
        // first row, or null when the array is empty.
        DynamicObject[] empposOrgrelDys = HRPIDepempRepository.listEmpposOrgrelDys(Collections.singletonList(depempId));
        return HRArrayUtils.isEmpty(empposOrgrelDys) ? null : empposOrgrelDys[0];
    }

    /***
     * 根据身份id查询员工组织关系
     *
     * @param depempId 身份id
     * @return
     */
    @Override
    public DynamicObject getDataEmpOrgrel(Long depempId) {
        // Same shape as getEmpOrgrel but backed by the repository's data variant of the batch
        // query; only the first row is returned.
        DynamicObject[] empposOrgrelDys = HRPIDepempRepository.listDataEmpposOrgrelDys(Collections.singletonList(depempId));
        return HRArrayUtils.isEmpty(empposOrgrelDys) ? null : empposOrgrelDys[0];
    }

    /***
     * 根据身份id批量查询员工组织关系
     *
     * @param depempIds 身份id
     * @return
     */
    @Override
    public List<DynamicObject> listDataEmpOrgrels(List<Long> depempIds) {
        // Arrays.asList gives a fixed-size view backed by the repository array, so callers can
        // read and set elements but cannot add or remove them.
        return Arrays.asList(HRPIDepempRepository.listDataEmpposOrgrels(depempIds));
    }

    /***
     * 根据身份id批量查询员工组织关系
     *
     * @param depempIds 身份id
     * @return
     */
    @Override
    public List<DynamicObject> listEmpOrgrels(List<Long> depempIds) {
        // Same fixed-size list view as listDataEmpOrgrels, built over the other repository query.
        return Arrays.asList(HRPIDepempRepository.listEmpposOrgrels(depempIds));
    }

    /**
     * Finds the employment records for the given duty work roles, then enriches each one with
     * person attributes and three employee attribute sets. That is four batch queries after the
     * first, and there is no per-record lookup. Null or empty input, or no matching record, gives
     * an empty list.
     */
    @Override
    public List<Map<String, Object>> listEmpersonByDutyworkroles(List<Long> dutyworkrolesIdList) {
        if(CollectionUtils.isEmpty(dutyworkrolesIdList)){
            return new ArrayList<>();
        }
        //主任职
    	DynamicObject[] depempDyArr  = HRPIDepempRepository.listDepempByDutyworkroles(dutyworkrolesIdList);
    	if(depempDyArr==null||depempDyArr.length==0) return new ArrayList<>();
        //人员信息
        Map<Long,Map<String,Object>> personFieldMap = new HashMap<>(16);
        // Person ids are collected once per record and may repeat, for example when one person
        // holds two roles; the repository receives them as they are.
        List<Long> personIds = Arrays.stream(depempDyArr).map(dynamicObject -> dynamicObject.getLong("person.id")).collect(Collectors.toList());
        // The person attach rows carry a "person.id" key, so the merged map is keyed by that value
        // and later matched against each record's own "person.id".
        DynamicObject[] personDyArr = HRPIPersonRepository.getPersonAttachs("person.id,person.number,person.name,person.headsculpture,age,gender.id,gender.number,gender.name", personIds, "hrpi_pernontsprop", null);
        if(personDyArr != null&&personDyArr.length>0){
            for (DynamicObject dynamicObject : personDyArr) {
                long personId = dynamicObject.getLong("person.id");
                putIdFieldMap(personFieldMap, dynamicObject, personId);
            }
        }
        //雇佣关系信息
        Map<Long,Map<String,Object>> employeeFieldMap = new HashMap<>(16);
        List<Long> employeeIds = Arrays.stream(depempDyArr).map(dynamicObject -> dynamicObject.getLong("employee.id")).collect(Collectors.toList());
        DynamicObject[] empentrelDyArr = HRPIEmployeeRepository.listFieldsEmployeeAttachs(employeeIds, "employee.id,servicelength", "hrpi_empentrel");
        if(empentrelDyArr != null&&empentrelDyArr.length>0){
            for (DynamicObject dynamicObject : empentrelDyArr) {
                long employeeId = dynamicObject.getLong("employee.id");
                putIdFieldMap(employeeFieldMap, dynamicObject, employeeId);
            }
        }
        DynamicObject[] perserlenDyArr = HRPIEmployeeRepository.listFieldsEmployeeAttachs(employeeIds, "employee.id,socialworkage", "hrpi_perserlen");
        if(perserlenDyArr != null&&perserlenDyArr.length>0){
            for (DynamicObject dynamicObject : perserlenDyArr) {
                long employeeId = dynamicObject.getLong("employee.id");
                putIdFieldMap(employeeFieldMap, dynamicObject, employeeId);
            }
        }
        DynamicObject[] empjobRelDyArr = HRPIEmployeeRepository.listFieldsEmployeeAttachs(employeeIds, "employee.id,joblevel.id,joblevel.number,joblevel.name", "hrpi_empjobrel");
        if(empjobRelDyArr != null&&empjobRelDyArr.length>0){
            for (DynamicObject dynamicObject : empjobRelDyArr) {
                long employeeId = dynamicObject.getLong("employee.id");
                putIdFieldMap(employeeFieldMap, dynamicObject, employeeId);
            }
        }
        // Each record's map takes the person fields first and the employee fields after, so a key
        // present in several sources ends with the employee value. The (long) casts need
        // "person.id" and "employee.id" to be present as Longs, otherwise unboxing throws.
        return Arrays.stream(depempDyArr).map(map->{
            Map<String,Object> resultMap = DynamicTransformUtil.dynamicObjectToMap(map);
            long personId = (long) resultMap.get("person.id");
            Map<String, Object> stringObjectMap = personFieldMap.get(personId);
            if(!CollectionUtils.isEmpty(stringObjectMap)){
                resultMap.putAll(stringObjectMap);
            }
            long employeeId = (long) resultMap.get("employee.id");
            Map<String, Object> employeeInfoMap = employeeFieldMap.get(employeeId);
            if(!CollectionUtils.isEmpty(employeeInfoMap)){
                resultMap.putAll(employeeInfoMap);
            }
            return resultMap;
        }).collect(Collectors.toList());
    }

    /**
     * The first row for an id stores its converted map directly; later rows are merged into it
     * with putAll, so fields accumulate and a repeated key keeps the latest row's value. A stored
     * empty map counts as absent and is replaced. The same helper fills the employee-keyed and
     * depemp-keyed maps too.
     */
    private void putIdFieldMap(Map<Long, Map<String, Object>> personFieldMap, DynamicObject dynamicObject, long personId) {
        Map<String, Object> dynamicFieldMap = personFieldMap.get(personId);
        if(CollectionUtils.isEmpty(dynamicFieldMap)){
            dynamicFieldMap = DynamicTransformUtil.dynamicObjectToMap(dynamicObject);
            personFieldMap.put(personId, dynamicFieldMap);
        }else{
            dynamicFieldMap.putAll(DynamicTransformUtil.dynamicObjectToMap(dynamicObject));
        }
    }


    /***
     * 计算交叉mainrel数量
     *
     * @param gteDate 开始时间。
     * @param lteDate 截止时间。
     * @param paramMap 参数。<br/> orgteamIdList：List<Long> 组织id；<br/> postypeIdList：List<Long> 岗位类别 id；<br/>
     *         postcategoryIdList：List<Long> 岗位分类 id；<br/>
     * @return int
     */
    @Override
    public int countIntersectEmpOrgrels(Date gteDate, Date lteDate,Map<String, Object> paramMap) {
        // Uses exactly the filters of the paged list call, so a count and the pages it sizes stay
        // consistent.
        List<QFilter> qFilterList=getIntersectEmpOrgrelsQFilters(  gteDate,  lteDate,paramMap);
        return HRPIDepempRepository.countIntersectEmpOrgrels(qFilterList);
    }

    /***
     * 查询一定时间范围内的mainrel，条件可选
     *
     * @param gteDate 开始时间。
     * @param lteDate 截止时间。
     * @param paramMap 参数。<br/> orgteamIdList：List<Long> 组织id；<br/> postypeIdList：List<Long> 岗位类别 id；<br/>
     *         postcategoryIdList：List<Long> 岗位分类 id；<br/>
     * @param id 起始id。
     * @param top 一次查询的条数。
     *
     */
    @Override
    public List<Map<String, Object>> listIntersectEmpOrgrels(Date gteDate, Date lteDate,Map<String, Object> paramMap,Long id, int top) {
        // Keyset paging: the caller passes the largest id from the previous page, and the helper
        // sorts by id and takes top rows. Example: id 0 with top 500 returns ids up to some value
        // N; the next call passes N and resumes after it.
        List<QFilter> qFilterList=getIntersectEmpOrgrelsQFilters(  gteDate,  lteDate, paramMap);
        qFilterList.add(new QFilter("id", ">", id));
        return listIntersectEmpOrgrels(top, qFilterList);
    }

    /**
     * Same enrichment as the paged query, but starting from explicit depemp ids through the
     * repository's NotInitFinish query. Null or empty input, or no loaded row, gives an empty
     * list.
     */
    @Override
    public List<Map<String, Object>> listIntersectEmpOrgrelsByDepempIds(List<Long> depempIds) {
        if (null == depempIds || depempIds.size() == 0) {
            return new ArrayList<>();
        }
        String personEmpExpProps = "id,person,orgteam,dutyworkroles,postype,employee,enddate,startdate";
        DynamicObject[] depempDyArr = HRPIDepempRepository.listDepByDepIdsNotInitFinish(depempIds, personEmpExpProps);
        if (depempDyArr == null || depempDyArr.length == 0) {
            LOG.warn("DepempServiceImpl#listIntersectEmpOrgrelsByDepempIds depempDyArr is empty");
            return new ArrayList<>();
        }
        Map<Long, Map<String, Object>> employeeIdFieldMap = getEmployeeFieldMapByDepemps(depempDyArr);
        Map<Long, Map<String, Object>> depempIdFieldMap = getDepempIdFieldMapByDepemps(depempDyArr);

        List<Map<String, Object>> result = mergeResult(depempDyArr, employeeIdFieldMap, depempIdFieldMap);
        if (Objects.nonNull(result)) {
            LOG.info("DepempServiceImpl#listIntersectEmpOrgrelsByDepempIds result size {}", result.size());
        } else {
            LOG.info("DepempServiceImpl#listIntersectEmpOrgrelsByDepempIds result is null");
        }

        return result;
    }

    /**
     * Loads hrpi_depemp rows ordered by id and limited to top, then adds employee labour-relation
     * type and job from the experience rows before merging.
     */
    private List<Map<String, Object>> listIntersectEmpOrgrels(int top, List<QFilter> qFilterList) {
        String personEmpExpProps = "id,person,orgteam,dutyworkroles,postype,employee,enddate,startdate";
        DynamicObject[] depempDyArr = HRPIBusinessDataServiceHelper.load("hrpi_depemp", personEmpExpProps,
                qFilterList.toArray(new QFilter[0]), "id", top);
        if(depempDyArr==null||depempDyArr.length==0) return new ArrayList<>();
        Map<Long, Map<String, Object>> employeeIdFieldMap = getEmployeeFieldMapByDepemps(depempDyArr);
        Map<Long, Map<String, Object>> depempIdFieldMap = getDepempIdFieldMapByDepemps(depempDyArr);

        return mergeResult(depempDyArr, employeeIdFieldMap, depempIdFieldMap);
    }

    /**
     * Builds one map per depemp row: its own fields, then the experience fields for its id, then
     * the employee fields for its employee_id. Both overlays carry their own "id", so the depemp
     * id is written back last. Example: depemp 100 with experience row 555 would end with id 555
     * without that final put, and ends with 100.
     */
    private List<Map<String, Object>> mergeResult(DynamicObject[] depempDyArr,
                                                  Map<Long, Map<String, Object>> employeeIdFieldMap,
                                                  Map<Long, Map<String, Object>> depempIdFieldMap) {
        return Arrays.stream(depempDyArr).map(map -> {
            Map<String, Object> resultMap = DynamicTransformUtil.dynamicObjectToMap(map);
            long payrollid = (long) resultMap.get("id");
            Map<String, Object> empposFieldMap = depempIdFieldMap.get(payrollid);
            if (!CollectionUtils.isEmpty(empposFieldMap)) {
                resultMap.putAll(empposFieldMap);
            }
            long employeeId = (long) resultMap.get("employee_id");
            Map<String, Object> employeeFieldMap = employeeIdFieldMap.get(employeeId);
            if (!CollectionUtils.isEmpty(employeeFieldMap)) {
                resultMap.putAll(employeeFieldMap);
            }
            //id覆盖回来
            resultMap.put("id", payrollid);
            return resultMap;
        }).collect(Collectors.toList());
    }

    /**
     * Queries only id and laborreltype for the referenced employees and keys the result by
     * employee id, ready for mergeResult's "employee_id" lookup.
     */
    private Map<Long, Map<String, Object>> getEmployeeFieldMapByDepemps(DynamicObject[] depempDyArr) {
        List<Long> employeeIdList = Arrays.stream(depempDyArr).map(depempDy -> depempDy.getLong("employee_id")).collect(Collectors.toList());
        DynamicObject[] employeeDyArr = HRPIEmployeeRepository.queryListEmployeeIds(employeeIdList, "id,laborreltype");
        Map<Long, Map<String, Object>> employeeIdFieldMap = new HashMap<>(16);
        if (employeeDyArr != null && employeeDyArr.length > 0) {
            for (DynamicObject employeeDy : employeeDyArr) {
                long employeeId = employeeDy.getLong("id");
                putIdFieldMap(employeeIdFieldMap, employeeDy, employeeId);
            }
        }
        return employeeIdFieldMap;
    }

    /**
     * Experience rows are keyed by their depemp's id. Several rows for one depemp merge into one
     * map, so for a repeated key such as job the last row returned wins.
     */
    private Map<Long, Map<String, Object>> getDepempIdFieldMapByDepemps(DynamicObject[] depempDyArr) {
        List<Long> depempIdList = Arrays.stream(depempDyArr).map(depempDy -> depempDy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] empposDyArr = HRPIDepempRepository.listEmpExpByDepIds(depempIdList, "id,depemp,job");
        Map<Long, Map<String, Object>> depempIdFieldMap = new HashMap<>(16);
        if (empposDyArr != null && empposDyArr.length > 0) {
            for (DynamicObject empposDy : empposDyArr) {
                long depempId = empposDy.getLong("depemp.id");
                putIdFieldMap(depempIdFieldMap, empposDy, depempId);
            }
        }
        return depempIdFieldMap;
    }

    /**
     * 构建开始结束时间和有效性过滤条件
     * @param gteDate
     * @param lteDate
     * @return
     */
    private List<QFilter> getIntersectEmpOrgrelsQFilters(Date gteDate,Date lteDate,Map<String, Object> paramMap) {
        // Both dates are required and the start must not be after the end; equal dates are allowed
        // and make a one-day window. Each failure throws a localized business exception before any
        // filter is built.
        if (gteDate == null) {
            throw new KDBizException(ResManager.loadKDString("请传入起始日期。", "HRPISyncRepository_2", "hrmp-hrpi-business"));
        }
        if (lteDate == null) {
            throw new KDBizException(ResManager.loadKDString("请传入截止日期。","HRPISyncRepository_5", "hrmp-hrpi-business"));
        }
        if (gteDate.compareTo(lteDate) > 0) {
            throw new KDBizException(ResManager.loadKDString("起始日期必须早于截止日期。","HRPISyncRepository_3", "hrmp-hrpi-business"));
        }
        List<QFilter> qFilterList = new ArrayList<>();
        // Every optional list filter is added only when its key holds a non-empty list, so a null
        // or empty paramMap queries all organisations and position types.
        if (!CollectionUtils.isEmpty(paramMap)){
            List<Long> orgteamIdList = (List<Long>) paramMap.get("orgteamIdList");
            if (!CollectionUtils.isEmpty(orgteamIdList)) {
                qFilterList.add(new QFilter("orgteam", "in", orgteamIdList));
            }
            List<Long> postypeIdList = (List<Long>) paramMap.get("postypeIdList");
            if (!CollectionUtils.isEmpty(postypeIdList)) {
                qFilterList.add(new QFilter("postype", "in", postypeIdList));
            }
            List<Long> postcategoryIdList = (List<Long>) paramMap.get("postcategoryIdList");
            if (!CollectionUtils.isEmpty(postcategoryIdList)) {
                qFilterList.add(new QFilter("postype.postcategory", "in", postcategoryIdList));
            }
        }
        // Current-version and data-status filters come from QFilterUtil and apply to every
        // intersect query.
        qFilterList.add(QFilterUtil.getCurrentQf());
        qFilterList.add(QFilterUtil.getDataStatusFilter());
        // Time of day is dropped from both bounds so overlap is judged by calendar day.
        gteDate = DateUtil.dateWithoutTime(gteDate);
        lteDate = DateUtil.dateWithoutTime(lteDate);
        // The OR branches keep records that start inside the window, span the whole window, end
        // inside it, or lie within it. Example for a 1–31 March window: 15 Feb–10 Mar passes the
        // end-inside branch, and 1 Jan–31 Dec passes the spanning branch.
        QFilter qfDatein = new QFilter("startdate", ">=", gteDate).and(new QFilter("startdate", "<=", lteDate));
        qfDatein.or(new QFilter("startdate", "<=", gteDate).and(new QFilter("enddate", ">=", lteDate)));
        qfDatein.or(new QFilter("enddate", ">=", gteDate).and(new QFilter("enddate", "<=", lteDate)));
        qfDatein.or(new QFilter("startdate", ">=", gteDate).and(new QFilter("enddate", "<=", lteDate)));
        qFilterList.add(qfDatein);
        return qFilterList;
    }

    /***
     * 持久层调用，保存hrpi_empposorgrel
     *
     * @param empPosList
     * @return
     */
    @Override
    public Map<String, Object> updatePosOrgRel(List<Map<String, Object>> empPosList) {
        // An empty or null list fails at once with a service failure message and no save. Entries
        // carrying boId are collected as updates keyed by that boId.
        if(CollectionUtils.isEmpty(empPosList)){
            return ServiceResultBuilder.fail("empPosList is empty");
        }
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(empPosList.size());
        Map<Long, Map<String,Object>> empPosMap = Maps.newHashMapWithExpectedSize(empPosList.size());
        for (Map<String, Object> empPos : empPosList) {
            Object boId = empPos.get("boId");
            if (Objects.nonNull(boId)) {
                // The value must be a Long for this cast; if two entries share a boId, the later
                // entry replaces the earlier one.
                empPosMap.put((Long) boId,empPos);
            } else {
                depEmpIds.add((Long) empPos.get("depEmpId"));
            }
        }
        // New rows are collected in a collection typed to hrpi_empposorgrel; the loaded rows are
        // never modified.
        MainEntityType empPosType = EntityMetadataCache.getDataEntityType("hrpi_empposorgrel");
        DynamicObjectCollection empPosCollection = new DynamicObjectCollection(empPosType, null);
        List<Map<String, Object>> errorMsg = Lists.newArrayListWithExpectedSize(empPosList.size());
        if(!CollectionUtils.isEmpty(empPosMap)) {
            DynamicObject[] empPosRels = HRPIDepempRepository.loadEmpPosByBoId(empPosMap.keySet());
            if(empPosRels.length > 0){
                // One batch of fresh ids, one per loaded row, so each saved copy gets a new id
                // while keeping the old row's boid.
                long[] ids = ORM.create().genLongIds(empPosType,empPosRels.length);
                for(int i = 0; i < empPosRels.length; i++){
                    DynamicObject oldEmpPos = empPosRels[i];
                    DynamicObject empPos = (DynamicObject) empPosType.createInstance();
                    // 拷贝
                    HRDynamicObjectUtils.copy(oldEmpPos,empPos);
                    // 变更
                    Long key = (Long) oldEmpPos.get("boid");
                    // The loaded rows were selected by these boids, so each one has an input map
                    // under its boid.
                    Map<String, Object> map = empPosMap.get(key);
                    for(Map.Entry<String,Object> value : map.entrySet()){
                        if(MODIFY_PROP_POSORGREL.contains(value.getKey())){
                            DynamicTransformUtil.setLocalProp(empPosType, empPos, value);
                        }
                    }
                    // The generated id is set after the copy; otherwise the copy would carry the
                    // old row's id.
                    empPos.set("id",ids[i]);
                    empPosCollection.add(empPos);
                }
            }
        }
        // The collection is saved even when empty, for example when no boId was supplied. The save
        // result is wrapped together with the error list and returned to the caller.
        Map<String, Object> param = GenericParamBuilder.buildDatasByCollection(false,empPosCollection);
        IPersonGenericService personGenericService = PersonGenericServiceImpl.getInstance();
        Map<String, Object> result = personGenericService.saveBatch(param);
        ServiceResultBuilder.wrapResult(result, errorMsg);
        return result;
    }

    /***
     * 根据人员主任职状态分组查员工组织关系
     *
     * @param requestMap
     *        1、sign：查询标识，工号传number，其余按字段名传入。
     *        2、signList：查询列表，不能超过10000。
     *        3、businessStatus：数据状态，如传入星号*，表示不限制，默认为在岗。
     *        4、postatecls：岗位状态分类，选填，默认返回所有分类相关的数据。
     * @return
     */
    @Override
    public Map<String, Object> listEmpOrgRelGroup(Map<String, Object> requestMap) {
        // Each validator step adds messages to errorSet. A non-empty set returns VALIDATE_FAILED
        // with the messages as JSON. A validator exception returns VALIDATE_ERROR instead, so a
        // bad request never reaches the query.
        LOG.info("listEmpOrgRelGroup start : {} ",requestMap);
        // 验证参数
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            validator.validateReqMapNotNull()
                    .or(validator.validateMustInput("sign", "signList"))
                    .or(validator.validateArgType(ValidateHelper.isStringType, "sign","businessStatus"))
                    .or(validator.validateLimit("sign", IRPCConstants.LIMIT_FILED_QEMPPOSORG))
                    .or(validator.validateArgType(ValidateHelper.isListType, "signList"))
                    .or(validator.validateListSize("signList", 10000))
                    .or(validator.validateLimit("businessStatus", IRPCConstants.LIMIT_BUSINESS_STATUS_ENUM_EXTRA))
                    .or(validator.validateArgType(ValidateHelper.isLongType,"postatecls"))
                    .or(validator.validateLimit("postatecls",IRPCConstants.LIMIT_POSTATECLS_ENUM))
                    .or(validator.validateListSize("signList", 10000))
                    .test(requestMap);
            // 校验失败-返回错误信息
            if (errorSet.size() > 0) {
                // 返回业务错误信息
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            // 系统异常
            LOG.error("validate request param occur exception : ", exception);
            // 返回校验异常信息
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                    String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(), exception.getMessage(), JSONObject.toJSONString(errorSet))).get();
        }
        // The select string lists every hrpi_empposorgrel property except those in IGNORE_SET.
        String selectPros = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel",IRPCConstants.IGNORE_SET);

        List<QFilter> filters;
        Map<Long,String> personIdWithNumber = Maps.newHashMap();
        QFilter personFiler;
        // With sign "number", employee numbers are first resolved to person ids through current,
        // valid, latest employee rows. When one person appears twice, toMap keeps the first
        // number, and the relation query then filters by those person ids.
        if("number".equals(requestMap.get("sign"))){
            DynamicObject[] employeeDys = HRPIEmployeeRepository.fixIfRepeatNumber(
                    HRPIEmployeeRepository.employeeServiceHelper.query("person.id,empnumber,startdate",
                            new QFilter[]{
                                    new QFilter("empnumber","in",requestMap.get("signList")),
                                    QFilterUtil.getCurrentQf(),
                                    QFilterUtil.getDataStatusFilter(),
                                    QFilterUtil.isLatestRecord()
                            })
            );
            //如果没有的情况 数据结构里面直接置空
            personIdWithNumber = Arrays.stream(employeeDys)
                    .collect(Collectors.toMap(dy -> dy.getLong("person.id"), dy -> dy.getString("empnumber"), (k1, k2) -> k1));
            personFiler = new QFilter("person","in",personIdWithNumber.keySet());

        }else{
            // Any other sign is used as the field name itself; validateLimit has already limited
            // it to the allowed field list.
            personFiler = new QFilter((String) requestMap.get("sign"),"in",requestMap.get("signList"));
        }
        filters = new ArrayList<>(Arrays.asList(personFiler ,
                            QFilterUtil.getCurrentQf(),
                            QFilterUtil.getDataStatusFilter(),
                            QFilterUtil.getInitStatusFinish()
        ));
        // A missing businessStatus defaults to "1", which the doc comment gives as the on-duty
        // state; "*" adds no status filter at all.
        Object businessStatusO = Optional.ofNullable(requestMap.get("businessStatus"))
                .orElseGet(() -> "1");
        if (!"*".equals(businessStatusO)) {
            filters.add(new QFilter("businessStatus", "=", businessStatusO));
        }
        // The position-state class filter is added only when postatecls was supplied.
        Optional poStateClsO = Optional.ofNullable(requestMap.get("postatecls"));
        poStateClsO.ifPresent(o -> filters.add(new QFilter("posstatus.poststatecls.id", "=", requestMap.get("postatecls"))));
        DynamicObject[] empRelDys  = HRPIDepempRepository.empRelServiceHelper.query(
                selectPros,
                filters.toArray(new QFilter[0]));
        // Grouping mode depends on whether personIdWithNumber is non-empty, not on sign alone. In
        // number mode, person 7 with number "E001" and two rows yields {"E001": [row, row]}.
        // Otherwise sign "adminorg" with value 123 groups under the string "123", read from
        // "adminorg_id".
        List<Map<String,Object>> listMaps = DynamicTransformUtil.dynamicListToMap(Arrays.asList(empRelDys));
        Map<String,List<Map<String,Object>>> res = Maps.newHashMap();
        //结果分组依据：按工号查询时为工号，否则为sign对应的id
        if(!CollectionUtils.isEmpty(personIdWithNumber)){
            // id 转 number
            Map<Long, List<Map<String, Object>>> tempRes = listMaps.stream().collect(Collectors.groupingBy(map -> (Long) map.get("person_id")));
            for (Map.Entry entry : tempRes.entrySet()) {
                res.put(personIdWithNumber.get(entry.getKey()), (List<Map<String, Object>>) entry.getValue());
            }
        }else{
            res = listMaps.stream().collect(Collectors.groupingBy(map -> String.valueOf(map.get(requestMap.get("sign")+"_id"))));
        }
        return ResultBuilder.success(res).get();
    }

    /***
     * 根据职位分组查询员工组织关系
     *
     * @param requestMap
     *        1、sign：查询标识。
     *        2、signList：查询列表，不分页时不能超过3000。
     *        3、businessStatus：数据状态，非必填，默认在职。
     *        4、qTimeModel：查询时间模式。
     *        5、dateOne：查询日期，开始时间。
     *        6、dateTwo：查询日期，截至时间。
     *        7、includeSubOrg：sign为adminorg时是否包含下属组织数据，有效值为：true（包含）、false（不包含）。非必填，默认不包含。
     *        8、maxId：HRPI表数据最大ID（分页使用），为空表示查询第一页数据；
     *        9、singlePageRows：单页数量限制，为空时，表示不分页返回所有数据。
     * @return
     */
    @Override
    public Map<String, Object> listEmpOrgRelByPos(Map<String, Object> requestMap) {
        // Requires sign, signList, qTimeModel and dateOne. maxId and singlePageRows must be given
        // together. The 3000-entry limit on signList is checked only when singlePageRows is
        // absent, so paged calls may send longer lists.
        LOG.info("listEmpOrgRelByPos start : {} ",requestMap);
        // 验证参数
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            validator.validateReqMapNotNull()
                    .or(validator.validateMustInput("sign", "signList","qTimeModel","dateOne"))
                    .or(validator.validateArgType(ValidateHelper.isStringType, "sign","businessStatus","qTimeModel"))
                    .or(validator.validateArgType(ValidateHelper.isBooleanType, "includeSubOrg"))
                    .or(validator.validateArgType(ValidateHelper.isListType, "signList"))
                    .or(validator.validateArgType(ValidateHelper.isLongType, "maxId"))
                    .or(validator.validateArgType(ValidateHelper.isIntegerType,"singlePageRows"))
                    .or(validator.validateLimit("sign", IRPCConstants.LIMIT_POS_ENUM))
                    .or(validator.validateLimit("businessStatus", IRPCConstants.LIMIT_BUSINESS_STATUS_ENUM))
                    .or(validator.validateLimit("qTimeModel", IRPCConstants.LIMIT_TIMEMODEL_ENUM))
                    .or(validator.validateDateRel("dateOne","dateTwo"))
                    .or(validator.validatePairInput("maxId","singlePageRows"))
                    .test(requestMap);
            //如果分页参数为空，就是无限制，大小限制
            if(null == requestMap.get("singlePageRows")){
                validator.validateListSize("signList", 3000)
                        .test(requestMap);
            }
            // 校验失败-返回错误信息
            if (errorSet.size() > 0) {
                // 返回业务错误信息
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            // 系统异常
            LOG.error("validate request param occur exception : ", exception);
            // 返回校验异常信息
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                    String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(), exception.getMessage(), JSONObject.toJSONString(errorSet))).get();
        }
        // empposorgrel所有字段
        String selectPros = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel",IRPCConstants.IGNORE_SET);
        // 条件过滤
        QFilter[] qFilters = getQueryEmpOrgByPosFilters(requestMap);
        // Paged calls sort by id and take singlePageRows rows; unpaged calls return every match.
        // The int cast relies on the Integer type that the validator enforced.
        DynamicObject[] empOrgObjs;
        // 需要分隔取数
        if(null != requestMap.get("singlePageRows")){
            empOrgObjs = HRPIDepempRepository.empRelServiceHelper.query(
                    selectPros,
                    qFilters,
                    "id",
                    (int)requestMap.get("singlePageRows"));
        }else {
            empOrgObjs = HRPIDepempRepository.empRelServiceHelper.query(
                    selectPros,
                    qFilters
            );
        }
        if(null ==empOrgObjs  || empOrgObjs.length == 0){
            return ResultBuilder.success(Collections.emptyMap()).addMsg("there is no data in the condition").get();
        }
        // The largest id on this page is returned as maxId so the caller can send it back.
        // Example: a page with ids 10, 42 and 17 returns maxId 42, and the next request filters id
        // > 42.
        Long maxEmpOrgId = Arrays.stream(empOrgObjs).max(Comparator.comparingLong(x -> x.getLong("id"))).get().getLong("id");
        // Person and employment-relation rows are loaded in two batch queries by person id.
        // Duplicates keep the first row per person, so each relation maps to at most one of each.
        List<Long> personIds = Arrays.stream(empOrgObjs).map(o -> o.getLong("person_id")).collect(Collectors.toList());
        QFilter qFilterPerson = new QFilter("id", "in", personIds);
        DynamicObject[] persons = RepositoryUtil.getDynamicObjectCollection(
                String.join(",", "id", "personindexid", "headsculpture", "number"),  null, "hrpi_person", new QFilter[]{qFilterPerson}, null);
        DynamicObject[] empS = RepositoryUtil.getDynamicObjectCollection(
                String.join(",", "person", "employee", "laborreltype", "laborrelstatus" , "startdate"), null, "hrpi_empentrel", new QFilter[]{
                        new QFilter("person_id", "in", personIds),
                        QFilterUtil.getDataStatusFilter(),
                        QFilterUtil.getCurrentQf(),
                        QFilterUtil.isLatestRecord()
                }, null);
        Map<Long, Map<String, Object>> personIdWithPersonObj = DynamicTransformUtil.dynamicListToMap(Arrays.asList(persons)).stream().collect(Collectors.toMap(map -> (Long) map.get("id"), map -> map, (k1, k2) -> k1));
        Map<Long, Map<String, Object>> personIdWithEmp = DynamicTransformUtil.dynamicListToMap(Arrays.asList(empS)).stream().collect(Collectors.toMap(map -> (Long) map.get("person_id"), map -> map, (k1, k2) -> k1));

        // Groups by the string value of sign + "_id", for example "position_id", so group keys are
        // strings even though the ids are longs.
        Map<String, List<Map<String,Object>>> groupBySign = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                empOrgObjs)).stream().collect(Collectors.groupingBy(map -> String.valueOf(map.get(requestMap.get("sign")+"_id"))));
        // Reshapes each row in place: a copy of the original fields goes under
        // "hrpi_empposorgrel", person and employment maps are added (null when not found), then
        // every other key is removed. The copy must be taken before the removal, which would
        // otherwise empty it. Example: {id:1, person_id:7, ...} becomes {hrpi_empposorgrel:{id:1,
        // person_id:7, ...}, hrpi_person:{...}, hrpi_empentrel:{...}}.
        groupBySign.values().forEach(list ->{
            list.forEach(map -> {
                HashMap<String, Object> oldMap = new HashMap<>(map);
                map.put("hrpi_empposorgrel",oldMap);
                // 人员信息
                map.put("hrpi_person",personIdWithPersonObj.get(map.get("person_id")));
                // 雇佣信息
                map.put("hrpi_empentrel",personIdWithEmp.get(map.get("person_id")));

                map.keySet().removeIf(key -> !Arrays.asList("hrpi_empposorgrel","hrpi_person", "hrpi_empentrel").contains(key));
            });
        });
        return ResultBuilder.success(groupBySign).put("maxId", maxEmpOrgId).get();
    }
    /***
     * 获取根据职位查询的参数条件
     * @param requestMap
     * @return
     */
    private QFilter[] getQueryEmpOrgByPosFilters(Map<String, Object> requestMap) {
        // Sub-organisation expansion rewrites signList inside requestMap, so it has to happen
        // before filterPos reads the list. The caller's map is changed as a side effect.
        String sign = (String) requestMap.get("sign");
        //如果传入为部门，前端传入是否带下属部门，
        if ("adminorg".equals(sign) && null !=requestMap.get("includeSubOrg")
                && (boolean)requestMap.get("includeSubOrg")) {
            fillOrgIdsWithSubOrg(requestMap,"signList");
        }
        // 条件一：根据标识和id列表查询
        QFilter filterPos = new QFilter((String) requestMap.get("sign"), "in", requestMap.get("signList"));
        // 条件二：businessstatus
        QFilter filterBusiness = new QFilter("businessstatus", "=", Optional.ofNullable(requestMap.get("businessStatus")).orElse("1"));
        // 条件三：时间类型
        QFilter dateFilter = QFilterUtil.getTimeFilter((String) requestMap.get("qTimeModel")
                , DateUtil.getDate(requestMap.get("dateOne")), DateUtil.getDate(requestMap.get("dateTwo")));
        // 判断，如果有maxId，再加上一个自增id的过滤条件
        if (null != requestMap.get("maxId")) {
            // 条件四：自增id大于maxId
            QFilter filterPKid = new QFilter("id", ">" , requestMap.get("maxId"));
            // The id > maxId filter exists only on follow-up pages, which pairs with the
            // largest-id value returned by listEmpOrgRelByPos.
            return new QFilter[]{filterPos,  QFilterUtil.getDataStatusFilter(), filterBusiness, QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish(),filterPKid ,dateFilter};
        }
        return new QFilter[]{filterPos,  QFilterUtil.getDataStatusFilter(), filterBusiness, QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish(), dateFilter};
    }

    /**
     * 获取组织包含的下属部门-共同的部分
     * @param requestMap
     * @param key 组织id列表在map中的key
     */
    private void fillOrgIdsWithSubOrg(Map<String,Object> requestMap,String key){
        // Calls the haos batchGetAllSubOrg service with the current date and replaces the list
        // under key with the returned orgIds. Each orgId is converted through String to Long, so a
        // numeric value of any boxed type parses. Whether the starting organisations are included
        // depends on the service's answer.
        LOG.info("Start invoke IHAOSBatchAdminOrgInfoQueryService.batchGetAllSubOrg ... ");
        List<Map<String, Object>> batchGetAllSubOrgList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService", "batchGetAllSubOrg", new Object[]{requestMap.get(key), new Date()});

        List<Long> orgIds = batchGetAllSubOrgList.stream()
                .map(batchGetAllSubOrgMap -> Long.valueOf(String.valueOf(batchGetAllSubOrgMap.get("orgId"))))
                .collect(Collectors.toList());
        requestMap.put(key, orgIds);
    }

    /***
     * 根据部门查询员工组织关系对外接口
     *
     * @param requestMap
     *          1、orgIds：组织ID列表，不分页时最大3000个组织；
     *          2、dateTime：查询时间。在职数据起始日期在查询时间之前，离职数据结束日期在查询时间之后
     *          3、maxId：HRPI表数据最大ID（分页使用），为空表示查询第一页数据；
     *          4、singlePageRows：单页数量限制，为空时，表示不分页返回所有数据。
     * @return
     */
    @Override
    public Map<String, Object> listEmpOrgRelByAdminOrg(Map<String, Object> requestMap) {
        // Needs orgIds and dateTime. It pages like listEmpOrgRelByPos and caps orgIds at 3000 only
        // when unpaged. The result groups rows by the Long "adminorg_id" and adds maxId for the
        // next page.
        LOG.info("listEmpOrgRelByAdminOrg start : {} ",requestMap);
        // 验证参数
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            validator.validateReqMapNotNull()
                    .or(validator.validateMustInput("orgIds", "dateTime"))
                    .or(validator.validateArgType(ValidateHelper.isListType, "orgIds"))
                    .or(validator.validateArgType(ValidateHelper.isLongType, "maxId"))
                    .or(validator.validateArgType(ValidateHelper.isIntegerType,"singlePageRows"))
                    .or(validator.validatePairInput("maxId","singlePageRows"))
                    .test(requestMap);
            //如果分页参数为空，就是无限制，大小限制
            if(null == requestMap.get("singlePageRows")){
                validator.validateListSize("orgIds", 3000).test(requestMap);
            }

            // 校验失败-返回错误信息
            if (errorSet.size() > 0) {
                // 返回业务错误信息
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            // 系统异常
            LOG.error("validate request param occur exception : ", exception);
            // 返回校验异常信息
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                    String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(), exception.getMessage(), JSONObject.toJSONString(errorSet))).get();
        }   // empposorgrel所有字段
        String selectProperties = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel",IRPCConstants.IGNORE_SET);
        // 条件过滤
        QFilter[] qFilters = getQueryEmpOrgByOrgFilters(requestMap);
        DynamicObject[] empOrgObjs;
        // 需要分隔取数
        if(null != requestMap.get("singlePageRows")){
            empOrgObjs = HRPIDepempRepository.empRelServiceHelper.query(
                    selectProperties,
                    qFilters,
                    "id",
                    (int)requestMap.get("singlePageRows")
            );
        }else {
            empOrgObjs = HRPIDepempRepository.empRelServiceHelper.query(
                    selectProperties,
                    qFilters
            );
        }
        if(null ==empOrgObjs  || empOrgObjs.length == 0){
            return ResultBuilder.success(Collections.emptyMap())
                    .addMsg("there is no data in the condition")
                    .get();
        }
        Long maxEmpOrgId = Arrays.stream(empOrgObjs).max(Comparator.comparingLong(x -> x.getLong("id"))).get().getLong("id");
        Map<Long, List<Map<String,Object>>> groupByOrgIds = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                empOrgObjs)).stream().collect(Collectors.groupingBy(map -> (Long) map.get("adminorg_id")));
        return ResultBuilder.success(groupByOrgIds).put("maxId", maxEmpOrgId).get();
    }

    /***
     * 获取根据部门和生效时间查询的条件
     * @param requestMap
     * @return
     */
    private QFilter[] getQueryEmpOrgByOrgFilters(Map<String, Object> requestMap) {
        // Builds up to six filters: optional id > maxId, organisation, the status and date rule,
        // current version, data status and finished initialisation.
        List<QFilter> filters = new ArrayList<>();
        // 如果maxId不为空的话，添加id大于maxId的条件
        Optional.ofNullable(requestMap.get("maxId")).ifPresent(f -> filters.add(new QFilter("id" , ">", f)));
        // 条件二：开始时间和结束时间
        Date timeRule = DateUtil.getDate(requestMap.get("dateTime"));
        // 当前时间和业务状态进行混合查询 并不是时间的与或关系
        filters.addAll(Arrays.asList(new QFilter("adminorg" , "in", requestMap.get("orgIds")),
                new QFilter("businessstatus", "=", "1").and(new QFilter("startdate", "<=", timeRule))
                .or( new QFilter("businessstatus", "=", "2").and(new QFilter("enddate", ">=", timeRule))),
                QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getInitStatusFinish()
                ));

        return filters.toArray(new QFilter[0]);
    }

    /**
     * 根据员工number、任职组织、岗位 匹配查询任职信息
     *
     * @param requestList
     *          number ：员工number
     *          adminorg ：任职组织
     *          position ： 岗位
     * @return
     */
    @Override
    public Map<String, Object> listDepEmpInfo(List<Map<String, Object>> requestList) {
        // Validates a list of at most 30000 entries, each a map with a String number and optional
        // Long adminorg and position. It then maps numbers to their conditions (first entry wins
        // on a repeated number) and resolves numbers to person ids through current latest employee
        // rows.
        LOG.info("listDepEmpInfo start : {} ",requestList);
        // 验证参数
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            validator.validateReqListNotNull()
                    .or(validator.validateListSize(30000))
                    .test(requestList);
            Optional.ofNullable(requestList).ifPresent(list -> list.forEach(
                    map -> {
                        validator.validateArgType(ValidateHelper.isMapType)
                                .or(validator.validateMustInput("number"))
                                .or(validator.validateArgType(ValidateHelper.isStringType,"number"))
                                .or(validator.validateArgType(ValidateHelper.isLongType,"adminorg" ,"position"))
                                .test(map);
                    }
            ));
            // 校验失败-返回错误信息
            if (errorSet.size() > 0) {
                // 返回业务错误信息
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            // 系统异常
            LOG.error("validate request param occur exception : ", exception);
            // 返回校验异常信息
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                    String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(), exception.getMessage(), JSONObject.toJSONString(errorSet))).get();
        }
        // 按工号建立map
        Map<String,Map<String,Object>> numberWithCondition = requestList.stream().collect(Collectors.toMap(mapItem -> (String) mapItem.get("number") , mapItem -> mapItem,(k1,k2) -> k1));
        // 找出当前版本employee中的信息
        DynamicObject[] employeeDys = HRPIEmployeeRepository.fixIfRepeatNumber(
                HRPIEmployeeRepository.employeeServiceHelper.query("person.id,empnumber,startdate",
                        new QFilter[]{
                                // number
                                new QFilter("empnumber", "in", numberWithCondition.keySet()),
                                QFilterUtil.getCurrentQf(),
                                QFilterUtil.getDataStatusFilter(),
                                QFilterUtil.isLatestRecord()
                        })
        );
        // 员工personId 和 number 对应关系
        Map<Long,String> personIdWithNumber = Arrays.stream(employeeDys).collect(Collectors.toMap(dy -> dy.getLong("person.id"), dy -> dy.getString("empnumber"),(k1,k2) -> k1));
        // Selects every hrpi_depemp property except IGNORE_SET for the resolved persons; rows are
        // grouped by person_id.
        String selectProperties = DynamicTransformUtil.getDynamicPropString("hrpi_depemp", IRPCConstants.IGNORE_SET);

        Map<Long, List<DynamicObject>> personIdWithObjs = Arrays.stream(
                        HRPIDepempRepository.depempServiceHelper.query(selectProperties
                                , new QFilter[]{
                                        new QFilter("person", "in" , personIdWithNumber.keySet())
                                        , QFilterUtil.getDataStatusFilter()
                                        ,QFilterUtil.getCurrentQf()
                                        ,QFilterUtil.getInitStatusFinish()}))
                .collect(Collectors.groupingBy(dy -> dy.getLong("person_id")));
        Map<String, List<DynamicObject>> numberWithObjs = Maps.newHashMapWithExpectedSize(personIdWithObjs.size());
        // One flag shared by the filter lambda, reset to true for each row; either condition can
        // clear it. With no condition map, or no adminorg or position in it, every row passes. The
        // equals checks compare Long to Long, so a request value of another type never matches.
        AtomicBoolean pass = new AtomicBoolean(true);
        personIdWithObjs.forEach((k,v) -> {
            Map<String, Object> condition = numberWithCondition.get(personIdWithNumber.get(k));
            List<DynamicObject> filterList = v.stream().filter(dy -> {
                pass.set(true);
                Optional.ofNullable(condition).flatMap(m -> Optional.ofNullable(m.get("adminorg"))).ifPresent(org_id -> {
                    if (!org_id.equals(dy.getLong("adminorg_id"))) {
                        pass.set(false);
                    }
                });
                Optional.ofNullable(condition).flatMap(m -> Optional.ofNullable(m.get("position"))).ifPresent(pos_id -> {
                    if (!pos_id.equals(dy.getLong("position_id"))) {
                        pass.set(false);
                    }
                });
                return pass.get();
            }).collect(Collectors.toList());
            // The result is keyed by employee number. A person whose rows all fail the conditions
            // still appears with an empty list, and numbers with no employment rows do not appear.
            numberWithObjs.put(personIdWithNumber.get(k), filterList);
        });
        return ResultBuilder.success(numberWithObjs).get();
    }

    /**
     * 查询给定组织ID的主任职信息
     *
     * @param requestMap included:
     *          orgIds：组织ID列表
     *          includeSubOrg：是否包含下属组织
     *          dateTime：查询时间，默认当前时间
     *          postype:岗位类别id，可选
     *          businessStatus：业务状态，可选，默认1
     *          labrelstatuscls：雇佣关系分类，可选
     *          labrelstatusprd：雇佣关系期间，可选
     *          customFilter：自定义的过滤条件
     * @return
     */
    @Override
    public Map<String, Object> listMainEmpOrgRelByAdminOrg(Map<String, Object> requestMap) {
        // Needs orgIds (at most 3000) and includeSubOrg. For each organisation it returns how many
        // primary relation rows matched and their depemp ids, after the optional labour-relation
        // filter.
        LOG.info("listMainEmpOrgRelByAdminOrg start : {} ",requestMap);
        // 验证参数
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            validator.validateReqMapNotNull()
                    .or(validator.validateMustInput("orgIds", "includeSubOrg"))
                    .or(validator.validateArgType(ValidateHelper.isListType, "orgIds",
                            "postype","labrelstatuscls","labrelstatusprd"))
                    .or(validator.validateArgType(ValidateHelper.isStringType, "businessStatus"))
                    .or(validator.validateArgType(ValidateHelper.isBooleanType, "includeSubOrg", "jumpFilterBusinessStatus"))
                    .or(validator.validateArgType(ValidateHelper.isQFilterType,"customFilter"))
                    .or(validator.validateLimit("businessStatus", IRPCConstants.LIMIT_BUSINESS_STATUS_ENUM))
                    .or(validator.validateListSize("orgIds", 3000))
                    .test(requestMap);

            // 校验失败-返回错误信息
            if (errorSet.size() > 0) {
                // 返回业务错误信息
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            LOG.error("validate request param occur exception : ", exception);
            // 返回校验异常信息
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                    String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(), exception.getMessage(), JSONObject.toJSONString(errorSet))).get();
        }
        List<QFilter> filters = getMainEmpOrgRelByAdminOrgFilters(requestMap);
        // Only employee, depemp and adminorg are selected, which is all the per-organisation
        // summary below reads.
        DynamicObject[] empPosRelObjs = HRPIDepempRepository.empRelServiceHelper.query(
                "employee,depemp,adminorg",
                filters.toArray(new QFilter[0])
        );
        if(null == empPosRelObjs || empPosRelObjs.length == 0){
            return ResultBuilder.success(Collections.emptyMap()).addMsg("there is no data in the condition").get();
        }
        // Keeps relations whose employee survives the labour-relation filter. When no labour
        // filter was requested, the unfiltered employee list comes back and every row is kept.
        List<Long> empIdsNeedKeep = filterEmpIds(requestMap,
                Arrays.stream(empPosRelObjs).map(dy -> dy.getLong("employee_id"))
                        .collect(Collectors.toList())
        );
        Map<Long, List<DynamicObject>> orgWithEmpRel =
                Arrays.stream(empPosRelObjs)
                        // 按雇佣关系过滤后的员工保留
                        .filter(dy -> empIdsNeedKeep.contains(dy.getLong("employee_id")))
                        .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg_id")));
        if(MapUtils.isEmpty(orgWithEmpRel)){
            return ResultBuilder.success(Collections.emptyMap()).addMsg("there is no data in the condition").get();
        }
        //每个组织下的员工数量
        Map<Long ,Map<String,Object>> resMap = Maps.newHashMapWithExpectedSize(orgWithEmpRel.size());
        // count equals the number of relation rows for the organisation, and ids lists their
        // depemp ids in row order. Example: org 10 with three rows gives {count:3, ids:[a, b, c]}.
        orgWithEmpRel.forEach((k,v) -> {
            Map<String,Object> dataMap = Maps.newHashMapWithExpectedSize(2);
            dataMap.put("count",v.size());
            dataMap.put("ids",
                    v.stream().map(dy -> dy.getLong("depemp_id")).collect(Collectors.toList())
            );
            resMap.put(k,dataMap);
        });

        return ResultBuilder.success(resMap).get();
    }

    /**
     * 对人员雇佣关系进行过滤
     */
    private List<Long> filterEmpIds(Map<String, Object> requestMap,List<Long> empIdList){
        // With neither labrelstatuscls nor labrelstatusprd the input list is returned unchanged,
        // duplicates included, and no query runs.
        if (null == requestMap.get("labrelstatuscls")
                && null == requestMap.get("labrelstatusprd")){
            return empIdList;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("employee","in",empIdList));
        Optional.ofNullable(requestMap.get("labrelstatuscls"))
                .ifPresent(clsList -> filters.add(new QFilter(
                        "laborrelstatus.labrelstatuscls",
                        "in", clsList
                )));
        Optional.ofNullable(requestMap.get("labrelstatusprd"))
                .ifPresent(prdList -> filters.add(new QFilter(
                        "labrelstatusprd",
                        "in", prdList
                )));
        filters.add(QFilterUtil.getDataStatusFilter());
        // Otherwise it queries employment relations of these employees that match the given class
        // or period lists and valid data, returning each employee id once.
        return Arrays.stream(HRPIEmployeeRepository.empentrelServiceHelper.query("employee",
                filters.toArray(new QFilter[0])))
                .map(dy -> dy.getLong("employee_id"))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 组装查询过滤条件
     */
    private List<QFilter> getMainEmpOrgRelByAdminOrgFilters(Map<String, Object> requestMap){
        // includeSubOrg is read as a primitive boolean, so the caller must set it;
        // listMainEmpOrgRelByAdminOrg(Map) validates it as required. Expansion replaces orgIds in
        // the request map before the organisation filter reads it.
        List<QFilter> filters = new ArrayList<>();
        if((boolean)requestMap.get("includeSubOrg")){
            fillOrgIdsWithSubOrg(requestMap,"orgIds");
        }
        filters.add(new QFilter("adminorg", "in", requestMap.get("orgIds")));
        // 如果传入的参数里面jumpFilterBusinessStatus不为空且值为true，那么就抛弃掉businessstatus的过滤
        if((null == requestMap.get("jumpFilterBusinessStatus")
                || !(boolean)requestMap.get("jumpFilterBusinessStatus"))){
            // Runs only when jumpFilterBusinessStatus is absent or false, using businessStatus or
            // the default "1".
            filters.add(new QFilter("businessstatus", "=", Optional.ofNullable(requestMap.get("businessStatus")).orElse("1")));
        }
        // 读取生效时间并与任职起止时间进行过滤。
        Date dateTime = (Date)Optional.ofNullable(DateUtil.getDate(requestMap.get("dateTime"))).orElseGet(Date::new);
        // A missing or unparseable dateTime falls back to now; a row qualifies when the date lies
        // between its start and end dates, both inclusive.
        filters.add(new QFilter("startdate", "<=", dateTime).and(new QFilter("enddate", ">=", dateTime)));
        Optional.ofNullable(requestMap.get("postype"))
                .ifPresent(posTypeList -> filters.add(new QFilter("postype", "in", posTypeList)));
        // customFilter was validated as a QFilter and is appended unchanged, ANDed with the rest.
        Optional.ofNullable(requestMap.get("customFilter"))
                .ifPresent(filter -> filters.add((QFilter) filter));
        filters.add(QFilterUtil.getDataStatusFilter());
        filters.add(QFilterUtil.getCurrentQf());
        filters.add(QFilterUtil.getInitStatusFinish());
        return filters;
    }

    /**
     * 根据组织查询人员的任职信息
     * @param orgIds 组织ID
     * @param includeSubOrg
     * @param dateTime
     * @param posTypes 岗位类别
     * @return
     */
    @Override
    public Map<String, Object> listMainEmpOrgRelByAdminOrg(List<Long> orgIds, Boolean includeSubOrg,
                                                           Date dateTime, List<Long> posTypes) {
        // Shortcut that keeps the business-status filter.
        return listMainEmpOrgRelByAdminOrg(orgIds, includeSubOrg, dateTime, posTypes, false);
    }

    @Override
    public Map<String, Object> listMainEmpOrgRelByAdminOrg(List<Long> orgIds, Boolean includeSubOrg,
                                                           Date dateTime, List<Long> posTypes, Boolean jumpFilterBusinessStatus) {
        // Wraps the typed arguments into the request map used by the map-based overload, so both
        // share one validation and query path.
        Map<String, Object> requestMap = Maps.newHashMapWithExpectedSize(8);
        requestMap.put("orgIds", orgIds);
        requestMap.put("includeSubOrg", includeSubOrg);
        requestMap.put("dateTime", dateTime);
        requestMap.put("postype", posTypes);
        Optional.ofNullable(dateTime).ifPresent(d -> {
            // Today or a future date adds the in-labour period filter; a past date adds none, so
            // past queries also return employees who have since left. A null dateTime adds no
            // period filter, even though the date filter later defaults to now.
            if(DateUtil.isSameDay(d,new Date()) || d.after(new Date())) {
                requestMap.put("labrelstatusprd", Collections.singletonList(IRPCConstants.IN_LABOUR));
            }
        });
        requestMap.put("jumpFilterBusinessStatus", jumpFilterBusinessStatus);
        return listMainEmpOrgRelByAdminOrg(requestMap);
    }

    @Override
    public void syncEmpOrgRelToAll(DynamicObjectCollection empOrgRels) {
        // Indexes the given relations by depemp id (a repeated depemp keeps the last one), loads
        // the matching all-relations rows, copies fields onto them and saves them all in one call.
        HashMap<Long, DynamicObject> depempIdOrgRelMap = Maps.newHashMapWithExpectedSize(empOrgRels.size());
        List<Long> depempIds = Lists.newArrayListWithCapacity(empOrgRels.size());
        empOrgRels.forEach(empOrgRel -> {
            Long depempId = empOrgRel.getLong("depemp.id");
            depempIdOrgRelMap.put(depempId, empOrgRel);
            depempIds.add(depempId);
        });

        DynamicObject[] empRelAllsToUpdate = HRPIDepempRepository.queryEmpOrgRelAllForSync(depempIds);
        for (DynamicObject empOrgAllToUpdate : empRelAllsToUpdate) {
            Long depempId = empOrgAllToUpdate.getLong("depemp.id");
            DynamicObject empOrgRel = depempIdOrgRelMap.get(depempId);
            setEmpOrgRelFieldToAll(empOrgRel, empOrgAllToUpdate);
        }
        HRPIDepempRepository.empRelAllServiceHelper.save(empRelAllsToUpdate);
    }

    /**
     * The first group copies values field to field. The second group writes each source
     * reference's ".name" into the target field of the same name, so the target holds the name
     * rather than the reference. isinsystem is set to "1" only when the target entity defines it.
     */
    private void setEmpOrgRelFieldToAll(DynamicObject empOrgRel, DynamicObject empRelAll) {
        Stream.of("person", "startdate", "enddate", "sysenddate", "servicelength", "isprimary", "isexistprobation",
                "depemp", "workplace", "businessstatus", "apositiontype", "startprobation", "endprobation", "employee",
                "cmpemp", "description")
                .forEach(field -> this.syncField(empOrgRel, empRelAll, field, field));

        Stream.of("variationtype", "company", "adminorg", "position", "job", "stdposition")
                .forEach(field -> this.syncField(empOrgRel, empRelAll, field, field + ".name"));

        if (empRelAll.getDataEntityType().getProperties().containsKey("isinsystem")) {
            empRelAll.set("isinsystem", "1");
        }
    }

    /**
     * A field missing on either side is skipped with a warning, so the two entities may differ in
     * layout. A dotted source is checked by the property before the dot and read through it.
     */
    private void syncField(DynamicObject empOrgRel, DynamicObject empRelAll, String fieldTarget, String fieldOrigin) {
        if (!empRelAll.getDataEntityType().getProperties().containsKey(fieldTarget)) {
            LOG.warn("EmpOrgRelAll don't contain field {}", fieldTarget);
            return;
        }
        if (!empOrgRel.getDataEntityType().getProperties().containsKey(fieldOrigin.split("\\.")[0])) {
            LOG.warn("EmpOrgRel don't contain field {}", fieldOrigin);
            return;
        }
        // Example: target "adminorg" with origin "adminorg.name" passes the check on "adminorg",
        // then receives the organisation's name.
        empRelAll.set(fieldTarget, empOrgRel.get(fieldOrigin));
    }

    /**
     * 模型数据降次主任职
     * @param changeParams 传入参数（id:empPosId,depempid:depIdId,updatedate:变更生效日期）
     *                     id与depempid必须二选一，都传优先进行员工任职信息降主判断
     * @return
     */
    @Override
    public Map<String,Object> changePrimaryEmpPosOrgRel(List<Map<String, Object>> changeParams){
        // Each parameter names an assignment by id or by depempid, plus updatedate. Rejected
        // parameters are collected in errorMap keyed by those ids. Any exception in validation or
        // saving is logged and turned into a failure map with code "500".
        LOG.info("changePrimaryEmpPosOrgRel-->{}",changeParams);
        try {
            // 记录所有异常情况
            Map<Long, Object> errorMap = new HashMap<>(16);
            // 员工任职信息根据参数进行过滤//封装变更日期
            Map<Long, ChangePrimaryEntity> empPosIds = new HashMap<>(16);
            // 员工身份信息根据参数进行过滤//封装变更日期
            Map<Long, ChangePrimaryEntity> depEmpIds = new HashMap<>(16);
            // 参校validate
            validateMustField(changeParams, errorMap, empPosIds, depEmpIds);
            return filterAndWriteData(empPosIds, depEmpIds, errorMap);
        } catch (Exception esc){
            LOG.error("changePrimaryEmpPosOrgRelError",esc);
            HashMap<String, Object> tmpMap = new HashMap<>();
            getRetFail(tmpMap,"request interface exception", "500");
            return tmpMap;
        }
    }

    /**
     * 和db中的数据进行过滤校验，确保可以进行降主操作
     * @param changeParams 传入参数
     * @param errorMap 异常map
     * @param empPosIds 员工任职信息id-日期 map
     * @param depEmpIds 员工身份信息id-日期 map
     */
    private void validateMustField(List<Map<String, Object>> changeParams, Map<Long, Object> errorMap,
                                   Map<Long, ChangePrimaryEntity> empPosIds,
                                   Map<Long, ChangePrimaryEntity> depEmpIds) throws ParseException {
        // Only non-zero Long ids go into the batch lookups; an id sent as another type, such as
        // Integer, counts as 0, as if not supplied.
        List<Map<String, Object>> successParams = new ArrayList<>(10);
        Set<Long> tmpEmpIds = changeParams.stream()
                .filter(tempMap -> tempMap.get("id") instanceof Long && ((Long) tempMap.get("id")) != 0L)
                .map(tempMap -> (Long) tempMap.get("id"))
                .collect(Collectors.toSet());
        Set<Long> tmpDepEmpIds = changeParams.stream()
                .filter(tempMap -> tempMap.get("depempid") instanceof Long && ((Long) tempMap.get("depempid")) != 0)
                .map(tempMap -> (Long) tempMap.get("depempid"))
                .collect(Collectors.toSet());
        // 存放empposid对应empid的map
        Map<Long, Long> empposIdMap = new HashMap<>(16);
        // 存放depempId对应empid的map
        Map<Long, Long> depIdMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(tmpEmpIds)){
            empposIdMap = queryEmployeeId(tmpEmpIds, "hrpi_empposorgrel");
        }
        if (!CollectionUtils.isEmpty(tmpDepEmpIds)){
            depIdMap = queryEmployeeId(tmpDepEmpIds, "hrpi_depemp");
        }
        // Each parameter is checked on its own. Survivors get the resolved employee id and go on
        // to the duplicate-employee check.
        for (Map<String, Object> changeParam : changeParams) {
            long empPosId = 0L;
            long depEmpId = 0L;
            Date updateDate = null;
            Object idObj = changeParam.get("id");
            // 传入参数过滤
            if (idObj instanceof Long){
                empPosId = (Long)idObj;
            }
            Object depEmpObj = changeParam.get("depempid");
            if (depEmpObj instanceof Long){
                depEmpId = (Long)depEmpObj;
            }
            // With neither id usable, the error goes under key "id" with empPosId 0, so every such
            // parameter adds its message to the entry at key 0.
            if (empPosId == 0L && depEmpId == 0L){
                LOG.info("changePrimaryEmpPosOrgRelIdEmpty-->{}",changeParam);
                appendError(errorMap, "id", depEmpId, empPosId, "query id is null,");
                continue;
            }
            // updatedate may be a Date or a String parsed by HRDateTimeUtils; any other type, or a
            // missing value, leaves it null and the parameter is rejected.
            Object endDateObj = changeParam.get("updatedate");
            if (endDateObj instanceof Date){
                updateDate = (Date) endDateObj;
            } else if (endDateObj instanceof String){
                updateDate =  HRDateTimeUtils.parseDate((String)endDateObj);
            }
            // 如果变更日期为空跳过
            if (updateDate == null){
                String errorKey = "depempid";
                LOG.info("changePrimaryEmpPosOrgRelDateEmpty-->{}",changeParam);
                if (empPosId != 0L){
                    errorKey = "id";
                }
                appendError(errorMap, errorKey, depEmpId, empPosId, "query id is null,");
                continue;
            }
            // 从员工任职信息入手
            if (empPosId != 0L){
                Long tmpEmpId = empposIdMap.get(empPosId);
                if (tmpEmpId == null || tmpEmpId == 0L){
                    appendError(errorMap, "id", depEmpId, empPosId, "query employee id is null,");
                    continue;
                } else {
                    changeParam.put("tmpemployeeid", tmpEmpId);
                }
            } else if(depEmpId != 0L){
                Long tmpEmpId = depIdMap.get(depEmpId);
                if (tmpEmpId == null || tmpEmpId == 0L){
                    appendError(errorMap, "depempid", depEmpId, empPosId, "query employee id is null,");
                    continue;
                } else {
                    changeParam.put("tmpemployeeid", tmpEmpId);
                }
            }
            successParams.add(changeParam);
        }
        // Every parameter passed to the duplicate check now carries a non-zero tmpemployeeid.
        removeSamePersonChange(successParams, empPosIds, depEmpIds, errorMap);
    }

    /**
     * 同一员工出现多条参数时，均记录错误不做降次
     */
    private void removeSamePersonChange(List<Map<String, Object>> successParams,
                                       Map<Long, ChangePrimaryEntity> empPosIds,
                                       Map<Long, ChangePrimaryEntity> depEmpIds,
                                       Map<Long, Object> errorMap) throws ParseException {
        // Counts surviving parameters per employee. Any employee named more than once has all its
        // parameters rejected. Example: two parameters resolving to employee 9 both get "find same
        // employee multiple param," and nothing for employee 9 changes.
        Map<Long, Long> employeeCountMap = successParams.stream()
                .filter(tempMap -> (Long)tempMap.get("tmpemployeeid") != 0L)
                .collect(Collectors.groupingBy(tempMap -> (Long) tempMap.get("tmpemployeeid"), Collectors.counting()));
        for (Map<String, Object> changeParam : successParams) {
            long depEmpId = 0L;
            long empPosId = 0L;
            Date updateDate = null;
            Object idObj = changeParam.get("id");
            // 传入参数过滤
            if (idObj instanceof Long){
                empPosId = (Long)idObj;
            }
            Object depEmpObj = changeParam.get("depempid");
            if (depEmpObj instanceof Long){
                depEmpId = (Long)depEmpObj;
            }
            Object endDateObj = changeParam.get("updatedate");
            if (endDateObj instanceof Date){
                updateDate = (Date) endDateObj;
            } else if (endDateObj instanceof String){
                updateDate =  HRDateTimeUtils.parseDate((String)endDateObj);
            }
            // The date is parsed again here, so the ChangePrimaryEntity carries the same value
            // validateMustField accepted.
            ChangePrimaryEntity changePrimaryEntity = new ChangePrimaryEntity();
            changePrimaryEntity.setUpdateDate(updateDate);
            long tmpEmployId = (long)changeParam.get("tmpemployeeid");
            // Accepted parameters go to empPosIds when they carry id, otherwise to depEmpIds, each
            // keyed by the id they gave.
            if (empPosId != 0L){
                if (employeeCountMap.get(tmpEmployId) != null && employeeCountMap.get(tmpEmployId) != 1){
                    appendError(errorMap, "id", depEmpId, empPosId, "find same employee multiple param,");
                } else {
                    empPosIds.put(empPosId, changePrimaryEntity);
                }
            } else if(depEmpId != 0L){
                if (employeeCountMap.get(tmpEmployId) != null && employeeCountMap.get(tmpEmployId) != 1){
                    appendError(errorMap, "depempid", depEmpId, empPosId, "find same employee multiple param,");
                } else {
                    depEmpIds.put(depEmpId, changePrimaryEntity);
                }
            }
        }
    }

    /**
     * 批量查询员工id
     * @param empIdSet 员工信息id
     * @return id-empId
     */
    private Map<Long,Long> queryEmployeeId(Set<Long> empIdSet, String entityName){
        // 查询获取对应的employeeid
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Reads raw employee.id and id for the given ids. A repeated id keeps the first row, and
        // ids that are not found are absent, which validateMustField reports as a missing
        // employee.
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("employee.id,id",
                new QFilter[]{new QFilter("id","in",empIdSet)});
        return  Arrays.stream(dynamicObjects).collect(Collectors.toMap(
                dy -> dy.getLong("id"), dy -> dy.getLong("employee.id"),(k1, k2) -> k1));
    }

    /**
     * 保存降主数据，1.用主改次。2.查询employ相同，但是非主的，进行升主。
     * @param empPosIds 员工任职信息id
     * @param depEmpIds 员工身份信息id
     * @param errorMap 异常信息map
     * @return
     */
    private Map<String, Object> filterAndWriteData(Map<Long, ChangePrimaryEntity> empPosIds,
                                                   Map<Long, ChangePrimaryEntity> depEmpIds,
                                                   Map<Long, Object> errorMap) {
        // The overall result code is "201" when nothing is left to change: here when no id
        // survived validation, later when no secondary assignment qualifies or none has an
        // eligible primary. The message is the JSON of errorMap when it has entries.
        Map<String, Object> retMap = new HashMap<>(16);
        if (HRMapUtils.isEmpty(empPosIds) && HRMapUtils.isEmpty(depEmpIds)){
            if (!HRMapUtils.isEmpty(errorMap)){
                getRetFail(retMap,JSON.toJSONString(errorMap),"201");
            } else {
                getRetFail(retMap,"query id is null","201");
            }
            LOG.info("filterAndWriteDataIdFail-->{}-->{}",errorMap,retMap);
            return retMap;
        }
        // 记录首次查询出的员工任职信息对应员工对应数据变更时间
        Map<Long, ChangePrimaryEntity> employeeIdAndDateMap = new HashMap<>(16);
        // 所有需要修改的数据，进行主次数据替换
        List<DynamicObject> successNoMainDys = new ArrayList<>(10);
        // 过滤掉非主任职信息
        if (!HRMapUtils.isEmpty(empPosIds)){
            // The id and depempid paths run one after the other when both maps have entries,
            // adding to the same success list and employee-to-date map.
            filterMainData(errorMap, successNoMainDys,
                    HRPIDepempRepository.listDataEmpOrgrelsById(empPosIds.keySet(),"id"),
                    "id", empPosIds, employeeIdAndDateMap);
        } if (!HRMapUtils.isEmpty(depEmpIds)){
            filterMainData(errorMap, successNoMainDys,
                    HRPIDepempRepository.listDataEmpOrgrelsById(depEmpIds.keySet(),"depemp.id"),
                    "depemp", depEmpIds, employeeIdAndDateMap);
        }
        if (CollectionUtils.isEmpty(successNoMainDys)){
            if (!HRMapUtils.isEmpty(errorMap)){
                getRetFail(retMap,JSON.toJSONString(errorMap),"201");
            } else {
                getRetFail(retMap,"query db data is null","201");
            }
            LOG.info("filterAndWriteDataFail-->{}-->{}",errorMap,retMap);
            return retMap;
        }
        Map<String, DynamicObjectCollection> saveMap = new HashMap<>(16);
        // Current primary assignments (isprimary "1") are loaded for every employee whose
        // secondary assignment qualified.
        List<Long> employeeList = successNoMainDys.stream()
                .filter(dy -> dy.getLong("employee.id") != 0)
                .map(dy -> dy.getLong("employee.id"))
                .collect(Collectors.toList());
        // 查询所有主任职信息，判断是否，存在同人员信息升主问题。
        DynamicObject[] primaryDys = HRPIDepempRepository.listPrimaryDys(
                                    "hrpi_empposorgrel",
                                    employeeList, "1", "employee");
        // 过滤掉，不能进行主次替换数据
        List<DynamicObject> successMainDys = filterNoMainData(errorMap, employeeIdAndDateMap, primaryDys);
        // 进行同人员主任职升主的次任职情况替换
        if (!CollectionUtils.isEmpty(successMainDys)){
            // Eligible current primaries are rebuilt with isprimary "0", which starts the
            // hrpi_empposorgrel list in saveMap; the promoted secondaries are added to it later.
            buildHisData(successMainDys, employeeIdAndDateMap, saveMap, "hrpi_empposorgrel","0");
        }
        // 过滤掉，所有员工主任职信息的，身份信息。-> 验证所有的员工主任职信息就可以
        Iterator<DynamicObject> noMainIt = successNoMainDys.iterator();
        // Only employees with an eligible current primary may proceed. A secondary assignment
        // without one is removed through the iterator, with its error keyed by depemp id.
        List<Long> allowEmployIds = successMainDys.stream().filter(dy -> dy.getLong("employee.id") != 0)
                .map(dy -> dy.getLong("employee.id"))
                .collect(Collectors.toList());
        while (noMainIt.hasNext()){
            DynamicObject nextDy = noMainIt.next();
            long tmpEmpId = nextDy.getLong("employee.id");
            long tmpDepId = nextDy.getLong("depemp.id");
            long id = nextDy.getLong("id");
            if (!allowEmployIds.contains(tmpEmpId)){
                appendError(errorMap, "depempid", tmpDepId, id, "primary validate not pass,");
                noMainIt.remove();
            }
        }
        if (CollectionUtils.isEmpty(successNoMainDys)){

            LOG.info("filterAndWriteDataNotSuccessData-->{}-->{}-->{}",
                    employeeList, retMap, errorMap);
            getRetFail(retMap,"remove validate not pass data","201");
            return retMap;
        }
        // 进行主次替换数据
        buildHisData(successNoMainDys, employeeIdAndDateMap, saveMap, "hrpi_empposorgrel","1");
        // 升主的情况下，需要修改 所有任职信息或者所有身份信息的单独操作
        queryAndBuildHisData("hrpi_emporgrelall", employeeIdAndDateMap, successNoMainDys, saveMap);
        // The same swap is repeated for hrpi_emporgrelall and then hrpi_depemp: secondaries of the
        // affected depemps are rebuilt as primary, and the employees' current primaries are
        // rebuilt as secondary.
        queryAndBuildHisData("hrpi_depemp", employeeIdAndDateMap, successNoMainDys, saveMap);
        // Every entity collected in saveMap goes through one doSaveOrUpdate call, and buildRetMap
        // turns its success flag into the response.
        IHRPIOperationService service = HRPIOperationServiceImpl.getInstance();
        Map<String, Object> reMap = service.doSaveOrUpdate(saveMap, false);
        buildRetMap(retMap, errorMap, reMap);
        LOG.info("filterAndWriteData-->{}-->{}-->{}",employeeList,retMap,errorMap);
        return retMap;
    }

    /**
     * 过滤找到需要进行替换的主任职数据-> 主任职开始日期不晚于变更日期
     * @param errorMap 异常
     * @param employeeIdAndDateMap 员工变更时间map
     * @param primaryDys 查询出所有主任职信息
     * @return 可以进行更新的主任职信息
     */
    private List<DynamicObject> filterNoMainData(Map<Long, Object> errorMap,
                                                Map<Long, ChangePrimaryEntity> employeeIdAndDateMap,
                                                DynamicObject[] primaryDys) {
        // Primaries of employees not in employeeIdAndDateMap are skipped without an error. A
        // primary is kept when its start date is not after the change date, as the method doc
        // states. Example: a change on 1 July rejects a primary that started 15 July and keeps one
        // that started 1 January.
        List<DynamicObject> successMainDys = new ArrayList<>(10);
        for (DynamicObject dy : primaryDys) {
            Date date = dy.getDate("startdate");
            long employeeId = dy.getLong("employee.id");
            long depEmpId = dy.getLong("depemp.id");
            ChangePrimaryEntity changePrimaryEntity = employeeIdAndDateMap.get(employeeId);
            if (changePrimaryEntity != null){
                Date updateDate = changePrimaryEntity.getUpdateDate();
                if (HRDateTimeUtils.dayAfter(date, updateDate)){
                    appendError(errorMap, "depempid", depEmpId, 0L,
                            "updatedate greater than primary startdate,");
                } else {
                    successMainDys.add(dy);
                }
            }
        }
        return successMainDys;
    }

    /**
     * 封装返回信息
     * @param retMap
     * @param errorMap
     * @param reMap
     */
    private void buildRetMap(Map<String, Object> retMap, Map<Long, Object> errorMap, Map<String, Object> reMap) {
        // 成功
        if ((boolean)reMap.get("success")){
            // Codes: "200" when the save succeeded with no errors, "202" when it succeeded but
            // some parameters were rejected (message is the errorMap JSON), "203" when the save
            // failed.
            if (HRMapUtils.isEmpty(errorMap)){
                getRetSuccess(retMap, null,"200");
            } else {
                // 有异常信息
                String jsonString = JSON.toJSONString(errorMap);
                getRetFail(retMap,jsonString, "202");
            }
        } else {
            // 更新失败，失败：错误请求
            getRetFail(retMap,"request save fail", "203");
        }
    }

    /**
     * 封装身份信息hrpi_depemp，or 所有任职信息hrpi_emporgrelall 的主次替换数据
     * @param entityName hrpi_depemp hrpi_emporgrelall
     * @param employeeIdAndDateMap 员工对应变更日期
     * @param successDys
     * @param saveMap
     */
    private void queryAndBuildHisData(String entityName, Map<Long, ChangePrimaryEntity> employeeIdAndDateMap,
                                      List<DynamicObject> successDys, Map<String, DynamicObjectCollection> saveMap){
        // 获取所有员工employee
        List<Long> employeeList = successDys.stream().filter(dy -> dy.getLong("employee.id") != 0)
                .map(dy -> dy.getLong("employee.id"))
                .collect(Collectors.toList());
        // 获取所有身份id
        List<Long> depEmpList = successDys.stream().filter(dy -> dy.getLong("depemp.id") != 0)
                .map(dy -> dy.getLong("depemp.id"))
                .collect(Collectors.toList());
        // 查询次任职信息
        DynamicObject[] noPrimaryDys = HRPIDepempRepository.listPrimaryDys(entityName,
                                            depEmpList, "0", "depemp");
        // 将次任职信息的非主转为 主任职。构建为新的数据，便于进行更新替换
        buildHisData(Arrays.asList(noPrimaryDys), employeeIdAndDateMap, saveMap, entityName,"1");
        // 查询员工的主任职信息
        DynamicObject[] primaryDys = HRPIDepempRepository.listPrimaryDys(entityName,
                                                        employeeList, "1", "employee");
        // 将原始的主任职转为次任职
        buildHisData(Arrays.asList(primaryDys), employeeIdAndDateMap, saveMap, entityName, "0");
    }


    /**
     * 将dys中所有数据封装成 saveMap，并且将其中的 主次标识进行替换
     * @param successDys 存在且可以进行替换的数据
     * @param depIdAndDateMap 员工id对应变更日期
     * @param saveMap 主次任职需要存放同一集合中，进行试保存。（也可存放身份信息）
     * @param entityName  实体名
     * @param primary 主次标识，1为主，0为次
     */
    private void buildHisData(List<DynamicObject> successDys, Map<Long, ChangePrimaryEntity> depIdAndDateMap,
                              Map<String, DynamicObjectCollection> saveMap,
                              String entityName, String primary){
        // An existing collection for the entity is reused, so repeated calls for hrpi_empposorgrel
        // add the promoted rows after the demoted ones and everything is saved together.
        DynamicObjectCollection dynamicObjects = saveMap.get(entityName);
        if (CollectionUtils.isEmpty(dynamicObjects)){
            dynamicObjects = new DynamicObjectCollection();
        }
        for (DynamicObject dy : successDys) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            // Each rebuilt row starts empty and receives a full copy of the stored row, so the
            // loaded row is not altered. Modifier, modify time, isprimary and initstatus "2" are
            // then set.
            DynamicObject emptyDy = serviceHelper.generateEmptyDynamicObject();
            // copy
            HRDynamicObjectUtils.copy(dy, emptyDy);
            emptyDy.set("modifier", RequestContext.get().getCurrUserId());
            emptyDy.set("modifytime", new Date());
            // 设置主次标识与初始化状态
            emptyDy.set("isprimary",primary);
            emptyDy.set("initstatus", "2");
            long employeeId = dy.getLong("employee.id");
            // 取员工对应的变更日期
            ChangePrimaryEntity changePrimaryEntity = depIdAndDateMap.get(employeeId);
            // bsed is set to the change date only for employees in the map; rows of other
            // employees keep the copied value.
            if (changePrimaryEntity != null){
                Date updateDate = changePrimaryEntity.getUpdateDate();
                // 生效日期改为变更日期
                emptyDy.set("bsed", updateDate);
            }
            dynamicObjects.add(emptyDy);
        }
        // An empty input with no existing collection leaves saveMap untouched, so no empty entity
        // list is saved.
        if (!CollectionUtils.isEmpty(dynamicObjects)){
            saveMap.put(entityName, dynamicObjects);
        }
    }

    /**
     * 过滤数据，找到主数据进行主次替换
     * @param errorMap 异常
     * @param successDys 可降次的数据
     * @param empPosDys 所有数据
     * @param key 员工任职信息-id ，员工身份信息-depemp
     * @param empPosIds 作为变更日期，key为empPosId 或者 depempId。
     * @param employeeIdAndDateMap 员工变更日期map
     */
    private void filterMainData(Map<Long, Object> errorMap, List<DynamicObject> successDys,
                                List<DynamicObject> empPosDys, String key,
                                Map<Long, ChangePrimaryEntity> empPosIds,
                                Map<Long, ChangePrimaryEntity> employeeIdAndDateMap) {
        // 排除兼职
        Set<Long> posCateGory = getPosCateGory();
        // Rows are rejected in this order: already primary, position type not full-time, or change
        // date before the row's start date. Rows that pass record their employee's change entity
        // and join the success list.
        for (DynamicObject dy : empPosDys) {
            long posTypeId = dy.getLong("postype.id");
            long depEmpId = dy.getLong("depemp.id");
            long employeeId = dy.getLong("employee.id");
            long empPosId = dy.getLong("id");
            String primary = dy.getString("isprimary");
            if ("1".equals(primary)) {
                // 抛出异常信息
                appendError(errorMap, key, depEmpId, empPosId,
                        "param is primary empPosOrgRel,");
                continue;
            }
            // 是否是全职岗位类别包含
            if (!posCateGory.contains(posTypeId)) {
                // 抛出异常信息
                appendError(errorMap, key, depEmpId, empPosId,
                        "param is not full postype,");
                continue;
            }
            // 找到对应的变更日期，判断是否可以修改
            ChangePrimaryEntity changePrimaryEntity = null;
            // Change dates are keyed by the id the caller supplied, so the id path looks up by the
            // relation id and the depemp path by depemp id.
            if ("id".equals(key)){
                 changePrimaryEntity = empPosIds.get(empPosId);
            } else {
                changePrimaryEntity = empPosIds.get(depEmpId);
            }
            Date date = dy.getDate("startdate");
            Date updateDate = changePrimaryEntity.getUpdateDate();
            if (HRDateTimeUtils.dayAfter(date, updateDate)) {
                // 抛出异常信息
                appendError(errorMap, key, depEmpId, empPosId,
                        "updatedate greater than no primary startdate,");
                continue;
            }
            // 被成功查找到
            employeeIdAndDateMap.put(employeeId, changePrimaryEntity);
            successDys.add(dy);
        }
    }

    /**
     * 保存错误信息，key为id时以empPosId作为key保存，否则以depEmpId保存
     * @param errorMap 异常
     * @param key 错误标识
     * @param depEmpId 员工身份信息
     * @param empPosId 员工任职信息
     * @param error 对应异常信息
     */
    private void appendError(Map<Long, Object> errorMap, String key, long depEmpId,
                             long empPosId, String error){
        // Messages for the same record are appended, each prefixed with its key. Example: a record
        // already holding "id-query employee id is null," that gets another error becomes
        // "id-query employee id is null,id-find same employee multiple param,".
        StringBuilder strErr = new StringBuilder();
        Object errObj = null;
        if (key.equals("id")){
            errObj = errorMap.get(empPosId);
        } else {
            errObj = errorMap.get(depEmpId);
        }
        if (errObj instanceof String){
            String oldError = (String) errObj;
            strErr.append(oldError);
            strErr.append(key).append("-").append(error);
            if (key.equals("id")){
                errorMap.put(empPosId, strErr.toString());
            } else {
                errorMap.put(depEmpId, strErr.toString());
            }
        } else if (key.equals("id")) {
            errorMap.put(empPosId, key + "-" + error);
        } else {
            errorMap.put(depEmpId, key + "-" + error);
        }
    }

    /**
     * 从岗位类别表中查询当前全职的任职类别信息，否则返回空值
     * @return 全职id集合
     */
    public Set<Long> getPosCateGory(){
        // Returns the ids of position types whose category equals POS_CATEGORY_FULL. With none
        // found the set is empty, and filterMainData then rejects every row as not full-time.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HBSS_POSTYPE);
        QFilter postFilter = new QFilter("postcategory" , "=", HRPIValueConstants.POS_CATEGORY_FULL);
        DynamicObject[] dynamicObject = serviceHelper.query("id",new QFilter[]{postFilter});
        if(HRArrayUtils.isNotEmpty(dynamicObject)){
            return Arrays.stream(dynamicObject).map(dy -> dy.getLong("id"))
                    .collect(Collectors.toSet());
        }
        return new HashSet<>(1);
    }

    /**
     * 传递失败原因
     * @param result
     * @param message
     * @param errorCode
     */
    private void getRetFail(Map<String,Object> result,String message,String errorCode){
        // Fills the shared result shape with success false, the message, the code and no data.
        buildResult(result,false,message,null,errorCode);
    }

    private void getRetSuccess(Map<String,Object> result,Object data,String errorCode){
        buildResult(result,true,null,data,errorCode);
    }

    /**
     * success, message and code are always written, message as null on success; data is added only
     * when it is non-null.
     */
    private void buildResult(Map<String,Object> result,boolean flag,String message,Object data,String errorCode){
        result.put("success",flag);
        result.put("message",message);
        result.put("code",errorCode);
        if (null != data){
            result.put("data",data);
        }
    }

    /***
     * 查询服务中心的人员档案
     *
     * @param key
     *            查询字段名，勿使用别名。
     * @param values
     *            查询值。
     * @return
     */
    @Override
    public DynamicObject[] getErManFile(String key, List<Object> values) {
        // Default filters: valid data, status, finished initialisation and current version,
        // combined into one QFilter.
        return getErManFile(key, values, QFilterUtil.getDataStatusFilter()
                .and(QFilterUtil.getStatusFilters()).and(QFilterUtil.getInitStatusFinish())
                .and(QFilterUtil.getCurrentQf()));
    }

    /***
     * 查询服务中心的人员档案
     *
     * @param key
     *            查询字段名，勿使用别名。
     * @param values
     *            查询值。
     * @return
     */
    @Override
    public DynamicObject[] getErManFile(String key, List<Object> values,QFilter customFilter) {
        // The key filter is added only when both key and values are non-empty. A call with no key
        // filter and a null customFilter throws rather than loading every record.
        List<QFilter> filters = new ArrayList<>();
        if (!StringUtils.isEmpty(key) && !CollectionUtils.isEmpty(values)) {
            filters.add(new QFilter(key, "in", values));
        }
        Optional.ofNullable(customFilter)
                .ifPresent(filters::add);
        if (CollectionUtils.isEmpty(filters)) {
            LOG.error("invoke method getErManFile without filter ...");
            throw new KDBizException("invoke method getErManFile without filter");
        }
        return HRPIManFileRepository.manFileServiceHelper
                .loadDynamicObjectArray(filters.toArray(new QFilter[0]));
    }

    /**
     * 通用排序修改方法，根据ID保存排序
     * @param map id-sort
     */
    @Override
    public void updateIndex(Map<Long, Object> map) {
        // The map keys are matched against boid, not id: rows in effect for those boids are
        // loaded, each gets the sort value stored under its boid, and all are saved in one batch.
        DynamicObject[] dys = HRPIDepempRepository.queryEffectingByBoIds("id,boid,sort", map.keySet());
        for (DynamicObject dy : dys) {
            dy.set("sort", map.get(dy.getLong("boid")));
        }
        HRPIDepempRepository.save(dys);
    }

    /**
     * 查询人员的任职/兼职记录，包含兼职（兼职的岗位类别有可能在任职类别集合中）
     * @param personType 人员类型 person | user | employee | depemp
     * @param ids id
     * @return 封装后的身份信息
     */
    @Override
    public Map<String, Object> listPersonEmpOrgRel(String personType, List<Long> ids) {
        return listPersonEmpOrgRel(personType,ids,new Date());
    }

    /**
     * 查询人员的任职/兼职记录，包含兼职（兼职的岗位类别有可能在任职类别集合中）
     * @param personType 人员类型 person | user | employee | depemp
     * @param ids id
     * @param date 时间
     * @return 封装后的身份信息
     */
    @Override
    public Map<String, Object> listPersonEmpOrgRel(String personType, List<Long> ids, Date date) {
        // An unknown personType, empty ids or a date after today fails validation. A null date
        // skips the date check, and today is accepted even when its time is later than now.
        LOG.info("listPersonEmpOrgRel start : {}, ids:{}, date:{} ",personType,ids,date);
        // 验证参数
        Set<String> errorSet = Sets.newHashSet();
        try {
            Optional.ofNullable(personType)
                    .ifPresent(type -> {
                        ValidateHelper.addErrorMsg(
                                !IRPCConstants.LIMIT_PERSON_TYPE.contains(type),
                                errorSet, "the personType limit user/person/employee/depemp");
                    });
            ValidateHelper.addErrorMsg(CollectionUtils.isEmpty(ids),errorSet,"ids cannot be empty");
            Optional.ofNullable(date).ifPresent(
                    d -> ValidateHelper.addErrorMsg(
                            (!DateUtil.isSameDay(d,new Date()) && d.after(new Date())),
                            errorSet,"not support the future time")
            );
            if (errorSet.size() > 0) {
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            LOG.error("validate request param occur exception : ", exception);
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                    String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(),
                            exception.getMessage(), JSONObject.toJSONString(errorSet))).get();
        }
        Map<Long,Long> mapping;
        // Builds employee id to requested id. For user the source is hrpi_personuserrel. When one
        // user maps to more than one employee, employees that are not the latest record are
        // removed. Example: user 5 with employees 11 and 12, where 11 is not latest, leaves {12:
        // 5}.
        switch (personType) {
            case "user":
                mapping = Arrays.stream(
                        RepositoryUtil.getDynamicObjectCollection(
                            "user,employee", "hrpi_personuserrel",
                            new QFilter[]{new QFilter("user", "in", ids)}))
                        .collect(Collectors.toMap(dy -> dy.getLong("employee"),
                                dy -> dy.getLong("user"), (k1, k2) -> k1));
                if(!CollectionUtils.isEmpty(mapping)){
                    if(mapping.values().stream().collect(Collectors.groupingBy(Function.identity(),Collectors.counting())).entrySet()
                            .stream().anyMatch(entry -> entry.getValue() > 1)){
                        Set<Long> isNotLastIds = Arrays.stream(
                                RepositoryUtil.getDynamicObjectCollection("id", "hrpi_employee",
                                    new QFilter[]{
                                            new QFilter("id", "in", mapping.keySet()), QFilterUtil.isNotLatestRecord()}))
                                .map(dy -> (long)dy.getPkValue()).collect(Collectors.toSet());
                        mapping.keySet().removeAll(isNotLastIds);
                    }
                }
                break;
            // For person, only latest, current employee rows are mapped, one employee id to its
            // person id.
            case "person":
                mapping = Arrays.stream(RepositoryUtil.getDynamicObjectCollection("id,person.id",
                        "hrpi_employee",
                        new QFilter[]{
                                new QFilter("person", "in", ids),
                                QFilterUtil.isLatestRecord(),
                                QFilterUtil.getCurrentQf()}))
                        .collect(Collectors.toMap(dy -> (long)dy.getPkValue(),
                                        dy -> dy.getLong("person.id") ,(k1,k2) -> k1));
                break;
            // For employee and depemp the mapping stays empty, because the filter below uses the
            // given ids directly.
            default:
                mapping = Maps.newHashMap();
                LOG.info("query by employee or dempemp .");
        }
        //登录用户同人员多员工会查出两条id，导致放入到map结构中造成数据更改
        QFilter personFilter;
        if ("depemp".equals(personType)){
            personFilter = new QFilter("depemp","in",ids);
        } else {
            personFilter = new QFilter("employee","in",
                    "employee".equals(personType) ? ids :
                            mapping.keySet());
        }
        // Loads relation rows valid on the date, excluding IGNORE_SET fields, that are valid data,
        // current and finished initialising.
        List<Map<String, Object>> empObjs = DynamicTransformUtil.dynamicListToMap(
                Arrays.asList(
                        RepositoryUtil.getDynamicObjectCollection(
                    IRPCConstants.IGNORE_SET,"hrpi_empposorgrel",
                    new QFilter[]{
                            personFilter,
                            QFilterUtil.getContainFilter(date),
                            QFilterUtil.getDataStatusFilter(),
                            QFilterUtil.getCurrentQf(),
                            QFilterUtil.getInitStatusFinish()})));
        if(CollectionUtils.isEmpty(empObjs)){
            return ResultBuilder.success(Maps.newHashMap()).addMsg("there is no data in the condition").get();
        }
        // Loads every position type with no filter to map postype id to category id; each row then
        // gets postcategory_id and a plain depemp key copied from depemp_id.
        Map<Long,Long> posTypeWithCls = Arrays.stream(
                RepositoryUtil.getDynamicObjectCollection("id,postcategory.id", "hbss_postype", null))
                   .collect(Collectors.toMap(dy -> dy.getLong("id"),dy -> dy.getLong("postcategory.id")));
        empObjs.forEach(map -> {
            map.put("postcategory_id",posTypeWithCls.get(map.get("postype_id")));
            map.put("depemp",map.get("depemp_id"));
        });
        // For person and user, each row gets a key named after the personType holding the
        // requested id, found through its employee. Grouping below then uses the caller's ids; for
        // employee and depemp the existing fields serve as the key.
        if ("person".equals(personType) || "user".equals(personType)){
            empObjs.forEach(map -> {
                map.put(personType,mapping.get(map.get("employee")));
            });
        }
        // Example: for user 5 whose rows have employee 12, each row gets "user": 5 and the result
        // is {5: [rows]}.
        Map<Long, List<Map<String,Object>>> res = empObjs.stream().collect(Collectors.groupingBy(v -> (Long)v.get(personType)));
        return ResultBuilder.success(res).get();
    }

    /**
     * 查询人员负责的所有部门
     * @param personType 人员类型 person | user | employee | depemp
     * @param ids id
     * @return 封装后的身份信息
     */
    @Override
    public Map<String, Object> listPersonBeChargeOf(String personType, List<Long> ids) {
        return listPersonBeChargeOf(personType, ids, new Date());
    }

    @Override
    public Map<String, Object> listPersonBeChargeOf(String personType, List<Long> ids, Date date) {
        // Same validation as listPersonEmpOrgRel. Non-person types are first mapped to person ids;
        // for user, only relations with enable '1' count. A person found through several ids keeps
        // the first mapping.
        LOG.info("listPersonBeChargeOf start : {}, ids:{}, date:{} ",personType,ids,date);
        // 验证参数
        Set<String> errorSet = Sets.newHashSet();
        try {
            ValidateHelper.addErrorMsg(CollectionUtils.isEmpty(ids),errorSet,"ids cannot be empty");
            Optional.ofNullable(personType)
                    .ifPresent(type -> {
                        ValidateHelper.addErrorMsg(
                                !IRPCConstants.LIMIT_PERSON_TYPE.contains(type),
                                errorSet, "the personType limit user/person/employee/depemp");
                    });
            Optional.ofNullable(date).ifPresent(
                    d -> ValidateHelper.addErrorMsg(
                            (!DateUtil.isSameDay(d,new Date()) && d.after(new Date())),
                            errorSet,"not support the future time")
            );
            if (errorSet.size() > 0) {
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            LOG.error("validate request param occur exception : ", exception);
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                    String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(),
                            exception.getMessage(), JSONObject.toJSONString(errorSet))).get();
        }
        Map<Long,Long> mapping;
        switch (personType) {
            case "user":
                mapping = Arrays.stream(
                        RepositoryUtil.getDynamicObjectCollection(
                                "user,person", "hrpi_personuserrel",
                                new QFilter[]{
                                        new QFilter("user", "in", ids),
                                        new QFilter("enable", "=", '1')
                                }))
                        .collect(Collectors.toMap(dy -> dy.getLong("person"),
                                dy -> dy.getLong("user"), (k1, k2) -> k1));
                break;
            case "employee":
                mapping = Arrays.stream(
                        RepositoryUtil.getDynamicObjectCollection("id,person", "hrpi_employee",
                                new QFilter[]{
                                        new QFilter("id", "in", ids)}))
                        .collect(Collectors.toMap(dy -> dy.getLong("person_id"),
                                dy -> (long)dy.getPkValue(), (k1, k2) -> k1));
                break;
            case "depemp":
                mapping = Arrays.stream(
                        RepositoryUtil.getDynamicObjectCollection("id,person", "hrpi_depemp",
                                new QFilter[]{
                                        new QFilter("id", "in", ids)}))
                        .collect(Collectors.toMap(dy -> dy.getLong("person_id"),
                                dy -> (long)dy.getPkValue(), (k1, k2) -> k1));
                break;
            default:
                mapping = Maps.newHashMap();
                LOG.info("query by person , invoke rpc instead .");
        }
        // Charge records are queried by person id for the date. For type person the given ids go
        // straight through; for other types, the mapped person ids are used.
        IChargeApplication service = new ChargeApplicationImpl();
        Map<Long,List<Map<String,Object>>> res = service.queryChargeByPersonId(
                "person".equals(personType) ? ids : new ArrayList<>(mapping.keySet()),date);
        if(CollectionUtils.isEmpty(res)){
            return ResultBuilder.success(Maps.newHashMap()).addMsg("there is no data in the condition").get();
        }
        Map<Long, List<Map<String, Object>>> resM = Maps.newHashMap();
        // For non-person types, results are rekeyed from person id back to the requested id
        // through the mapping.
        if (!"person".equals(personType)){
            res.forEach((key,value) -> {
                List list = resM.put(mapping.get(key),value);
            });
            return ResultBuilder.success(resM).get();
        }
        return ResultBuilder.success(res).get();
    }

    /**
     * 根据员工编号集合查询主任职信息，并按照员工编号为key封装为map返回
     * @param empNumbers 员工编号集合
     *
     * @return 封装后的身份信息
     */
    @Override
    public Map<String, Object> queryDepEmpIdByEmpNumbers(List<String> empNumbers) {
        // Only a non-null list is required. The filters keep primary assignments of the given
        // employee numbers whose employee's labour-relation status is one of the working statuses
        // for the in-labour period, and that are valid data, current and finished initialising.
        LOG.info("queryDepEmpIdByEmpNumbers start : {} ",empNumbers);
        // 验证参数
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);

        try {
            validator.validateReqListNotNull().test(empNumbers);
            // 校验失败-返回错误信息
            if (errorSet.size() > 0) {
                // 返回业务错误信息
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            LOG.error("queryDepEmpIdByEmpNumbers validate request param occur exception : ", exception);
            // 返回校验异常信息
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                    String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(), exception.getMessage(), JSONObject.toJSONString(errorSet))).get();
        }

        // 条件过滤
        // 1.员工编号
        QFilter empnumberFilter = new QFilter("employee.empnumber", "in", empNumbers);
        // 2.主任职
        QFilter primaryFilter = new QFilter("isprimary", "=", "1");
        // 3.员工雇佣状态期别（劳动关系状态为有效状态的）
        QFilter labrelstatusprdFilter = new QFilter("employee.laborrelstatus", "in",
                HBSSBaseDataRepository.queryLaborrelstatusWorkingState(Collections.singletonList(IRPCConstants.IN_LABOUR)));
        // 4.数据状态
        // 5.当前版本
        // 6.初始化完成
        QFilter[] filters = new QFilter[] {empnumberFilter, primaryFilter, labrelstatusprdFilter, QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()};

        // depemp所有字段
        String selectProperties = DynamicTransformUtil.getDynamicPropString("hrpi_depemp",IRPCConstants.IGNORE_SET);
        // 查询
        DynamicObject[] depempDyns = HRPIDepempRepository.depempServiceHelper.query(
                selectProperties,
                filters);

        // 转换为map
        Map<String, DynamicObject> empNumberToDepEmpDynMap = Arrays.stream(depempDyns)
                .collect(Collectors.toMap(dy -> dy.getString("employee.empnumber"),
                        dy -> dy, (v1, v2) -> v2));
        // Keys are employee numbers and values are DynamicObjects rather than maps; when one
        // number has several primary rows, the last one wins.
        return ResultBuilder.success(empNumberToDepEmpDynMap).get();
    }
}
