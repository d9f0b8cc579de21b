/*
 * Save rule for labor relation records that assigns numbers, drops rows that duplicate existing
 * data, and links the kept records to employment history rows. On a non-validate save from the
 * "hpfs" caller, incoming rows are split by boid into new and existing ones. New rows are checked
 * against stored records by employee and org, and existing rows against stored and submitted
 * lapsed employment rows. Both passes fill a map from employment id to record id, which the depemp
 * rule then applies, while rows left out of the kept lists are handed on as a removal set.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIManFileRepository;
import kd.hrmp.hrpi.business.domian.service.impl.generic.coderule.FixedPersonGenericCodeRule;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericCodeRuleFactory;
import kd.hrmp.hrpi.common.HRPIFieldConstants;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 劳动关系记录更新规则服务类
 */
public class HrpiLaborRelRecordGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {

    private final static Log LOGGER = LogFactory.getLog(HrpiLaborRelRecordGenericSaveRuleServiceImpl.class);

    private static final HRBaseServiceHelper LABORRELRECORD_SERVICEHELPER = new HRBaseServiceHelper("hrpi_laborrelrecord");


    /**
     * Holder-idiom singleton shared by all callers.
     */
    public static HrpiLaborRelRecordGenericSaveRuleServiceImpl getInstance() {
        return HrpiLaborRelRecordGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiLaborRelRecordGenericSaveRuleServiceImpl INSTANCE = new HrpiLaborRelRecordGenericSaveRuleServiceImpl();
    }



    /**
     * Fills the number field of each row through the fixed code rule; afterRuleExecute later
     * passes the same field to the code rule the factory picks.
     */
    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        //设置流水号
        FixedPersonGenericCodeRule.getInstance().getNumbersAndSet(entityNumber,dyColl,"number");
    }

    /**
     * 获取存储规则定制服务
     * 劳动关系导入逻辑在这一行
     */
    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
        // Validation runs stop here, so no row is dropped and no link is built when only checking.
        if (PersonGenericOperateTypeEnums.VALIDATE == operateTypeEnums) {
            return;
        }
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        //只需要处理员工信息变动的请求
        if (!"hpfs".equals(personGenericEntity.getCaller())) {
            return;
        }

        //获取服务类
        HrpiDepempGenericSaveRuleServiceImpl depempGenericSaveRuleService = HrpiDepempGenericSaveRuleServiceImpl.getInstance();
        // The quit info is read from the submitted depemp rows before any row is dropped, and is
        // only passed through to the depemp rule at the end.
        DynamicObjectCollection depHisDys = personGenericEntity.getHisDyns("hrpi_depemp");
        Map<Long, Boolean> quitInfoMap = depempGenericSaveRuleService.getQuitInfoMap(depHisDys);
        List<DynamicObject> addDys = new ArrayList<>(10);
        List<DynamicObject> addRemoveDys = new ArrayList<>(10);
        List<DynamicObject> updateDys = new ArrayList<>(10);
        // A non-zero boid marks a row tied to an existing record and goes to the update list. A
        // zero boid marks a new row, which goes into two separate lists: addDys stays whole for
        // key checks on updates, while addRemoveDys loses rows that duplicate stored records.
        for (DynamicObject dynamicObject : dyColl) {
            long boId = dynamicObject.getLong("boid");
            if (boId != 0L) {
                updateDys.add(dynamicObject);
                continue;
            }
            addRemoveDys.add(dynamicObject);
            addDys.add(dynamicObject);
        }
        // Filled by the passes below with employment (depemp) id to labor record id; a later put
        // for the same employment id overwrites an earlier one.
        Map<Long, Object> recordDepIdMap = new HashMap<>(16);
        //处理下劳动关系信息
        laborRelRecordRuleExecute(addDys, addRemoveDys,
                updateDys, personGenericContext, recordDepIdMap);
        // Must run after the passes above, since it keeps only rows still in the two lists; every
        // other row of dyColl goes into the removal set.
        PersonGenericRelateDataEntity laborrelrecordRelateDataEntity = removeDys(dyColl, addRemoveDys, updateDys);
        if (!laborrelrecordRelateDataEntity.isEmpty()) {
            personGenericContext.getPersonGenericEntity().
                    addRelateDataEntity(entityNumber, laborrelrecordRelateDataEntity);
        }
        //处理劳动关系记录关联到任职经历
        PersonGenericRelateDataEntity personGenericRelateDataEntity =
                depempGenericSaveRuleService.setLabRelRecordToEmpDep(personGenericContext, recordDepIdMap, "laborrelrecord",quitInfoMap);
        if (!personGenericRelateDataEntity.isEmpty()) {
            personGenericContext.getPersonGenericEntity().addRelateDataEntity(entityNumber, personGenericRelateDataEntity);
        }
    }


    /**
     * 清理本次提交单据中不再保留的数据
     */
    private PersonGenericRelateDataEntity removeDys(DynamicObjectCollection dyColl, List<DynamicObject> addDys,
                                                    List<DynamicObject> updateDys) {
        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_laborrelrecord");
        // Appending here also changes the caller's addRemoveDys list.
        addDys.addAll(updateDys);
        Set<Long> addSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(addDys)) {
            addSet = addDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        }
        Set<Long> removeSet = new HashSet<>(16);
        // Example: dyColl ids {1,2,3} with kept ids {1,3} give removeSet {2}; with nothing kept,
        // every id is removed.
        for (DynamicObject dy : dyColl) {
            long id = dy.getLong("id");
            if (CollectionUtils.isEmpty(addSet)) {
                removeSet.add(id);
                continue;
            }
            if (CollectionUtils.isNotEmpty(addSet) && !addSet.contains(id)) {
                removeSet.add(id);
            }
        }
        LOGGER.info("handLaborRelRecord ==> removeSet{}", removeSet);
        if (CollectionUtils.isNotEmpty(removeSet)) {
            relateDataEntity.setRelateHisDyRemoveSet(removeSet);
        }
        return relateDataEntity;
    }

    /**
     * 执行完处理规则后的数据处理
     */
    @Override
    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // The code rule chosen for this context and entity updates the number field that
        // initRuleExecute filled.
        PersonGenericCodeRuleFactory.getInstance(personGenericContext,entityNumber)
                .getNumbersAndUpdate(entityNumber,dyColl,"number");
    }

    /**
     * 处理劳动关系记录的新增和更新
     */
    private void laborRelRecordRuleExecute(List<DynamicObject> addDys, List<DynamicObject> addRemoveDys,
                                           List<DynamicObject> updateDys,
                                           IPersonGenericContext<PersonGenericSaveEntity> personGenericContext,
                                           Map<Long, Object> recordDepIdMap) {
        PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
        if (PersonGenericOperateTypeEnums.VALIDATE == operateTypeEnums) {
            return;
        }
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        // Man files from the submission supply the employee-org to employment links. Without them
        // neither map below is filled, and handleRemoveRecord drops no update row because its
        // lapsed list stays empty.
        DynamicObjectCollection hisDyns = personGenericEntity.getHisDyns("hspm_ermanfile");
        //key 为 员工 + 组织  value 为任职经历id
        Map<String, List<Long>> effectFileMap = new HashMap<>(16);
        Map<String, List<Long>> paramLoseEmpAndBuDepMap = new HashMap<>(16);
        DynamicObjectCollection hisDys = personGenericEntity.getHisDyns("hrpi_depemp");
        // Lapsed employment rows (status 2) of any post type except PSOTYPR_VALUE; their boids
        // decide which man-file employments count as lapsed.
        List<DynamicObject> loseDys = hisDys.stream().filter(dy -> "2".equals(dy.getString("businessstatus")) &&
                        HRPIFieldConstants.PSOTYPR_VALUE != HRPIDynamicObjectUtil.getBasicDataValue(dy, "postype"))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(hisDyns)) {
            buildParamLoseDys(paramLoseEmpAndBuDepMap, effectFileMap, loseDys, hisDyns);
        }
        //处理新增
        handleAddDys(addRemoveDys, recordDepIdMap, effectFileMap);
        //处理更新
        handleUpdateDys(addDys, updateDys, recordDepIdMap, effectFileMap, paramLoseEmpAndBuDepMap);
        LOGGER.info("handLaborRelRecord ==> laborRelRecordRuleExecute{}==>{}", recordDepIdMap, effectFileMap);
    }

    /**
     * 处理更新的劳动关系
     */
    private void handleUpdateDys(List<DynamicObject> addDys, List<DynamicObject> updateDys,
                                 Map<Long, Object> recordDepIdMap, Map<String, List<Long>> effectFileMap,
                                 Map<String, List<Long>> paramLoseEmpAndBuDepMap) {
        if (CollectionUtils.isEmpty(updateDys)) {
            LOGGER.info("handLaborRelRecord ==> handleUpdateDysEmpty");
            return;
        }
        // The ids are gathered separately; buildDepDy regroups the returned man files per
        // employee-org key, read through employee.id and org.id.
        List<Long> upEmpIds = updateDys.stream().map(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "employee")).collect(Collectors.toList());
        List<Long> upOrgIds = updateDys.stream().map(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "org")).collect(Collectors.toList());
        // Keys of new rows in employee-org form; for example, employee 100 and org 200 give
        // "100-200".
        Set<String> addRecordDys = addDys.stream().map(dy -> buildUniqueKey(dy, "0")).collect(Collectors.toSet());
        Map<String, List<Long>> dbFilebuAndDepIdMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(upEmpIds) || CollectionUtils.isEmpty(upOrgIds)) {
            LOGGER.info("handleUpdateDys ==> infoEmpty{},{}", upEmpIds, upOrgIds);
        } else {
            DynamicObject[] fileByEmpIdAndOrg = HRPIManFileRepository.getFileByEmpIdAndOrg(upEmpIds, upOrgIds);
            if (!HRArrayUtils.isEmpty(fileByEmpIdAndOrg)) {
                // Maps each employee-org key to the depemp ids of stored man files, kept only when
                // the depemp is not of the excluded post type.
                dbFilebuAndDepIdMap = buildDepDy(Arrays.asList(fileByEmpIdAndOrg), "depemp.id");
            }
            handleRemoveRecord(updateDys, recordDepIdMap, effectFileMap, paramLoseEmpAndBuDepMap, addRecordDys, dbFilebuAndDepIdMap);
        }
        LOGGER.info("handleUpdateDys ==> addRecordDys{}==>{}", paramLoseEmpAndBuDepMap, dbFilebuAndDepIdMap);
    }

    /**
     * 构建传参的失效的数据，用来判断数据变更后，导致的重复数据情况
     */
    private void buildParamLoseDys(Map<String, List<Long>> tmpMap, Map<String, List<Long>> effectFileMap,
                                   List<DynamicObject> loseDys, DynamicObjectCollection hisFileDys) {
        //处理传参的失效的部门人员关系
        Set<String> depSet = new HashSet<>(16);
        // The boids of lapsed rows are kept as strings and compared below with each man file's
        // depemp id in the same form.
        if (CollectionUtils.isNotEmpty(loseDys)) {
            //失效的部门人员关系boid
            depSet = loseDys.stream().map(dy -> String.valueOf(dy.getLong("boid"))).collect(Collectors.toSet());
        }
        // For each man file other than filetype 1050, a current file adds its depemp to
        // effectFileMap. A file whose depemp is among the lapsed boids adds it once to tmpMap,
        // both keyed by employee-org.
        for (DynamicObject fileDy : hisFileDys) {
            long fileTypeId = HRPIDynamicObjectUtil.getBasicDataValue(fileDy, "filetype");
            //档案类型为1050的数据不处理
            if (1050L != fileTypeId) {
                String key = buildUniqueKey(fileDy, "0");
                List<Long> depIds = tmpMap.get(key);
                List<Long> effectDepIds = effectFileMap.get(key);
                if (CollectionUtils.isEmpty(depIds)) {
                    depIds = new ArrayList<>();
                }
                long depId = HRPIDynamicObjectUtil.getBasicDataValue(fileDy, "depemp");
                if (CollectionUtils.isEmpty(effectDepIds)) {
                    effectDepIds = new ArrayList<>();
                }
                if ("1".equals(fileDy.getString("businessstatus"))) {
                    // This list is not deduplicated, so a depemp on two current files appears
                    // twice; that only repeats the same put later.
                    effectDepIds.add(depId);
                    effectFileMap.put(key, effectDepIds);
                }
                if (depSet.contains(String.valueOf(depId)) && !depIds.contains(depId)) {
                    depIds.add(depId);
                    tmpMap.put(key, depIds);
                }
            }
        }
    }

    /**
     * 判断是否需要删除传参的更新数据，并处理关联关系
     * 查库的任职经历与传参失效的任职经历一致时：存在同key的新增数据则删除传参的更新数据，否则有效数据设置关联关系
     * 不一致时删除传参的更新数据
     */
    private void handleRemoveRecord(List<DynamicObject> updateDys, Map<Long, Object> recordDepIdMap,
                                    Map<String, List<Long>> effectFileMap, Map<String, List<Long>> paramLoseEmpAndBuDepMap,
                                    Set<String> addRecordDys, Map<String, List<Long>> dbFilebuAndDepIdMap) {
        LOGGER.info("handLaborRelRecord ==> add==>{}", addRecordDys);
        // Removing through the iterator drops update rows from the caller's list while walking it.
        for (Iterator<DynamicObject> updIte = updateDys.iterator(); updIte.hasNext(); ) {
            boolean removeFlag = false;
            DynamicObject nextDy = updIte.next();
            long id = nextDy.getLong("id");
            String key = buildUniqueKey(nextDy, "0");
            List<Long> depDbList = dbFilebuAndDepIdMap.get(key);
            List<Long> paramLoseDepList = paramLoseEmpAndBuDepMap.get(key);
            LOGGER.info("handLaborRelRecord ==> mapInfo{}==>{}", depDbList, paramLoseDepList);
            // A row is judged only when the key has both stored and submitted lapsed employments;
            // otherwise it is kept and no link is made.
            if (CollectionUtils.isNotEmpty(paramLoseDepList) && CollectionUtils.isNotEmpty(depDbList)) {
                //判断数据是否发生变化，如果变化了，则删除传参的数据
                Set<Long> depDbSet = new HashSet<>(depDbList);
                Set<Long> depParamSet = new HashSet<>(paramLoseDepList);
                // The two-way containsAll tests set equality. For example, stored {11,12} and
                // lapsed {12,11} match, while {11} against {11,12} does not, and the update row is
                // dropped.
                if (depDbSet.containsAll(depParamSet) && depParamSet.containsAll(depDbSet)) {
                    // With equal sets, a new row of the same key replaces the update row; without
                    // one, a current update row links the key's current employments to its boid.
                    if (addRecordDys.contains(key)) {
                        removeFlag = true;
                    } else if ("1".equals(nextDy.getString("businessstatus"))) {
                        //有效数据设置关联关系
                        buildEmpIdAndLabRecordMap(recordDepIdMap, effectFileMap, nextDy, key, "0",null);
                    }
                    LOGGER.info("handLaborRelRecord ==> addRecordDys{}", id);
                } else {
                    removeFlag = true;
                    LOGGER.info("handLaborRelRecord ==> removeDiff{}", key, "0");
                }
            } else {
                LOGGER.info("handLaborRelRecord ==> Empty{},{}", CollectionUtils.isNotEmpty(paramLoseDepList), CollectionUtils.isNotEmpty(depDbList));
            }
            if (removeFlag) {
                updIte.remove();
            }
        }
    }

    /**
     * 构建任职经历id与劳动关系记录的关联关系
     */
    private void buildEmpIdAndLabRecordMap(Map<Long, Object> recordDepIdMap, Map<String, List<Long>> effectFileMap,
                                           DynamicObject nextDy, String key, String type,Long recordId) {
        // Every current employment id under the key is pointed at one record id: the boid for type
        // "0"; otherwise the given recordId when non-zero, else the row's own id.
        List<Long> depIds = effectFileMap.get(key);
        if (CollectionUtils.isNotEmpty(depIds)) {
            //需要赋值任职经历
            for (Long depId : depIds) {
                if ("0".equals(type)) {
                    recordDepIdMap.put(depId, nextDy.getLong("boid"));
                } else {
                    if (null != recordId && 0L != recordId) {
                        recordDepIdMap.put(depId, recordId);
                    } else {
                        recordDepIdMap.put(depId, nextDy.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * 处理新增的数据
     */
    private void handleAddDys(List<DynamicObject> addDys, Map<Long, Object> recordDepMap, Map<String, List<Long>> effectFileMap) {
        if (CollectionUtils.isEmpty(addDys)) {
            return;
        }
        List<Long> empIds = addDys.stream().map(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "employee")).collect(Collectors.toList());
        List<Long> orgIds = addDys.stream().map(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "org")).collect(Collectors.toList());
        // Stored records are fetched by employee and org ids with the flag TRUE. Their keys use
        // the employee.id/org.id form, and on a duplicate key the first record's id is kept.
        DynamicObject[] dbDys = HRPIEmployeeRepository.getLabRelRecordByEmployeeIds(empIds, orgIds, Boolean.TRUE);
        Map<String, Long> existEmpOrgMap = new HashMap<>(16);
        if (!HRArrayUtils.isEmpty(dbDys)) {
            existEmpOrgMap = Arrays.stream(dbDys).collect(Collectors.toMap(dy -> buildUniqueKey(dy,"1"), dy -> dy.getLong("id"), (v1, v2) -> v1));
        }
        for (Iterator<DynamicObject> addRecordIte = addDys.iterator(); addRecordIte.hasNext(); ) {
            DynamicObject nextDy = addRecordIte.next();
            String key = buildUniqueKey(nextDy,"0");
            Long recordId = existEmpOrgMap.get(key);
            // A new row that duplicates a stored record is dropped from the list, but a current
            // one still links employments below, to the stored record id rather than its own.
            if (null != recordId && 0L != recordId) {
                addRecordIte.remove();
                LOGGER.info("handLaborRelRecord ==> handleAddDysRemove{}",key);
            }
            if ("1".equals(nextDy.getString("businessstatus"))) {
                buildEmpIdAndLabRecordMap(recordDepMap, effectFileMap, nextDy, key, "1",recordId);
            }
            LOGGER.info("handLaborRelRecord {}==> manFile{}==> recordMap{}", key, effectFileMap, recordDepMap);
        }
    }

    /**
     * 构建唯一key
     */
    private String buildUniqueKey(DynamicObject nextDy, String originId) {
        // Type "0" reads base-data values through the helper, and type "1" reads employee.id and
        // org.id directly. Both give "employee-org", for example "100-200"; any other type gives
        // null.
        if ("0".equals(originId)) {
            return HRPIDynamicObjectUtil.getBasicDataValue(nextDy, "employee") + "-" + HRPIDynamicObjectUtil.getBasicDataValue(nextDy, "org");
        } else if ("1".equals(originId)) {
            return nextDy.getLong("employee.id") + "-" + nextDy.getLong("org.id");
        }
        return null;
    }

    /**
     * 构建主要取出数据库存在离职的业务数据
     */
    private Map<String, List<Long>> buildDepDy(List<DynamicObject> loseDys, String valueField) {
        Map<String, List<Long>> loseParamMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(loseDys)) {
            // valueField names the depemp id on each man file, for example depemp.id.
            List<Long> depIds = loseDys.stream().map(dy -> dy.getLong(valueField)).collect(Collectors.toList());
            QFilter postTypeFlter = new QFilter("postype", "not in", Collections.singletonList(HRPIFieldConstants.PSOTYPR_VALUE));
            // Only employments returned by this query, that is, not of post type PSOTYPR_VALUE,
            // keep their man files in the result.
            DynamicObject[] depEmpByDepEmpIds = HRPIDepempRepository.getDepEmpByDepEmpIds(depIds, postTypeFlter);
            Set<Long> depIdSet = new HashSet<>(16);
            if (!HRArrayUtils.isEmpty(depEmpByDepEmpIds)) {
                //排除指定任职类型后的任职经历id
                depIdSet = Arrays.stream(depEmpByDepEmpIds).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            }
            Set<Long> finalDepIdSet = depIdSet;
            // Groups the kept files by employee-org key and merges lists on collision. For
            // example, two files for 100-200 with depemp 11 and 12 give "100-200" -> [11, 12].
            loseParamMap = loseDys.stream().filter(dy -> finalDepIdSet.contains(dy.getLong(valueField)))
                    .collect(Collectors.toMap(dy -> buildUniqueKey(dy, "1"), dy -> new ArrayList<>(
                                    Collections.singletonList(dy.getLong(valueField))),
                            (a1, a2) -> {
                                a1.addAll(a2);
                                return a1;
                            }));
        }
        return loseParamMap;
    }
}
