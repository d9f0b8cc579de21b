/*
 * Runs batch hire, employment update, department assignment, person update and discard requests
 * over lists of request maps. Each save flow works the same way. Per-row checks append to a
 * "checkresultmsg" entry, and the rows without one are built into dynamic object collections by
 * the apply service. buildDatasByCollection wraps those collections into one parameter map that
 * the generic person service validates. removePersonDataAndBuildErrorMsg drops the objects tied to
 * rejected records, saveBatch persists the rest, and getResult merges row messages, validation and
 * save results into the answer. Thread-local maps carry ids and caches between these steps on the
 * calling thread, and addEmployee, saveEmpOrgrels and savePersonInfo remove the ones they work
 * with in finally blocks.
 */
package kd.hrmp.hrpi.business.application.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.i18n.api.model.TelephoneParseResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.IApplyApplication;
import kd.hrmp.hrpi.business.domian.repository.HBSSBaseDataRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.impl.HRPositionServiceImpl;
import kd.hrmp.hrpi.business.domian.service.openapi.ISyncSysUserService;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIPageConstants;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.generic.result.PersonGenericResult;

/**
 * @description  入转调离组织人员应用服务
 */
public class ApplyApplicationImpl implements IApplyApplication{

    private static final Log LOG = LogFactory.getLog(ApplyApplicationImpl.class);
    //实体标识 --> (数据ID --> personID)
    public static final ThreadLocal<HashMap<String,Object>> ID_MAP_TL = new ThreadLocal<>();

    /**
     * Holds the person ids to sync after savePersonInfo. savePersonInfo installs an empty set
     * before building the update objects, and syncToBosUser sends whatever the set holds after the
     * save. The finally block removes the set. Nothing in this class adds ids to it, so its
     * contents come from code that runs on the same thread in between.
     */
    public static final ThreadLocal<HashSet<Long>> PER_ID_List_TL = new ThreadLocal<>();

    // 组织人ID -> 暗岗位ID
    public static final ThreadLocal<HashMap<Long,Long>> DARK_POS_ID_List_TL = new ThreadLocal<>();

    //岗位任职经历缓存
    public static ThreadLocal<Map<Long,Map<String,Object>>> TL_POSJOBRELMAP = new ThreadLocal<>();

    //标准岗位任职经历缓存
    public static ThreadLocal<Map<Long,Map<String,Object>>> TL_STDPOSJOBRELMAP = new ThreadLocal<>();

    /**
     * Request key for the person id of a former employee. When it is set and checkcreateperson is
     * false, addEmployee processes the row under this id instead of the sent person.
     */
    private final String OLD_PERSON_FIELD = "oldperson";

    private final String SUFFIX_R = "-R";

    private final String PERSON_ID_MAP = "personIdMap";

    @Override
    public Map<String, Object> addEmployee(List<Map<String, Object>> employeeListInfo) {
        // A null caller keeps the "common" caller that buildDatasByCollection puts into the save
        // parameter.
        return addEmployee(employeeListInfo,null);
    }

    /**
     * Creates employees in one batch, and the order of steps matters. setCheckCreatePerson must
     * run before checkCreatePersonFlag unboxes the flag. The person swap happens before the
     * checks, so every later lookup by "person" uses the former person id. The number,
     * person-reuse and old-number checks run before initParam. initEmpPosParam needs the
     * labrelstatusprd that initParam writes. Rows that pick up a checkresultmsg are skipped by
     * createEmployee but still reported by getResult.
     */
    @Override
    public Map<String, Object> addEmployee(List<Map<String, Object>> employeeListInfo, String caller) {

        LOG.info("ApplyApplicationImpl.addEmployee:{}",employeeListInfo);

        // An empty or null list returns a failed result before anything is queried or any
        // thread-local is set.
        if(employeeListInfo == null || employeeListInfo.isEmpty()){
            return PersonGenericResult.create().message(ResManager.loadKDString("参数不能为空", "ApplyApplicationImpl_0", "hrmp-hrpi-business")).fail().buildResult();
        }

        List<Object> numberList = new ArrayList<>(employeeListInfo.size());
        // Collects the distinct laborrelstatus ids of the batch so initParam can resolve all their
        // status periods with one query.
        Set<Long> labStatusSet = Sets.newHashSetWithExpectedSize(employeeListInfo.size());
        //前工号人员ID集合
        Set<Long> oldPersonIdSet = Sets.newHashSetWithExpectedSize(employeeListInfo.size());
        //key为oldperson value为传入的person
        Map<Long,Long> personMap = Maps.newHashMapWithExpectedSize(employeeListInfo.size());

        employeeListInfo.forEach(item -> {
            //先对checkcreateperson赋值
            setCheckCreatePerson(item);
            Long oldPerson  = (Long) item.get(OLD_PERSON_FIELD);

            //人员默认在自然人信息库创建信息 根据checkcreateperson判断是否要往库里插入数据
            if(checkCreatePersonFlag(item)){
                // A row that reuses a former person and does not ask to create one is processed
                // under the old person id from here on: checks, id maps and the reported
                // newPersonId all use it.
                personMap.put(oldPerson, (Long) item.get("person"));
                item.put("person", oldPerson);
            }
            Object numberObj = item.get("number");

            // Each check appends "message;" to this builder. wrapParamAndValidateResult stores the
            // text as checkresultmsg only when it is non-empty, so a row with no problems carries
            // no such key.
            StringBuilder validateMsg = new StringBuilder();
            checkCommonParam(validateMsg,item);
            checkCommonParamForAdd(validateMsg,item);
            checkBaseInfo(validateMsg,item);
            // Runs even for rows that failed the checks. Every row then has a baseinfo map holding
            // person, name and number, which later steps read without null checks.
            wrapParamAndValidateResult(item,validateMsg,labStatusSet);

            // Numbers are collected for every row, nulls included, so checkNumber looks up the
            // batch as sent.
            numberList.add(numberObj);
            // Set.add returns false for a repeat. The first row with a given oldperson passes, and
            // each later row with the same oldperson is flagged.
            if(Objects.nonNull(oldPerson) && !oldPersonIdSet.add(oldPerson)){
                String errorMsg = ResManager.loadKDString("同批次数据不允许有相同的oldperson。", "ApplyApplicationImpl_31", "hrmp-hrpi-business");
                wrapParamValidate(item,errorMsg);
            }
        });

        // 验证工号已存在或者不存在
        checkNumber("exits", numberList, employeeListInfo);

        //预处理person存在数据
        preDealWithPersonIDAlreadyExist(employeeListInfo);

        //校验传入的前工号在系统中是否存在
        fillCommonParamByOldNumber(employeeListInfo);

        // oldPersonIdSet drives the lookup of former employments. The function picks baseinfo as
        // the map to enrich, because add requests keep their employment fields inside baseinfo,
        // while saveEmpentrels passes the row itself.
        initParam(employeeListInfo,labStatusSet,oldPersonIdSet,(Map<String, Object> item) -> {
            return (Map<String, Object>) item.get("baseinfo");
        });
        // Must come after initParam, which writes the labrelstatusprd that this step reads from
        // baseinfo.
        initEmpPosParam(employeeListInfo);

        try {
            // createEmployee turns any build failure into a KDBizException with a fixed text,
            // which the catch below returns as an exception result.
            Map<String, DynamicObjectCollection> dys = createEmployee(employeeListInfo);
            // Each entity collection becomes one data entry. Values come from a HashMap, so the
            // entry order does not follow the creation order.
            Map<String, Object> param = buildDatasByCollection(new ArrayList(dys.values()));
            //赋值参数
            Optional.ofNullable(caller).ifPresent(call -> param.put("caller", call));
            Map<String, Object> validateResult = HRPIServiceFactory.personGenericService.validate(param);
            //构建错误消息
            removePersonDataAndBuildErrorMsg(param,employeeListInfo,validateResult,"person",
                    entityName-> "hrpi_person".equals(entityName));
            // Saves the parameter after the objects of rejected persons were removed from its
            // collections, so one bad row does not block the others.
            Map<String, Object> personSaveInfo = HRPIServiceFactory.personGenericService.saveBatch(param);
            Map<String, Object> result = getResult(employeeListInfo, validateResult, personSaveInfo);
            //维护成功集合
            wrapSuccessIdSet(employeeListInfo,personSaveInfo,result);
            // Runs after getResult, so the resultFourPerson list is added to the same response
            // map.
            addResultFourPersonInfo(result,employeeListInfo,personMap);
            return result;

        } catch (Exception ex) {
            LOG.error("addEmployee error",ex);
            // Any exception from building, validating or saving is returned as an exception result
            // with its message instead of being thrown to the caller.
            return PersonGenericResult.exception(ex.getMessage());
        } finally {
            // Cleared on every exit path from the try, so ids of this batch never reach the error
            // mapping of a later call on this thread.
            ID_MAP_TL.remove();
        }
    }

    /**
     * Builds one entry per row that ended without a checkresultmsg, giving old and new ids for
     * person, employee, company employee and department employee. Rows rejected by the validator
     * received a message in removePersonDataAndBuildErrorMsg and are left out as well. Only the
     * person ids can differ between old and new. Employee, cmpemp and depemp are reported twice
     * with the same baseinfo value.
     */
    private void addResultFourPersonInfo(Map<String, Object> result,List<Map<String, Object>> employeeListInfo,
                                         Map<Long,Long> personMap){
        List<Map<String,Object>> resultFourPeopleList = Lists.newArrayListWithCapacity(employeeListInfo.size());
        employeeListInfo.stream()
                .filter(item->!item.containsKey("checkresultmsg"))
                .forEach(item->{
                    Map<String, Object> baseInfo = (Map<String, Object>) item.get("baseinfo");
                    Long employeeId = (Long) baseInfo.get("employee");
                    Long depEmpId = (Long) baseInfo.get("depemp");
                    Long cmpEmpId = (Long) baseInfo.get("cmpemp");
                    Long personId = (Long) item.get("person");
                    Long infoPersonId = personMap.get(personId);
                    Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
                    // personMap is keyed by the former person id, which the row now holds. For
                    // person 5 sent with oldperson 9, the row's person is 9, the lookup gives 5,
                    // and the entry reports old 5 and new 9. A row without a swap finds no entry
                    // and reports its person twice.
                    map.put("oldPersonId",infoPersonId==null ? personId : infoPersonId);
                    map.put("newPersonId",personId);
                    map.put("oldEmpId",employeeId);
                    map.put("newEmpId",employeeId);
                    map.put("oldCmpEmpId",cmpEmpId);
                    map.put("newCmpEmpId",cmpEmpId);
                    map.put("oldDepEmpId",depEmpId);
                    map.put("newDepEmpId",depEmpId);
                    resultFourPeopleList.add(map);
                });
        result.put("resultFourPerson",resultFourPeopleList);
    }

    /**
     * Copies checkcreateperson from pernontsprop to the top level of the row. Only a Boolean value
     * is taken: a missing pernontsprop or a non-Boolean value gives false. This way the key is a
     * Boolean on every row by the time checkCreatePersonFlag unboxes it.
     */
    private void setCheckCreatePerson(Map<String, Object> item){
        Boolean flag = Boolean.FALSE;
        Map<String, Object> personMap = (Map<String, Object>) item.get("pernontsprop");
        if(personMap == null){
            item.put("checkcreateperson",flag);
            return;
        }
        Object obj = personMap.get("checkcreateperson");
        if(obj instanceof Boolean){
            flag = (Boolean) obj;
        }
        item.put("checkcreateperson",flag);
    }

    /**
     * True when the row names an oldperson and does not ask for a new person, that is, when the
     * row is built on an existing person record.
     */
    private boolean checkCreatePersonFlag(Map<String, Object> map){
        return    (Objects.nonNull(map.get(OLD_PERSON_FIELD)) && !(Boolean) map.get("checkcreateperson"));
    }

    /**
     * For rows built on an existing person, flags persons repeated in the batch and loads the
     * stored person and its four attached records. It puts them on the row under their entity
     * names so the create step can reuse them. It also rejects persons that already have an
     * employment in progress. Rows whose person exists get samePersonId true, a replaced
     * oldempnumber and fields copied from the current employment record. Rows whose person does
     * not exist get the mismatch message.
     */
    private void preDealWithPersonIDAlreadyExist(List<Map<String, Object>> employeeListInfo){

        //处理批次存在重复的personID的数据
        List<Long> personIDs = employeeListInfo.stream().filter(
                map -> checkCreatePersonFlag(map)
        ).map(map -> (Long) map.get("person")).collect(Collectors.toList());
        // Counts each id in the whole list. For example, [7, 7, 8] gives [7], and every row with
        // person 7 is flagged.
        List<Long> repeatPersonIds = personIDs.stream()
                .filter(e -> Collections.frequency(personIDs, e) > 1)
                .distinct()
                .collect(Collectors.toList());

        employeeListInfo.forEach(
                map -> {
                    if (repeatPersonIds.contains(map.get("person"))) {
                        String resultMsg = Objects.nonNull(map.get("checkresultmsg")) ? (String) map.get("checkresultmsg") : "";
                        map.put("checkresultmsg", String.join(";", resultMsg,
                                ResManager.loadKDString("同一批次中存在重复的person。", "ApplyApplicationImpl_32", "hrmp-hrpi-business")));
                    }
                }
        );
        // Repeated ids are dropped from the query, so their rows find no stored person below and
        // also receive the mismatch message.
        personIDs.removeIf(repeatPersonIds::contains);

        // After the removal personIDs has no duplicates, so the map keys come from distinct ids.
        Map<Long, DynamicObject> existPersonWithDy = Arrays.stream(HRPIPersonRepository.listDataOfAllProperties(personIDs))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        // When none of the ids exists, no row gets a samePersonId key. fillCommonParamByOldNumber
        // treats a missing key like false.
        if (MapUtils.isEmpty(existPersonWithDy)) {
            LOG.info("there is no one data that database contains the personId");
            return;
        }
        // Maps each stored person to whether it has an employment in progress. A TRUE value blocks
        // reuse of that person.
        Map<Long, Boolean> checkMap = HRPIServiceFactory.employeeService.checkEmployeeStatus(new ArrayList<>(existPersonWithDy.keySet()),"person");

        // Reads the current, valid employment record of each stored person, keyed by person. The
        // toMap has no merge function, so it expects at most one record per person after
        // fixIfRepeatNumber.
        Map<Long,DynamicObject> personIdWithEmpEntRel = Arrays.stream(HRPIEmployeeRepository.fixIfRepeatNumber(HRPIEmployeeRepository.empentrelServiceHelper.query("person.id,empnumber,startdate,employee,firststartdate,oldempnumber,inheritnumber", new QFilter[]{
                new QFilter("person", "in", existPersonWithDy.keySet()),
                QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter()
        }))).collect(Collectors.toMap(dy -> dy.getLong("person.id"), dy -> dy));

        // The attached records use a merge that keeps the first record per person, so a second
        // record for the same person is ignored.
        Map<Long, DynamicObject> personIdWithPert = Arrays.stream(HRPIPersonRepository.listDataOfAllProperties(existPersonWithDy.keySet(),"hrpi_pertsprop"))
                .collect(Collectors.toMap(dy -> dy.getLong("person.id"), dy -> dy,(k1, k2) -> k1));

        Map<Long, DynamicObject> personIdWithRegion = Arrays.stream(HRPIPersonRepository.listDataOfAllProperties(existPersonWithDy.keySet(),"hrpi_perregion"))
                .collect(Collectors.toMap(dy -> dy.getLong("person.id"), dy -> dy,(k1, k2) -> k1));

        Map<Long, DynamicObject> personIdWithContact = Arrays.stream(HRPIPersonRepository.listDataOfAllProperties(existPersonWithDy.keySet(),"hrpi_percontact"))
                .collect(Collectors.toMap(dy -> dy.getLong("person.id"), dy -> dy,(k1, k2) -> k1));

        Map<Long, DynamicObject> personIdWithNon = Arrays.stream(HRPIPersonRepository.listDataOfAllProperties(existPersonWithDy.keySet(),"hrpi_pernontsprop"))
                .collect(Collectors.toMap(dy -> dy.getLong("person.id"), dy -> dy,(k1, k2) -> k1));

        employeeListInfo.stream().filter(map -> checkCreatePersonFlag(map)).forEach(map -> {
            // A stored person with an employment in progress gets the message. Any other row
            // receives the stored person object, which is null when the person does not exist.
            if(Boolean.TRUE.equals(checkMap.get(map.get("person")))){
                String resultMsg = Objects.nonNull(map.get("checkresultmsg")) ? (String) map.get("checkresultmsg") : "";
                map.put("checkresultmsg", String.join(";", resultMsg,
                        ResManager.loadKDString("该personID在系统中已有“用工进行中”的员工。", "ApplyApplicationImpl_35", "hrmp-hrpi-business")));
            }else{
                map.put("hrpi_person", existPersonWithDy.get(map.get("person")));
            }

            // Set from existence alone, independent of the in-progress check above.
            map.put("samePersonId",null!=existPersonWithDy.get(map.get("person")));

            Map baseInfo = (Map) map.get("baseinfo");
            String oldEmpNumber = (String) baseInfo.get("oldempnumber");
            // For a stored person, the caller's oldempnumber is replaced by the person's number.
            // fillCommonParam then overwrites preemployee, oldempnumber, firststartdate, mid and
            // personindexid from the current employment record, when one was found.
            if((Boolean) map.get("samePersonId")){
                baseInfo.put("oldempnumber",existPersonWithDy.get(map.get("person")).getString("number"));
                fillCommonParam(baseInfo,personIdWithEmpEntRel.get(map.get("person")));
            } else if(existPersonWithDy.get(map.get("person")) == null
                    || !oldEmpNumber.equals(existPersonWithDy.get(map.get("person")).getString("number"))){
                // Reached when the person is not stored, or when it is stored but not matched by
                // the first branch. This appends the mismatch message between the stored number
                // and the sent oldempnumber.
                String resultMsg = Objects.nonNull(map.get("checkresultmsg")) ? (String) map.get("checkresultmsg") : "";
                map.put("checkresultmsg", String.join(";", resultMsg,
                        ResManager.loadKDString("该数据传入系统中已存在的自然人ID,且该自然人ID对应的工号与传入的oldempnumber不一致。",
                                "ApplyApplicationImpl_34", "hrmp-hrpi-business")));
            }
            // The attached records are placed on the row even when null, keyed by the entity names
            // the builders use.
            map.put("hrpi_pertsprop",personIdWithPert.get(map.get("person")));
            map.put("hrpi_perregion",personIdWithRegion.get(map.get("person")));
            map.put("hrpi_percontact",personIdWithContact.get(map.get("person")));
            map.put("hrpi_pernontsprop",personIdWithNon.get(map.get("person")));
        } );
    }

    /**
     * Adds the baseinfo oldempnumber to the list when it is a non-empty String; other values are
     * ignored. addEmployee runs wrapParamAndValidateResult first, and that step gives every row a
     * baseinfo map.
     */
    private void  addOldNumber(List<String> oldNumberList,Map<String,Object> map){
        Object baseInfo = map.get("baseinfo");

        if(baseInfo instanceof Map){
            Object oldNumber = ((Map<?, ?>) baseInfo).get("oldempnumber");
            String oldNumberStr = null;

            if(oldNumber instanceof String){
                oldNumberStr = (String) oldNumber;
            }

            if(!HRStringUtils.isEmpty(oldNumberStr)){
                oldNumberList.add(oldNumberStr);
            }
        } else{
            throw new IllegalArgumentException("Expected a Map for baseInfo, but got: " + baseInfo);
        }
    }

    /**
     * Checks that each former employee number sent in baseinfo exists as an employment record.
     * Numbers are gathered only from rows without samePersonId true, because
     * preDealWithPersonIDAlreadyExist already replaced the oldempnumber of those rows with the
     * stored number. It fills no fields; it only appends a message to rows whose number has no
     * record.
     */
    private void fillCommonParamByOldNumber(List<Map<String, Object>> employeeListInfo){

        List<String> oldNumberList = new ArrayList<>();

         employeeListInfo.stream().filter(
                map -> ((Boolean) map.get("samePersonId") == null) || !(Boolean) map.get("samePersonId")
        ).forEach(map-> {
            addOldNumber(oldNumberList,map);
        });

        // When no row sent an old number, nothing is queried and no row is flagged.
        if(!CollectionUtils.isEmpty(oldNumberList)){

            // Maps each employment number to its record. toMap without a merge needs the numbers
            // to be unique after fixIfRepeatNumber.
            Map<String, DynamicObject> numberWithDy = Arrays.stream(HRPIEmployeeRepository.fixIfRepeatNumber(HRPIEmployeeRepository.listEmpEntByNumbers(String.join(",",
                            "id","employee","person_id","empnumber","employee_id","laborreltype","startdate","preemployee",
                            "oldempnumber","firststartdate","mid","person"),
                            oldNumberList)))
                    .collect(Collectors.toMap(dy -> dy.getString("empnumber"), dy -> dy));

            employeeListInfo.forEach(map->{

                Map baseInfo = (Map) map.get("baseinfo");
                String oldEmpNumber = (String) baseInfo.get("oldempnumber");

                // A blank oldempnumber is never flagged; only a non-blank number missing from the
                // query result is.
                if(!StringUtil.isEmpty(oldEmpNumber) && !numberWithDy.containsKey(oldEmpNumber)){
                    String resultMsg = Objects.nonNull(map.get("checkresultmsg")) ? (String) map.get("checkresultmsg") : "";
                    map.put("checkresultmsg", String.join(";", resultMsg,
                            ResManager.loadKDString("传入的前工号在系统中不存在，请检查输入数据。",
                                    "ApplyApplicationImpl_36", "hrmp-hrpi-business")));
                }
            });
        }
    }

    /**
     * Collects, from the save response, the person, employee, company employee and department
     * employee ids of every new position relation object (hrpi_empposorgrel). It stores them as
     * four sets under result.successInfo. When the response has no version-change data,
     * successInfo is not set.
     */
    private void wrapSuccessIdSet(List<Map<String, Object>> employeeListInfo,Map<String, Object> personSaveInfo,Map<String, Object> result){

        List<HashMap<String,Object>> versionChange = transferVersionChangeData(personSaveInfo);
        if(versionChange == null || versionChange.isEmpty()){
            return;
        }
        Set<Long> personSet =  Sets.newHashSetWithExpectedSize(employeeListInfo.size());
        Set<Long> employeeSet =  Sets.newHashSetWithExpectedSize(employeeListInfo.size());
        Set<Long> cmpempSet =  Sets.newHashSetWithExpectedSize(employeeListInfo.size());
        Set<Long> depempSet =  Sets.newHashSetWithExpectedSize(employeeListInfo.size());

        versionChange.stream().filter(
                item->"hrpi_empposorgrel".equals(item.get("entitynumber"))
        ).map(
                item->(DynamicObject [])item.get("newDynamicObjects")
        ).flatMap(
                Arrays::stream
        ).forEach(item->{
            personSet.add((Long) item.get("person_id"));
            employeeSet.add((Long) item.get("employee_id"));
            cmpempSet.add((Long) item.get("cmpemp_id"));
            depempSet.add((Long) item.get("depemp_id"));
        } );
        Map<String, Object> successIdResult = new HashMap<>();

        successIdResult.put("person_id",personSet);
        successIdResult.put("employee_id",employeeSet);
        successIdResult.put("cmpemp_id",cmpempSet);
        successIdResult.put("depemp_id",depempSet);

        result.put("successInfo",successIdResult);
    }

    /**
     * Collects one kind of id from every new object of the listed entities in the save response.
     * It stores the ids as the only key of successInfo and returns them. The main entity, named
     * "hrpi_" plus the part of idField before the first underscore, reports its boid; every other
     * listed entity reports its idField value. For example, idField "depemp_id" makes hrpi_depemp
     * report boid and hrpi_empposorgrel report depemp_id.
     */
    private Set<Long> wrapSuccessIdSetForSingle(List<Map<String, Object>> employeeListInfo,Map<String, Object> personSaveInfo,
                                         Map<String, Object> result,String idField,List<String> entitys){

        List<HashMap<String,Object>> versionChange = transferVersionChangeData(personSaveInfo);
        // For example, "person_id" splits into "person" and becomes "hrpi_person", the entity
        // whose boid is the person id.
        String specialEntity = String.join("_","hrpi",idField.split("_")[0]);
        if(versionChange == null || versionChange.isEmpty()){
            // Without version-change data, an empty set is returned and successInfo is not set.
            return new HashSet<>();
        }
        Set<Long> idSet =  Sets.newHashSetWithExpectedSize(employeeListInfo.size());

        versionChange.stream().map(
                item->(DynamicObject [])item.get("newDynamicObjects")
        ).flatMap(
                Arrays::stream
        ).filter(
                item-> entitys.contains(item.getDynamicObjectType().getName())
        ).forEach(item->{
            String entityNumber = item.getDynamicObjectType().getName();
            Long id = entityNumber.equals(specialEntity) ? (Long) item.get("boid") : (Long) item.get(idField);
            idSet.add(id);
        });


        Map<String, Object> successIdResult = new HashMap<>();
        successIdResult.put(idField,idSet);
        result.put("successInfo",successIdResult);
        return idSet;
    }
    /**
     * Walks data[0].data.versionChangeRespDataList of a save response. A missing or empty data
     * list, or any missing level, gives null. Only the first data entry is read.
     */
    private List<HashMap<String,Object>> transferVersionChangeData(Map<String, Object> personSaveInfo) {

        return Optional.ofNullable((List<Map<String, Object>>)personSaveInfo.get("data"))
                .filter(value->value.size()>0)
                .map(value -> value.get(0))
                .map(value -> (Map<String, Object>) value.get("data"))
                .map(value -> (List<HashMap<String, Object>>) value.get("versionChangeRespDataList"))
                .orElse(null);
    }

    /**
     * Shared by the add and update flows: both require person and number on the top level of the
     * row.
     */
    private void checkCommonParam(StringBuilder validateMsg,Map<String, Object> item){
        Object personObj = item.get("person");
        Object numberObj = item.get("number");
        if(null==personObj){
            validateMsg.append(ResManager.loadKDString("person不能为空。", "ApplyApplicationImpl_1", "hrmp-hrpi-business")).append(';');
        }

        if(null==numberObj){
            validateMsg.append(ResManager.loadKDString("工号不能为空", "ApplyApplicationImpl_3", "hrmp-hrpi-business")).append(';');
        }
    }

    /**
     * Add-only checks: name, gender inside pernontsprop, phone presence and format, and a
     * non-empty pernontsprop. A missing pernontsprop or gender becomes 0L, so an absent gender and
     * an explicit 0 are reported the same way.
     */
    private void checkCommonParamForAdd(StringBuilder validateMsg,Map<String, Object> item){

        Object nameObj = item.get("name");
        Object phoneObj = item.get("phone");
        Long gender = (Long)Optional.ofNullable((Map<String, Object>) item.get("pernontsprop"))
                .map(tmp -> tmp.get("gender"))
                .orElse(0L);
        if(null==nameObj){
            validateMsg.append(ResManager.loadKDString("姓名不能为空", "ApplyApplicationImpl_2", "hrmp-hrpi-business")).append(';');
        }
        if(gender.equals(0L)){
            validateMsg.append(ResManager.loadKDString("性别不能为空", "ApplyApplicationImpl_22", "hrmp-hrpi-business")).append(';');
        }

        if(null==phoneObj){
            validateMsg.append(ResManager.loadKDString("手机号码不能为空。", "ApplyApplicationImpl_4", "hrmp-hrpi-business")).append(';');
        } else{
            // validatePhone returns null when the phone is valid. Any returned text counts as
            // invalid, but the fixed format message is appended instead of that text.
            String validataPhone = validatePhone((String)phoneObj);
            if(null != validataPhone){
                validateMsg.append(ResManager.loadKDString("手机号码格式不正确，请修改。", "ApplyApplicationImpl_5", "hrmp-hrpi-business")).append(';');
            }
        }

        Map<String, Object> nonProp = (Map<String, Object>) item.get("pernontsprop");
        if(nonProp == null || nonProp.isEmpty()){
            validateMsg.append(ResManager.loadKDString("非时序性信息不能为空。", "ApplyApplicationImpl_7", "hrmp-hrpi-business")).append(';');
        }
    }

    /**
     * Update requests may omit the phone; only a phone that is sent is format-checked.
     */
    private void checkCommonParamForUpdate(StringBuilder validateMsg,Map<String, Object> item){

        Object phoneObj = item.get("phone");

        if(Objects.nonNull(phoneObj)){
            String validataPhone = validatePhone((String)phoneObj);
            if(null != validataPhone){
                validateMsg.append(ResManager.loadKDString("手机号码格式不正确，请修改。", "ApplyApplicationImpl_5", "hrmp-hrpi-business")).append(';');
            }
        }
    }

    /**
     * The add flow passes a set here to gather laborrelstatus ids; this overload passes null, so
     * nothing is gathered.
     */
    private void wrapParamAndValidateResult(Map<String, Object> item,StringBuilder validateMsg){
        wrapParamAndValidateResult(item,validateMsg,null);
    }

    /**
     * Moves top-level fields into the nested maps the builders read. The phone goes into
     * percontact; person, name and number go into baseinfo. Either map is created when it is
     * absent or empty. The collected message is stored last, overwriting any checkresultmsg the
     * row already had.
     */
    private void wrapParamAndValidateResult(Map<String, Object> item,StringBuilder validateMsg, Set<Long> labStatusSet){
        Object personObj = item.get("person");
        Object nameObj = item.get("name");
        Object numberObj = item.get("number");
        Object phone = item.get("phone");

        Map<String,Object> perContract;
        //手机号放入联系方式percontact
        if(CollectionUtils.isEmpty(perContract = (Map<String,Object>) item.get("percontact")) && phone != null){
            perContract = new HashMap<>(16);
            item.put("percontact",perContract);
        }
        if(Objects.nonNull(phone)){
            perContract.put("phone",phone);
        }

        Map<String,Object> baseInfo;
        if(CollectionUtils.isEmpty(baseInfo = (Map<String, Object>) item.get("baseinfo"))){
            baseInfo = new HashMap<>();
            item.put("baseinfo",baseInfo);
        }
        // The status is gathered even for rows that failed the checks, so initParam resolves it
        // for every row.
        Long labStatus = (Long) baseInfo.get("laborrelstatus");
        if(labStatusSet != null && labStatus != null){
            labStatusSet.add(labStatus);
        }

        // person and number are always overwritten, even with null. name is copied only when sent,
        // so a row without a name keeps the name already in baseinfo.
        baseInfo.put("person",personObj);

        if(Objects.nonNull(nameObj)){
            baseInfo.put("name",nameObj);
        }
        baseInfo.put("number",numberObj);

        if(!validateMsg.toString().isEmpty()){
            item.put("checkresultmsg",validateMsg.toString());
        }
    }

    /**
     * Requires baseinfo to have a start date that DateUtil.compareDate does not place after now,
     * ids for employee, depemp and cmpemp, and a valid position relation list. Without baseinfo
     * only the baseinfo message is added, and the nested checks are skipped.
     */
    private void checkBaseInfo(StringBuilder validateMsg, Map<String,Object> item){

        Map<String,Object> baseInfo = (Map<String, Object>) item.get("baseinfo");
        if (baseInfo == null || baseInfo.isEmpty()) {
            validateMsg.append(ResManager.loadKDString("“baseinfo基本信息”不能为空。",
                    "ApplyApplicationImpl_6", "hrmp-hrpi-business")).append(';');
        } else {
            Date startDate = (Date) baseInfo.get("startdate");
            if (Objects.isNull(startDate)) {
                validateMsg.append(ResManager.loadKDString("请填写用工开始日期。", "ApplyApplicationImpl_15", "hrmp-hrpi-business")).append(';');
            } else if (DateUtil.compareDate(startDate, new Date()) > 0) {
                validateMsg.append(ResManager.loadKDString("用工开始日期不能使用未来日期。", "ApplyApplicationImpl_25", "hrmp-hrpi-business")).append(';');
            }
            Long employee = (Long) baseInfo.get("employee");
            if (Objects.isNull(employee)) {
                validateMsg.append(ResManager.loadKDString("“employee”不能为空。",
                        "ApplyApplicationImpl_19", "hrmp-hrpi-business")).append(';');
            }
            Long depemp = (Long) baseInfo.get("depemp");
            if (Objects.isNull(depemp)) {
                validateMsg.append(ResManager.loadKDString("“depemp”不能为空。",
                        "ApplyApplicationImpl_20", "hrmp-hrpi-business")).append(';');
            }
            Long cepemp = (Long) baseInfo.get("cmpemp");
            if (Objects.isNull(cepemp)) {
                validateMsg.append(ResManager.loadKDString("“cmpemp”不能为空。",
                        "ApplyApplicationImpl_21", "hrmp-hrpi-business")).append(';');
            }
            // 校验empposorgrels
            checkEmpPosOrgRels(validateMsg,baseInfo);
        }
    }

    /**
     * 校验empposorgrels
     */
    private void checkEmpPosOrgRels(StringBuilder validateMsg, Map<String,Object> item){
        // More than one entry is reported, but only the first entry's start date and isprimary are
        // checked. isprimary must be Boolean.TRUE; null and false both fail.
        List<Map<String, Object>> empPosOrgRels = (List<Map<String, Object>>) item.get("empposorgrels");
        if(CollectionUtils.isEmpty(empPosOrgRels)){
            validateMsg.append(ResManager.loadKDString("“empposorgrels”信息不能为空。",
                    "ApplyApplicationImpl_17", "hrmp-hrpi-business")).append(';');
        }else {
            if(empPosOrgRels.size()>1){
                validateMsg.append(ResManager.loadKDString("empposorgrels信息块只能录入一段当前主任职经历。",
                        "ApplyApplicationImpl_16", "hrmp-hrpi-business")).append(';');
            }
            Date startDate = (Date) empPosOrgRels.get(0).get("startdate");
            if(Objects.isNull(startDate)){
                validateMsg.append(ResManager.loadKDString("请填写任职开始日期。",
                        "ApplyApplicationImpl_18", "hrmp-hrpi-business")).append(';');
            }else if (DateUtil.compareDate(startDate, new Date()) > 0) {
                validateMsg.append(ResManager.loadKDString("任职开始日期不能使用未来日期。", "ApplyApplicationImpl_26", "hrmp-hrpi-business")).append(';');
            }
            Boolean isPrimary = (Boolean) empPosOrgRels.get(0).get("isprimary");
            if(!Boolean.TRUE.equals(isPrimary)){
                validateMsg.append(ResManager.loadKDString("创建员工的任职经历必须为主任职经历。",
                        "ApplyApplicationImpl_27", "hrmp-hrpi-business")).append(';');
            }
        }
    }

    /**
     * 校验手机号码
     * @param phoneDy   手机号
     * @return          校验失败时的错误信息，校验通过返回null
     */
    private String validatePhone(String phoneDy){
        // Parses the number with the platform i18n service, then verifies the parsed number
        // against the country list the parse returned. A failed parse returns the parser's
        // message. An empty verification result returns a fixed message. A code other than "true"
        // returns the verifier's message.
        TelephoneParseResult telephoneParseResult = I18nServiceHelper.parseTelephone(phoneDy);
        if (!telephoneParseResult.isSuccess()) {
            return telephoneParseResult.getErrorMsg();
        }
        List<String> countryList = telephoneParseResult.getCountryList();
        Map<String, String> result = I18nServiceHelper.verifyTelephoneNumberFormat(telephoneParseResult.getTelephone(),
                countryList.toArray(new String[0]));
        if (HRObjectUtils.isEmpty(result)){
            return ResManager.loadKDString("格式有误", "ApplyApplicationImpl_8",
                    "hrmp-hrpi-business");
        }
        if (!HRStringUtils.equals(Boolean.TRUE.toString(), result.get("code"))) {
            return result.get("message");
        }
        // 校验成功
        return null;
    }

    /**
     * For each row without checkresultmsg, builds the person, its four attached records, the
     * employee, the company employee and the department employee into one map keyed by entity. The
     * ids returned by earlier builders feed later ones: createDepempDys gets the hrpi_empentrel id
     * and the pernontsprop id. Any exception is logged and replaced by a KDBizException with a
     * fixed text, so the caller's result carries that text rather than the cause.
     */
    private Map<String, DynamicObjectCollection> createEmployee(List<Map<String, Object>> employeeListInfo) {

        Map<String, DynamicObjectCollection> result = new HashMap(16);
        try {
            for (Map<String, Object> employeeParam : employeeListInfo) {
                if(employeeParam.containsKey("checkresultmsg")){
                    continue;
                }

                HRPIServiceFactory.applyService.createPersonDys(result,employeeParam);
                //非时序性
                long nonPersonId = HRPIServiceFactory.applyService.createPersonAttachDys("pernontsprop",result,employeeParam);
                //时序性
                long pertsId = HRPIServiceFactory.applyService.createPersonAttachDys("pertsprop",result,employeeParam);
                //联系方式
                long perContact = HRPIServiceFactory.applyService.createPersonAttachDys("percontact",result,employeeParam);
                //属地信息
                long perRegion = HRPIServiceFactory.applyService.createPersonAttachDys("perregion",result,employeeParam);
                Map<String,Long> empIdMap = HRPIServiceFactory.applyService.createEmployeeDys(result,employeeParam);

                Long emptrelId = empIdMap.get("hrpi_empentrel");

                Map<String,Long> cmpIdMap = HRPIServiceFactory.applyService.createCmpDys(result,employeeParam);

                Map<String,Long> depIdMap = HRPIServiceFactory.applyService.createDepempDys(result,emptrelId,nonPersonId,employeeParam);
                // Records which person each object built for this row belongs to, so validator
                // errors can later be traced back to the row.
                wrapIdMapForCreateEmp(employeeParam,employeeListInfo.size(),nonPersonId,pertsId,perContact,perRegion,empIdMap,cmpIdMap,depIdMap);
            }
            return result;
        }catch (Exception ex){
            LOG.error("savePerson getDynamic error",ex);
            throw new KDBizException(" packed data error ");
        }
    }

    /**
     * Registers every object built for a row in the thread's id map, under its entity name, with
     * the object id as key and the row's person id as value. The map is created on first use in
     * the thread. Person, employee, cmpemp and depemp use ids from the request; the other entities
     * use ids returned by the builders. For the person entity the id maps to itself.
     */
    private void wrapIdMapForCreateEmp(Map<String, Object> employeeParam,int size,long nonPersonId,long perTsPropId,
                                        long perContactId,long perRegionId,Map<String,Long> empIdMap,Map<String,Long> cmpIdMap,
                                         Map<String,Long> depIdMap){
        HashMap<String,Object> idMap;
        if(Objects.isNull(idMap = ID_MAP_TL.get())){
            idMap = new HashMap<>();
            ID_MAP_TL.set(idMap);
        }

        Map<String, Object> info = (Map<String, Object>) employeeParam.get("baseinfo");
        Long personId = (Long) employeeParam.get("person");
        Long employeeId = (Long) info.get("employee");
        Long cmpId = (Long) info.get("cmpemp");
        Long depEmpId = (Long) info.get("depemp");
        buildIdMap("hrpi_person",idMap,size,personId,personId);
        buildIdMap("hrpi_pertsprop",idMap,size,perTsPropId,personId);
        buildIdMap("hrpi_pernontsprop",idMap,size,nonPersonId,personId);
        buildIdMap("hrpi_percontact",idMap,size,perContactId,personId);
        buildIdMap("hrpi_perregion",idMap,size,perRegionId,personId);
        buildIdMap("hrpi_employee",idMap,size,employeeId,personId);
        buildIdMap("hrpi_empentrel",idMap,size,empIdMap.get("hrpi_empentrel"),personId);
        buildIdMap("hrpi_empnonentrel",idMap,size,empIdMap.get("hrpi_empnonentrel"),personId);
        buildIdMap("hrpi_cmpemp",idMap,size,cmpId,personId);
        buildIdMap("hrpi_managingscope",idMap,size,cmpIdMap.get("hrpi_managingscope"),personId);
        buildIdMap("hrpi_depemp",idMap,size,depEmpId,personId);
        buildIdMap("hrpi_empposorgrel",idMap,size,depIdMap.get("hrpi_empposorgrel"),personId);
        buildIdMap("hspm_ermanfile",idMap,size,depIdMap.get("hspm_ermanfile"),personId);
        buildIdMap("hrpi_personrolerel",idMap,size,depIdMap.get("hrpi_personrolerel"),personId);
    }

    /**
     * The first put for an entity creates its inner map, presized for the whole batch, so later
     * rows of the same entity reuse it.
     */
    private void buildIdMap(String entityName,HashMap<String, Object> idMap,int size,Long boId,Long personId){
        Map<Long, Long> tmpIdMap;
        if(CollectionUtils.isEmpty( tmpIdMap = (Map<Long, Long>) idMap.get(entityName))){
            tmpIdMap = Maps.newHashMapWithExpectedSize(size);
            idMap.put(entityName,tmpIdMap);
        }
        tmpIdMap.put(boId,personId);
    }

    @Override
    public Map<String, Object> saveEmpOrgrels(List<Map<String, Object>> empOrgrels) {
        // A null caller keeps the "common" caller set by buildDatasByCollection.
        return saveEmpOrgrels(empOrgrels,null);
    }

    /**
     * Adds or updates department employee rows. Rows are matched to employment records by number
     * and validated, then split into add or update depending on whether their depemp id already
     * exists. The apply service builds the objects, and the shared validate, remove and save path
     * follows. After the save, person ids of changed position relations are synced to system
     * users, and dark positions of saved depemps are disabled. The finally block clears the id
     * map, the dark position map and both position relation caches.
     */
    @Override
    public Map<String, Object> saveEmpOrgrels(List<Map<String, Object>> empOrgrels, String caller) {

        LOG.info("ApplyApplicationImpl.saveEmpOrgrels:{}",empOrgrels);

        if(empOrgrels == null || empOrgrels.isEmpty()){
            return PersonGenericResult.create().message(ResManager.loadKDString("参数不能为空", "ApplyApplicationImpl_0", "hrmp-hrpi-business")).fail().buildResult();
        }

        // Both lists hold one entry per row, nulls included, and are used for the lookups below.
        List<Long> depempList = new ArrayList<>(empOrgrels.size());
        List<String> numberList = new ArrayList<>(empOrgrels.size());
        empOrgrels.forEach(empOrgrel ->{
            depempList.add((Long) empOrgrel.get("depemp"));
            numberList.add((String) empOrgrel.get("number"));
        });

        DynamicObject[] empDys = HRPIEmployeeRepository.fixIfRepeatNumber(HRPIEmployeeRepository.listEmpEntByNumbers(String.join(",",
                "id","person_id","empnumber","employee_id","laborreltype","startdate","labrelstatusprd_id"),
                numberList));

        Map<String, Map<String,Long>> employeeIdMap = Maps.newHashMapWithExpectedSize(empDys.length);
        List<Long> personIdList = new ArrayList<>(empOrgrels.size());
        // employeeIdMap is keyed by employment number, so a later record with the same number
        // replaces an earlier one.
        for (DynamicObject emp : empDys) {
            HashMap<String, Long> idMap = new HashMap<>(16);
            idMap.put("employee", (Long) emp.get("employee_id"));
            idMap.put("empentrel", (Long) emp.get("id"));
            idMap.put("person", (Long) emp.get("person_id"));
            idMap.put("laborreltype", (Long) emp.get("laborreltype.id"));
            idMap.put("labrelstatusprd_id", (Long) emp.getLong("labrelstatusprd_id"));
            // personIdList holds the persons of the records found, not of the request rows.
            personIdList.add((Long) emp.getLong("person_id"));
            employeeIdMap.put(emp.getString("empnumber"), idMap);
        }
        // Flags rows whose number was not found or whose start date is missing or in the future;
        // those rows are left out of both lists below.
        validate(empOrgrels,employeeIdMap);

        DynamicObject[] depeDys = HRPIDepempRepository.listDepempIds(depempList,"id");
        Set<Long> hasDepempIds = Arrays.stream(depeDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        List<Map<String, Object>> addList =  Lists.newArrayListWithExpectedSize(depempList.size());
        List<Map<String, Object>> updateList =  Lists.newArrayListWithExpectedSize(depempList.size());

        for (Map<String, Object> next : empOrgrels) {
            Long depempId = (Long) next.get("depemp");
            if(next.containsKey("checkresultmsg")){
                continue;
            }
            // A depemp id that is not stored, including a null id, sends the row to the add list;
            // any other row updates the stored record.
            if (!hasDepempIds.contains(depempId)) {
                addList.add(next);
            } else {
                updateList.add(next);
            }
        }
        try {
            Map<String, DynamicObjectCollection> dys = HRPIServiceFactory.applyService.updateAndAddDepempDys(personIdList,depempList,employeeIdMap,addList,updateList);
            Map<String, Object> param = buildDatasByCollection(new ArrayList(dys.values()));
            //赋值参数
            Optional.ofNullable(caller).ifPresent(call -> param.put("caller", call));

            Map<String, Object> validateResult = HRPIServiceFactory.personGenericService.validate(param);
            //构建错误消息
            removePersonDataAndBuildErrorMsg(param,empOrgrels,validateResult,"depemp",
                    entityName-> "hrpi_depemp".equals(entityName));
            Map<String, Object> saveResult = HRPIServiceFactory.personGenericService.saveBatch(param);
            // Syncs system users only when the save reported success.
            syncOrgPosToBosUser(saveResult);
            Map<String, Object> result = getResult(empOrgrels, validateResult, saveResult);
            // The saved depemp ids decide which dark positions are disabled next.
            Set<Long> depIds = wrapSuccessIdSetForSingle(empOrgrels,saveResult,result,"depemp_id",HRPIPageConstants.DEPEMPENTITYS);
            disableDarkPos(depIds);
            return result;

        }catch (Exception ex){
            LOG.error("saveEmpOrgrels error",ex);
            return PersonGenericResult.exception(ex.getMessage());
        } finally {
            // 清理idMap缓存
            ID_MAP_TL.remove();
            // 清理停用暗岗位缓存
            DARK_POS_ID_List_TL.remove();
            // 清理任职经历缓存
            TL_POSJOBRELMAP.remove();
            TL_STDPOSJOBRELMAP.remove();
        }
    }
    /**
     * DARK_POS_ID_List_TL maps a depemp id to its dark position id. Only positions whose depemp is
     * among the saved ids are disabled. For example, {10→100, 11→101} with saved {10} disables
     * [100]. When the map is empty or absent, nothing is called.
     */
    private void disableDarkPos(Set<Long> depIds) {
        Map<Long, Long> darkPosMap = DARK_POS_ID_List_TL.get();
        if (!CollectionUtils.isEmpty(darkPosMap)) {
            List<Long> darkPosIds = Lists.newArrayListWithExpectedSize(darkPosMap.size());
            for (Map.Entry<Long, Long> entry : darkPosMap.entrySet()) {
                if (depIds.contains(entry.getKey())) {
                    darkPosIds.add(entry.getValue());
                }
            }
            HRPositionServiceImpl.getInstance().disableDarkPosition(darkPosIds.toArray());
        }
    }

    /**
     * Marks rows whose number has no employment record, or whose start date is missing or after
     * now. The collected text overwrites any earlier checkresultmsg.
     */
    private void validate(List<Map<String, Object>> empOrgrels,Map<String, Map<String,Long>> employeeIdMap){
        for (Map<String, Object> item:empOrgrels){
            StringBuilder validateMsg = new StringBuilder();
            String number = (String) item.get("number");
            if (!employeeIdMap.containsKey(number)) {
                validateMsg.append(ResManager.loadKDString("工号不存在", "ApplyApplicationImpl_9", "hrmp-hrpi-business")).append(';');
            }
            Date startDate = (Date) item.get("startdate");
            if (Objects.isNull(startDate)) {
                validateMsg.append(ResManager.loadKDString("请填写任职开始日期。", "ApplyApplicationImpl_18", "hrmp-hrpi-business")).append(';');
            } else if (DateUtil.compareDate(startDate, new Date()) > 0) {
                validateMsg.append(ResManager.loadKDString("任职开始日期不能使用未来日期。", "ApplyApplicationImpl_26", "hrmp-hrpi-business")).append(';');
            }
            if(!validateMsg.toString().isEmpty()){
                item.put("checkresultmsg",validateMsg.toString());
            }
        }
    }

    /**
     * 按校验类型校验工号已存在（exits）或不存在（其他）
     */
    private void checkNumber(String checkType, List<Object> numberList,List<Map<String,Object>> checkList) {
        // Looks up the status of every number with one call. For "exits", compared ignoring case,
        // a number whose status is TRUE is rejected unless baseinfo.inheritnumber is "2". For any
        // other type, a number with a missing or FALSE status is rejected. Rows with a null number
        // are skipped. Messages are merged onto checkresultmsg with ";" so earlier messages stay.
        Map checkMap = HRPIServiceFactory.employeeService.checkEmployeeStatus(numberList, "empnumber".toUpperCase(Locale.ROOT));
        checkList.forEach(checkInfo -> {
            String number = (String) checkInfo.get("number");
            // inheritnumber comes from baseinfo and defaults to "" when baseinfo or the value is
            // missing.
            String inheritNumber = (String) Optional.ofNullable((Map<String,Object>)checkInfo.get("baseinfo"))
                    .map(item->item.get("inheritnumber")).orElse("");
            if(null != number){
                String msg;
                Object checkNumber = checkMap.get(number);
                if (checkType.equalsIgnoreCase("exits")) {
                    // 工号查重
                    msg = (null != checkNumber && checkNumber.equals(Boolean.TRUE) && !"2".equals(inheritNumber)) ?
                            ResManager.loadKDString("工号已经存在", "ApplyApplicationImpl_10", "hrmp-hrpi-business") : null;
                } else {
                    // 校验工号存在
                    msg = (null != checkNumber && !checkNumber.equals(Boolean.FALSE))
                            ? null : ResManager.loadKDString("工号不存在", "ApplyApplicationImpl_9", "hrmp-hrpi-business");
                }
                if(null != msg){
                    checkInfo.merge("checkresultmsg",msg,(a,b)->a+";"+b);
                }
            }
        });
    }

    /**
     * Finds stored contact records whose phone is among the requested ones and returns their
     * person id mapped to that phone. When a person has several matching records, the last one
     * read wins.
     */
    private Map<Long,String> checkPhoneByPerson(List<String> phoneList){
        Map<Long,String> resultMap = new HashMap<>(16);
        // 查询联系方式表 匹配其中的手机号码
        QFilter qf = new QFilter("phone","in",phoneList);
        DynamicObject[] checkDys = HRPIPersonRepository.checkPersonInfo(qf, "hrpi_percontact", "phone");
        for(DynamicObject check: checkDys){
            long personId = check.getLong("person.id");
            resultMap.put(personId,check.getString("phone"));
        }
        if(!resultMap.isEmpty()){
            Map<Long, Boolean> checkMap = HRPIServiceFactory.employeeService.checkEmployeeStatus(new ArrayList<>(resultMap.keySet()), "person");
            for(Map.Entry<Long,Boolean> person : checkMap.entrySet()){
                Long personId  = person.getKey();
                if(!resultMap.containsKey(personId)){
                    resultMap.remove(personId);
                }
            }
        }
        return resultMap;
    }

    @Override
    public Map<String, Object> saveEmpentrels(List<Map<String, Object>> empenTrels) {
        // A null caller keeps the "common" caller set by buildDatasByCollection.
        return saveEmpentrels(empenTrels,null);
    }

    /**
     * Updates employment records. laborrelstatus is read from the row itself, and initParam
     * enriches the row directly, with no former persons. checkNumber then requires each number to
     * exist. Only rows without checkresultmsg reach updateEmployeeDys, and validator errors are
     * matched back to rows by employee id.
     */
    @Override
    public Map<String, Object> saveEmpentrels(List<Map<String, Object>> empenTrels, String caller) {
        LOG.info("ApplyApplicationImpl.saveEmpentrels:{}",empenTrels);

        if(empenTrels == null || empenTrels.isEmpty()){
            return PersonGenericResult.create().message(ResManager.loadKDString("参数不能为空", "ApplyApplicationImpl_0", "hrmp-hrpi-business")).fail().buildResult();
        }

        List<Long> employeeList = new ArrayList<>(empenTrels.size());
        List<Object> numberList = new ArrayList<>(empenTrels.size());
        Set<Long> labStatusSet = Sets.newHashSetWithExpectedSize(empenTrels.size());
        empenTrels.forEach(emp -> {
            employeeList.add((Long) emp.get("employee"));
            numberList.add(emp.get("number"));
            Long labStatus = (Long) emp.get("laborrelstatus");
            if(Objects.nonNull(labStatus)){
                labStatusSet.add(labStatus);
            }
        });
        // The identity function makes initParam write labrelstatusprd and the defaults straight
        // onto the row. The null set means any oldperson on a row is reported as invalid.
        initParam(empenTrels,labStatusSet,null,item -> item);

        checkNumber("notexits", numberList,empenTrels);

        try {
            Map<String, DynamicObjectCollection> dys = HRPIServiceFactory.applyService.updateEmployeeDys(empenTrels.stream()
                    .filter(person -> !person.containsKey("checkresultmsg"))
                    .collect(Collectors.toList()));
            Map<String, Object> hisParam = buildDatasByCollection(new ArrayList(dys.values()));
            //赋值参数
            Optional.ofNullable(caller).ifPresent(call -> hisParam.put("caller", call));
            Map<String, Object> validateResult = HRPIServiceFactory.personGenericService.validate(hisParam);
            //构建错误消息
            removePersonDataAndBuildErrorMsg(hisParam,empenTrels,validateResult,"employee",
                    entityName-> "hrpi_employee".equals(entityName));
            Map<String, Object> personSaveInfo = HRPIServiceFactory.personGenericService.saveBatch(hisParam);
            Map<String, Object> result = getResult(empenTrels, validateResult, personSaveInfo);
            // Success ids here are employee ids taken from the employment update entities.
            wrapSuccessIdSetForSingle(empenTrels,personSaveInfo,result,"employee_id",HRPIPageConstants.EMPLOYEEUPENTITYS);
            return result;
        }catch (Exception ex){
            LOG.error("saveEmpentrels error",ex);
            return PersonGenericResult.exception(ex.getMessage());
        }
    }

    /**
     * Enriches each row's employment map, chosen by func, in one pass. It resolves laborrelstatus
     * to its status period with a single query and requires enddate when that period is the end
     * period. It then either copies former-employee data from oldperson's quit record or defaults
     * personindexid, mid and firststartdate. Messages always go on the outer row, not on the
     * chosen map. The returned map is always empty.
     */
    private Map<String,Object> initParam(List<Map<String, Object>> params,Set<Long> labStatusSet,Set<Long> oldPersonIdSet,
                                         Function<Map<String,Object>,Map<String,Object>> func){

        Map<String,Object> returnMap = new HashMap<>();

        // One query maps every status in the set to its status period id.
        Map<Long,Long> labStatusMap =  HBSSBaseDataRepository.queryLabStatusPrd(labStatusSet);

        // null when no former person was collected, which is always the case for saveEmpentrels.
        Map<Long,DynamicObject> perRelEmpent = getOldEmpDys(oldPersonIdSet);

        for (Map<String, Object> param : params) {
            Map<String, Object> item = func.apply(param);
            Long labStatus = (Long) item.get("laborrelstatus");

            if (Objects.nonNull(labStatus)) {
                Long labStatusPrd = labStatusMap.get(labStatus);
                // Stored even when the status has no period, in which case labrelstatusprd becomes
                // null.
                item.put("labrelstatusprd", labStatusPrd);
                // 校验用工状态进入结束态时必须录入结束日期
                if (HRPIValueConstants.LABRELSTATUSPRD_END.equals(labStatusPrd) && item.get("enddate") == null) {
                    String resultMsg = Objects.nonNull(param.get("checkresultmsg")) ? (String) param.get("checkresultmsg") : "";
                    param.put("checkresultmsg", String.join(";", resultMsg,
                            ResManager.loadKDString("用工结束日期“enddate”不能为空。", "ApplyApplicationImpl_28", "hrmp-hrpi-business")));
                }
            }

            Long oldPersonId = (Long)param.get(OLD_PERSON_FIELD);
            String inheritNumber = (String) item.get("inheritnumber");
            //存在oldperson时 用前员工的用工信息补充参数
            if(Objects.nonNull(oldPersonId)){
                // When the quit record of oldperson is missing, or no records were loaded at all,
                // the row is told to send a valid former person id.
                if(perRelEmpent != null && perRelEmpent.containsKey(oldPersonId)){
                    DynamicObject oldEmpEnt =  perRelEmpent.get(oldPersonId);
                    String empNumber = oldEmpEnt.getString("empnumber");

                    // When inheritnumber is "2", the sent number must equal the former employment
                    // number.
                    if("2".equals(inheritNumber) && !empNumber.equals(param.get("number"))){
                        String resultMsg = Objects.nonNull(param.get("checkresultmsg")) ? (String) param.get("checkresultmsg") : "";
                        param.put("checkresultmsg", String.join(";", resultMsg,
                                ResManager.loadKDString("输入的工号number与前工号不一致。", "ApplyApplicationImpl_30", "hrmp-hrpi-business")));
                    }
                    // Overwrites preemployee, oldempnumber, firststartdate, mid and personindexid
                    // in the chosen map with the quit record's values.
                    fillCommonParam(item,oldEmpEnt);
                } else {
                    String resultMsg = Objects.nonNull(param.get("checkresultmsg")) ? (String) param.get("checkresultmsg") : "";
                    param.put("checkresultmsg", String.join(";", resultMsg,
                            ResManager.loadKDString("参数“oldperson”：请传入正确的前离职人员personID。", "ApplyApplicationImpl_29", "hrmp-hrpi-business")));
                }
            }else {
                // personindexid is defaulted on the outer row, while mid and firststartdate are
                // defaulted on the chosen map. In addEmployee these are different maps; in
                // saveEmpentrels they are the same map.
                ifEmptyThenFill(param,"personindexid","person");
                ifEmptyThenFill(item,"mid","employee");
                ifEmptyThenFill(item,"firststartdate","startdate");
            }
        }
        return returnMap;
    }

    /**
     * Fills an empty key from keyFrom. An empty keyFrom fills nothing, so an update that does not
     * send startdate keeps the stored firststartdate instead of clearing it.
     */
    private void  ifEmptyThenFill(Map<String,Object> map,String key,String keyFrom){
        if(ObjectUtils.isEmpty(map.get(key)) && !ObjectUtils.isEmpty(map.get(keyFrom))){
            map.put(key,map.get(keyFrom));
        }
    }

    /**
     * Returns the quit employment records of the former persons keyed by person id, or null when
     * the set is null or empty. A person with several records keeps the last one read.
     */
    private Map<Long, DynamicObject> getOldEmpDys(Set<Long> oldPersonIdSet){
        Map<Long,DynamicObject> perRelEmpent = null;
        if(!CollectionUtils.isEmpty(oldPersonIdSet)){

            DynamicObject [] quitEmptrel = HRPIEmployeeRepository.getQuitEmptrel(oldPersonIdSet, "person, empnumber, employee, firststartdate, oldempnumber, inheritnumber");

            perRelEmpent = Maps.newHashMapWithExpectedSize(quitEmptrel.length);
            for (DynamicObject item : quitEmptrel) {
                perRelEmpent.put(item.getLong("person_id"), item) ;
            }
        }
        return  perRelEmpent;
    }

    /**
     * Copies five fields from a stored employment record, overwriting the row's values.
     * preemployee takes the record's employee id and oldempnumber its empnumber. A null record
     * changes nothing.
     */
    private void  fillCommonParam(Map<String,Object> item, DynamicObject oldEmpEnt){
        if(null == oldEmpEnt){
            return;
        }
        item.put("preemployee", oldEmpEnt.getLong("employee_id"));
        item.put("oldempnumber", oldEmpEnt.getString("empnumber"));
        item.put("firststartdate", oldEmpEnt.getDate("firststartdate"));
        item.put("mid", oldEmpEnt.get("employee.mid"));
        item.put("personindexid", oldEmpEnt.get("person.personindexid"));
    }

    /**
     * An absent message counts as empty, so a first message "X" is stored as ";X" and a second "Y"
     * then gives ";X;Y".
     */
    private void wrapParamValidate(Map<String,Object> param,String validateMsg){
        String resultMsg = Objects.nonNull(param.get("checkresultmsg")) ? (String) param.get("checkresultmsg") : "";
        param.put("checkresultmsg", String.join(";", resultMsg,
                validateMsg));
    }

    /**
     * For rows whose status period is the end period, sets islatestrecord "1" on the first
     * position relation in baseinfo. It needs the labrelstatusprd written by initParam.
     */
    private void initEmpPosParam(List<Map<String,Object>> params){
        for (Map<String, Object> param : params) {

            Map<String,Object> baseInfo = (Map<String, Object>) param.get("baseinfo");

            Long labStatusPrd = (Long) baseInfo.get("labrelstatusprd");
            //设置任职经历最新记录
            if (HRPIValueConstants.LABRELSTATUSPRD_END.equals(labStatusPrd)) {
                List<Map<String, Object>> empPosOrgRels = (List<Map<String, Object>>) baseInfo.get("empposorgrels");
                if (!CollectionUtils.isEmpty(empPosOrgRels)) {
                    empPosOrgRels.get(0).put("islatestrecord", "1");
                }
            }
        }
    }
    @Override
    public Map<String, Object> savePersonInfo(List<Map<String, Object>> personInfos) {
        // A null caller keeps the "common" caller set by buildDatasByCollection.
        return savePersonInfo(personInfos,null);
    }

    /**
     * Updates person data. Rows must carry person and number, a sent phone must be well formed,
     * and the number must exist. A phone already stored for some matched person is also rejected.
     * Then the sync set is installed, updatePersonDys builds the objects of clean rows, and the
     * shared validate, remove and save path runs. syncToBosUser sends the collected person ids
     * afterwards. A null or empty list falls through to the failure result at the end.
     */
    @Override
    public Map<String, Object> savePersonInfo(List<Map<String, Object>> personInfos, String caller) {

        if (personInfos != null && !personInfos.isEmpty()) {

            List<Object> numberList = new ArrayList<>(personInfos.size());
            List<String> phoneList = new ArrayList<>(personInfos.size());
            for (Map<String, Object> item : personInfos) {
                Object numberObj = item.get("number");

                String phoneObj = (String) item.get("phone");

                StringBuilder validateMsg = new StringBuilder();
                checkCommonParam(validateMsg,item);
                checkCommonParamForUpdate(validateMsg,item);
                // The overload without a set collects no status ids, but it still creates
                // baseinfo, which the next line needs.
                wrapParamAndValidateResult(item,validateMsg);
                Map<String, Object> baseInfo = (Map<String, Object>) item.get("baseinfo");
                // The number was copied into baseinfo by the previous call and is removed again,
                // so person updates do not carry it there. checkNumber still uses the top-level
                // number.
                baseInfo.remove("number");
                numberList.add(numberObj);
                phoneList.add(phoneObj);
            }

            LOG.info(" savePersonInfo numberlist {}", numberList);
            // 工号校验
            checkNumber("notexits",numberList,personInfos);
            // Rows without a phone add null to the list, so the query gets one entry per row.
            Map<Long, String> phoneCheckResult = checkPhoneByPerson(phoneList);

            if(!phoneCheckResult.isEmpty()){

                // Holds every stored phone found for the requested phones, used to tell whether a
                // sent phone already belongs to someone.
                Set<String> phoneSet = new HashSet<>(phoneCheckResult.values());

                personInfos.forEach(
                        phoneCheck->{
                            Long personId = (Long) phoneCheck.get("person");
                            String phone = (String) phoneCheck.get("phone");
                            // Flags a phone when it is stored for some matched person and, if the
                            // person has a stored phone among the matches, differs from it
                            // ignoring case.
                            if(personId != null && personId > 0 && phone != null){
                                String queryPhone = phoneCheckResult.get(personId);
                                if((queryPhone == null || !queryPhone.equalsIgnoreCase(phone)) && phoneSet.contains(phone)){
                                    phoneCheck.merge("checkresultmsg",
                                            ResManager.loadKDString("该手机号已存在。", "ApplyApplicationImpl_11", "hrmp-hrpi-business"),
                                            (a, b) -> a + ";" + b);
                                }
                            }
                        }
                );
            }

            try {
                // Installed before updatePersonDys runs, so code on this thread can record changed
                // persons until the sync after the save.
                PER_ID_List_TL.set(Sets.newHashSetWithExpectedSize(personInfos.size()));
                Map<String, DynamicObjectCollection> dys = HRPIServiceFactory.applyService.updatePersonDys(personInfos.stream()
                                                .filter(person -> !person.containsKey("checkresultmsg"))
                                                .collect(Collectors.toList()));
                Map<String, Object> hisParam = buildDatasByCollection(new ArrayList(dys.values()));
                //赋值参数
                Optional.ofNullable(caller).ifPresent(call -> hisParam.put("caller",call));
                Map<String, Object> validateResult = HRPIServiceFactory.personGenericService.validate(hisParam);
                //构建错误消息
                removePersonDataAndBuildErrorMsg(hisParam,personInfos,validateResult,"person",
                        entityName-> "hrpi_person".equals(entityName));
                // This saves the validated parameter map, so rows removed after validation stay
                // removed, and the caller and eventId of this request are kept.
                Map<String, Object> personSaveInfo = HRPIServiceFactory.personGenericService.saveBatch(hisParam);
                syncToBosUser(personSaveInfo);
                Map<String, Object> result = getResult(personInfos, validateResult, personSaveInfo);
                // Success ids are person ids taken from the person entities of the save response.
                wrapSuccessIdSetForSingle(personInfos,personSaveInfo,result,"person_id",HRPIPageConstants.PERSONENTITYS);
                return result;
            }catch (Exception ex){
                LOG.error("savePersonInfo error:",ex);
                return PersonGenericResult.exception(ex.getMessage());
            } finally {
                // Removed on every exit from the try block, so person ids do not carry over to the
                // next request on this thread.
                PER_ID_List_TL.remove();
            }
        }
        return PersonGenericResult.create().message(ResManager.loadKDString("参数不能为空", "ApplyApplicationImpl_0", "hrmp-hrpi-business")).fail().buildResult();
    }

    /**
     * Sends the person ids gathered in PER_ID_List_TL to the system user sync. A missing or empty
     * set sends nothing.
     */
    private void syncToBosUser(Map<String, Object> saveResult) {
        Set<Long> modPerIds = PER_ID_List_TL.get();
        if (!CollectionUtils.isEmpty(modPerIds)) {
            ISyncSysUserService.getInstance().syncSysUser(new ArrayList<>(modPerIds));
        }
    }

    /**
     * Runs only when the save reports success. It gathers the person ids of new position relation
     * objects from the version-change data and sends them to the system user sync. With no such
     * objects, nothing is sent.
     */
    private void syncOrgPosToBosUser(Map<String, Object> saveResult) {
        Boolean success = (Boolean) saveResult.get("success");
        if (!success) {
            return;
        }
        List<HashMap<String, Object>> versionChange = transferVersionChangeData(saveResult);
        Set<Long> modPerIds = null;
        if (!CollectionUtils.isEmpty(versionChange)) {
            for (Map<String, Object> item:versionChange) {
                String entityNumber = (String) item.get("entitynumber");
                if ("hrpi_empposorgrel".equals(entityNumber)) {
                    DynamicObject[] dys = (DynamicObject[]) item.get("newDynamicObjects");
                    if(dys != null && dys.length > 0){
                        modPerIds = Sets.newHashSetWithExpectedSize(dys.length);
                        for (DynamicObject dy:dys) {
                            modPerIds.add((Long)dy.get("person_id"));
                        }
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(modPerIds)) {
            ISyncSysUserService.getInstance().syncSysUser(new ArrayList<>(modPerIds));
        }
    }

    /**
     * Discards department employee records. It validates depEmpIds, resolves them to stored
     * records by listDepByDepIds, and passes their boids to discardDeps, whose result is returned
     * as is. When no record is found, an exception result is returned instead.
     */
    @Override
    public Map<String, Object> discardEmpExp(Map<String, Object> param) {

        // 参数校验
        Map<String, Object> validateResult = validateDiscardEmpExp(param);
        // msg is present only when validation failed; an absent msg is null, which isEmpty treats
        // as empty.
        Map<String, Object> result = (Map<String, Object>) validateResult.get("msg");
        if (!CollectionUtils.isEmpty(result)) { return result; }

        List<Long> depEmpIds = (List<Long>) param.get("depEmpIds");
        DynamicObject[] demps = HRPIDepempRepository.listDepByDepIds(depEmpIds, "boid");
        if(demps == null || demps.length == 0){
            return PersonGenericResult.exception(ResManager.loadKDString("没有可废弃的组织人ID。", "ApplyApplicationImpl_12", "hrmp-hrpi-business"));
        }
        List<Long> depIdList = Lists.newArrayListWithExpectedSize(demps.length);
        for (DynamicObject demp:demps) {
            depIdList.add((Long)demp.get("boid"));
        }
        // 废弃组织人
        return HRPIServiceFactory.applyService.discardDeps(depIdList);
    }

    /**
     * Returns a map whose msg entry holds an error result, or an empty map when depEmpIds is
     * usable. The cast only checks that the value is a List; the element types are not checked
     * here.
     */
    private Map<String, Object> validateDiscardEmpExp(Map<String, Object> param) {

        Map<String, Object> validateResult = new HashMap();
        List<Long> depEmpIds = null;
        try {
            depEmpIds = (List<Long>) param.get("depEmpIds");
        } catch (ClassCastException e) {
            validateResult.put("msg", PersonGenericResult.exception(ResManager.loadKDString("参数类型错误，请检查。",
                    "ApplyApplicationImpl_14", "hrmp-hrpi-business")));
            return validateResult;
        }

        if (CollectionUtils.isEmpty(depEmpIds)) {
            validateResult.put("msg", PersonGenericResult.exception(ResManager.loadKDString("入参“depEmpIds”为空。",
                    "ApplyApplicationImpl_13", "hrmp-hrpi-business")));
            return validateResult;
        }
        return validateResult;
    }

    /**
     * Builds the response on top of validateInfo and mutates it. Each row with a checkresultmsg
     * becomes {id: number, depemp when the row has that key, errMsg}, and any such row sets
     * success to false. A save that reported success false copies its success and message. data
     * always comes from the save result. For example, two rows with one message "A" and a
     * successful save give success false and one errorInfoMsg entry.
     */
    private Map<String, Object> getResult(List<Map<String, Object>> listInfo, Map<String, Object> validateInfo, Map<String, Object> saveInfo) {
        List<Map<String, Object>> errorMsgList = new ArrayList<>();

        listInfo.forEach(emp -> {
            String errorMsg = (String) emp.get("checkresultmsg");
            if (errorMsg != null) {
                Map<String, Object> msg = new HashMap<>(16);
                msg.put("id", emp.get("number"));
                if(emp.containsKey("depemp")){
                    msg.put("depemp", emp.get("depemp"));
                }
                msg.put("errMsg", errorMsg);
                errorMsgList.add(msg);
            }
        });

        if (!errorMsgList.isEmpty()) {
            validateInfo.put("success", false);
            validateInfo.put("errorInfoMsg", errorMsgList);
        }

        if (Boolean.FALSE.equals(saveInfo.get("success"))) {
            validateInfo.put("success", saveInfo.get("success"));
            validateInfo.put("message", saveInfo.get("message"));
        }
        validateInfo.put("data", saveInfo.get("data"));
        return validateInfo;
    }

    /**
     * Wraps each non-empty collection as {hisDyns: collection} in the data list. It sets caller
     * "common", mustAllSuccess true and a new eventId taken from the hrpi_event id generator.
     * Callers may overwrite caller afterwards. For example, three collections with one empty give
     * two data entries.
     */
    protected Map<String, Object> buildDatasByCollection(List<DynamicObjectCollection> collections) {
        Map<String, Object> paramMap = new HashMap<>(16);

        List<Map<String,Object>> datas = Lists.newArrayListWithExpectedSize(collections.size());

        for(int i = 0; i < collections.size(); i++){
            if(!CollectionUtils.isEmpty(collections.get(i))){
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
                item.put("hisDyns",collections.get(i));
                datas.add(item);
            }
        }

        paramMap.put("data", datas);
        paramMap.put("caller", "common");
        paramMap.put("mustAllSuccess",Boolean.TRUE);
        Long eventId = ORM.create().genLongId("hrpi_event");
        paramMap.put("eventId",eventId);
        return paramMap;
    }

    /**
     * Acts only when validation failed and listed errInfos; otherwise nothing changes. Each error
     * record is mapped through ID_MAP_TL to a key, and distinct messages per key are joined with
     * ";". Every object whose key appears in that map is removed from the save parameter. Each
     * request row without a message then receives the message stored for its idFiledName value.
     */
    private void removePersonDataAndBuildErrorMsg(Map<String,Object> param,List<Map<String, Object>> employeeListInfo,
                                                  Map<String, Object> validateResult,String idFiledName,Function<String,Boolean> getIdFuc){
        List<Map<String, Object>> datas = (List<Map<String, Object>>) param.get("data");

        Boolean success = (Boolean) validateResult.get("success");
        if(!success && validateResult.get("errInfos") != null){
            HashMap<String,Object> idMap = ID_MAP_TL.get();

            List<HashMap<String, Object>> errInfos = (List<HashMap<String, Object>>) validateResult.get("errInfos");
            //key:personId value:errMsg
            Map<Long, String> personIdAndMsgMap = Maps.newHashMapWithExpectedSize(errInfos.size());
            errInfos.forEach(errInfo -> {
                String entityNumber = (String) errInfo.get("entityNumber");
                List<Map<String,Object>> errorDatas = (List<Map<String, Object>>) errInfo.get("errorDatas");
                if(!CollectionUtils.isEmpty(errorDatas)){
                    errorDatas.forEach(errData->{
                        Long id = (Long) errData.get("id");
                        String errMsg = (String) errData.get("errMsg");

                        // Goes from entity number to record id to person id. An error without a
                        // mapping lands under key 0.
                        Long personId1 = Optional.ofNullable(idMap).map(idMapValue -> (Map<Long,Long>)idMapValue.get(entityNumber)).map(idValue->idValue.get(id)).orElse(0L);
                        String msg = personIdAndMsgMap.get(personId1);
                        // The ";" on both ends avoids matching part of a message. For "A;B",
                        // adding "B" keeps "A;B", adding "C" gives "A;B;C", and "A" is not taken
                        // as contained in "AB".
                        String newMsg = Objects.isNull(msg) ? errMsg : ((";" + msg + ";").contains(";" + errMsg + ";") ? msg : String.join(";",msg,errMsg));
                        personIdAndMsgMap.put( personId1, newMsg);
                    });
                }
            });

            if(!CollectionUtils.isEmpty(datas)){
                datas.forEach(dataItem->{
                    DynamicObjectCollection collection = (DynamicObjectCollection) dataItem.get("hisDyns");

                    Iterator<DynamicObject> iterator = collection.iterator();
                    while (iterator.hasNext()){
                        DynamicObject dy = iterator.next();
                        String entityName = dy.getDynamicObjectType().getName();
                        // For the entity picked by getIdFuc the key is boid, falling back to id
                        // when boid is null or 0. Every other entity is keyed by the id of its
                        // idFiledName reference, for example "person_id" in addEmployee.
                        Long id = getIdFuc.apply(entityName) ? (Long) dy.get("boid") : (Long) dy.get(idFiledName + "_id");
                        if(id == null || id == 0){
                            id = getIdFuc.apply(entityName) ? (Long) dy.get("id") : (Long) dy.get(idFiledName + "_id");
                        }
                        // Removal goes through the iterator, so the collection can be changed
                        // while it is being walked.
                        if(personIdAndMsgMap.containsKey(id)){
                            iterator.remove();
                        }
                    }
                });
            }

            for (Map<String, Object> item : employeeListInfo) {
                Long personId = (Long) item.get(idFiledName);
                // Rows that already carry a message keep it; only clean rows take the validator's
                // message.
                if(!item.containsKey("checkresultmsg")
                        && personIdAndMsgMap.containsKey(personId)){
                    item.put("checkresultmsg",personIdAndMsgMap.get(personId));
                }
            }
        }
    }

}
