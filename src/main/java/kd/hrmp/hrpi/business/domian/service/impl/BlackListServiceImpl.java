/*
 * Reads, adds, edits and removes blacklist records through HRPIBlackListRepository, exchanging
 * plain maps with callers. Query methods build QFilter conditions, load the matching records and
 * flatten each one into a map via dyToMap, including its main and secondary credential entries.
 * Add and edit calls validate the batch first. They resolve base data given by name into records
 * and gather per-row messages in an operateMap keyed by record number, or by a name+phone+reason
 * key. The rows that passed are then saved in one transaction, with one operation log written per
 * saved record. Results are success/message/data maps, usually with a code: 300 all done, 301
 * partly done or no data, 302 input rejected, 303 parameter check failed, 304 nothing saved or an
 * exception.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hrmp.hrpi.business.domian.repository.BlackListForPageUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIBlackListRepository;
import kd.hrmp.hrpi.business.domian.service.BlackListEmpInfoService;
import kd.hrmp.hrpi.business.domian.service.BlackListService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;

/**
 * 获取和更新黑名单信息实现类
 */
public class BlackListServiceImpl implements BlackListService {

    /**
     * Shared by all instances; receives the error traces from the transactional methods and a few
     * diagnostic info lines.
     */
    private static final Log LOGGER = LogFactory.getLog(BlackListServiceImpl.class);


    /**
     * 根据人员id获取黑名单信息
     *
     * @param pid      人员id
     * @param property 查询字段
     * @return 黑名单信息
     */
    @Override
    public List<Map<String, Object>> queryBlackListByPid(Long pid, String property) {
        // A pid of 0 stands for no person, so the method answers with an empty list without
        // querying; the Long is unboxed for this comparison.
        boolean flag = pid == 0L;
        if (flag) {
            return new ArrayList<>();
        }
        // The caller names the field that holds the person id, so the same method serves any
        // person-id column of the blacklist entity.
        QFilter pidFilter = new QFilter(property, QCP.equals, pid);
        QFilter[] qFilters = {pidFilter};
        // An empty selection string is passed to the repository here and in the other blacklist
        // queries of this class; the records are then mapped one by one.
        DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", qFilters);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        return resultTransferList(dynamicObjects);
    }

    /**
     * 根据姓名证件类型和证件信息查询黑名单信息
     *
     * @param name    姓名
     * @param cardId  证件类型 id
     * @param cardNum 证件号码
     * @return 黑名单信息
     */
    @Override
    public List<Map<String, Object>> queryBlackListByCardInfo(String name, Long cardId, String cardNum) {
        //根据身份证号和证件类型查询
        QFilter cardTypeFilter = new QFilter("entryentity.cardtype", QCP.equals, cardId);
        // Both conditions target fields of the entryentity credential rows. Card type is compared
        // against the given id, not a name.
        QFilter cardNumFilter = new QFilter("entryentity.cardnumber", QCP.equals, cardNum);
        // With no name given, only the credential pair filters; otherwise the name must also match
        // exactly.
        Boolean nameIsEmpty = validateNameIsEmpty(name);
        if (nameIsEmpty) {
            QFilter q[] = {cardTypeFilter, cardNumFilter};
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", q);
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                return new ArrayList<>();
            }
            return resultTransferList(dynamicObjects);
        } else {
            QFilter nameFilter = new QFilter("name", QCP.equals, name);
            QFilter f[] = {nameFilter, cardTypeFilter, cardNumFilter};
            return queryAndTransferResult(f);
        }

    }

    /**
     * 根据姓名和电话查询
     *
     * @param name       姓名
     * @param property   联系方式字段
     * @param contactNum 联系方式
     * @return 黑名单信息
     */
    @Override
    public List<Map<String, Object>> queryBlackListByContactNum(String name, String property, String contactNum) {
        //根据电话号码查询
        QFilter cardNumFilter = new QFilter(property, QCP.equals, contactNum);
        // With an empty name only the contact field filters; otherwise name and contact must both
        // match.
        Boolean nameIsEmpty = validateNameIsEmpty(name);
        if (nameIsEmpty) {
            QFilter q[] = {cardNumFilter};
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", q);
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                return new ArrayList<>();
            }
            return resultTransferList(dynamicObjects);
        } else {
            QFilter nameFilter = new QFilter("name", QCP.equals, name);
            QFilter f[] = {nameFilter, cardNumFilter};
            return queryAndTransferResult(f);
        }
    }

    /**
     * Runs one repository query with the given filters and maps the records; a null or empty
     * result becomes a new empty list, so callers never receive null.
     */
    private List<Map<String, Object>> queryAndTransferResult(QFilter[] filters) {
        DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", filters);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        return resultTransferList(dynamicObjects);
    }

    /**
     * 根据人员信息查询是否在黑名单中
     *
     * @param paramMap 人员信息：姓名，联系方式（电话+邮箱），证件信息
     * @return 人员在黑名单的信息
     */
    @Override
    public List<Map<String, Object>> queryBlackListByFields(Map<String, Object> paramMap) {

        // A non-empty Long pid takes priority: the lookup then uses personindex alone and ignores
        // the other keys.
        Object pid = paramMap.get("pid");
        Boolean isEmptyPid = HRObjectUtils.isEmpty(pid);
        if (!isEmptyPid && pid instanceof Long) {
            QFilter pidFilter = new QFilter("personindex", QCP.equals, (Long) pid);
            QFilter[] qFilters = {pidFilter};
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", qFilters);
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                return new ArrayList<>();
            }
            return resultTransferList(dynamicObjects);
        }
        Object name = paramMap.get("name");
        Object phone = paramMap.get("phone");
        Object eamil = paramMap.get("email");
        Object cardParam = paramMap.get("cardParam");
        // Without a usable pid, name, phone and email must be Strings and cardParam a List,
        // otherwise the call fails with KDBizException. When the types fit, the supplied cardParam
        // list is returned as given, cast without checking its element types.
        boolean flag = name instanceof String && phone instanceof String && eamil instanceof String && cardParam instanceof List;
        if (flag) {
            List<Map<String, Object>> cardList = (List<Map<String, Object>>) cardParam;
            return cardList;
        } else {
            throw new KDBizException("illegal param type");
        }
    }

    /**
     * Emptiness as HRStringUtils.isEmpty defines it decides whether name is added as a filter.
     */
    private Boolean validateNameIsEmpty(String name) {
        return HRStringUtils.isEmpty(name);
    }

    /**
     * Keeps the input order and builds one map per record via dyToMap; null or empty input gives
     * an empty list.
     */
    private List<Map<String, Object>> resultTransferList(DynamicObject[] dynamicObjects) {

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> resultList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            Map<String, Object> dyMap = dyToMap(dy);
            resultList.add(dyMap);
        }
        return resultList;
    }

    private Map<String, Object> dyToMap(DynamicObject dy) {
        // Flattens a record into fixed keys. Referenced base data is exposed by its name (gender,
        // nation, reason, creator, admin org), while employee and person index are exposed by id.
        // These 17 keys are put for every record; the card keys appear only when matching
        // credential entries exist.
        Map<String, Object> dyMap = new HashMap<>(1);
        dyMap.put("id", dy.getLong("id"));
        dyMap.put("name", dy.getString("name"));
        dyMap.put("empnumber", dy.getString("empnumber"));
        dyMap.put("number", dy.getString("number"));
        dyMap.put("phone", dy.getString("phone"));
        dyMap.put("email", dy.getString("email"));
        dyMap.put("gender", dy.getString("gender.name"));
        dyMap.put("nation", dy.getString("nation.name"));
        dyMap.put("toreason", dy.getString("toreason.name"));
        dyMap.put("reasondetail", dy.getString("reasondetail"));
        dyMap.put("createtime", dy.getDate("createtime"));
        dyMap.put("creator", dy.getString("creator.name"));
        dyMap.put("datasource", dy.getString("datasource"));
        dyMap.put("issysperson", dy.getString("issysperson"));
        dyMap.put("employeeid", dy.getLong("employee.id"));
        dyMap.put("pid", dy.getLong("personindex"));
        dyMap.put("adminororg", dy.getString("adminororg.name"));
        // Entries flagged ismaincard fill the maincard keys and all others fill the plain card
        // keys. With several entries of one kind, the last one streamed overwrites the earlier
        // values, so each map carries at most one main and one other credential.
        DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
        entryentity.stream().filter(dynamicObject -> dynamicObject.getBoolean("ismaincard")).forEach(dyFilter -> {
            dyMap.put("maincardtype", dyFilter.getString("cardtype.name"));
            dyMap.put("maincardtypeid", dyFilter.getLong("cardtype.id"));
            dyMap.put("maincardnumber", dyFilter.getString("cardnumber"));
        });
        entryentity.stream().filter(dynamicObject -> !dynamicObject.getBoolean("ismaincard")).forEach(dyFilter -> {
            dyMap.put("cardtype", dyFilter.getString("cardtype.name"));
            dyMap.put("cardtypeid", dyFilter.getLong("cardtype.id"));
            dyMap.put("cardnumber", dyFilter.getString("cardnumber"));
        });

        return dyMap;
    }

    /**
     * 新增黑名单
     *
     * @param paramList 黑名单信息
     * @return 操作结果
     */
    @Override
    public Map<String, Object> newBlackList(List<Map<String, Object>> paramList) {
        // Null or empty lists, and lists over 1000 rows, are rejected up front with code 302
        // before any row is looked at; exactly 1000 rows is accepted.
        Boolean paramIsEmpty = validateParamIsEmpty(paramList);
        if (paramIsEmpty) {
            return resultMapWithCode(false, "param is empty", null, "302");
        }
        Boolean paramSizeFlag = validateParamSize(paramList);
        if (paramSizeFlag) {
            return resultMapWithCode(false, "data can not more than 1000", null, "302");
        }
        // Holds the name+phone+reason keys of rows already seen in this batch, so that repeats can
        // be rejected.
        Set<String> nameCardPhoneSet = new HashSet<>();
        for (Map<String, Object> paramMap : paramList) {
            // Rows are checked in order, and the first failing row rejects the whole batch with
            // 302; nothing is saved in that case.
            Boolean result = checkMustParam(paramMap);
            if (result) {
                // The type check runs after the required check, so a missing value is reported as
                // a required-field error, not as a type error.
                Boolean typeResult = checkParamDataType(paramMap);
                if (!typeResult) {
                    String tip = ResManager.loadKDString("存在姓名或手机号码或加入黑名单原因数据类型不符合要求的数据，请检查。", "BlackListServiceImpl_1", "hrmp-hrpi-business");
                    return resultMapWithCode(false, tip, null, "302");
                }
                // Set.add returns false when the key is already present, so false here means an
                // earlier row had the same name, phone and reason. For example, two rows with name
                // N, phone P and reason R both build the key NPR.
                boolean isDuplicate = nameCardPhoneSet.add(assembleKey(paramMap));
                if (!isDuplicate) {
                    String tip = ResManager.loadKDString("存在姓名和手机号码和加入黑名单原因都一样的数据，请检查。", "BlackListServiceImpl_2", "hrmp-hrpi-business");
                    return resultMapWithCode(false, tip, null, "302");
                }
                Object maincardtype = paramMap.get("maincardtype");
                Object cardtype = paramMap.get("cardtype");
                // Each credential pair must be fully filled or fully empty; a type without a
                // number, or a number without a type, fails the batch.
                Boolean mainCardInfoIsFull = checkCardInfoIsFull(paramMap, "maincardtype", "maincardnumber");
                Boolean cardInfoIsFull = checkCardInfoIsFull(paramMap, "cardtype", "cardnumber");
                if (!mainCardInfoIsFull || !cardInfoIsFull) {
                    String tip = ResManager.loadKDString("存在证件信息填写不完整的数据，请检查。", "BlackListServiceImpl_18", "hrmp-hrpi-business");
                    return resultMapWithCode(false, tip, null, "302");
                }
                // A secondary credential is only allowed next to a main one; a row with only a
                // main credential, or with neither, passes.
                if (!HRObjectUtils.isEmpty(cardtype) && HRObjectUtils.isEmpty(maincardtype)) {
                    String tip = ResManager.loadKDString("必须存在一条主证件信息，请修改。", "BlackListServiceImpl_19", "hrmp-hrpi-business");
                    return resultMapWithCode(false, tip, null, "302");
                }
            } else {
                String tip = ResManager.loadKDString("必填参数不能为空，请修改。", "BlackListServiceImpl_3", "hrmp-hrpi-business");
                // result is false on this branch, so the response reports failure.
                return resultMapWithCode(result, tip, null, "302");
            }

        }
        // Operation type 1 makes commonOperation insert; base data resolution and per-row messages
        // are handled there.
        return commonOperation("1", paramList);
    }

    /**
     * Adds records for employees in the system and builds each one from the employee's quit
     * information, not from personal fields supplied by the caller. Rows whose employee is already
     * blacklisted are reported and skipped. The rest are saved and logged in one transaction, and
     * any exception rolls all of it back with code 304.
     */
    @Override
    public Map<String, Object> newBlackListForSysPerson(List<Map<String, Object>> paramList) {
        Boolean paramIsEmpty = validateParamIsEmpty(paramList);
        if (paramIsEmpty) {
            return resultMapWithCode(false, "param is empty", null, "302");
        }
        Boolean paramSizeFlag = validateParamSize(paramList);
        if (paramSizeFlag) {
            return resultMapWithCode(false, "data can not more than 1000", null, "302");
        }
        //是否为空校验
        String tip = validateMustParamBatch(paramList);
        // validateMustParamBatch returns an empty string when all rows pass; otherwise it returns
        // the first message it found.
        if (HRStringUtils.isNotEmpty(tip)) {
            return resultMapWithCode(false, tip, null, "302");
        }
        // Per-employee outcome messages keyed by the employee id as a string; this map is returned
        // as data on both success and failure.
        Map<String, String> operateMap = new HashMap<>(paramList.size());
        // Opens the transaction scope for the lookups, the save and the log writes below. The
        // markRollback in the catch and the close in finally must stay paired so that a failed
        // step leaves no partial records or logs.
        TXHandle required = TX.required();
        try {
            //查询已经存在于黑名单中的人员
            Map<Long, DynamicObject> existEmpDyMap = getExistBlacklistMapByEmpId(paramList);
            //过滤已经存在的数据
            List<Map<String, Object>> noExistDyMapList = filterExistedData(paramList, existEmpDyMap, operateMap);
            //查询人员信息
            Map<String, Object> quitInfoMap = getQuitInfByEmpId(CollectionUtils.isEmpty(existEmpDyMap) ? paramList : noExistDyMapList);
            //组装入库参数
            List<Map<String, Object>> blacklistInfoMapList = assembleSysPersonBlacklist(CollectionUtils.isEmpty(existEmpDyMap) ? paramList : noExistDyMapList, quitInfoMap, operateMap);
            //组装dy
            List<DynamicObject> dynamicObjects = HRPIBlackListRepository.getInstance().assembleDy(blacklistInfoMapList);
            //保存
            HRPIBlackListRepository.getInstance().saveAtt(dynamicObjects.toArray(new DynamicObject[0]));
            // assembleSysPersonBlacklist has removed every entry without map data through the
            // entry-set iterator, so these keys are the employees whose records were built, and
            // each is marked as an insert success.
            Set<String> empSet = quitInfoMap.keySet();
            empSet.stream().forEach(str -> {
                String s = operateMap.put(str, "insert success");
            });
            //保存日志
            dynamicObjects.forEach(dynamicObject -> BlackListForPageUtils.getInstance().saveBlackListLog("1", dynamicObject, null));
            // Compares the number of saved records with the request size. Any skipped row, whether
            // already listed or without quit data, turns the answer into 301 while success stays
            // true. For example, 5 rows with 2 already listed give 3 records and code 301.
            if (paramList.size() == dynamicObjects.size()) {
                return resultMapWithCode(true, "all success", operateMap, "300");
            } else {
                return resultMapWithCode(true, "some success", operateMap, "301");
            }
        } catch (Exception ex) {
            // The exception message is returned to the caller, and operateMap may already hold
            // messages for rows handled before the failure.
            LOGGER.error("BlackListServiceImpl.newBlackListForSysPerson.error", ex);
            required.markRollback();
            return resultMapWithCode(false, ex.getMessage(), operateMap, "304");
        } finally {
            required.close();
        }
    }

    /**
     * 过滤已存在的数据
     *
     * @param paramList     参数列表
     * @param existEmpDyMap 已经存在的数据
     * @param operateMap    错误信息
     * @return 不存在的数据
     */
    private List<Map<String, Object>> filterExistedData(List<Map<String, Object>> paramList, Map<Long, DynamicObject> existEmpDyMap, Map<String, String> operateMap) {

        // Stays empty when no employee of the batch is listed; the caller then uses paramList
        // itself instead of this list.
        List<Map<String, Object>> noExistDyMapList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(existEmpDyMap)) {
            // Each row's employee value is converted to a Long through its string form, so it must
            // be numeric. Rows found in existEmpDyMap are reported under that employee id.
            paramList.stream().filter(map -> !HRObjectUtils.isEmpty(existEmpDyMap.get(Long.valueOf(String.valueOf(map.get("employee")))))).forEach(map -> {
                String s = operateMap.put(String.valueOf(map.get("employee")), "data existed already");
            });
            // Keeps the rows that were not found, in request order.
            noExistDyMapList = paramList.stream()
                    .filter(map -> HRObjectUtils.isEmpty(existEmpDyMap.get(Long.valueOf(String.valueOf(map.get("employee"))))))
                    .collect(Collectors.toList());
        }
        return noExistDyMapList;
    }

    private Map<Long, DynamicObject> getExistBlacklistMapByEmpId(List<Map<String, Object>> paramList) {
        // All employee ids of the batch go into a single IN query against the blacklist.
        List<Long> empIdList = paramList.stream().map(map -> Long.valueOf(String.valueOf(map.get("employee")))).collect(Collectors.toList());
        QFilter empFilter = new QFilter("employee", QCP.in, empIdList);
        DynamicObject[] existDys = HRPIBlackListRepository.getInstance().queryByFilter("employee,number", new QFilter[]{empFilter});
        // Keyed by employee id. If several blacklist records share an employee, the later one in
        // query order is kept, so duplicate keys do not throw.
        return Arrays.stream(existDys).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (oldDy, newDy) -> newDy));
    }

    /**
     * 修改黑名单信息所有信息结构和新增一样、主键number不能修改
     *
     * @param paramList
     * @return
     */
    @Override
    public Map<String, Object> editBlackList(List<Map<String, Object>> paramList) {

        // Applies the same emptiness and 1000-row limits as adding, answered with 302.
        Boolean paramIsEmpty = validateParamIsEmpty(paramList);
        if (paramIsEmpty) {
            return resultMapWithCode(false, "param is empty", null, "302");
        }
        Boolean paramSizeFlag = validateParamSize(paramList);
        if (paramSizeFlag) {
            return resultMapWithCode(false, "data can not more than 1000", null, "302");
        }
        // Tracks number values already seen. Keys come from String.valueOf(number), so every row
        // without a number shares the key null, and only the first such row can pass.
        Set<String> duplicatNumberSet = new HashSet<>(paramList.size());
        for (Map<String, Object> map : paramList) {
            Object number = map.get("number");
            Object issysperson = map.get("issysperson");
            // Persons outside the system (issysperson 0) are located by number only, so number is
            // required. issysperson is compared through its string form, so a numeric 0 also
            // matches.
            if ("0".equals(String.valueOf(issysperson)) && HRObjectUtils.isEmpty(number)) {
                return resultMapWithCode(false, "no system person,number is must input,please check data", null, "302");
            }
            Object employee = map.get("employee");
            Object empnumber = map.get("empnumber");
            // For persons inside the system (issysperson 1), at least one of employee or empnumber
            // must be present.
            if ("1".equals(String.valueOf(issysperson)) && HRObjectUtils.isEmpty(employee) &&
                    HRObjectUtils.isEmpty(empnumber)) {
                return resultMapWithCode(false, "inner person,must input one of employee or empnumber,please check data.", null, "302");
            }
            boolean isExistNum = duplicatNumberSet.add(String.valueOf(number));
            if (!isExistNum) {
                return resultMapWithCode(false, "exist duplicate number data", null, "302");
            }
        }
        // Operation type 3 sends the rows down the edit path of commonOperation.
        return commonOperation("3", paramList);
    }

    /**
     * 新增和修改的公共操作
     *
     * @param operateType 操作类型：1新增，3修改
     * @param paramList   黑名单信息
     * @return 操作结果
     */

    private Map<String, Object> commonOperation(String operateType, List<Map<String, Object>> paramList) {
        // Unlike the batch checks before it, this stage validates each row on its own and collects
        // messages instead of stopping, so only rows without a message are saved. The data map in
        // the final answer merges those messages with a success entry for each saved key.
        Map<String, String> operateMap = new HashMap<>();
        List<Map<String, Object>> dyList = new ArrayList<>(paramList.size());
        Set<String> rightSet = new HashSet<>();
        for (Map<String, Object> paramMap : paramList) {
            Map<String, Object> dyMap = new HashMap<>(1);
            // dyMap starts as a copy of the request row; resolved base data then replaces the text
            // values under the same keys.
            dyMap.putAll(paramMap);
            Object numKey = paramMap.get("number");
            String errKey = HRObjectUtils.isEmpty(numKey) ? assembleKey(paramMap) : String.valueOf(numKey);
            // These insert-only consistency checks between issysperson and employee add messages,
            // but they do not stop the remaining checks for the row.
            if ("1".equals(operateType) && "1".equals(String.valueOf(paramMap.get("issysperson"))) && HRObjectUtils.isEmpty(paramMap.get("employee"))) {
                tipAssemble(operateMap, errKey, ResManager.loadKDString("人员类型为系统内人员时,企业人ID不能为空;", "BlackListServiceImpl_17", "hrmp-hrpi-business"));
            }
            if ("1".equals(operateType) && "0".equals(String.valueOf(paramMap.get("issysperson"))) && !HRObjectUtils.isEmpty(paramMap.get("employee"))) {
                tipAssemble(operateMap, errKey, ResManager.loadKDString("人员类型为系统外人员时,企业人ID不需要填写;", "BlackListServiceImpl_21", "hrmp-hrpi-business"));
            }

            // Gender, nation and the two card types are optional and resolved only when given.
            // toreason and adminororg are always passed to assembleBaseData, which itself skips
            // empty values.
            if (!HRObjectUtils.isEmpty(paramMap.get("gender"))) {
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hbss_sex", "gender");
            }
            if (!HRObjectUtils.isEmpty(paramMap.get("nation"))) {
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hbss_nationality", "nation");
            }
            dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hrpi_toblacklistreason", "toreason");
            //行政组织
            dyMap = assembleBaseData(dyMap, paramMap, operateMap, "haos_adminorghr", "adminororg");
            if (!HRObjectUtils.isEmpty(paramMap.get("maincardtype"))) {
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hbss_credentialstype", "maincardtype");
            }
            if (!HRObjectUtils.isEmpty(paramMap.get("employee"))) {
                // Employees are matched by id, not by name, and on insert a row fails when its
                // employee is already blacklisted.
                dyMap = checkEmployeeIsExist(dyMap, paramMap, operateMap, "hrpi_employee", "employee", operateType);
            }
            if (!HRObjectUtils.isEmpty(paramMap.get("cardtype"))) {
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hbss_credentialstype", "cardtype");
            }

            // Unless datasource is 3, the organization, position, job, quit reason and quit type
            // are also resolved by name; with datasource 3 they keep the values given.
            if (!"3".equals(String.valueOf(paramMap.get("datasource")))) {
                LOGGER.info("commonOperation.datasource={}", String.valueOf(paramMap.get("datasource")));
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "haos_adminorghr", "adminorg");
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hbpm_positionhr", "position");
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "hbjm_jobhr", "job");
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "htm_quitreason", "quitreason");
                dyMap = assembleBaseData(dyMap, paramMap, operateMap, "htm_quittypenew", "quittype");
            }

            // Card values are read from dyMap, so they are the resolved records when the lookup
            // succeeded. A failed lookup leaves null here, and checkIdFormat acts only on a
            // resolved DynamicObject.
            Object maincardnumber = dyMap.get("maincardnumber");
            Object maincardtype = dyMap.get("maincardtype");
            checkIdFormat(operateMap, errKey, maincardtype, maincardnumber);

            Object cardtype = dyMap.get("cardtype");
            Object cardnumber = dyMap.get("cardnumber");
            checkIdFormat(operateMap, errKey, cardtype, cardnumber);

            // The main and secondary credentials may not share a type; types are compared by the
            // number of the resolved type records.
            if (!HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(maincardtype) && cardtype instanceof DynamicObject && maincardtype instanceof DynamicObject && ((DynamicObject) maincardtype).getString("number").equals(((DynamicObject) cardtype).getString("number"))) {
                tipAssemble(operateMap, errKey, ResManager.loadKDString("同一个人不能输入两个一样的证件类型;", "BlackListServiceImpl_14", "hrmp-hrpi-business"));

            }
            // A row is kept only when no message was recorded under its errKey; rightSet collects
            // those keys for the success report.
            if (HRStringUtils.isEmpty(operateMap.get(errKey))) {
                dyList.add(dyMap);
                rightSet.add(errKey);

            }
        }
        // When every row failed, nothing is saved and the collected messages come back with 304.
        if (CollectionUtils.isEmpty(dyList)) {
            return resultMapWithCode(false, "all data can not pass validate", operateMap, "304");
        }

        // The save and all logs run in one transaction. On any exception, every kept row is
        // reported as failed and the transaction is rolled back.
        TXHandle tx = TX.required();
        List<DynamicObject> assembleDyList = new ArrayList<>(dyList.size());
        Map<String, DynamicObject> sourceDyMap = new HashMap<>(dyList.size());
        try {
            //插入
            if ("1".equals(operateType)) {
                assembleDyList = HRPIBlackListRepository.getInstance().assembleDy(dyList);
            }
            //修改
            if ("3".equals(operateType)) {
                // Edit passes operateMap, rightSet and sourceDyMap to assembleDyEdit. After the
                // save, sourceDyMap is read by number to pair each saved record with the earlier
                // record for its log.
                assembleDyList = HRPIBlackListRepository.getInstance().assembleDyEdit(dyList, operateMap, rightSet, sourceDyMap);
            }
            HRPIBlackListRepository.getInstance().saveAtt(assembleDyList.toArray(new DynamicObject[0]));
            assembleDyList.forEach(dynamicObject -> {
                // For inserts, nothing fills sourceDyMap, so each log receives null as its second
                // record.
                DynamicObject sourceDy = sourceDyMap.get(dynamicObject.getString("number"));
                BlackListForPageUtils.getInstance().saveBlackListLog(operateType, dynamicObject, HRObjectUtils.isEmpty(sourceDy) ? null : sourceDy);
            });
            // Every kept row is marked success under its errKey.
            Map<String, String> successMap = new HashMap<>(rightSet.size());
            rightSet.stream().forEach(keyStr -> {
                String s = successMap.put(keyStr, "success");
            });
            // With no row messages at all, the answer is 300 and carries only successes.
            // Otherwise, messages and successes are merged into one map and returned with 301.
            if (CollectionUtils.isEmpty(operateMap)) {
                return resultMapWithCode(true, "all success", successMap, "300");
            } else {
                operateMap.putAll(successMap);
                return resultMapWithCode(true, "some sucess", operateMap, "301");
            }
        } catch (Exception ex) {
            LOGGER.error("BlackListServiceImpl.newBlackList.error", ex);
            // The failure data first lists every kept key as failed, then adds the row messages,
            // so rows rejected earlier keep their own reason.
            Map<String, String> failMap = new HashMap<>(rightSet.size());
            rightSet.stream().forEach(keyStr -> {
                String s = failMap.put(keyStr, "fail to operation for exe");
            });
            if (!CollectionUtils.isEmpty(operateMap)) {
                failMap.putAll(operateMap);
            }
            tx.markRollback();
            return resultMapWithCode(false, "fail", failMap, "304");
        } finally {
            tx.close();
        }
    }

    /**
     * Checks the number format only for a resolved credential type whose number is 1010_S, and
     * only when the card number is a String; other types and non-String numbers pass without a
     * message. The check is CommonServiceUtil.validIdentityCardNo called with null, CN01 and the
     * number.
     */
    private void checkIdFormat(Map<String, String> operateMap, String errKey, Object cardType, Object cardNumber) {
        if (!HRObjectUtils.isEmpty(cardType) && cardType instanceof DynamicObject && "1010_S".equals(((DynamicObject) cardType).getString("number"))) {
            if (!HRObjectUtils.isEmpty(cardNumber) && checkIsString(cardNumber)) {
                boolean flag = CommonServiceUtil.validIdentityCardNo(null, "CN01", String.valueOf(cardNumber));
                if (!flag) {
                    tipAssemble(operateMap, errKey, ResManager.loadKDString("身份证格式不正确；", "BlackListServiceImpl_13", "hrmp-hrpi-business"));
                }
            }
        }
    }

    /**
     * True exactly when the value is a String; null gives false.
     */
    private Boolean checkIsString(Object isString) {
        if (!(isString instanceof String)) {
            return false;
        }
        return true;
    }


    /**
     * Resolves the String in paramMap under field to exactly one record of the given entity,
     * matched by name, and stores it in dyMap under the same key. Zero matches, several matches or
     * a non-String value each add a message under the row key and store null. An empty value
     * leaves dyMap untouched. dyMap is changed in place and also returned.
     */
    private Map<String, Object> assembleBaseData(Map<String, Object> dyMap, Map<String, Object> paramMap, Map<String, String> operateMap, String entity, String field) {
        String errKey = getErrKey(paramMap);
        Object fieldToValue = paramMap.get(field);
        if (!HRObjectUtils.isEmpty(fieldToValue)) {
            if (fieldToValue instanceof String) {
                DynamicObject[] dys = queryBaseDataByName(entity, String.valueOf(fieldToValue));
                if (dys.length == 0) {
                    tipAssemble(operateMap, errKey, ResManager.loadKDString("%s对应的基础资料不存在，请检查；", "BlackListServiceImpl_9", "hrmp-hrpi-business", field));
                    dyMap.put(field, null);
                    return dyMap;
                } else if (dys.length > 1) {
                    tipAssemble(operateMap, errKey, ResManager.loadKDString("根据%s不能定位到唯一的基础资料，请检查；", "BlackListServiceImpl_10", "hrmp-hrpi-business", field));
                    dyMap.put(field, null);
                    return dyMap;
                } else {
                    dyMap.put(field, dys[0]);
                    return dyMap;
                }
            } else {
                LOGGER.info("data.type.mismatch ={}", field);
                tipAssemble(operateMap, errKey, ResManager.loadKDString("%s数据类型不符合系统要求，请检查；", "BlackListServiceImpl_11", "hrmp-hrpi-business", field));
                dyMap.put(field, null);
                return dyMap;
            }
        }
        return dyMap;
    }

    /**
     * Rows with datasource 3 and issysperson equal to the String 1 are keyed by employee id. All
     * other rows are keyed by number, or by name+phone+reason when number is empty. The
     * issysperson test here does not go through String.valueOf, so a non-String 1 does not match.
     */
    private String getErrKey(Map<String, Object> paramMap) {
        if ("3".equals(String.valueOf(paramMap.get("datasource"))) && "1".equals(paramMap.get("issysperson"))) {
            return paramMap.get("employee") + "";
        }
        Object numKey = paramMap.get("number");
        String errKey = HRObjectUtils.isEmpty(numKey) ? assembleKey(paramMap) : String.valueOf(numKey);
        return errKey;
    }

    /**
     * Accepts only a Long employee id; any other type, including a numeric string, gets a type
     * message. The employee must exist in the given entity, and on insert (operateType 1) an
     * existing blacklist record for this employee also fails the row. Every failure stores null
     * under the field.
     */
    private Map<String, Object> checkEmployeeIsExist(Map<String, Object> dyMap, Map<String, Object> paramMap, Map<String, String> operateMap, String entity, String field, String operateType) {
        Object numKey = paramMap.get("number");
        String errKey = HRObjectUtils.isEmpty(numKey) ? assembleKey(paramMap) : String.valueOf(numKey);
        Object fieldToValue = paramMap.get(field);
        if (fieldToValue instanceof Long) {
            DynamicObject dynamicObject = queryBaseDataById(entity, (Long) fieldToValue);
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                tipAssemble(operateMap, errKey, ResManager.loadKDString("%s对应的基础资料不存在，请检查；", "BlackListServiceImpl_9", "hrmp-hrpi-business", field));
                dyMap.put(field, null);
                return dyMap;
            } else {
                if ("1".equals(operateType)) {
                    QFilter employeeFilter = new QFilter("employee", QCP.equals, fieldToValue);
                    DynamicObject[] blackListDys = HRPIBlackListRepository.getInstance().queryByFilter("id,number,employee", new QFilter[]{employeeFilter});
                    if (blackListDys.length != 0) {
                        tipAssemble(operateMap, errKey, ResManager.loadKDString("该人员已存在黑名单中；", "BlackListServiceImpl_16", "hrmp-hrpi-business"));
                        dyMap.put(field, null);
                        return dyMap;
                    }
                }
                dyMap.put(field, dynamicObject);
                return dyMap;
            }
        } else {
            tipAssemble(operateMap, errKey, ResManager.loadKDString("%s数据类型不符合系统要求，请检查；", "BlackListServiceImpl_11", "hrmp-hrpi-business", field));
            dyMap.put(field, null);
            return dyMap;
        }
    }

    /**
     * Appends messages for one key instead of replacing them: an existing a; plus b; gives a;b;.
     * An empty message is ignored.
     */
    private void tipAssemble(Map<String, String> operateMap, String errKey, String tipMsg) {
        if (HRStringUtils.isEmpty(tipMsg)) {
            return;
        }
        String existedMsg = operateMap.get(errKey);
        if (HRObjectUtils.isEmpty(existedMsg)) {
            operateMap.put(errKey, tipMsg);
            return;
        } else {
            operateMap.put(errKey, existedMsg + tipMsg);
            return;
        }
    }

    /**
     * Matches by exact name and loads only id and number. For the admin org entity, only records
     * with iscurrentversion 1 are considered, so older versions with the same name do not count as
     * duplicates.
     */
    private DynamicObject[] queryBaseDataByName(String entityName, String field) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("name", QCP.equals, field);
        if ("haos_adminorghr".equals(entityName)) {
            QFilter isCurrentFileter = new QFilter("iscurrentversion", QCP.equals, "1");
            return serviceHelper.query("id,number", new QFilter[]{filter, isCurrentFileter});
        }
        return serviceHelper.query("id,number", new QFilter[]{filter});
    }

    /**
     * Loads id and number by primary key; callers test the result for emptiness.
     */
    private DynamicObject queryBaseDataById(String entityName, Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.queryOne("id,number", id);
    }

    /**
     * name, toreason and phone must all be Strings; a null value fails.
     */
    private Boolean checkParamDataType(Map<String, Object> paramMap) {
        Object name = paramMap.get("name");
        Object toreason = paramMap.get("toreason");
        Object phone = paramMap.get("phone");
        if ((name instanceof String) && (toreason instanceof String) && (phone instanceof String)) {
            return true;
        }
        return false;
    }

    /**
     * Concatenates name, phone and reason without separators, so N, P and R give NPR. Returns an
     * empty string when any of the three is not a String.
     */
    private String assembleKey(Map<String, Object> paramMap) {
        Object name = paramMap.get("name");
        Object phone = paramMap.get("phone");
        Object toreason = paramMap.get("toreason");
        if ((name instanceof String) && (toreason instanceof String) && (phone instanceof String)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(name).append(phone).append(toreason);
            return stringBuilder.toString();
        }
        return "";
    }

    /**
     * The fields required for manual adds are name, toreason, phone, issysperson, datasource and
     * adminororg; emptiness is as HRObjectUtils.isEmpty defines it.
     */
    private Boolean checkMustParam(Map<String, Object> paramMap) {
        Object name = paramMap.get("name");
        Object toreason = paramMap.get("toreason");
        Object phone = paramMap.get("phone");
        Object issysperson = paramMap.get("issysperson");
        Object datasource = paramMap.get("datasource");
        Object adminororg = paramMap.get("adminororg");
        if (HRObjectUtils.isEmpty(name) || HRObjectUtils.isEmpty(toreason) || HRObjectUtils.isEmpty(phone) || HRObjectUtils.isEmpty(issysperson) || HRObjectUtils.isEmpty(datasource)
                || HRObjectUtils.isEmpty(adminororg)) {
            return false;
        }
        return true;
    }


    /**
     * True when type and number are both present or both empty; false when only one of them is
     * present.
     */
    private Boolean checkCardInfoIsFull(Map<String, Object> paramMap, String typeKey, String numKey) {
        Object cardtype = paramMap.get(typeKey);
        Object cardnumber = paramMap.get(numKey);
        if ((!HRObjectUtils.isEmpty(cardtype) && HRObjectUtils.isEmpty(cardnumber)) || (HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(cardnumber))) {
            return false;
        }
        return true;
    }


    /**
     * 删除黑名单
     *
     * @param paramMap
     * @return
     */
    @Override
    public Map<String, Object> deleteBlackList(Map<String, Object> paramMap) {
        // The record number and the removal reason are required. Failing input is logged and
        // answered without a code.
        Boolean falg = CollectionUtils.isEmpty(paramMap) || HRObjectUtils.isEmpty(paramMap.get("number")) || HRObjectUtils.isEmpty(paramMap.get("rmReason")) || HRObjectUtils.isEmpty("reReasonDetail");
        if (falg) {
            LOGGER.info("BlackListServiceImpl.deleteBlackList.param={}", LogPrivacyUtil.filterPrivacyProp(paramMap));
            return resultMap(false, "param is empty or must param is empty", null);
        }
        // The reason check, record lookup, attachment delete and log write share one transaction.
        // The early answers inside the try return before any delete; rollback is marked only on a
        // failed log or an exception.
        TXHandle tx = TX.required();
        try {
            Object number = paramMap.get("number");
            QFilter numFilter = new QFilter("number", QCP.equals, number);
            QFilter[] qFilters = {numFilter};

            // The reason is given by name and must match exactly one removal-reason record. That
            // record is only checked; the name itself is what gets passed on.
            DynamicObject[] dynamicObjects = queryBaseDataByName("hrpi_blacklistrmreason", String.valueOf(paramMap.get("rmReason")));
            if (dynamicObjects.length == 0 || dynamicObjects.length > 1) {

                return resultMap(false, "rmreason base data do not exist or more than one by name", null);
            }
            // Looks the record up by number; an empty result means there is nothing to delete.
            DynamicObject dynamicObject = HRPIBlackListRepository.getInstance().queryOne("", qFilters);
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                LOGGER.info("BlackListServiceImpl.deleteBlackList.queryByNumber.result={}", dynamicObject);
                return resultMap(false, "the person do not exist in black list", null);
            } else {
                //根据number删除子附件实体
                HRPIBlackListRepository.getInstance().delAttment(qFilters);
                // An unsaved removal-record object carries the reason name and detail to
                // saveBlackListLog, which is called with operation type 2.
                HRBaseServiceHelper rmServiceHelper = new HRBaseServiceHelper("hpfs_rmblacklist");
                DynamicObject rmDy = rmServiceHelper.generateEmptyDynamicObject();
                rmDy.set("rmreasonstr", paramMap.get("rmReason"));
                rmDy.set("rmreasondetail", paramMap.get("rmReasonDetail"));
                Map<String, Object> result = BlackListForPageUtils.getInstance().saveBlackListLog("2", dynamicObject, rmDy);
                // A missing result map, or a success value of Boolean false, counts as failure; a
                // non-Boolean success value counts as success.
                if (CollectionUtils.isEmpty(result) || result.get("success") instanceof Boolean && !(Boolean) result.get("success")) {
                    tx.markRollback();
                    return resultMap(false, "fail to save operation log", null);
                }
                return resultMap(true, "delete success", null);
            }
        } catch (Exception ex) {
            LOGGER.error("BlackListServiceImpl.deleteBlackList.error", ex);
            tx.markRollback();
            return resultMap(false, ex.getMessage(), null);
        } finally {
            tx.close();
        }
    }

    /**
     * 查询返回黑名单信息，结构和获取黑名单方式一样
     *
     * @param paramMap 查询条件Map key值：自定义key，value值：姓名、电话、邮箱、证件类型、证件号码
     * @return 返回自定义key值的黑名单信息
     */
    @Override
    public Map<String, Object> getBlacklistInfo(Map<String, Object> paramMap) {
        //证件类型和证件号码校验
        Map<String, String> validateMap = validateCardTypeAndNum(paramMap);
        // Any entry that is not a map, or that has only half of a credential pair, stops the query
        // with 303 and per-key reasons.
        if (!CollectionUtils.isEmpty(validateMap)) {
            return resultMapWithCode(false, "param check fail", validateMap, "303");
        }
        // paramKeyMap maps the concatenated values of each request entry back to the caller's key,
        // and fieldSet collects every field used by any entry.
        Map<String, String> paramKeyMap = new HashMap<>(paramMap.size());
        Set<String> fieldSet = new HashSet<>();
        // Builds one IN filter per field across all entries, so a record can match values taken
        // from different entries; the key matching afterwards sorts the records back to their
        // entries.
        List<QFilter> filterList = assembleQFilters(paramMap, paramKeyMap, fieldSet);
        Map<String, Object> resultMap = new HashMap<>(paramMap.size());
        try {
            // All filters are passed together in a single query.
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", filterList.toArray(new QFilter[0]));
            List<Map<String, Object>> dyMapList = resultTransferList(dynamicObjects);
            if (CollectionUtils.isEmpty(dyMapList)) {
                // No match still counts as success, with code 301 and an empty data map.
                return resultMapWithCode(true, "success but no data", resultMap, "301");
            }
            assembleResultMap(dyMapList, resultMap, paramKeyMap, fieldSet);
            return resultMapWithCode(true, "success", resultMap, "300");
        } catch (Exception exe) {
            LOGGER.error("BlackListServiceImpl.getBlacklistInfo.error", exe);
            return resultMapWithCode(false, "fail for exe", resultMap, "304");
        }
    }

    /**
     * For each record, builds two keys from the fields in fieldSet in the fixed order name, phone,
     * email, card type, card number: one from the main credential and one from the secondary. The
     * main key is tried first and the secondary key is used otherwise. For example, entry k1 with
     * name N, cardtype 7 and cardnumber X has request key N7X, and a record with name N, main type
     * id 7 and number X is stored under k1.
     */
    private void assembleResultMap(List<Map<String, Object>> dyMapList, Map<String, Object> resultMap, Map<String, String> paramKeyMap, Set<String> fieldSet) {
        LOGGER.info("BlackListServiceImpl.assembleResultMap.dyMapList={}", dyMapList);
        for (Map<String, Object> map : dyMapList) {
            StringBuilder mainCardKey = new StringBuilder();
            StringBuilder notMainCardKey = new StringBuilder();
            isContainKey(map, fieldSet, "name", mainCardKey, notMainCardKey);
            isContainKey(map, fieldSet, "phone", mainCardKey, notMainCardKey);
            isContainKey(map, fieldSet, "email", mainCardKey, notMainCardKey);
            isContainKey(map, fieldSet, "cardtype", mainCardKey, notMainCardKey);
            isContainKey(map, fieldSet, "cardnumber", mainCardKey, notMainCardKey);
            String mainKey = paramKeyMap.get(mainCardKey.toString());
            String notMainKey = paramKeyMap.get(notMainCardKey.toString());
            resultMap.put(HRStringUtils.isEmpty(mainKey) ? notMainKey : mainKey, map);
        }
    }

    /**
     * Appends a record value only for fields that some request entry used, and an absent value
     * appends as the text null. Keys therefore line up only for entries that used every field in
     * fieldSet.
     */
    private void isContainKey(Map<String, Object> map, Set<String> fieldSet, String fieldKey, StringBuilder mainCardKey, StringBuilder notMainCardKey) {
        if (fieldSet.contains(fieldKey)) {
            if ("cardtype".equals(fieldKey)) {
                mainCardKey.append(map.get("maincardtypeid"));
                notMainCardKey.append(map.get("cardtypeid"));
            } else if ("cardnumber".equals(fieldKey)) {
                mainCardKey.append(map.get("maincardnumber"));
                notMainCardKey.append(map.get("cardnumber"));
            }
            else {
                mainCardKey.append(map.get(fieldKey));
                notMainCardKey.append(map.get(fieldKey));
            }
        }
    }

    /**
     * Values are collected as given, without type conversion; cardtype values go into an IN filter
     * on entryentity.cardtype, so they must be type ids.
     */
    private List<QFilter> assembleQFilters(Map<String, Object> paramMap, Map<String, String> paramKeyMap, Set<String> fieldSet) {

        List<QFilter> filterList = new ArrayList<>();
        List<Object> nameList = new ArrayList<>();
        List<Object> cardtypeList = new ArrayList<>();
        List<Object> cardnumberList = new ArrayList<>();
        List<Object> emailList = new ArrayList<>();
        List<Object> phoneList = new ArrayList<>();
        for (Map.Entry<String, Object> stringObjectEntry : paramMap.entrySet()) {
            StringBuilder stringKey = new StringBuilder();
            String key = stringObjectEntry.getKey();
            // The cast relies on validateCardTypeAndNum having rejected any non-map value before
            // this runs.
            Map<String, Object> value = (Map<String, Object>) stringObjectEntry.getValue();
            assempleParamList(value, nameList, stringKey, "name", fieldSet);
            assempleParamList(value, phoneList, stringKey, "phone", fieldSet);
            assempleParamList(value, emailList, stringKey, "email", fieldSet);
            assempleParamList(value, cardtypeList, stringKey, "cardtype", fieldSet);
            assempleParamList(value, cardnumberList, stringKey, "cardnumber", fieldSet);
            // Two entries with the same values produce the same key, so only one of their caller
            // keys is kept.
            paramKeyMap.put(stringKey.toString(), key);
        }
        assembleFilterList(filterList, nameList, "name");
        assembleFilterList(filterList, phoneList, "phone");
        assembleFilterList(filterList, emailList, "email");
        assembleFilterList(filterList, cardtypeList, "entryentity.cardtype");
        assembleFilterList(filterList, cardnumberList, "entryentity.cardnumber");
        return filterList;
    }

    /**
     * Fields with no collected values add no filter, so an all-empty request produces no filters
     * at all.
     */
    private void assembleFilterList(List<QFilter> filterList, List<Object> paramList, String fieldKey) {
        if (!CollectionUtils.isEmpty(paramList)) {
            QFilter nameFilter = new QFilter(fieldKey, QCP.in, paramList);
            filterList.add(nameFilter);
        }
    }

    /**
     * An empty value is skipped for the list, the key and fieldSet alike.
     */
    private void assempleParamList(Map<String, Object> value, List<Object> list, StringBuilder stringKey, String fieldKey, Set<String> fieldSet) {
        Object fieldValue = value.get(fieldKey);
        if (!HRObjectUtils.isEmpty(fieldValue)) {
            list.add(fieldValue);
            stringKey.append(fieldValue);
            fieldSet.add(fieldKey);
        }
    }

    /**
     * Only the credential pair is checked; entries with neither value, or with both, pass.
     */
    private Map<String, String> validateCardTypeAndNum(Map<String, Object> paramMap) {
        Map<String, String> validateMap = new HashMap<>(paramMap.size());
        for (Map.Entry<String, Object> stringObjectEntry : paramMap.entrySet()) {

            String key = stringObjectEntry.getKey();
            Object value = stringObjectEntry.getValue();
            if (!(value instanceof Map)) {
                validateMap.put(key, "value data type error");
                continue;
            }
            Map<String, Object> map = (Map<String, Object>) value;
            Object cardtype = map.get("cardtype");
            Object cardnumber = map.get("cardnumber");

            if ((!HRObjectUtils.isEmpty(cardtype) && HRObjectUtils.isEmpty(cardnumber)) ||
                    (HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(cardnumber))
            ) {
                validateMap.put(key, "cardtype and cardnumber should keep consistent.");
            }
        }
        LOGGER.info("BlackListServiceImpl.validateCardTypeAndNum.result={}", validateMap);
        return validateMap;
    }

    /**
     * The base response shape for every public method: success, message and data.
     */
    private Map<String, Object> resultMap(Boolean result, String msg, Object data) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", result);
        resultMap.put("message", msg);
        resultMap.put("data", data);
        return resultMap;
    }

    /**
     * Adds the status code next to the base fields.
     */
    private Map<String, Object> resultMapWithCode(Boolean result, String msg, Object data, String code) {
        Map<String, Object> resultMap = resultMap(result, msg, data);
        resultMap.put("code", code);
        return resultMap;
    }

    private Boolean validateParamIsEmpty(List<Map<String, Object>> paramList) {
        return CollectionUtils.isEmpty(paramList);
    }

    /**
     * Exactly 1000 rows is still allowed; only larger lists are reported.
     */
    private Boolean validateParamSize(List<Map<String, Object>> paramList) {
        return paramList.size() > 1000;
    }


    /**
     * Checks rows in order and returns the first problem as a localized message. Required fields
     * are employee, name, toreason, datasource and issysperson. Types are then checked strictly:
     * employee must be a Long and the rest Strings. With datasource 3, a quitdate is also needed.
     * An empty string means every row passed.
     */
    private String validateMustParamBatch(List<Map<String, Object>> paramList) {
        for (Map<String, Object> map : paramList) {
            Object employee = map.get("employee");
            Object name = map.get("name");
            Object toreason = map.get("toreason");
            Object datasource = map.get("datasource");
            Object issysperson = map.get("issysperson");
            if (HRObjectUtils.isEmpty(employee) || HRObjectUtils.isEmpty(name) ||
                    HRObjectUtils.isEmpty(toreason) || HRObjectUtils.isEmpty(datasource) ||
                    HRObjectUtils.isEmpty(issysperson)) {

                return ResManager.loadKDString("必填参数不能为空，请修改。", "BlackListServiceImpl_3", "hrmp-hrpi-business");
            }
            boolean validateTypeFlag = employee instanceof Long && name instanceof String && toreason instanceof String && datasource instanceof String && issysperson instanceof String;
            if (!validateTypeFlag) {
                return ResManager.loadKDString("必填参数数据类型不正确，请修改。", "BlackListServiceImpl_28", "hrmp-hrpi-business");
            }
            String datasourceStr = String.valueOf(datasource);
            if ("3".equals(datasourceStr)) {
                Object quitdate = map.get("quitdate");
                if (HRObjectUtils.isEmpty(quitdate)) {
                    return ResManager.loadKDString("离职人员的离职日期不能为空，请修改。", "BlackListServiceImpl_29", "hrmp-hrpi-business");

                }
            }
        }
        return "";
    }

    /**
     * 查询离职人员信息
     *
     * @param paramList
     * @return
     */
    private Map<String, Object> getQuitInfByEmpId(List<Map<String, Object>> paramList) {

        // Employee ids go through the same string-to-Long conversion used elsewhere, and a new
        // BlackListEmpInfoServiceImpl is created for each call. The returned map is looked up by
        // the employee id as a string.
        List<Long> empIdList = paramList.stream().map(map -> Long.valueOf(String.valueOf(map.get("employee")))).collect(Collectors.toList());
        BlackListEmpInfoService empInfoService = new BlackListEmpInfoServiceImpl();

        return empInfoService.queryOutEmpInfoByEmpId(empIdList);
    }

    /**
     * Enriches each employee's quit-info map in place with the request's issysperson, datasource,
     * reasondetail and resolved toreason. With datasource 3 it also copies the quit fields and
     * creator, and copies phone and email only when given, so the stored values stay otherwise.
     * Rows without quit info get a message.
     */
    private List<Map<String, Object>> assembleSysPersonBlacklist(List<Map<String, Object>> paramList, Map<String, Object> quitInfoMap, Map<String, String> operateMap) {
        for (Map<String, Object> map : paramList) {
            String datasource = String.valueOf(map.get("datasource"));
            String empIdStr = String.valueOf(map.get("employee"));
            Object quitInfoObj = quitInfoMap.get(empIdStr);
            if (!HRObjectUtils.isEmpty(quitInfoObj) && quitInfoObj instanceof Map) {
                Map<String, Object> quitDyMap = (Map<String, Object>) quitInfoObj;
                quitDyMap.put("issysperson", map.get("issysperson"));
                quitDyMap.put("datasource", map.get("datasource"));
                quitDyMap.put("reasondetail", map.get("reasondetail"));
                // The return value is not needed, because assembleBaseData writes the resolved
                // reason into quitDyMap itself; a failed lookup stores null and adds a message
                // under the row key.
                assembleBaseData(quitDyMap, map, operateMap, "hrpi_toblacklistreason", "toreason");
                if ("3".equals(datasource)) {
                    if (!HRObjectUtils.isEmpty(map.get("phone"))) {
                        quitDyMap.put("phone", map.get("phone"));
                    }
                    if (!HRObjectUtils.isEmpty(map.get("email"))) {
                        quitDyMap.put("email", map.get("email"));
                    }
                    quitDyMap.put("quitreason", map.get("quitreason"));
                    quitDyMap.put("quittype", map.get("quittype"));
                    quitDyMap.put("quitdate", map.get("quitdate"));
                    quitDyMap.put("creator", map.get("creator"));

                }


            } else {
                operateMap.put(empIdStr, ResManager.loadKDString("根据企业人ID查不到离职人员信息。", "BlackListServiceImpl_27", "hrmp-hrpi-business"));
            }

        }

        // Turns the remaining map values into the record list. Entries without map data are
        // reported and removed from quitInfoMap through the iterator, so the caller's map
        // afterwards holds only the employees whose records were built.
        List<Map<String, Object>> blacklistInfoMapList = new ArrayList<>(quitInfoMap.size());
        Set<Map.Entry<String, Object>> entries = quitInfoMap.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> map = iterator.next();
            Object value = map.getValue();
            String key = map.getKey();
            if (!HRObjectUtils.isEmpty(value) && value instanceof Map) {
                Map<String, Object> objDyMap = (Map<String, Object>) value;
                blacklistInfoMapList.add(objDyMap);
            } else {
                operateMap.put(key, ResManager.loadKDString("根据企业人ID查不到离职人员信息。", "BlackListServiceImpl_27", "hrmp-hrpi-business"));
                iterator.remove();
            }

        }
        return blacklistInfoMapList;
    }
}
