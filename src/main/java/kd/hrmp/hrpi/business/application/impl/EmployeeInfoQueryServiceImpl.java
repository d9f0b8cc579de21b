/*
 * Looks up employees by one of four id kinds (employee id, person id, employee number or user id),
 * maps each input id to a person id, and returns one map per input id holding employee id, person
 * id, employee number and one entry per requested info type. The base entries are built on the
 * calling thread first. Then one task per search type runs on a shared cached thread pool, loads
 * that type's attached rows for all persons at once, and writes them into the same result map. The
 * caller waits on a latch for up to 60 seconds and throws if any task set the shared failure flag.
 * ENTITYMAP, filled in the constructor, is the code-to-entity table that the building, loading and
 * filling steps all read.
 */
package kd.hrmp.hrpi.business.application.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hrmp.hrpi.business.application.IEmployeeInfoQueryService;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.tools.CustomRuleUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class EmployeeInfoQueryServiceImpl implements IEmployeeInfoQueryService {

    private static final Log logger = LogFactory.getLog(EmployeeInfoQueryServiceImpl.class);

    /**
     * Per-instance table from search-type code to entity number; only element 0 of each array is
     * read. Codes not present (for example "005") are treated as unknown and skipped.
     */
    private final Map<String, String[]> ENTITYMAP = Maps.newHashMapWithExpectedSize(30);

    /**
     * Property names left out of the select string when attached entity rows are loaded.
     */
    private static final Set<String> ignoreProp = new HashSet<>(
        Arrays.asList("multilanguagetext", "creator", "createtime", "modifier", "modifiertime", "modifytime", "vid",
            "sourcevid", "firstbsed", "changebsed", "ismodify", "bred", "brled", "brfd", "bsed", "bsled",
            "changedescription", "hisversion", "initstatus", "initbatch", "initdatasource"));

    /**
     * Keys dropped when attached rows are turned into maps, since person and employee identity
     * already sit in the outer entry.
     */
    private static final Set<String> transferIgnoreProp = new HashSet<>(
        Arrays.asList("id", "person", "employee", "cmpemp", "depemp", "person_id", "employee_id", "cmpemp_id",
            "depemp_id", "datastatus", "iscurrentversion"));

    /**
     * Static pool shared by all instances; each task gets the caller's RequestContext passed to
     * execute.
     */
    private static ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("HRPI.EmployeeInfoQueryServiceImpl", "hrpi");

    /**
     * Registers 24 search-type codes, each mapped to one entity number.
     */
    public EmployeeInfoQueryServiceImpl() {
        ENTITYMAP.put("001", new String[] {"hrpi_pernontsprop"});
        ENTITYMAP.put("002", new String[] {"hrpi_pertsprop"});
        ENTITYMAP.put("003", new String[] {"hrpi_percontact"});
        ENTITYMAP.put("004", new String[] {"hrpi_perregion"});
        ENTITYMAP.put("007", new String[] {"hrpi_percre"});
        ENTITYMAP.put("009", new String[] {"hrpi_pereduexp"});
        ENTITYMAP.put("010", new String[] {"hrpi_pereduexpcert"});
        ENTITYMAP.put("011", new String[] {"hrpi_emrgcontact"});
        ENTITYMAP.put("012", new String[] {"hrpi_fertilityinfo"});
        ENTITYMAP.put("013", new String[] {"hrpi_rsmproskl"});
        ENTITYMAP.put("014", new String[] {"hrpi_rsmpatinv"});
        ENTITYMAP.put("015", new String[] {"hrpi_preworkexp"});
        ENTITYMAP.put("016", new String[] {"hrpi_perserlen"});
        ENTITYMAP.put("017", new String[] {"hrpi_perrprecord"});
        ENTITYMAP.put("018", new String[] {"hrpi_perprotitle"});
        ENTITYMAP.put("019", new String[] {"hrpi_perpractqual"});
        ENTITYMAP.put("020", new String[] {"hrpi_perocpqual"});
        ENTITYMAP.put("021", new String[] {"hrpi_perhobby"});
        ENTITYMAP.put("022", new String[] {"hrpi_peraddress"});
        ENTITYMAP.put("023", new String[] {"hrpi_partymember"});
        ENTITYMAP.put("024", new String[] {"hrpi_languageskills"});
        ENTITYMAP.put("025", new String[] {"hrpi_familymemb"});
        ENTITYMAP.put("026", new String[] {"hrpi_empproexp"});
        ENTITYMAP.put("027", new String[] {"hrpi_debardinfo"});
    }

    @Override
    public Map<String, Map<String, Object>> queryEmployeeInfo(String identifyIdType, List<String> identityId,
                                                              Set<String> searchTypeList, Date searchDate) {

        // 1.根据传入参数的类型，加载符合条件的雇员数据，并封装为DynamicObject数组;
        DynamicObject[] idRelArr = getIdentityPersonRelByType(identityId, identifyIdType);
        // Also reached when identifyIdType matches none of the four cases, because the lookup then
        // returns an empty array.
        if (idRelArr.length == 0) {
            logger.error("EmployeeInfoQueryServiceImpl: search identityId is null");
            return new HashMap<>();
        }
        // 1.1自然人id获取
        // map<前端传入的ID，自然人ID>
        Map<String, Long> inputAndEmployIdRel = buildInputAndEmployIdRel(identifyIdType, idRelArr);
        // 自然人ID hashset
        Set<Long> personIdSet = Sets.newHashSetWithExpectedSize(identityId.size());
        // A set, so two input ids that resolve to the same person cause that person's rows to be
        // loaded once.
        personIdSet.addAll(inputAndEmployIdRel.values());
        // 2按传入ID解析职员信息返回结果，resultMap<传入ID，雇员信息<标签，明细内容>>。
        Map<String, Map<String, Object>> resultMap =
            buildEmployeeDate(identifyIdType, identityId, idRelArr, inputAndEmployIdRel, searchTypeList);
        // 3 并发加载各个类型关联的实体信息
        CountDownLatch countDownLatch = new CountDownLatch(searchTypeList.size());
        AtomicBoolean failed = new AtomicBoolean(false);
        for (String searchType : searchTypeList) {
            THREAD_POOL.execute(() -> {
                try {
                    // Unknown search-type codes have no entity and no placeholder; they are skipped.
                    if (Objects.isNull(ENTITYMAP.get(searchType))) {
                        return;
                    }
                    Map<Long, List<DynamicObject>> attachDateMap = getEntityDynamicObjects(searchType, searchDate, personIdSet);
                    if (!CollectionUtils.isEmpty(attachDateMap)) {
                        buildResultMapByAttachDys(resultMap, attachDateMap, inputAndEmployIdRel, searchType);
                    }
                } catch (Exception e) {
                    logger.error("EmployeeInfoQueryServiceImpl.queryEmployeeInfo error:{}", ExceptionUtils.getStackTrace(e));
                    failed.set(true);
                    // Thrown inside the pool task; the calling thread learns of the failure only
                    // through the failed flag checked after the wait.
                    throw new KDBizException(
                        ResManager.loadKDString("数据解析失败，请查看日志。", "EmployeeInfoQueryServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
                } finally {
                    countDownLatch.countDown();
                }

            }, RequestContext.get());
        }
        try {
            // Waits at most 60000 ms; the boolean result is only logged, and after a timeout or an
            // interrupt the method still goes on to the flag check and returns resultMap.
            boolean await = countDownLatch.await(60000L, TimeUnit.MILLISECONDS);
            if (await) {
                logger.info("EmployeeInfoQueryServiceImpl.queryEmployeeInfo countdown end");
            }
        } catch (InterruptedException e) {
            logger.error("EmployeeInfoQueryServiceImpl.queryEmployeeInfo countdown error:", e);
        }
        if (failed.get()) {
            throw new KDBizException(
                ResManager.loadKDString("数据解析失败，请查看日志。", "EmployeeInfoQueryServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
        }

        return resultMap;
    }

    /**
     * Picks the repository query for the id kind. For example "EMPID" with ["1001"] calls
     * listEmployeeIds with [1001L], selecting id, person and empnumber; an unknown kind leaves the
     * empty array.
     */
    private DynamicObject[] getIdentityPersonRelByType(List<String> identityId, String identifyIdType) {
        DynamicObject[] employeeArr = new DynamicObject[0];
        switch (identifyIdType) {
            case "EMPID":
                employeeArr =
                    HRPIEmployeeRepository.listEmployeeIds(transferStringToLong(identityId), "id, person, empnumber");
                break;
            case "PERID":
                employeeArr =
                    HRPIEmployeeRepository.listEmployeeByPersonIds("id, person, empnumber", transferStringToLong(identityId));
                break;
            case "EMPNO":
                employeeArr = HRPIEmployeeRepository.listEmployeeByNumber("id, person, empnumber", identityId);
                break;
            case "USER":
                employeeArr = HRPIBosUserRepository.getPersonIdsByUserId(transferStringToLong(identityId));
                break;
            default:
                break;
        }
        return employeeArr;
    }

    /**
     * Long.valueOf throws NumberFormatException on a non-numeric entry; only the "EMPNO" branch
     * passes the strings through unconverted.
     */
    private List<Long> transferStringToLong(List<String> identityId) {
        List<Long> identityIds = Lists.newArrayListWithExpectedSize(identityId.size());
        for (String item : identityId) {
            identityIds.add(Long.valueOf(item));
        }
        return identityIds;
    }

    /**
     * 构建传入ID和加载出的自然人ID的关系
     *
     * @param identifyIdType input ID type
     * @param objects        查询出的数据
     * @return 返回结果
     */
    private static Map<String, Long> buildInputAndEmployIdRel(String identifyIdType, DynamicObject[] objects) {
        // Keys each row by the property holding the caller's id, so when two rows carry the same
        // key, the later row's person id replaces the earlier one.
        Map<String, Long> map = Maps.newHashMapWithExpectedSize(objects.length);
        String idType = getIdProperty(identifyIdType);
        for (DynamicObject item : objects) {
            map.put(item.getString(idType), CustomRuleUtil.getPersonId(item));
        }
        return map;
    }

    /**
     * The property of a loaded row that holds the id the caller gave.
     */
    private static String getIdProperty(String identifyIdType) {
        // An unknown kind yields the empty string as property name.
        String idType = "";
        switch (identifyIdType) {
            case "EMPID":
                idType = "id";
                break;
            case "PERID":
                idType = "person";
                break;
            case "EMPNO":
                idType = "empnumber";
                break;
            case "USER":
                idType = "user";
                break;
            default:
                break;
        }
        return idType;
    }



    /**
     * 构造人员数据 map
     *
     * @param identifyIdType   查询类型
     * @param identityIdList   查询条件idList
     * @param personUserList   查询出的雇员信息
     * @param inputAndEmployIdRel  identityId与自然人id关系
     * @param searchTypeList   查询类型列表
     * @return 返回结果
     */
    private Map<String, Map<String, Object>> buildEmployeeDate(String identifyIdType, List<String> identityIdList,
                                                               DynamicObject[] personUserList, Map<String, Long> inputAndEmployIdRel, Set<String> searchTypeList) {
        // personId与雇员数据
        Map<String, DynamicObject> employeeMap = Maps.newHashMapWithExpectedSize(personUserList.length);
        String idProp = getIdProperty(identifyIdType);
        for (DynamicObject item : personUserList) {
            // Keyed by the input id property, so for one input only the last row is kept.
            employeeMap.put(item.getString(idProp), item);
        }
        Map<String, Map<String, Object>> resultMap = Maps.newHashMapWithExpectedSize(identityIdList.size());
        // For "USER" the loaded row is a person-user relation whose employee id is in "employee";
        // for the other kinds the row is the employee itself, so its own "id" is taken.
        String empKey = StringUtils.equals("USER", identifyIdType) ? "employee" : "id";
        for (String s : identityIdList) {
            Long personId = inputAndEmployIdRel.get(s);
            DynamicObject personUser = employeeMap.get(s);
            // Input ids with no loaded row or no person id are left out, so the result can hold
            // fewer entries than identityIdList.
            if (Objects.isNull(personUser) || Objects.isNull(personId)) {
                continue;
            }
            Map<String, Object> item = Maps.newHashMapWithExpectedSize(50);
            item.put("employee_id", personUser.get(empKey));
            item.put("person_id", personUser.get("person"));
            // USER rows come from the person-user relation, which holds no employee number.
            item.put("empnumber", personUser.containsProperty("empnumber") ? personUser.get("empnumber") : null);
            // Puts a null placeholder for every known requested entity, so its key is present even
            // when that person has no rows of that type.
            for (String searchType : searchTypeList) {
                String[] entity = ENTITYMAP.get(searchType);
                if (Objects.nonNull(entity)) {
                    String entityNumber = entity[0];
                    item.put(entityNumber, null);
                }
            }
            resultMap.put(s, item);
        }
        return resultMap;
    }

    private Map<Long, List<DynamicObject>> getEntityDynamicObjects(String searchType, Date searchDate, Set<Long> personIds) {
        // Builds the select list from the entity's properties minus ignoreProp, then groups the
        // rows by their Long "person_id". For example rows with person_id 7, 7 and 9 give {7: [r1,
        // r2], 9: [r3]}.
        String entityNumber = ENTITYMAP.get(searchType)[0];
        DynamicObject[] attachDys = HRPIPersonRepository.loadPersonAttachInfo(DynamicTransformUtil.getDynamicPropString(entityNumber, ignoreProp), personIds, entityNumber, null);
        Map<Long, List<DynamicObject>> employeeData =
            Arrays.stream(attachDys).collect(Collectors.groupingBy(item -> (Long)item.get("person_id")));
        return employeeData;
    }

    /**
     * 依据关联实体数据填充返回结果
     *
     * @param resultMap            返回结果
     * @param attachMap            关联实体数据
     * @param inputAndEmployIdRel  传入ID和自然人ID关系
     * @param searchType           查询范围
     */
    private void buildResultMapByAttachDys(Map<String, Map<String, Object>> resultMap,
                                           Map<Long, List<DynamicObject>> attachMap, Map<String, Long> inputAndEmployIdRel, String searchType) {
        // Walks the input-to-person map, so two input ids sharing one person each receive their
        // own converted copy of that person's rows.
        for (Map.Entry<String, Long> idMap : inputAndEmployIdRel.entrySet()) {
            String key = idMap.getKey();
            Long personId = idMap.getValue();
            List<DynamicObject> attachList = attachMap.get(personId);
            if (!CollectionUtils.isEmpty(attachList)) {
                String entityNumber = ENTITYMAP.get(searchType)[0];
                List<Map<String, Object>> attach = DynamicTransformUtil.dynamicBaseDataToMap(attachList, transferIgnoreProp);
                // Replaces the null placeholder set in buildEmployeeDate; a person with no rows of
                // this type keeps the null.
                resultMap.get(key).put(entityNumber, attach);
            }
        }
    }

}
