/*
 * Serves employee, employment-relation, person-role, service-length and appointment-record
 * requests over the HR person entities. Most map-based methods share one path: ValidateHelper
 * checks the request map and collects messages in an error set, QFilters are built from the
 * caller's values plus QFilterUtil's version and status filters, rows are turned into maps and
 * joined in memory by person id or personindexid, and ResultBuilder wraps the outcome. Identity
 * resolution runs from employee id or number to person id, then to personindexid, then to every
 * current person with that index, so rows stored under other person ids of the same index are
 * included. getInstance hands out one lazily built instance. Appointment records are written
 * through the history-version controller.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.config.IDevParamConfigService;
import kd.hrmp.hrpi.business.domian.repository.DevParamConfigRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmpEntrelRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;
import kd.hrmp.hrpi.business.domian.repository.RepositoryUtil;
import kd.hrmp.hrpi.business.domian.service.IEmployeeService;
import kd.hrmp.hrpi.business.domian.service.IHRPISerLenCalService;
import kd.hrmp.hrpi.business.helper.ResultBuilder;
import kd.hrmp.hrpi.business.helper.ValidateHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.IRPCConstants;
import kd.hrmp.hrpi.common.enums.ErrorCodeEnum;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;
import kd.sdk.hr.hrmp.hrpi.extpoint.PersonSerLenExtUtil;
import kd.sdk.hr.hrmp.hrpi.extpoint.dto.PersonSerLenDto;

/**
 * Implements IEmployeeService over DynamicObject rows and holds no instance fields, so a result
 * depends only on the arguments and on what the queries return.
 */
public  class EmployeeServiceImpl implements IEmployeeService<DynamicObject>  {
    private static final Log LOGGER = LogFactory.getLog(EmployeeServiceImpl.class);

    //存储静态方法内唯一静态实例。
    private static volatile IEmployeeService EMPLOYEESERVICE;

    /**
     * 获取EmployeeService单例实例。
     * 创建实例失败时只记录日志，此时返回null。
     *
     * @return EmployeeServiceImpl 实例
     */
    public static IEmployeeService getInstance() {
        // Double-checked locking: the unsynchronized null test skips the lock once an instance
        // exists, and the second test inside the lock stops two threads that both saw null from
        // each building one; the volatile field publishes the finished instance to other threads.
        try {
            if (null == EMPLOYEESERVICE) {
                synchronized (EmployeeServiceImpl.class) {
                    if (null == EMPLOYEESERVICE) {
                        try {
                            EMPLOYEESERVICE = new EmployeeServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-EmployeeServiceImpl()-success");
                        } catch (Throwable ex) {
                            // A failing constructor is logged and swallowed, so the field stays
                            // null and the next getInstance call tries again instead of
                            // remembering the failure.
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-EmployeeServiceImpl()-fail",ex);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            LOGGER.error("HRPIServiceFactory-dependency-check,EmployeeServiceImpl-getInstance()-fail",ex);
        }
        // Callers receive null when construction failed.
        return EMPLOYEESERVICE;
    }

    /**
     * The accepted checkProp values, matched case-sensitively: the number key is upper-case while
     * person and employee are lower-case.
     */
    private static final Set<String> CHECK_FILEDS = new HashSet<>(Arrays.asList("EMPNUMBER","person","employee"));

    @Override
    public Map checkEmployeeStatus(List<Object> checkList,String checkProp) {
        // 校验参数
        if(!CHECK_FILEDS.contains(checkProp)
                || CollectionUtils.isEmpty(checkList)) {
            // Rejects an unsupported property and a null or empty list before any query runs.
            throw new KDBizException(ResManager.loadKDString("请传入正确的参数。","HRPIEmployeeRepository_0","hrmp-hrpi-business"));
        }
        // The employee identifier is the row id, so it is looked up in the id column; person and
        // EMPNUMBER are used as column names unchanged.
        String checkFiled = "employee".equals(checkProp) ? "id" : checkProp;
        boolean isString = "EMPNUMBER".equals(checkFiled);
        DynamicObjectCollection empentrels = HRPIEmployeeRepository.isExistEmployee(checkList,checkFiled);
        Map result = isString  ? new HashMap(checkList.size()) : new HashMap(checkList.size());
        // Every requested value starts as FALSE and found rows overwrite their key with TRUE, so
        // absent values stay FALSE. Example: checkList [5, 7] with only 5 found gives {5: true, 7:
        // false}. The overwrite hits the same key only when the caller's objects equal what
        // getLong or getString returns, so id and person values should be Long; an Integer 5 would
        // leave a separate FALSE entry beside a Long 5 set to TRUE.
        checkList.forEach(check -> result.put(check,Boolean.FALSE));
        if(!empentrels.isEmpty()){
            empentrels.forEach(emp -> result.put(isString ? emp.getString(checkFiled) : emp.getLong(checkFiled), Boolean.TRUE));
        }
        return result;
    }

    // 根据员工id查询员工用工关系状态
    @Override
    public Map<Long, DynamicObject> getEmployeeStatus(List<Long> employeeIds){
        // Path of the labor-relation status reference read from each employee row.
        String prop = "laborrelstatus.id";
        Map<Long, DynamicObject> employStatus = new HashMap<Long, DynamicObject>(employeeIds.size());
        // Duplicate ids collapse through the HashSet, so each employee is loaded once.
        DynamicObject[] empList = HRPIEmployeeRepository.listEmployeeIds(new HashSet<>(employeeIds));
        if (!HRArrayUtils.isEmpty(empList)) {
            Set<Long> laborrelIds = Arrays.stream(empList).map(emp -> emp.getLong(prop))
                    .collect(Collectors.toSet());
            QFilter entityFilter = new QFilter("id", "in", laborrelIds);
            // Loads each distinct status once through the platform cache, keyed by status id,
            // instead of once per employee.
            Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus",
                    "name,number,laborreltypecls,labrelstatuscls,labrelstatusprd",
                    new QFilter[]{entityFilter});
            // When no status loads, the result stays empty even though employees exist; otherwise
            // every loaded employee gets an entry, holding null when its status id is missing from
            // the cache map.
            if (!CollectionUtils.isEmpty(entityCfMap)) {
                for (DynamicObject emp : empList) {
                    employStatus.put(emp.getLong("id"), entityCfMap.get(emp.getLong(prop)));
                }
            }
        }
        return employStatus;
    }

    @Override
    public DynamicObject getEmployee(Long employeeId){
        return HRPIEmployeeRepository.getEmployee(employeeId);
    }

    @Override
    public List<DynamicObject> listEmployees(List<Long> employeeIds){
        // Arrays.asList wraps the repository array in a fixed-size list, so callers can replace
        // elements but not add or remove them.
        return Arrays.asList(HRPIEmployeeRepository.listEmployeeIds(employeeIds));
    }

    @Override
    public List<DynamicObject> listEmployeesByNumber(List<String> numbers){
        return Arrays.asList(HRPIEmployeeRepository.listEmployeesByNombers(numbers));
    }

    @Override
    public DynamicObject getEmpentrel(Long employeeId){
        return HRPIEmployeeRepository.getEmpentrel(employeeId);
    }

    @Override
    public List<DynamicObject> listEmployeeAttachs(Long employeeId,String attachEntityName){
        return Arrays.asList(HRPIEmployeeRepository.listEmployeeAttachs(employeeId,attachEntityName));
    }
    @Override
    public List<DynamicObject> listBatchEmployeeAttachs(List<Long> employeeIds,QFilter qFilter,String attachEntityName){
        //查询员工附表信息根据employeeIds
        DynamicObject[] dynamicObjects = null;
        try {
            dynamicObjects=HRPIEmployeeRepository.listBatchEmployeeAttachs(employeeIds,qFilter,attachEntityName);
        }catch (Exception ex){
            // A repository failure, such as a malformed qFilter, is logged with its cause and
            // rethrown as a KDBizException with a localized message, so callers see one exception
            // type.
            LOGGER.error("list listBatchPersonAttachs filter", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败，请检查条件。","EmployeeServiceImpl_1","hrmp-hrpi-business"));
        }
        return Arrays.asList(dynamicObjects);
    }
    @Override
    public List<DynamicObject> listBatchPropEmployeeAttachs(List<Long> employeeIds,String selectProps,String attachEntityName){
        //查询员工附表信息根据employeeIds
        DynamicObject[] dynamicObjects = null;
        try {
            dynamicObjects=HRPIEmployeeRepository.listFieldsEmployeeAttachs(employeeIds,selectProps,attachEntityName);
        }catch (Exception ex){
            // The cause is logged and the caller receives the localized KDBizException instead of
            // the raw repository exception.
            LOGGER.error("list listBatchPropEmployeeAttachs filter", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败，请检查条件。","EmployeeServiceImpl_1","hrmp-hrpi-business"));
        }
        return Arrays.asList(dynamicObjects);
    }

    @Override
    public List<DynamicObject> listBatchEmployeeByPerson(List<Long> personIds,QFilter qFilter,String attachEntityName){
        //查询人员信息 附表信息根据personIds
        DynamicObject[] dynamicObjects = null;
        try {
            dynamicObjects=HRPIEmployeeRepository.listBatchEmployeeAttachsByPerson(personIds,qFilter,attachEntityName);
        }catch (Exception ex){
            // Failures of the person-based attachment query are logged and turned into the same
            // localized KDBizException.
            LOGGER.error("list listBatchPersonAttachs filter", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败，请检查条件。","EmployeeServiceImpl_1","hrmp-hrpi-business"));
        }
        return Arrays.asList(dynamicObjects);
    }

    /**
     * 根据用工关系类型分类和用工关系状态分类获取用工关系数量
     * @param labreltypeclsList
     * @param labrelstatusclsList
     * @return
     */
    @Override
    public int countEmpentrelByByTypeclsAndStatusCls(List<Long> labreltypeclsList,List<Long> labrelstatusclsList){
        // Both classification lists must be non-empty; an empty type list fails here and an empty
        // status list fails on the next check, so the repository is reached only with both lists
        // populated.
        if(CollectionUtils.isEmpty(labreltypeclsList)){
            throw new KDBizException(ResManager.loadKDString("请传入正确的用工关系类型分类。","EmployeeServiceImpl_2","hrmp-hrpi-business"));
        }
        if(CollectionUtils.isEmpty(labrelstatusclsList)){
            throw new KDBizException(ResManager.loadKDString("请传入正确的用工关系类型分类。","EmployeeServiceImpl_3","hrmp-hrpi-business"));
        }
        //用工关系
        return HRPIEmployeeRepository.countEmpentrelByByTypeclsAndStatusCls(labreltypeclsList,labrelstatusclsList);
    }

    /**
     * 根据用工关系类型分类和用工关系状态分类获取用工关系信息
     * @param labreltypeclsList
     * @param labrelstatusclsList
     * @param start
     * @param limit
     * @return
     */
    @Override
    public List<DynamicObject> listEmpentrelByByTypeclsAndStatusCls(List<Long> labreltypeclsList, List<Long> labrelstatusclsList, int start, int limit){
        // Paged variant: start and limit pass straight to the repository with a fixed select list
        // of person, employee, laborreltype and laborrelstatus.
        if(CollectionUtils.isEmpty(labreltypeclsList)){
            throw new KDBizException(ResManager.loadKDString("请传入正确的用工关系类型分类。","EmployeeServiceImpl_2","hrmp-hrpi-business"));
        }
        if(CollectionUtils.isEmpty(labrelstatusclsList)){
            throw new KDBizException(ResManager.loadKDString("请传入正确的用工关系类型分类。","EmployeeServiceImpl_3","hrmp-hrpi-business"));
        }
        //用工关系
        return Arrays.asList(HRPIEmployeeRepository.listEmpentrelByByTypeclsAndStatusCls(labreltypeclsList,labrelstatusclsList,
                "person,employee,laborreltype,laborrelstatus",start,limit));
    }

    /**
     * 根据用工关系类型分类和用工关系状态分类获取用工关系信息
     * @param labreltypeclsList
     * @param labrelstatusclsList
     * @return
     */
    @Override
    public List<DynamicObject> listEmpentrelByByTypeclsAndStatusCls(List<Long> labreltypeclsList, List<Long> labrelstatusclsList, String selectProperties, long id, int top){
        // Caller-chosen columns variant; selectProperties, id and top go to the repository
        // unchanged, and the repository decides how they bound the result.
        if(CollectionUtils.isEmpty(labreltypeclsList)){
            throw new KDBizException(ResManager.loadKDString("请传入正确的用工关系类型分类。","EmployeeServiceImpl_2","hrmp-hrpi-business"));
        }
        if(CollectionUtils.isEmpty(labrelstatusclsList)){
            throw new KDBizException(ResManager.loadKDString("请传入正确的用工关系类型分类。","EmployeeServiceImpl_3","hrmp-hrpi-business"));
        }
        //用工关系
        return Arrays.asList(HRPIEmployeeRepository.listEmpentrelByByTypeclsAndStatusCls(labreltypeclsList,labrelstatusclsList,selectProperties,id,top));
    }

    @Override
    public List<Map<String, Object>> getOrgHisPerson(Date queryDate, List<Long> positionIds) {
        LOGGER.info("queryDate is : {} positionIds is: {}.",queryDate,positionIds);
        // A missing date means today; truncateDate then drops the time of day so the position
        // query compares whole dates.
        if(queryDate == null){
            queryDate = new Date();
        }
        queryDate = HRDateTimeUtils.truncateDate(queryDate);
        // No positions means nothing to look up, so an empty list returns before the database is
        // touched.
        if(positionIds == null || positionIds.size()==0){
            return new ArrayList<>();
        }
        // Employee–position rows valid on the query date for the given positions; without any, the
        // result is empty.
        DynamicObject[] empPosDys = HRPIEmployeeRepository.getEmpPos(queryDate,positionIds);
        if(empPosDys==null || empPosDys.length <=0){
            return new ArrayList<>();
        }
        ArrayList<Map<String , Object>> resultList = new ArrayList<>();
        List<Object> personIds = Arrays.stream(empPosDys).map(empPos -> empPos.get("person.id")).collect(Collectors.toList());
        // Employment relations of those persons; the result gets one map per relation row that has
        // a matching position row, so a person with two relations yields two entries.
        DynamicObject[] empEnts = HRPIEmployeeRepository.getEmpEnt(personIds);
        for (DynamicObject dy : empEnts) {
            Object personId = dy.get("person.id");
            // Picks the position rows of the same person by equals on the id objects; when a
            // person holds several of these positions, only the first row supplies position data.
            List<DynamicObject> collect = Arrays.stream(empPosDys).filter(empPos -> empPos.get("person.id").equals(personId)).collect(Collectors.toList());
            if(collect!=null&& collect.size()>0){
                HashMap<String, Object> dyMap = new HashMap<>();
                DynamicObject empPosRelDy = collect.get(0);
                if (empPosRelDy != null){
                    // Each result map merges position fields from the position row with name,
                    // headsculpture and labor-relation data from the relation row.
                    dyMap.put("positionId",empPosRelDy.get("position.id"));
                    dyMap.put("isprimary",empPosRelDy.get("isprimary"));
                    dyMap.put("postype",empPosRelDy.getDynamicObject("postype"));
                    dyMap.put("posstatus",empPosRelDy.getDynamicObject("posstatus"));
                    dyMap.put("name",dy.get("person.name"));
                    dyMap.put("headsculpture",dy.get("person.headsculpture"));
                    dyMap.put("laborreltype",dy.getDynamicObject("laborreltype"));
                    dyMap.put("laborrelstatus",dy.get("laborrelstatus"));
                    resultList.add(dyMap);
                }
            }
        }
        return resultList;
    }


    /**
     * 根据时间动态查询用工关系及人员信息
     *
     * @param requestMap signList:查询符号,employee/person/empnumber 的值   sign: 查询符号 -> 和查询出的数据身份符号集合一一对应
     *                   qTimeModel:时间维度
     *                   dateOne、dateTwo:时间条件 -> 开始/结束
     *                   businessStatus : 业务状态 默认1
     * @return 用工关系、人员、联系信息、非敏感信息 {@code Map<String, Object>}
     */
    @Override
    public Map<String, Object> listEmpAndPersonInfoByTimeCondition(Map<String, Object> requestMap) {

        LOGGER.info("listEmpAndPersonInfoByTimeCondition start : {} ", requestMap);

        // The validator records each failed rule as a message in errorSet; test runs the whole
        // chain against requestMap, and errorSet is read afterwards.
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            // Rules: sign, signList, qTimeModel and dateOne required; sign limited to person,
            // employee or empnumber; businessStatus and qTimeModel limited to their enum lists;
            // signList size capped at 10000 by validateListSize; dateOne and dateTwo checked
            // together by validateDateRel.
            validator.validateReqMapNotNull()
                    .or(validator.validateMustInput("sign", "signList", "qTimeModel", "dateOne"))
                    .or(validator.validateArgType(ValidateHelper.isStringType, "sign", "businessStatus", "qTimeModel"))
                    .or(validator.validateArgType(ValidateHelper.isListType, "signList"))
                    .or(validator.validateLimit("sign", ImmutableList.of("person", "employee", "empnumber")))
                    .or(validator.validateLimit("businessStatus", IRPCConstants.LIMIT_BUSINESS_STATUS_ENUM))
                    .or(validator.validateLimit("qTimeModel", IRPCConstants.LIMIT_TIMEMODEL_ENUM))
                    .or(validator.validateListSize("signList", 10000))
                    .or(validator.validateDateRel("dateOne", "dateTwo"))
                    .test(requestMap);

            // Rule failures return VALIDATE_FAILED with the messages as a JSON array; an exception
            // while validating returns VALIDATE_ERROR with the exception message and whatever
            // errors were collected by then.
            if (errorSet.size() > 0) {
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }

        } catch (Exception exception) {
            LOGGER.error("validate request param occur exception : ", exception);
            return ResultBuilder
                    .failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                            String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(),
                                    exception.getMessage(), JSONObject.toJSONString(errorSet)))
                    .get();
        }

        // Selects every hrpi_empentrel property except those in IGNORE_SET.
        String selectPros = DynamicTransformUtil.getDynamicPropString("hrpi_empentrel", IRPCConstants.IGNORE_SET);
        QFilter[] qFilters = getQueryEmpEntRelFilters(requestMap);
        // Rows matching the caller's identifiers, business status and time window;
        // getQueryEmpEntRelFilters adds the version and status filters.
        DynamicObject[] empEntRelObjs = HRPIEmployeeRepository.empentrelServiceHelper.query(selectPros, qFilters);

        // No matching relation gives a success response with an empty map and an explanatory
        // message, not a failure.
        if (null == empEntRelObjs || 0 == empEntRelObjs.length) {
            return ResultBuilder.success(Collections.emptyMap())
                    .addMsg("there is no data in the condition").get();
        }

        // Person ids drive the three follow-up queries; a person with several relation rows
        // appears more than once, which the in filters accept.
        List<Long> personIds = Arrays.stream(empEntRelObjs).map(dy -> dy.getLong("person_id"))
                .collect(Collectors.toList());
        List<Map<String, Object>> empListMap = DynamicTransformUtil.dynamicListToMap(Arrays.asList(empEntRelObjs));
        // Person rows keyed by id; ids come from an id filter and are unique, so toMap needs no
        // merge function here.
        Map<Long, Map<String, Object>> personIdWithPerson = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                RepositoryUtil.getDynamicObjectCollection(String.join(",", "id", "personindexid", "headsculpture", "number"),
                        null, "hrpi_person", new QFilter[]{new QFilter("id", "in", personIds)}, null)))
                .stream()
                .collect(Collectors.toMap(map -> (Long) map.get("id"), map -> map));

        // One filter set shared by the contact and non-sensitive queries: matching persons,
        // current version, data status and finished init status.
        QFilter[] qFilterPerNonArray = {new QFilter("person", "in", personIds), QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()};
        // Despite its name, this map holds hrpi_percontact rows; the first row wins per person.
        // The map at 377 holds hrpi_pernontsprop rows; there too the first row wins per person.
        Map<Long, Map<String, Object>> personIdWithPerNon = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                RepositoryUtil.getDynamicObjectCollection(String.join(",", "person", "phone"), null, "hrpi_percontact", qFilterPerNonArray, null)))
                .stream().collect(Collectors.toMap(map -> (Long) map.get("person_id"), map -> map, (k1, k2) -> k1));

        Map<Long, Map<String, Object>> personIdWithPerCon = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                RepositoryUtil.getDynamicObjectCollection(String.join(",", "person", "gender"), null, "hrpi_pernontsprop", qFilterPerNonArray, null)))
                .stream().collect(Collectors.toMap(map -> (Long) map.get("person_id"), map -> map, (k1, k2) -> k1));
        // personIdWithPerNon 为联系信息(hrpi_percontact)，personIdWithPerCon 为非敏感信息(hrpi_pernontsprop)
        empListMap.forEach(map -> {
            // The copy is taken before the new keys are added, so the hrpi_empentrel entry holds
            // only the relation's own columns.
            Map<String, Object> empMap = new HashMap<>(map);
            map.put("hrpi_empentrel", empMap);
            // Lookups use the row's person_id; a person with no matching row in an entity gets
            // null under that key.
            map.put("hrpi_person", personIdWithPerson.get(map.get("person_id")));
            map.put("hrpi_pernontsprop", personIdWithPerCon.get(map.get("person_id")));
            map.put("hrpi_percontact", personIdWithPerNon.get(map.get("person_id")));
            // Strips the flat relation columns, keeping the four entity entries plus the column
            // whose name equals sign, when the converted row has one.
            map.keySet().removeIf(key -> !Arrays.asList("hrpi_empentrel", "hrpi_person","hrpi_pernontsprop","hrpi_percontact", requestMap.get("sign")).contains(key));
        });
        return ResultBuilder.success(empListMap).get();
    }

    private QFilter[] getQueryEmpEntRelFilters(Map<String, Object> requestMap) {

        // Matches the column named by sign against signList; sign was validated to person,
        // employee or empnumber.
        QFilter pFilter = new QFilter((String) requestMap.get("sign"), "in", requestMap.get("signList"));
        // Business status defaults to "1" when the caller gives none.
        QFilter filterBusiness = new QFilter("businessstatus", "=", Optional.ofNullable(requestMap.get("businessStatus")).orElse("1"));
        QFilter dateFilter = QFilterUtil.getTimeFilter((String) requestMap.get("qTimeModel"), DateUtil.getDate(requestMap.get("dateOne")), DateUtil.getDate(requestMap.get("dateTwo")));

        // Adds the data-status, current-version, finished-init and latest-record filters from
        // QFilterUtil to the caller's conditions.
        return new QFilter[]{pFilter, filterBusiness, dateFilter, QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish(), QFilterUtil.isLatestRecord()};
    }

    /**
     * 根据人员和员工标识 获取该人员在系统中的身份
     *
     * @param requestMap signList:查询符号,集合类型
     *                   sign: 查询符号 -> 和查询出的数据身份符号集合一一对应
     *                   不支持empnumber，只能使用person或employee
     * @return map
     */
    @Override
    public Map<String, Object> listEmpNonInfoWithIds(Map<String, Object> requestMap) {
        LOGGER.info("listEmpNonInfoWithIds start : {} ", requestMap);

        // The ids-only entry point refuses empnumber with VALIDATE_ERROR before delegating; person
        // and employee continue into listEmpNonInfo and its full validation.
        if ("empnumber".equals(requestMap.get("sign"))) {
            LOGGER.error("listEmpNonInfoWithIds not support the empnumber as a param , you can use person or employee");
            return ResultBuilder
                    .failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(), "not support empnumber").get();
        }

        return this.listEmpNonInfo(requestMap);
    }

    /**
     * 根据各种员工标识去人员在系统中的唯一身份标识
     *
     * @param requestMap signList:查询符号,集合类型
     *                   sign: 查询符号 可选值 person | employee | empnumber
     * @return person 对应的员工身份 默认可以为empnumber
     */
    @Override
    public Map<String, Object> listEmpNonInfo(Map<String, Object> requestMap) {
        LOGGER.info("listEmpNonInfo start : {} ", requestMap);

        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            validator.validateReqMapNotNull()
                    .or(validator.validateMustInput("sign", "signList"))
                    .or(validator.validateArgType(ValidateHelper.isStringType, "sign", "businessStatus"))
                    .or(validator.validateArgType(ValidateHelper.isListType, "signList"))
                    .or(validator.validateLimit("sign", ImmutableList.of("person", "employee", "empnumber")))
                    .or(validator.validateLimit("businessStatus", IRPCConstants.LIMIT_BUSINESS_STATUS_ENUM))
                    .or(validator.validateListSize("signList", 10000))
                    .test(requestMap);

            if (errorSet.size() > 0) {
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }

        } catch (Exception exception) {
            LOGGER.error("validate request param occur exception : ", exception);
            return ResultBuilder
                    .failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                            String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(), exception.getMessage(), JSONObject.toJSONString(errorSet)))
                    .get();
        }

        // Resolves the requested identifiers to personindexid values through current person
        // records; an empty mapping ends the call with a success and an empty list.
        Map<Object, Long> relationShip = getRelationShip(requestMap);

        if (MapUtils.isEmpty(relationShip)) {
            return ResultBuilder.success(Collections.emptyList())
                    .addMsg("there is no data in the condition").get();
        }
        String selectProperties = DynamicTransformUtil.getDynamicPropString("hrpi_empnonentrel", IRPCConstants.IGNORE_SET);
        // The filter uses the identifiers returned by getRelationShip, which for the employee and
        // person signs can differ from the requested ones.
        QFilter[] qFilters = getEmpNonFilters(requestMap, relationShip.keySet());
        List<Map<String, Object>> empNonDataMaps = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                RepositoryUtil.getDynamicObjectCollection(selectProperties, null, "hrpi_empnonentrel", qFilters, null)));

        if (CollectionUtils.isEmpty(empNonDataMaps)) {
            return ResultBuilder.success(Collections.emptyList())
                    .addMsg("there is no data in the condition").get();
        }
        // Tags each non-relation row with its personindexid, looking up the row's person_id when
        // sign is person and otherwise the row column named by sign. groupingBy rejects a null
        // classifier key, so each row's key must be present in the mapping.
        empNonDataMaps.forEach(map -> map.put("personindexid", relationShip.get(map.get("person".equals(requestMap.get("sign")) ? "person_id" : requestMap.get("sign")))));
        Map<Long, List<Map<String, Object>>> groupedByIndexIdMap = empNonDataMaps.stream()
                .collect(Collectors.groupingBy(map -> (Long) map.get("personindexid")));
        Map<Object, Object> resMap = Maps.newHashMapWithExpectedSize(groupedByIndexIdMap.size());
        // Builds one entry per resolved identifier, not per row: sign and personindexid echo the
        // mapping, times counts the grouped rows and signList holds them. Example: identifier 42
        // with index 9 and two rows in group 9 gives {sign: 42, personindexid: 9, times: 2,
        // signList: [row1, row2]}; with no rows, times is 0 and signList is null.
        relationShip.forEach((k, v) -> {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(4);
            tempMap.put("sign", k);
            tempMap.put("personindexid", v);
            tempMap.put("times", null == groupedByIndexIdMap.get(v) ? 0 : groupedByIndexIdMap.get(v).size());
            tempMap.put("signList", groupedByIndexIdMap.get(v));
            resMap.put(k, tempMap);
        });
        return ResultBuilder.success(resMap).get();
    }

    private QFilter[] getEmpNonFilters(Map<String, Object> requestMap, Set<Object> conditionSets) {
        // Filters hrpi_empnonentrel on the sign column with the resolved identifiers, defaults
        // business status to "1" and adds the current, data-status, finished-init and
        // empLatestRecord filters.
        QFilter pFilter = new QFilter((String) requestMap.get("sign"), "in", conditionSets);
        QFilter filterBusiness = new QFilter("businessstatus", "=", Optional.ofNullable(requestMap.get("businessStatus")).orElse("1"));

        return new QFilter[]{pFilter, QFilterUtil.getCurrentQf(), filterBusiness,
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish(),
                QFilterUtil.empLatestRecord()};
    }

    /**
     * 查询获取对应身份的最新的个人标识id
     */
    private Map<Object, Long> getRelationShip(Map<String, Object> requestMap) {

        // Every branch keeps the first row on a duplicate key through its (k1, k2) -> k1 merge
        // function.
        String sign = (String) requestMap.get("sign");
        if ("employee".equals(sign)) {
            // Requested employees to their person ids, keyed by person id so later maps can be
            // joined on it.
            Map<Long, Long> personIdWithEmpId = Arrays
                    .stream(RepositoryUtil.getDynamicObjectCollection("id,person", null, "hrpi_employee",
                            new QFilter[]{new QFilter("id", "in", requestMap.get("signList")), QFilterUtil.getInitStatusFinish()}, null))
                    .collect(Collectors.toMap(dy -> dy.getLong("person_id"), dy -> dy.getLong("id"), (k1, k2) -> k1));

            // Person id to personindexid for those persons in any version, since only the
            // init-status filter applies.
            Map<Long, Long> personIdWithIndexId = Arrays
                    .stream(RepositoryUtil.getDynamicObjectCollection(String.join(",", "id", "personindexid"), null, "hrpi_person",
                            new QFilter[]{new QFilter("id", "in", personIdWithEmpId.keySet()), QFilterUtil.getInitStatusFinish()}, null))
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("personindexid"), (k1, k2) -> k1));

            // Current persons sharing those index ids, which can include person ids other than the
            // ones the employees point to.
            Map<Long, Long> personIdWithIndexIdReal = Arrays
                    .stream(RepositoryUtil.getDynamicObjectCollection(String.join(",", "id", "personindexid"), null, "hrpi_person",
                            new QFilter[]{new QFilter("personindexid", "in", personIdWithIndexId.values()),
                                    QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()}, null))
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("personindexid"), (k1, k2) -> k1));
            // Equal counts are taken as one current person per index id, as the log line states;
            // the keys are then the employee ids found in personIdWithEmpId for each current
            // person id.
            if (personIdWithIndexId.size() == personIdWithIndexIdReal.size()) {
                Map<Object, Long> resMap = Maps.newHashMapWithExpectedSize(personIdWithIndexId.size());
                personIdWithIndexIdReal.forEach((k, v) -> {
                    Long l = resMap.put(personIdWithEmpId.get(k), v);
                });
                LOGGER.info("Every personId/employeeId link just one piece personIndexId in this requestMap's data , " +
                        "shows there are no person have reentry the company . ");
                return resMap;
            }
            // Otherwise the current employees of the current persons become the keys, so the
            // returned identifiers are those employee ids rather than the requested ones.
            Map<Long, Long> realPersonIdWithEmpId = Arrays
                    .stream(RepositoryUtil.getDynamicObjectCollection("id,person", null, "hrpi_employee",
                            new QFilter[]{new QFilter("person", "in", personIdWithIndexIdReal.keySet()), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()}, null))
                    .collect(Collectors.toMap(dy -> dy.getLong("person_id"), dy -> dy.getLong("id"), (k1, k2) -> k1));
            Map<Object, Long> resMap = Maps.newHashMapWithExpectedSize(realPersonIdWithEmpId.size());

            personIdWithIndexIdReal.forEach((k, v) -> {
                Long l = resMap.put(realPersonIdWithEmpId.get(k), v);
            });
            return resMap;

        } else if ("person".equals(sign)) {

            // Requested person ids to their index ids; keys keep the type returned by get("id").
            Map<Object, Long> personIdWithIndexId = Arrays
                    .stream(RepositoryUtil.getDynamicObjectCollection(String.join(",", "id", "personindexid"), null, "hrpi_person",
                            new QFilter[]{new QFilter("id", "in", requestMap.get("signList")), QFilterUtil.getInitStatusFinish()}, null))
                    .collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy.getLong("personindexid"), (k1, k2) -> k1));
            // Returns every current person sharing those index ids, so a request for one person id
            // can come back keyed by another person id with the same index.
            return Arrays
                    .stream(RepositoryUtil.getDynamicObjectCollection(String.join(",", "id", "personindexid"), null, "hrpi_person",
                            new QFilter[]{new QFilter("personindexid", "in", personIdWithIndexId.values()), QFilterUtil.getCurrentQf()}, null))
                    .collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy.getLong("personindexid"), (k1, k2) -> k1));
        } else {
            LOGGER.warn("As a update about person's number . One number can match more than one person , " +
                    "we shouldn't use emp_number as a query param");
            // Numbers resolve to index ids through current persons, then back to the current
            // persons of those indexes, keyed by number; when two persons share a number the first
            // row wins.
            Map<Object, Long> numberWithIndexId = Arrays
                    .stream(RepositoryUtil.getDynamicObjectCollection(String.join(",", "number", "personindexid"), null, "hrpi_person",
                            new QFilter[]{new QFilter("number", "in", requestMap.get("signList")), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()}, null))
                    .collect(Collectors.toMap(dy -> dy.get("number"), dy -> dy.getLong("personindexid"), (k1, k2) -> k1));
            return Arrays
                    .stream(RepositoryUtil.getDynamicObjectCollection(String.join(",", "number", "personindexid"), null, "hrpi_person",
                            new QFilter[]{new QFilter("personindexid", "in", numberWithIndexId.values()), QFilterUtil.getCurrentQf()}, null))
                    .collect(Collectors.toMap(dy -> dy.get("number"), dy -> dy.getLong("personindexid"), (k1, k2) -> k1));
        }
    }

    /**
     * 获取角色集合下的关联的员工信息(数据源为hrpi_personrolerel)
     * 可根据业务状态和生效日期查询
     * maxId、singlePageRows 要么都为空，要么同时不为空（查单页数据逻辑 1-查询单页的数据并返回本页最大id 2-max-id 不为空则可以根据maxid查询下页）
     *
     * @param requestMap params: roleIds businessStatus qTimeModel
     * @return resultMap[roleId: [{phone,gender,name,headSculpture,roleId,number}]]
     */
    @Override
    public Map<String, Object> listEmpInfoByRole(Map<String, Object> requestMap) {
        LOGGER.info("listEmpInfoByRole start : {} ", requestMap);

        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            validator.validateReqMapNotNull()
                    .or(validator.validateMustInput("roleIds", "qTimeModel", "dateOne"))
                    .or(validator.validateArgType(ValidateHelper.isListType, "roleIds"))
                    .or(validator.validateArgType(ValidateHelper.isStringType, "businessStatus", "qTimeModel"))
                    .or(validator.validateArgType(ValidateHelper.isLongType, "maxId"))
                    .or(validator.validateArgType(ValidateHelper.isIntegerType, "singlePageRows"))
                    .or(validator.validateLimit("businessStatus", IRPCConstants.LIMIT_BUSINESS_STATUS_ENUM))
                    .or(validator.validateLimit("qTimeModel", IRPCConstants.LIMIT_TIMEMODEL_ENUM))
                    .or(validator.validateDateRel("dateOne", "dateTwo"))
                    .or(validator.validatePairInput("maxId", "singlePageRows"))
                    .test(requestMap);

            if (errorSet.size() > 0) {
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }

        } catch (Exception exception) {
            LOGGER.error("validate request param occur exception : ", exception);
            return ResultBuilder
                    .failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                            String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(),
                                    exception.getMessage(), JSONObject.toJSONString(errorSet)))
                    .get();
        }

        // All hrpi_personrolerel properties except IGNORE_SET.
        String selectProperties = DynamicTransformUtil.getDynamicPropString("hrpi_personrolerel", IRPCConstants.IGNORE_SET);
        QFilter[] qFilters = getPersonRoleByRoleIdFilter(requestMap);
        DynamicObject[] personRoles;
        // With singlePageRows set, the query orders by id and stops at that many rows; maxId,
        // validated as a pair with singlePageRows, adds id > maxId in getPersonRoleByRoleIdFilter,
        // giving keyset paging. The int cast relies on the value being an Integer, which the type
        // rule checks. Without it every matching row is read.
        if (null != requestMap.get("singlePageRows")) {
            personRoles = HRPIPersonRolerelRepository.serviceHelper.query(selectProperties, qFilters, "id", (int) requestMap.get("singlePageRows"));
        }else {
            personRoles = RepositoryUtil.getDynamicObjectCollection(selectProperties, null, "hrpi_personrolerel", qFilters, null);
        }

        // An empty page or empty result returns success with an empty map, so maxId is absent from
        // that response.
        if (null == personRoles || 0 == personRoles.length) {
            return ResultBuilder.success(Collections.emptyMap())
                    .addMsg("there is no data in the condition").get();
        }

        List<Map<String, Object>> sourceList = DynamicTransformUtil.dynamicListToMap(Arrays.asList(personRoles));
        // HashMap::new copies each full row before the next step trims the rows, so the copy keeps
        // every column for the hrpi_personrolerel entry. A person with several role rows keeps the
        // first row's copy.
        Map<Long, HashMap<String, Object>> personIdWithPersonRole = sourceList.stream()
                .collect(Collectors.toMap(map -> (Long) map.get("person_id"), HashMap::new, (k1, k2) -> k1));
        // Trims the rows that become the output records to role, role_id, person_id and
        // employee_id; the remaining data arrives through mergeMap.
        sourceList.forEach(map -> map.entrySet().removeIf(o -> !Arrays.asList("role", "role_id", "person_id", "employee_id").contains(o.getKey())));

        List<Long> personIds = Arrays.stream(personRoles).map(dy -> dy.getLong("person_id")).collect(Collectors.toList());

        Map<Long, Map<String, Object>> personIdWithPerson = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                RepositoryUtil.getDynamicObjectCollection(String.join(",", "id", "headsculpture", "number", "name"), null, "hrpi_person",
                        new QFilter[]{new QFilter("id", "in", personIds), QFilterUtil.getInitStatusFinish()}, null)))
                .stream().collect(Collectors.toMap(map -> (Long) map.get("id"), map -> map, (k1, k2) -> k1));

        Map<Long, Map<String, Object>> personIdWithGender = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                RepositoryUtil.getDynamicObjectCollection(String.join(",", "person", "gender"), null, "hrpi_pernontsprop", new QFilter[]{
                        new QFilter("person", "in", personIds), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),
                        QFilterUtil.getInitStatusFinish()}, null)))
                .stream().collect(Collectors.toMap(map -> (Long) map.get("person_id"), map -> map, (k1, k2) -> k1));

        Map<Long, Map<String, Object>> personIdWithPhone = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                RepositoryUtil.getDynamicObjectCollection(String.join(",", "person", "phone"), null, "hrpi_percontact", new QFilter[]{
                        new QFilter("person", "in", personIds), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),
                        QFilterUtil.getInitStatusFinish()}, null)))
                .stream().collect(Collectors.toMap(map -> (Long) map.get("person_id"), map -> map, (k1, k2) -> k1));

        // Employment relation per person, filtered by current version and status filters; with
        // several rows the first is kept.
        Map<Long, Map<String, Object>> personIdWithEmpInfo = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                RepositoryUtil.getDynamicObjectCollection(String.join(",", "person", "employee", "laborreltype",
                        "laborrelstatus", "startdate"), null, "hrpi_empentrel", new QFilter[]{
                        new QFilter("person", "in", personIds), QFilterUtil.getCurrentQf(), QFilterUtil.getStatusFilters(),
                        QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()}, null)))
                .stream().collect(Collectors.toMap(map -> (Long) map.get("person_id"), map -> map, (k1, k2) -> k1));

        // mergeMap receives each lookup tagged with the entity name under which its data is
        // attached to the output records.
        DynamicTransformUtil.mergeMap(sourceList, new Tuple("hrpi_personrolerel", personIdWithPersonRole),
                new Tuple("hrpi_person", personIdWithPerson), new Tuple("hrpi_pernontsprop", personIdWithGender), new Tuple("hrpi_percontact", personIdWithPhone),
                new Tuple("hrpi_empentrel", personIdWithEmpInfo));
        // Groups the merged records by role id; the cast requires role_id values to be Long.
        Map<Long, List<Map<String, Object>>> roleIdWithData = sourceList.stream()
                .collect(Collectors.groupingBy(map -> (Long) map.get("role_id")));
        // Highest id on this page, returned as maxId so the caller can ask for the next page.
        // Example: ids 101, 105 and 110 give maxId 110, and the next call with maxId 110 reads ids
        // above 110. get() cannot fail because the empty case returned earlier.
        long maxId = Arrays.stream(personRoles).max(Comparator.comparingLong(x -> x.getLong("id"))).get().getLong("id");
        return ResultBuilder.success(roleIdWithData).put("maxId", maxId).get();

    }

    private QFilter[] getPersonRoleByRoleIdFilter(Map<String, Object> requestMap) {

        List<QFilter> filters = new ArrayList<>();
        // The id > maxId condition is added only when maxId is present, before the fixed filters.
        Optional.ofNullable(requestMap.get("maxId")).ifPresent(f -> filters.add(new QFilter("id", ">", f)));
        filters.addAll(Arrays.asList(
                new QFilter("role", "in", requestMap.get("roleIds")),
                new QFilter("businessstatus", "=", Optional.ofNullable(requestMap.get("businessStatus")).orElse("1")),
                QFilterUtil.getTimeFilter(requestMap), QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()
        ));
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 查询个人角色数据 / 通过业务属性: 生效日期、过期日期 与 目前日期的比较 -> 判断其生效或过期 以此过滤
     * 默认查询有效业务状态的数据
     *
     * @param requestMap sign: 标识   可选值: "number" 或 "person" 或 "employee"
     *                   signList: 查询符号,集合类型
     *                   qTimeModel: 时间维度
     *                   dateOne dateTwo: qTimeModel 对应的日期 对象
     *                   businessStatus: 业务状态 默认 有效
     * @return personId或number 与 数据 map对应关系
     */
    @Override
    public Map<String, Object> listPersonRole(Map<String, Object> requestMap) {
        LOGGER.info("listPersonRole start : {} ", requestMap);

        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            validator.validateReqMapNotNull()
                    .or(validator.validateMustInput("sign", "signList", "qTimeModel", "dateOne"))
                    .or(validator.validateArgType(ValidateHelper.isListType, "signList"))
                    .or(validator.validateArgType(ValidateHelper.isStringType, "sign", "businessStatus", "qTimeModel"))
                    .or(validator.validateLimit("sign", Arrays.asList("number", "person", "employee")))
                    .or(validator.validateLimit("businessStatus", IRPCConstants.LIMIT_BUSINESS_STATUS_ENUM))
                    .or(validator.validateLimit("qTimeModel", IRPCConstants.LIMIT_TIMEMODEL_ENUM))
                    .or(validator.validateDateRel("dateOne", "dateTwo"))
                    .or(validator.validateListSize("signList", 10000))
                    .test(requestMap);

            if (errorSet.size() > 0) {
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }

        } catch (Exception exception) {
            LOGGER.error("validate request param occur exception : ", exception);
            return ResultBuilder
                    .failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                            String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(),
                                    exception.getMessage(), JSONObject.toJSONString(errorSet)))
                    .get();
        }
        String selectProperties = DynamicTransformUtil.getDynamicPropString("hrpi_personrolerel", IRPCConstants.IGNORE_SET);
        // Presized from signList for the number case; for person and employee it stays empty,
        // which later skips the re-keying.
        Map<Long, String> personIdWithNumber = Maps.newHashMapWithExpectedSize(((List<?>) requestMap.get("signList")).size());
        if ("number".equals(requestMap.get("sign"))) {
            // For sign number, numbers resolve to current person ids keyed by person id; no match
            // returns success with an empty map.
            if (MapUtils.isEmpty(personIdWithNumber = Arrays.stream(RepositoryUtil.getDynamicObjectCollection(String.join(",", "id", "number"), null, "hrpi_person",
                    new QFilter[]{new QFilter("number", "in", requestMap.get("signList")),
                            QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()}, null))
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("number"), (k1, k2) -> k1)))) {
                return ResultBuilder.success(Collections.emptyMap())
                        .addMsg("there is no data in the condition").get();
            }

        }
        QFilter[] filters = getPersonRoleFilters(requestMap, personIdWithNumber);
        // Rows grouped by getKey; a ConcurrentHashMap is used because the following loop removes
        // and re-inserts keys while iterating keySet, which its weakly consistent iterator
        // tolerates without ConcurrentModificationException.
        ConcurrentHashMap<Object, List<Map<String, Object>>> idWithListData = new ConcurrentHashMap<>(DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                RepositoryUtil.getDynamicObjectCollection(selectProperties, null, "hrpi_personrolerel", filters, null))).stream()
                .collect(Collectors.groupingBy(map -> map.get(getKey(requestMap)))));
        if (MapUtils.isEmpty(idWithListData)) {
            return ResultBuilder.success(Collections.emptyMap())
                    .addMsg("there is no data in the condition").get();
        }

        if (MapUtils.isNotEmpty(personIdWithNumber)) {
            Map<Long, String> finalNumberWithPersonID = personIdWithNumber;
            // Replaces each person-id key with the person number. Example: the group under person
            // id 1001 whose number is N1 moves to key N1; keys with no number entry stay as they
            // are.
            idWithListData.keySet().forEach(k -> Optional.ofNullable(finalNumberWithPersonID.get(k)).ifPresent(nKey -> {
                List<Map<String, Object>> list = idWithListData.put(nKey, idWithListData.remove(k));
            }));
        }

        return ResultBuilder.success(idWithListData).get();
    }

    private Object getKey(Map<String, Object> requestMap) {
        // number and person group by the row's person_id column; employee groups by the map entry
        // named employee.
        return "number".equals(requestMap.get("sign")) || "person".equals(requestMap.get("sign")) ? "person_id" : requestMap.get("sign");
    }

    private QFilter[] getPersonRoleFilters(Map<String, Object> requestMap, Map<Long, String> numberWithPersonID) {
        QFilter personFilter;
        // For number, the filter uses the person ids resolved earlier; for person and employee,
        // the sign column is matched against signList directly.
        if ("number".equals(requestMap.get("sign"))) {
            personFilter = new QFilter("person", "in", numberWithPersonID.keySet());
        } else {
            personFilter = new QFilter((String) requestMap.get("sign"), "in", requestMap.get("signList"));
        }
        QFilter statusFilter = new QFilter("businessstatus", "=", Optional.ofNullable(requestMap.get("businessStatus")).orElse("1"));
        return new QFilter[]{personFilter, statusFilter, QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getCurrentQf(), QFilterUtil.getTimeFilter(requestMap),
                QFilterUtil.getInitStatusFinish(), QFilterUtil.empLatestRecord()};
    }

    /**
     * 根据人员或员工id查询 累计服务年限 在本公司累计服务年限，不支持empnumber
     *
     * @param requestMap 参数同 listPersonServiceAge
     * @return 服务年限查询结果
     */
    @Override
    public Map<String, Object> listPersonServiceAgeWithIds(Map<String, Object> requestMap) {
        LOGGER.info("listPersonServiceAgeWithIds start : {} ", requestMap);

        // empnumber is refused before the shared validation in listPersonServiceAge runs; person
        // and employee pass through.
        if ("empnumber".equals(requestMap.get("sign"))) {
            LOGGER.error("listPersonServiceAgeWithIds not support the empnumber as a param , you can use person or employee");
            return ResultBuilder
                    .failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(), "not support empnumber").get();
        }

        return this.listPersonServiceAge(requestMap);
    }

    /**
     * 根据各种员工标识,查询人员 累计服务年限 在本公司累计服务年限
     *
     * @param requestMap signList 查询参数,集合类型
     *                   sign 查询类型 表示signList的标识: 可选值中 employee|person|empnumber
     *                   queryResult  查询结果 可选值: socialWorkAge | companyWorkAge，为空则两者都返回
     *                   dateTime 计算到哪一天
     * @return 标识 与 服务年限 的对应关系
     */
    @Override
    public Map<String, Object> listPersonServiceAge(Map<String, Object> requestMap) {
        LOGGER.info("listPersonServiceAge start : {} ", requestMap);
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            validator.validateReqMapNotNull()
                    .or(validator.validateMustInput("sign", "signList", "dateTime"))
                    .or(validator.validateArgType(ValidateHelper.isListType, "signList"))
                    .or(validator.validateArgType(ValidateHelper.isStringType, "sign", "queryResult"))
                    .or(validator.validateLimit("sign", Arrays.asList("empnumber", "person", "employee")))
                    .or(validator.validateLimit("queryResult", Arrays.asList("socialWorkAge", "companyWorkAge")))
                    .or(validator.validateListSize("signList", 10000))
                    .test(requestMap);
            if (errorSet.size() > 0) {
                return ResultBuilder
                        .failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            LOGGER.error("validate request param occur exception : ", exception);
            return ResultBuilder
                    .failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                            String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(),
                                    exception.getMessage(), JSONObject.toJSONString(errorSet)))
                    .get();
        }

        // A queryResult of socialWorkAge or companyWorkAge computes only that measure and returns
        // identifier to value; an empty map is still a success, with a message.
        if (null != requestMap.get("queryResult")) {
            Map<Object, BigDecimal> res = executeAgeCalc(requestMap);
            if(MapUtils.isEmpty(res)) {
                return ResultBuilder.success(res)
                        .addMsg("there is no data in the condition").get();
            }
            return ResultBuilder.success(res).get();
        }
        // 累计服务年限以及在本公司累计服务年限都需要返回

        Map<Object, Map<String, BigDecimal>> resMap = Maps.newHashMapWithExpectedSize(((List<?>) requestMap.get("signList")).size());
        // Without queryResult both calculations run and are combined per requested identifier; an
        // identifier missing from either map gets null for that measure. Example: signList [7]
        // with social age 12.5 and no company data gives {7: {socialWorkAge: 12.5, companyWorkAge:
        // null}}.
        Map<Object, BigDecimal> socialRes = socialWorkAgeCalc(requestMap);
        Map<Object, BigDecimal> companyRes = companyWorkAgeCalc(requestMap);
        ((List<?>) requestMap.get("signList")).forEach(o -> {
            Map<String, BigDecimal> ages = Maps.newHashMapWithExpectedSize(2);
            ages.put("socialWorkAge", socialRes.get(o));
            ages.put("companyWorkAge", companyRes.get(o));
            resMap.put(o, ages);
        });
        return ResultBuilder.success(resMap).get();
    }

    /**
     * 新增或修改任免经历
     * businessstatus字段默认为有效
     *
     * @param requestMap 员工ID 人员ID -> 两者都不能为空且存在于系统中
     *                   其他参数默认都可为空
     *                   datatype 数据保存方式 : insert新增 / update修改 / reappointment复任
     * @return success message boid
     */
    @Override
    public Map<String, Object> insertOrUpdateAppointRemoveRel(Map<String, Object> requestMap) {
        LOGGER.info("insertOrUpdateAppointRemoveRel start : {} ", requestMap);
        final String hrpi_appointremoverel = "hrpi_appointremoverel";
        Set<String> errorSet = Sets.newHashSet();
        Map<String, Object> responseMap = new HashMap<>();
        try {
            // 基础校验 -> 人员、员工必填且需存在于系统中
            Long personid = (Long) requestMap.get("personid");
            // The casts need Long values; an Integer or String raises ClassCastException, which
            // the outer catch turns into success false with the exception message.
            Long employeeid = (Long) requestMap.get("employeeid");
            // Null or 0 counts as missing; otherwise the person must exist. Errors for both ids
            // are collected before returning, so the caller sees both problems at once.
            if (Objects.isNull(personid) || personid == 0) {
                errorSet.add(ResManager.loadKDString("参数“自然人”不能为空。", "EmployeeServiceImpl_4", "hrmp-hrpi-business"));
            }else {
                List<Long> personIds = new ArrayList<>(1);
                personIds.add(personid);
                DynamicObject[] personDys = HRPIPersonRepository.listPersons(personIds);
                if(personDys.length == 0){
                    errorSet.add(ResManager.loadKDString("该自然人系统中不存在，请检查输入参数是否正确。","EmployeeServiceImpl_6","hrmp-hrpi-business"));
                }
            }
            if (Objects.isNull(employeeid) || employeeid == 0) {
                errorSet.add(ResManager.loadKDString("参数“企业人”不能为空。", "EmployeeServiceImpl_5", "hrmp-hrpi-business"));
            }else {
                List<Long> employeeIds = new ArrayList<>(1);
                employeeIds.add(employeeid);
                DynamicObject[] employeeDys = HRPIEmployeeRepository.listEmployeeIds(employeeIds);
                if(employeeDys.length == 0){
                    errorSet.add(ResManager.loadKDString("该企业人系统中不存在，请检查输入参数是否正确。","EmployeeServiceImpl_7","hrmp-hrpi-business"));
                }
            }

            // Validation errors return success false with the messages as a JSON array, before
            // anything is written.
            if (errorSet.size() > 0) {
                responseMap.put("message", JSONObject.toJSONString(errorSet));
                responseMap.put("success", false);
                return responseMap;
            }


            // Helper bound to hrpi_appointremoverel, used to create empty records of that entity
            // in all three modes.
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(hrpi_appointremoverel);
            // insert方式新增数据
            String datatype = (String) requestMap.get("datatype");
            if (HRStringUtils.equals(datatype, "insert")) {
                DynamicObject newEffectAppointRemoveRelDy = hrBaseServiceHelper.generateEmptyDynamicObject();
                Long boid = (Long) requestMap.get("appointrecordid");
                // When appointrecordid is null or 0, a new id is generated for the entity;
                // otherwise the caller's id becomes the record id.
                if (Objects.isNull(boid) || boid == 0) {
                    // 获取boid 并赋值
                    newEffectAppointRemoveRelDy.set("id", ORM.create().genLongId(hrpi_appointremoverel));
                } else {
                    newEffectAppointRemoveRelDy.set("id", boid);
                }
                // The id is reported as boid before saving, so it is in the response even when
                // versioning fails.
                responseMap.put("boid", newEffectAppointRemoveRelDy.getLong("id"));
                // 字段赋值
                setAppointRemoveRelDyFields(newEffectAppointRemoveRelDy, requestMap);
                // 调用历史数据版本化方法-生效立即生效
                useHisVersionChange(new DynamicObject[]{newEffectAppointRemoveRelDy}, responseMap);
                // 返回保存结果
                return responseMap;
            }

            // 修改类型的数据 datatype:update -> 保存生效数据
            if (HRStringUtils.equals(datatype, "update")) {
                // 根据任免经历boid查询生效的数据
                DynamicObject effectDy = queryEffectAppointRemoveRelDy(requestMap);
                // Update works on the effective current version of appointrecordid; with none
                // found it returns success false without writing.
                if (HRObjectUtils.isEmpty(effectDy)) {
                    responseMap.put("message", ResManager.loadKDString("任免经历为空。", "EmployeeServiceImpl_8", "hrmp-hrpi-business"));
                    responseMap.put("success", false);
                    return responseMap;
                }
                // 对有效数据进行拷贝并进行历史版本化操作
                DynamicObject dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
                Set<String> ignoreFields = new HashSet<>();
                ignoreFields.add("id");
                // Copies every field except id from the effective record, so the versioned copy
                // starts from the current data.
                HRDynamicObjectUtils.copy(effectDy, dynamicObject, ignoreFields);
                // These reference ids are overwritten only when the request carries them;
                // appointtypestatus, appointreason, dismissdispatchnymber and description below
                // are written even when the request value is null.
                if (Objects.nonNull(requestMap.get("empposorgrelid"))) {
                    dynamicObject.set("empposrel_id", requestMap.get("empposorgrelid"));
                }
                if (Objects.nonNull(requestMap.get("appointtypeid"))) {
                    dynamicObject.set("appointtype_id", requestMap.get("appointtypeid"));
                }
                if (Objects.nonNull(requestMap.get("dismisstypeid"))) {
                    dynamicObject.set("dismisstype_id", requestMap.get("dismisstypeid"));
                }
                if (Objects.nonNull(requestMap.get("cadrecatid"))) {
                    dynamicObject.set("cadrecat_id", requestMap.get("cadrecatid"));
                }
                if (Objects.nonNull(requestMap.get("apptreasonggroupid"))) {
                    dynamicObject.set("apptreasonggroup_id", requestMap.get("apptreasonggroupid"));
                }
                dynamicObject.set("appointtypestatus", requestMap.get("appointtypestatus"));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Dates accept a yyyy-MM-dd string or a Date; any other type, including null,
                // keeps the copied value. An unparsable string throws ParseException, which the
                // outer catch reports as success false.
                if (requestMap.get("dismissdate") instanceof String) {
                    dynamicObject.set("dismissdate", sdf.parse((String) requestMap.get("dismissdate")));
                } else if (requestMap.get("dismissdate") instanceof Date) {
                    dynamicObject.set("dismissdate", requestMap.get("dismissdate"));
                }
                if (requestMap.get("dismissdispatchdate") instanceof String) {
                    dynamicObject.set("dismissdispatchdate", sdf.parse((String) requestMap.get("dismissdispatchdate")));
                } else if (requestMap.get("dismissdispatchdate") instanceof Date) {
                    dynamicObject.set("dismissdispatchdate", requestMap.get("dismissdispatchdate"));
                }
                dynamicObject.set("appointreason", requestMap.get("appointreason"));
                dynamicObject.set("dismissdispatchnymber", requestMap.get("dismissdispatchnymber"));
                dynamicObject.set("description", requestMap.get("description"));

                // bsed becomes now and initstatus "2" before versioning.
                dynamicObject.set("bsed", new Date());
                dynamicObject.set("initstatus", "2");

                useHisVersionChange(new DynamicObject[]{dynamicObject}, responseMap);
                return responseMap;
            }

            // 复任保存时，需要对数据进行两笔变化 -》 原记录失效并历史版本化，新记录使用 newappointrecordid 作为boid
            if (HRStringUtils.equals(datatype, "reappointment")) {
                // 查询生效的任免经历
                DynamicObject effectDy = queryEffectAppointRemoveRelDy(requestMap);
                // Reappointment saves two records in one versioning call: the effective one copied
                // and closed, and a new one opened.
                if (!HRObjectUtils.isEmpty(effectDy)) {
                    // 对有效数据进行拷贝并对部分字段值赋值
                    DynamicObject invalidedAppointRemoveRelDy = hrBaseServiceHelper.generateEmptyDynamicObject();
                    Set<String> ignoreFields = new HashSet<>();
                    ignoreFields.add("id");
                    HRDynamicObjectUtils.copy(effectDy, invalidedAppointRemoveRelDy, ignoreFields);
                    // The closed copy takes dismisstypeid even when it is null, and both
                    // appointtypestatus and businessstatus become "2".
                    invalidedAppointRemoveRelDy.set("dismisstype_id", requestMap.get("dismisstypeid"));
                    invalidedAppointRemoveRelDy.set("appointtypestatus", "2");
                    invalidedAppointRemoveRelDy.set("businessstatus", "2");

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // Empty strings are skipped here, so a blank date keeps the copied value.
                    if (requestMap.get("dismissdate") instanceof String && HRStringUtils.isNotEmpty((String) requestMap.get("dismissdate"))) {
                        invalidedAppointRemoveRelDy.set("dismissdate", sdf.parse((String) requestMap.get("dismissdate")));
                    } else if (requestMap.get("dismissdate") instanceof Date && Objects.nonNull(requestMap.get("dismissdate"))) {
                        invalidedAppointRemoveRelDy.set("dismissdate", requestMap.get("dismissdate"));
                    }
                    if (requestMap.get("dismissdispatchdate") instanceof String && HRStringUtils.isNotEmpty((String) requestMap.get("dismissdispatchdate"))) {
                        invalidedAppointRemoveRelDy.set("dismissdispatchdate", sdf.parse((String) requestMap.get("dismissdispatchdate")));
                    } else if (requestMap.get("dismissdispatchdate") instanceof Date && Objects.nonNull(requestMap.get("dismissdispatchdate"))) {
                        invalidedAppointRemoveRelDy.set("dismissdispatchdate", requestMap.get("dismissdispatchdate"));
                    }
                    if(requestMap.get("dismissdispatchnymber") instanceof String && HRStringUtils.isNotEmpty((String) requestMap.get("dismissdispatchnymber"))){
                        invalidedAppointRemoveRelDy.set("dismissdispatchnymber", requestMap.get("dismissdispatchnymber"));
                    }
                    invalidedAppointRemoveRelDy.set("bsed", new Date());
                    invalidedAppointRemoveRelDy.set("initstatus", "2");
                    // 处理新数据 boid 及相关字段
                    DynamicObject newEffectAppointRemoveRelDy = hrBaseServiceHelper.generateEmptyDynamicObject();
                    // The new record uses newappointrecordid as both its id and the reported boid;
                    // nothing is generated, so the caller supplies it.
                    responseMap.put("boid", requestMap.get("newappointrecordid"));
                    newEffectAppointRemoveRelDy.set("id", requestMap.get("newappointrecordid"));

                    setAppointRemoveRelDyFields(newEffectAppointRemoveRelDy,requestMap);
                    // setAppointRemoveRelDyFields may have copied dismissal data from the request;
                    // it is cleared so the new record starts without dismissal, with
                    // appointtypestatus "1" and the position relation taken from the closed
                    // record.
                    newEffectAppointRemoveRelDy.set("dismisstype",null);
                    newEffectAppointRemoveRelDy.set("empposrel",effectDy.get("empposrel.id"));
                    newEffectAppointRemoveRelDy.set("appointtypestatus","1");
                    newEffectAppointRemoveRelDy.set("dismissdate",null);
                    newEffectAppointRemoveRelDy.set("dismissdispatchdate",null);
                    newEffectAppointRemoveRelDy.set("dismissdispatchnymber","");
                    // 新旧数据版本化操作
                    useHisVersionChange(new DynamicObject[]{invalidedAppointRemoveRelDy, newEffectAppointRemoveRelDy}, responseMap);
                    return responseMap;
                }
                // No effective record: success false with the same message as update.
                responseMap.put("message", ResManager.loadKDString("任免经历为空。", "EmployeeServiceImpl_8", "hrmp-hrpi-business"));
                responseMap.put("success", false);
                return responseMap;
            }

        } catch (Exception exception) {
            // An exception such as a failed cast or date parse becomes success false with the
            // exception message instead of propagating.
            LOGGER.error("insertOrUpdateAppointRemoveRel request occur exception : ", exception);
            responseMap.put("success", false);
            responseMap.put("message", exception.getMessage());
        }
        // Reached after an exception, or when datatype is none of insert, update or reappointment;
        // in that second case the map holds neither success nor message.
        return responseMap;
    }

    /**
     * Maps request keys to record fields; the id-suffixed request keys fill reference fields, and
     * the record gets businessstatus "1", bsed now and initstatus "2".
     */
    private void setAppointRemoveRelDyFields(DynamicObject dy, Map<String, Object> requestMap) throws ParseException {
        dy.set("person", requestMap.get("personid"));
        dy.set("employee", requestMap.get("employeeid"));
        dy.set("adminorgvid", requestMap.get("adminorgvid"));
        dy.set("apositiontype", requestMap.get("apositiontype"));
        dy.set("positionvid", requestMap.get("positionvid"));
        dy.set("stdpositionvid", requestMap.get("stdpositionvid"));
        dy.set("jobvid", requestMap.get("jobvid"));
        dy.set("appointtype", requestMap.get("appointtypeid"));
        dy.set("dismisstype", requestMap.get("dismisstypeid"));
        dy.set("appointtypestatus", requestMap.get("appointtypestatus"));
        dy.set("empposrel", requestMap.get("empposorgrelid"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Each date takes a yyyy-MM-dd string or a Date; other types leave the field unset.
        // SimpleDateFormat is lenient by default, so "2024-13-01" parses as 2025-01-01 rather than
        // failing.
        if (requestMap.get("appointdate") instanceof String) {
            dy.set("appointdate", sdf.parse((String) requestMap.get("appointdate")));
        } else if (requestMap.get("appointdate") instanceof Date) {
            dy.set("appointdate", requestMap.get("appointdate"));
        }
        if (requestMap.get("dismissdate") instanceof String) {
            dy.set("dismissdate", sdf.parse((String) requestMap.get("dismissdate")));
        } else if (requestMap.get("dismissdate") instanceof Date) {
            dy.set("dismissdate", requestMap.get("dismissdate"));
        }
        if (requestMap.get("appointdispatchdate") instanceof String) {
            dy.set("appointdispatchdate", sdf.parse((String) requestMap.get("appointdispatchdate")));
        } else if (requestMap.get("appointdispatchdate") instanceof Date) {
            dy.set("appointdispatchdate", requestMap.get("appointdispatchdate"));
        }
        if (requestMap.get("dismissdispatchdate") instanceof String) {
            dy.set("dismissdispatchdate", sdf.parse((String) requestMap.get("dismissdispatchdate")));
        } else if (requestMap.get("dismissdispatchdate") instanceof Date) {
            dy.set("dismissdispatchdate", requestMap.get("dismissdispatchdate"));
        }
        dy.set("cadrecat", requestMap.get("cadrecatid"));
        dy.set("appointreason", requestMap.get("appointreason"));
        dy.set("isprimappoint", requestMap.get("isprimappoint"));
        dy.set("apptreasonggroup",requestMap.get("apptreasonggroupid"));
        dy.set("appointdispatchnymber", requestMap.get("appointdispatchnymber"));
        dy.set("dismissdispatchnymber", requestMap.get("dismissdispatchnymber"));
        dy.set("businessstatus", "1");
        dy.set("description", requestMap.get("description"));
        dy.set("bsed", new Date());
        dy.set("initstatus", "2");
    }
    /**
     * 根据任免经历boid(appointrecordid) 查询当前生效的任免经历
     *
     * @param requestMap appointrecordid
     * @return data
     */
    private DynamicObject queryEffectAppointRemoveRelDy(Map<String, Object> requestMap) {

        // appointrecordid is matched against boid, together with the current-version flag and
        // EFFECTING data status.
        Long appointRemoveRelBoid = (Long) requestMap.get("appointrecordid");
        QFilter boidFilter = new QFilter("boid", "=", appointRemoveRelBoid);
        QFilter isCurFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter dataStatusFilter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus());

        // Returns one record; callers test the result with HRObjectUtils.isEmpty.
        return RepositoryUtil.getDynamicObject("hrpi_appointremoverel", new QFilter[]{boidFilter, isCurFilter, dataStatusFilter});
    }

    /**
     * 用于历史版本化操作(hrpi_appointremoverel)
     *
     * @param dynamicObjects 待版本化的数据
     * @param responseMap success message
     */
    private void useHisVersionChange(DynamicObject[] dynamicObjects, Map<String, Object> responseMap) {
        // All given records go to the history-version controller in one SAVE_VERSION request for
        // hrpi_appointremoverel.
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEntityNumber("hrpi_appointremoverel");
        // setEffImmediately(true) asks the controller to make the saved versions effective at save
        // time.
        hisVersionParamBo.setEffImmediately(true);
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(dynamicObjects);
        HisResponse<VersionChangeRespData> response = HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
        String code = response.getCode();
        // The outcome is reported through responseMap, not by exception: a non-success code sets
        // success false and copies the controller's error message.
        if (HRStringUtils.equals(code, EnumResponseCode.SUCCESS.getCode())) {
            responseMap.put("success", true);
        } else {
            responseMap.put("success", false);
            responseMap.put("message", response.getErrorMessage());
        }
    }

    private Map<Object, BigDecimal> executeAgeCalc(Map<String, Object> requestMap) {
        // Validation limits queryResult to socialWorkAge or companyWorkAge, so any other value
        // here means the company calculation.
        if ("socialWorkAge".equals(requestMap.get("queryResult"))) {
            // 累计社会服务年限
            return socialWorkAgeCalc(requestMap);
        }
        return companyWorkAgeCalc(requestMap);
    }

    private Map<Object, BigDecimal> companyWorkAgeCalc(Map<String, Object> requestMap) {
        Map<Object, Long> reqWithPersonIndexId;
        // For employees: employee id to person id, then person id to personindexid, giving
        // employee id to index id. Rows are fetched by primary id, so the maps without merge
        // functions see no duplicate keys.
        if ("employee".equals(requestMap.get("sign"))) {
            Map<Long, Long> empWithPersonId = Arrays.stream(HRPIEmployeeRepository.employeeServiceHelper.query("id,person",
                            new QFilter[]{new QFilter("id", "in", requestMap.get("signList")), QFilterUtil.getInitStatusFinish()}))
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("person_id")));
            Map<Long, Long> personIdWithPersonIndexId = Arrays.stream(HRPIPersonRepository.personServiceHelper.query("id,personindexid",
                            new QFilter[]{new QFilter("id", "in", empWithPersonId.values()), QFilterUtil.getInitStatusFinish()}))
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("personindexid")));
            // Collectors.toMap rejects null values, so each employee's person must be found with a
            // personindexid.
            reqWithPersonIndexId = empWithPersonId.keySet().stream().collect(Collectors.toMap(k -> k, k -> personIdWithPersonIndexId.get(empWithPersonId.get(k))));
        } else {
            // For person and empnumber, keys are the person id or the person number, and the first
            // row wins on a duplicate number.
            reqWithPersonIndexId = Arrays.stream(HRPIPersonRepository.personServiceHelper.query("id,number,personindexid", getPersonFilters(requestMap))).collect(Collectors.toMap(dy -> {
                if ("person".equals(requestMap.get("sign"))) {
                    return dy.getLong("id");
                }
                return dy.getString("number");
            }, dy -> dy.getLong("personindexid"), (k1, k2) -> k1));
        }
        // Nothing resolved gives an empty map rather than one keyed by signList.
        if(MapUtils.isEmpty(reqWithPersonIndexId)) {
            return Maps.newHashMap();
        }
        // Every current person sharing those index ids, so relations recorded under other person
        // ids of the same index also count.
        Map<Long, Long> personMap = Arrays
                .stream(HRPIPersonRepository.personServiceHelper.query("id,personindexid", new QFilter[]{new QFilter("personindexid", "in", reqWithPersonIndexId.values()), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()}))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("personindexid")));
        // Relations of those persons with adjustlength, start and end dates and serviceagescheme,
        // restricted to current, data-valid, status-filtered and finished rows.
        List<Map<String, Object>> empEntMaps = DynamicTransformUtil.dynamicListToMap(Arrays.asList(HRPIEmployeeRepository.empentrelServiceHelper.query("person,adjustlength,startdate,enddate,serviceagescheme",
                new QFilter[] {new QFilter("person", "in", personMap.keySet()), QFilterUtil.getDataStatusFilter(), QFilterUtil.getStatusFilters(),
                        QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()})));
        // Tags each relation with its index id so relations of different person ids can be grouped
        // together.
        empEntMaps.forEach(map -> map.put("personindexid", personMap.get(map.get("person_id"))));

        Map<Long, List<Map<String, Object>>> personIndexIdWithListMap = empEntMaps.stream().collect(Collectors.groupingBy(map -> (Long) map.get("personindexid")));

        Map<Object, BigDecimal> resMap = Maps.newHashMapWithExpectedSize(((List<?>) requestMap.get("signList")).size());
        ((List<?>) requestMap.get("signList")).forEach(o -> {
            // Every requested identifier gets an entry; one that did not resolve, or whose index
            // has no relations, maps to null from doCalcCompanyWorkAge. Lookups need signList
            // elements equal to the keys: Long for employee and person, String for empnumber.
            BigDecimal decimal = resMap.put(o, doCalcCompanyWorkAge(DateUtil.getDate(requestMap.get("dateTime")), personIndexIdWithListMap.get(reqWithPersonIndexId.get(o))));
        });
        return resMap;
    }

    /**
     * 计算在本公司累计服务年限
     */
    private BigDecimal doCalcCompanyWorkAge(Date date, List<Map<String, Object>> dataMaps) {
        // No relations gives null rather than zero.
        if (CollectionUtils.isEmpty(dataMaps)) {
            return null;
        }
        // 按照开始日期由大到小降序排列 -> startdate
        dataMaps.sort(EmployeeServiceImpl::compare);
        // age accumulates the result; timeMatchData marks that a relation has been counted, and
        // ageContinue that a counted relation allowed earlier ones to be added.
        BigDecimal age = new BigDecimal(0);
        boolean timeMatchData = false;
        boolean ageContinue = false;
        for (Map<String, Object> dataMap : dataMaps) {
            // Relations run in descending start order, so those starting after the date are
            // skipped first.
            if (date.before((Date) dataMap.get("startdate"))) { // 与计算日期相比
                continue;
            }
            // A relation covering the date counts from its start to the date plus adjustlength. A
            // serviceagescheme that is neither empty nor "1" keeps accumulating; "1" or empty
            // stops. BigDecimal.add rejects null, so adjustlength must be present.
            if (!date.before((Date) dataMap.get("startdate")) && date.before((Date) dataMap.get("enddate"))) {
                BigDecimal years = DateUtil.calcYearsDiff(date, (Date) dataMap.get("startdate"));
                age = age.add(years).add((BigDecimal) dataMap.get("adjustlength"));
                timeMatchData = true;
                if (!"1".equals(dataMap.get("serviceagescheme")) && !StringUtils.isEmpty(dataMap.get("serviceagescheme"))) {
                    ageContinue = true;
                } else {
                    break; // 非累加方案，停止累加
                }
            } else if ((!timeMatchData || ageContinue) && ((Date) dataMap.get("enddate")).before(date)) {
                // A relation that ended before the date counts its whole span plus adjustlength,
                // provided nothing was counted yet or the previous one continues. One ending
                // exactly on the date matches neither branch and is skipped. Example: A from
                // 2020-01-01 to 2099-12-31 with scheme "2"; B from 2010-01-01 to 2015-01-01 with
                // scheme "1" and adjustlength 0.5. For 2024-06-01, A adds its years to that date
                // and continues; B adds calcYearsDiff of its span plus 0.5 and stops.
                BigDecimal years = DateUtil.calcYearsDiff(((Date) dataMap.get("enddate")), (Date) dataMap.get("startdate"));
                age = age.add(years).add((BigDecimal) dataMap.get("adjustlength"));
                timeMatchData = true;
                if (!"1".equals(dataMap.get("serviceagescheme")) && !StringUtils.isEmpty(dataMap.get("serviceagescheme"))) {
                    ageContinue = true;
                } else {
                    break; // 非累加方案，停止累加
                }
            }
        }
        // Zero results when relations exist but none started on or before the date.
        return age;
    }

    private static int compare(Map<String, Object> map0, Map<String, Object> map1) {
        // Orders later start dates first: map0 goes after map1 when it starts earlier. Example:
        // 2020 against 2010 returns -1, putting the 2020 relation first.
        return ((Date) map0.get("startdate")).before((Date) map1.get("startdate")) ? 1 : -1;
    }

    private QFilter[] getPersonFilters(Map<String, Object> requestMap) {
        // empnumber 按工号查询当前版本的人员
        if ("empnumber".equals(requestMap.get("sign"))) {
            // empnumber is matched against the person number on current, data-valid, finished
            // versions; ids are matched directly with only the finished-init filter, in any
            // version.
            return new QFilter[]{new QFilter("number", "in", requestMap.get("signList")), QFilterUtil.getCurrentQf(),
                    QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()};
        }
        return new QFilter[]{new QFilter("id", "in", requestMap.get("signList")), QFilterUtil.getInitStatusFinish()};
    }

    private Map<Object, BigDecimal> socialWorkAgeCalc(Map<String, Object> requestMap) {
        List<Long> employeeIds;
        Map<Long, Object> employeeIdWithReq = null;
        // Non-employee signs are first turned into employee ids with a reverse map back to the
        // request value; employee ids are used as given.
        if (!"employee".equals(requestMap.get("sign"))) {
            employeeIdWithReq = getEmployeeIdWithReqMap(requestMap);
            employeeIds = new ArrayList<>(employeeIdWithReq.keySet());
        } else {
            employeeIds = (List<Long>) requestMap.get("signList");
        }
        // No employees means an empty result.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return Maps.newHashMap();
        }
        Date dateReq = DateUtil.getDate(requestMap.get("dateTime"));
        // One hrpi_perserlen row per employee is expected: toMap has no merge function, so two
        // matching rows for one employee raise IllegalStateException.
        Map<Object, BigDecimal> personIdWithSocialWorkAge = Arrays
                .stream(RepositoryUtil.getDynamicObjectCollection("person,joinworktime,adjustworktime,adjustworkage,employee",
                        null, "hrpi_perserlen", new QFilter[]{new QFilter("employee", "in", employeeIds),
                                QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(), QFilterUtil.getStatusFilters(),
                                QFilterUtil.getInitStatusFinish()}, null))
                .collect(Collectors.toMap(dy -> dy.getLong("employee_id"), dy -> doCalcSocialWorkAge(dateReq, dy)));
        // Re-keys results from employee id to the caller's person id or number. Example: employee
        // 300 of person 12 with age 8.5 becomes {12: 8.5}.
        if (null != employeeIdWithReq) {
            Map<Object, BigDecimal> flushDataMap = Maps.newHashMapWithExpectedSize(employeeIdWithReq.size());
            Map<Long, Object> finalPersonIdWithReq = employeeIdWithReq;
            personIdWithSocialWorkAge.keySet().forEach(k -> {
                BigDecimal decimal = flushDataMap.put(finalPersonIdWithReq.get(k), personIdWithSocialWorkAge.get(k));
            });
            return flushDataMap;
        }
        return personIdWithSocialWorkAge;
    }

    private Map<Long, Object> getEmployeeIdWithReqMap(Map<String, Object> requestMap) {
        // Current, data-valid, status-filtered, finished relations matched on the sign column;
        // person requests also add the latest-record filter.
        QFilter qFilters = new QFilter((String) requestMap.get("sign"), "in", requestMap.get("signList"))
                .and(QFilterUtil.getCurrentQf())
                .and(QFilterUtil.getDataStatusFilter())
                .and(QFilterUtil.getStatusFilters())
                .and(QFilterUtil.getInitStatusFinish());
        if("person".equals(requestMap.get("sign"))) {
            qFilters.and(QFilterUtil.isLatestRecord());
        }
        // Keeps one relation per person. The merge prefers a latest-record row; between two latest
        // records the later start date wins. Example: latest rows starting 2018 and 2021 keep the
        // 2021 one; if the first row is not latest, the second is kept whatever its flag.
        Map<Long, DynamicObject> tmpMap = Arrays
                .stream(RepositoryUtil.getDynamicObjectCollection("person,startdate,empnumber,employee,islatestrecord",
                        null, "hrpi_empentrel", qFilters.toArray(), null)).collect(
                        Collectors.toMap(dy -> dy.getLong("person_id"), Function.identity(), (empentrel1, empentrel2) -> {
                            if (HRPIDynamicObjectUtil.booleanValueIsTrue(empentrel1.getString("islatestrecord"))) {
                                if (HRPIDynamicObjectUtil.booleanValueIsTrue(empentrel2.getString("islatestrecord"))) {
                                    Date startdate1 = empentrel1.getDate("startdate");
                                    Date startdate2 = empentrel2.getDate("startdate");
                                    return HRDateTimeUtils.dayAfter(startdate1, startdate2) ? empentrel1 : empentrel2;
                                }
                                return empentrel1;
                            }
                            return empentrel2;
                        }));
        // Inverts to employee id → request value: person_id for person requests, otherwise the
        // relation's empnumber.
        return tmpMap.values().stream().collect(Collectors.toMap(dy->dy.getLong("employee_id"), dy->dy.get("person".equals(requestMap.get("sign")) ? "person_id" : "empnumber")));
    }

    private BigDecimal doCalcSocialWorkAge(Date date, DynamicObject dynamicObject) {
        Date joinWorkTime = dynamicObject.getDate("joinworktime");
        // Without joinworktime the social age is 0, not null.
        if (null == joinWorkTime) {
            return new BigDecimal(0);
        }
        dynamicObject.getBigDecimal("adjustworktime");
        // Years from joinworktime to the requested date, plus adjustworkage counted as 0 when
        // null. Example: calcYearsDiff 10.2 and adjustworkage 1.5 give 11.7.
        BigDecimal years = DateUtil.calcYearsDiff(date, joinWorkTime);
        BigDecimal adjustWorkAge = dynamicObject.getBigDecimal("adjustworkage");
        if (null == adjustWorkAge) {
            adjustWorkAge = new BigDecimal(0);
        }
        return years.add(adjustWorkAge);
    }

    /**
     * 根据日期、员工 计算员工在开始日期到结束日期的累计服务时长、在本单位的累计服务时长
     *
     * @param requestMap employeeids  员工集合,必填
     *                   startdate  开始日期,必填
     *                   enddate  结束日期,必填
     *                   precision  精度,必填
     * @return map key:员工id value:socialWork 累计服务时长 + companyWork 在本单位的累计服务时长 + comSerCount 历史累计公司服务间隔
     */
    @Deprecated
    @Override
    public Map<String, Object> listPersonServiceLenByDateRange(Map<String, Object> requestMap) {
        LOGGER.info("listPersonServiceLenByDateRange start : {} ", requestMap);
        // paramValidator returns null when the request is valid and a failure map otherwise, so
        // null passes this check.
        Map<String, Object> validatorMap = paramValidator(requestMap);
        if(validatorMap != null && ! (boolean) validatorMap.get("success") ){
            return validatorMap;
        }
        List<Long> employeeIds = (List) requestMap.get("employeeids");
        Date startDate = (Date) requestMap.get("startdate");
        Date endDate = (Date) requestMap.get("enddate");
        // precision must be a Double; BigDecimal.valueOf converts it through its string form, so
        // 0.5 becomes exactly 0.5.
        BigDecimal precision = BigDecimal.valueOf((Double) requestMap.get("precision"));

        // 查询员工社会服务年限
        Map<Long, Map<String, Double>> empSocialWorkAgeMap = IHRPISerLenCalService.IHRPISERLENCALSERVICE.empSocialWorkAgeCal(employeeIds, startDate, endDate, precision);
        // 查询员工人员id
        Map<Long, Long> empIdPerIdMap = getEmpIdPerIdMapByEmpIds(employeeIds);
        // 查询当前人员标识
        Map<Long, Long> perIdPIDMap = getPerIdPIDMapByPerIds(empIdPerIdMap.values());
        // 根据员工id 找到人员标识
        Map<Long, Long> empIdPIDMap = empIdPerIdMap.keySet().stream().collect(Collectors.toMap(k -> k, k -> perIdPIDMap.get(empIdPerIdMap.get(k))));
        // 根据人员标识 找到所有的人员id
        Map<Long, Long> allPerIdPIDMap = getPerIdPIDMapByPIDs(perIdPIDMap.values());

        // 查询员工在本公司累计服务年限
        Map<Long, Map<String, Double>> empCompanyWorkAgeMap = IHRPISerLenCalService.IHRPISERLENCALSERVICE.empCompanyWorkAgeCal(employeeIds, startDate, endDate, precision, empIdPIDMap, allPerIdPIDMap);
        // 查询员工历史累计公司服务间隔
        Map<Long, Map<String, Double>> empComSerCountAgeMap = IHRPISerLenCalService.IHRPISERLENCALSERVICE.empComSerCountCal(employeeIds, startDate, endDate, precision, empIdPIDMap, allPerIdPIDMap);

        // LinkedHashMap keeps the order of employeeIds; a repeated id collapses to one entry, and
        // an employee missing from a calculation gets null for it.
        Map<Long, Map<String, Map<String, Double>>> resultMap = new LinkedHashMap<>(16);
        for (Long employeeId : employeeIds) {
            Map<String, Map<String, Double>> map = new HashMap<>(16);
            map.put("socialWork", empSocialWorkAgeMap.get(employeeId));
            map.put("companyWork", empCompanyWorkAgeMap.get(employeeId));
            map.put("comSerCount", empComSerCountAgeMap.get(employeeId));
            resultMap.put(employeeId, map);
        }

        return ResultBuilder.success(resultMap).get();
    }

    /**
     * 根据日期、员工 计算员工在开始日期到结束日期的累计服务时长、在本单位的累计服务时长(与listPersonServiceLenByDateRange区别是，新增处理优先读取自定义的计算方案)
     * 精度不为0.5时按1处理
     *
     * @param requestMap employeeids  员工集合,必填
     *                   startdate  开始日期,必填
     *                   enddate  结束日期,必填
     *                   precision  精度,必填
     * @return map key:员工id value:socialWork 累计服务时长 + companyWork 在本单位的累计服务时长 + comSerCount 历史累计公司服务间隔
     */
    @Override
    public Map<String, Object> listPersonServiceLenByDateRangeNew(Map<String, Object> requestMap) {
        LOGGER.info("listPersonServiceLenByDateRangeNew start : {} ", requestMap);
        Map<String, Object> validatorMap = paramValidator(requestMap);
        if(validatorMap != null && ! (boolean) validatorMap.get("success") ){
            return validatorMap;
        }
        List<Long> employeeIds = (List) requestMap.get("employeeids");
        Date startDate = (Date) requestMap.get("startdate");
        Date endDate = (Date) requestMap.get("enddate");
        BigDecimal precision = BigDecimal.valueOf((Double) requestMap.get("precision"));

        // Precision 0.5 is kept; any other value becomes 1. Example: 0.25 and 2.0 both run as 1.
        if (precision.compareTo(BigDecimal.valueOf(0.5)) != 0) {
            // 精度不是0.5时统一按1处理
            precision = new BigDecimal("1");
        }

        // 查询员工社会服务年限（优先读取自定义计算方案）
        Map<Long, Map<String, Double>> empSocialWorkAgeMap = new HashMap<>(16);
        // The DTO carries the empty result map; the extension point fills it when enabled, and the
        // map is read after the call.
        PersonSerLenDto personSerLenDto = new PersonSerLenDto(employeeIds, startDate, endDate, precision, empSocialWorkAgeMap);
        PersonSerLenExtUtil.empSocialWorkAgeCal(personSerLenDto);

        // When no extension is enabled, IHRPISERLENCALSERVICENEW computes the values and replaces
        // the map.
        if ( !personSerLenDto.isEnableExt()) {
            // 查询员工社会服务年限（hrpi-business层实现）
            empSocialWorkAgeMap = IHRPISerLenCalService.IHRPISERLENCALSERVICENEW.empSocialWorkAgeCal(employeeIds, startDate, endDate, precision);
        }

        // 查询员工人员id
        Map<Long, Long> empIdPerIdMap = getEmpIdPerIdMapByEmpIds(employeeIds);
        // 查询当前人员标识
        Map<Long, Long> perIdPIDMap = getPerIdPIDMapByPerIds(empIdPerIdMap.values());
        // 根据员工id 找到人员标识
        Map<Long, Long> empIdPIDMap = empIdPerIdMap.keySet().stream().collect(Collectors.toMap(k -> k, k -> perIdPIDMap.get(empIdPerIdMap.get(k))));
        // 根据人员标识 找到所有的人员id
        Map<Long, Long> allPerIdPIDMap = getPerIdPIDMapByPIDs(perIdPIDMap.values());

        // 查询员工在本公司累计服务年限(优先读取自定义计算方案)
        Map<Long, Map<String, Double>> empCompanyWorkAgeMap = new HashMap<>(16);
        // Company age and service interval follow the same extension-first order, each with its
        // own DTO and map, and both receive the employee-to-index and all-persons maps.
        PersonSerLenDto empCompanyWorkAgeDTO = new PersonSerLenDto(employeeIds, startDate, endDate, precision, empIdPIDMap, allPerIdPIDMap, empCompanyWorkAgeMap);
        PersonSerLenExtUtil.empCompanyWorkAgeCal(empCompanyWorkAgeDTO);

        if ( !empCompanyWorkAgeDTO.isEnableExt()) {
            // 查询员工在本公司累计服务年限(hrpi-business层实现)
            empCompanyWorkAgeMap = IHRPISerLenCalService.IHRPISERLENCALSERVICENEW.empCompanyWorkAgeCal(employeeIds, startDate, endDate, precision, empIdPIDMap, allPerIdPIDMap);
        }

        // 查询员工历史累计公司服务间隔(优先读取自定义计算方案)
        Map<Long, Map<String, Double>> empComSerCountAgeMap = new HashMap<>(16);
        PersonSerLenDto empComSerCountAgeDTO = new PersonSerLenDto(employeeIds, startDate, endDate, precision, empIdPIDMap, allPerIdPIDMap, empComSerCountAgeMap);
        PersonSerLenExtUtil.empComSerCountCal(empComSerCountAgeDTO);

        if ( !empComSerCountAgeDTO.isEnableExt()) {
            // 查询员工历史累计公司服务间隔(hrpi-business层实现)
            empComSerCountAgeMap = IHRPISerLenCalService.IHRPISERLENCALSERVICENEW.empComSerCountCal(employeeIds, startDate, endDate, precision, empIdPIDMap, allPerIdPIDMap);
        }

        // Results are assembled in employeeIds order, with null for an employee a calculation did
        // not return.
        Map<Long, Map<String, Map<String, Double>>> resultMap = new LinkedHashMap<>(16);
        for (Long employeeId : employeeIds) {
            Map<String, Map<String, Double>> map = new HashMap<>(16);
            map.put("socialWork", empSocialWorkAgeMap.get(employeeId));
            map.put("companyWork", empCompanyWorkAgeMap.get(employeeId));
            map.put("comSerCount", empComSerCountAgeMap.get(employeeId));
            resultMap.put(employeeId, map);
        }

        return ResultBuilder.success(resultMap).get();
    }

    /**
     * 查询服务年限新算法的生效日期
     */
    @Override
    public Map<String, Object> queryServiceLenNewCalcMethodEffectiveDate() {
        // Reads the effective date of the new service-length method from the development parameter
        // configuration.
        String effectivedate = IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("effectivedate_new_calcservicelength");
        LOGGER.info("effectivedate_new_calcservicelength value: {} ", effectivedate);
        Date eDate = null;
        // An empty value returns success with a null date; a value not in yyyy-MM-dd returns
        // failed with code "500".
        if (!StringUtils.isEmpty(effectivedate)) {
            try {
                eDate = HRDateTimeUtils.parseDate(effectivedate, "yyyy-MM-dd");
            } catch (Exception exception) {
                LOGGER.error("effectivedate:{} parseDate ex ： ", effectivedate, exception);
                return ResultBuilder
                        .failed("500", "effectivedate format exception").get();
            }
        }
        return ResultBuilder.success(eDate).get();
    }

    /**
     * 更新服务年限新算法的生效日期。
     */
    @Override
    public Map<String, Object> updateServiceLenNewCalcMethodEffectiveDate(Date effectDate) {

        // A null date fails before the configuration is touched.
        if (effectDate == null) {
            return ResultBuilder
                    .failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(), "date params must be required").get();
        }

        // 更新effectivedate_new_calcservicelength，注意格式为yyyy-MM-dd
        DynamicObject configObject = DevParamConfigRepository.loadConfigByBusinessKey("effectivedate_new_calcservicelength");
        // The configuration row must already exist; this method updates it and does not create it.
        if (configObject == null) {
            LOGGER.info("effectivedate_new_calcservicelength is empty");
            String msg = ResManager.loadKDString("【后台配置项编码】不存在，无法更新生效日期。", "EmployeeServiceImpl_10", "hrmp-hrpi-business");
            return ResultBuilder
                    .failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(), msg).get();
        }

        // Stored as yyyy-MM-dd, the format the query method parses back.
        String formatDateStr = HRDateTimeUtils.format(effectDate, "yyyy-MM-dd");
        configObject.set("businessvalue", formatDateStr);
        DevParamConfigRepository.updateDevParamConfig(new DynamicObject[]{configObject});
        LOGGER.info("effectivedate_new_calcservicelength update success,newValue:{}", formatDateStr);

        // 清空缓存
        IHRAppCache ihrAppCache = HRAppCache.get("hrpi:DevelopParamConfig");
        LOGGER.info("effectivedate_new_calcservicelength before_value:{}", ihrAppCache.get("effectivedate_new_calcservicelength", String.class));
        // Removes the cached value so later reads load the new one; the surrounding log lines
        // record the value before and after removal.
        ihrAppCache.remove("effectivedate_new_calcservicelength");
        LOGGER.info("effectivedate_new_calcservicelength after_value:{}", ihrAppCache.get("effectivedate_new_calcservicelength", String.class));

        return ResultBuilder.success(null).get();
    }

    // 根据员工id 找到人员id
    private Map<Long, Long> getEmpIdPerIdMapByEmpIds(Collection<Long> employeeIds) {
        // Employee id to person id in any version; rows come by primary id, so toMap needs no
        // merge function.
        Map<Long, Long> empIdPerIdMap = Arrays
                .stream(HRPIEmployeeRepository.employeeServiceHelper.query("id,person",
                        new QFilter[]{new QFilter("id", "in", employeeIds), QFilterUtil.getInitStatusFinish()}))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("person_id")));
        return empIdPerIdMap;
    }

    // 根据人员id 找到人员标识
    private Map<Long, Long> getPerIdPIDMapByPerIds(Collection<Long> personIds) {
        // Person id to personindexid, matched by id and finished-init status.
        Map<Long, Long> perIdPIDMap = Arrays
                .stream(HRPIPersonRepository.personServiceHelper.query("id,personindexid",
                        new QFilter[]{new QFilter("id", "in", personIds), QFilterUtil.getInitStatusFinish()}))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("personindexid")));
        return perIdPIDMap;
    }

    // 根据人员标识 找到所有的人员id
    private Map<Long, Long> getPerIdPIDMapByPIDs(Collection<Long> PIDs) {
        // Every current person under the given index ids, mapping each person id to its index id.
        Map<Long, Long> perIdPIDMap = Arrays
                .stream(HRPIPersonRepository.personServiceHelper.query("id,personindexid", new QFilter[]{new QFilter("personindexid", "in", PIDs), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()}))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("personindexid")));
        return perIdPIDMap;
    }

    /**
     * Returns null when the request is valid, or a ResultBuilder failure map; callers treat null
     * as valid.
     */
    private Map<String, Object> paramValidator(Map<String, Object> requestMap) {
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            // employeeids as a list capped at 10000 by validateListSize, startdate and enddate as
            // Date and precision as Double, all required.
            validator.validateReqMapNotNull()
                    .or(validator.validateMustInput("employeeids", "startdate", "enddate", "precision"))
                    .or(validator.validateArgType(ValidateHelper.isListType, "employeeids"))
                    .or(validator.validateArgType(ValidateHelper.isDateType, "startdate", "enddate"))
                    .or(validator.validateArgType(ValidateHelper.isDoubleType, "precision"))
                    .or(validator.validateListSize("employeeids", 10000))
                    .test(requestMap);
            if (errorSet.size() > 0) {
                return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
            Date startDate = (Date) requestMap.get("startdate");
            Date endDate = (Date) requestMap.get("enddate");
            // The start must not be after the end by day; a one-day range passes.
            if (startDate != null && endDate != null && HRDateTimeUtils.dayAfter(startDate, endDate)) {
                String msg = ResManager.loadKDString("开始日期必须早于或等于结束日期。", "EmployeeServiceImpl_9", "hrmp-hrpi-business");
                return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), msg).get();
            }
        } catch (Exception exception) {
            LOGGER.error("validate request param occur exception : ", exception);
            return ResultBuilder
                    .failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(),
                            String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(),
                                    exception.getMessage(), JSONObject.toJSONString(errorSet)))
                    .get();
        }
        return null;
    }


    @Override
    public Map<String, Object> listEmpJobRel(List<Long> employeeIds, QFilter customerFilter) {
        LOGGER.info("listEmpJobRel start : employeeIds: {} , customerFilter :{} ", employeeIds, customerFilter);
        try {

            // Rows of hrpi_empjobrel for the employees and the caller's filter, grouped by their
            // employee value, which the cast requires to be a Long.
            Map<Long, List<Map<String, Object>>> empIdWithObjs = DynamicTransformUtil.dynamicListToMap(Arrays.asList(
                    RepositoryUtil.getDynamicObjectCollection(Sets.newHashSet(), "hrpi_empjobrel",
                            new QFilter[]{new QFilter("employee", "in", employeeIds), customerFilter}))).stream()
                    .collect(Collectors.groupingBy(map -> (Long) map.get("employee")));
            if (CollectionUtils.isEmpty(empIdWithObjs) || CollectionUtils.isEmpty(empIdWithObjs.values())) {
                return ResultBuilder.success(Collections.emptyMap())
                        .addMsg("there is no data in the condition").get();
            }
            // Boids of all job-relation rows; change-record entries are matched against them
            // through idafter.
            Set<Long> aFidIds = empIdWithObjs.values().stream().flatMap(Collection::stream)
                    .map(map -> (Long) map.get("boid")).collect(Collectors.toSet());
            // Change-record entries for the hrpi_empjobrel entity whose idafter is one of those
            // boids.
            DynamicObject[] chgRecordEntries = new HRBaseServiceHelper("hpfs_chgrecordentry").query(
                    "chgrecord,chgentity,idafter,chgmode,flowtype",
                    new QFilter[]{new QFilter("chgentity", "=", "hrpi_empjobrel"), new QFilter("idafter", "in", aFidIds)});
            Map<Long, List<Map<String, Object>>> idAfterWithEntries = DynamicTransformUtil.dynamicListToMap(Arrays.asList(chgRecordEntries)).stream()
                    .collect(Collectors.groupingBy(map -> (Long) map.get("idafter")));
            // Header ids of the matched entries, each loaded once with action, category, rule,
            // status, bill and effect-time fields.
            Set<Long> chgRecordIds = idAfterWithEntries.values().stream().flatMap(Collection::stream).map(map -> (Long) map.get("chgrecord")).collect(Collectors.toSet());
            DynamicObject[] chgRecords = new HRBaseServiceHelper("hpfs_chgrecord").query(
                    "chgaction,chgcategory,chgrule,datastatus,billsource,billno,effecttime,bill",
                    new QFilter[]{new QFilter("id", "in", chgRecordIds)});
            Map<Long, Map<String, Object>> idWithObjs = DynamicTransformUtil.dynamicListToMap(Arrays.asList(chgRecords)).stream()
                    .collect(Collectors.toMap(map -> (Long) map.get("id"), map -> map));
            // Copies header fields into each entry map; header keys overwrite entry keys of the
            // same name.
            idAfterWithEntries.values().stream().flatMap(Collection::stream).forEach(map -> map.putAll(idWithObjs.get(map.get("chgrecord"))));
            // Job-relation rows with change entries gain a chgInfos list; rows without entries get
            // no such key.
            empIdWithObjs.values().stream().flatMap(Collection::stream).forEach(map -> {
                List<Map<String, Object>> tempList = idAfterWithEntries.get(map.get("boid"));
                Optional.ofNullable(tempList).ifPresent(list -> map.put("chgInfos", list));
            });
            return ResultBuilder.success(empIdWithObjs)
                    .get();
        } catch (Exception exception) {
            LOGGER.error("listEmpJobRel occur exception : ", exception);
            // An exception anywhere above returns PROCESS_ERROR with its message.
            return ResultBuilder.failed(ErrorCodeEnum.PROCESS_ERROR.getCode(), exception.getMessage()).get();
        }
    }

    @Override
    public Map<String, Object> listEmpJobRel(List<Long> employeeIds) {
        // Default filter: current version, data-valid and finished-init rows.
        return this.listEmpJobRel(employeeIds, QFilterUtil.getDataStatusFilter().and(QFilterUtil.getInitStatusFinish()).and(QFilterUtil.getCurrentQf()));
    }

    @Override
    public Map<String, Object> getEmpIdByEmpentrelNumbers(List<String> empentrelNumbers) {
        LOGGER.info("getEmpIdByEmpentrelNumbers start : empentrelNumbers: {}  ", empentrelNumbers);
        try {
            // One map per relation found, in repository order; numbers with no relation are absent
            // rather than mapped to null.
            List<Map<String,Object>> result = new ArrayList<>(empentrelNumbers.size());
            DynamicObject[] empEntrels = HRPIEmpEntrelRepository.getInstance().listDynByNumbers(empentrelNumbers);
            for (DynamicObject empEntrel : empEntrels) {
                Map<String,Object> empentrelNumberToEmpIdMap = new HashMap<>(16);
                empentrelNumberToEmpIdMap.put("empentrelNumber", empEntrel.getString("number"));
                // employee.id reads the id through the employee reference property.
                empentrelNumberToEmpIdMap.put("employeeId", empEntrel.getLong("employee.id"));
                result.add(empentrelNumberToEmpIdMap);
            }
            return ResultBuilder.success(result)
                    .get();
        } catch (Exception exception) {
            LOGGER.error("getEmpIdByEmpentrelNumbers occur exception : ", exception);
            return ResultBuilder.failed(ErrorCodeEnum.PROCESS_ERROR.getCode(), exception.getMessage()).get();
        }
    }
}
