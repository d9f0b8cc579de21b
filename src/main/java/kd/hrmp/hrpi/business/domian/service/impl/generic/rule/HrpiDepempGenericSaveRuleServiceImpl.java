/*
 * Rules for hrpi_depemp records during a generic person save. The init phase fills "number"
 * through the code-rule factory, defaults an empty position to 1, copies adminorg into orgteam
 * with a fixed otclassify, and copies position into dutyworkroles. The custom phase runs unless
 * the operation is VALIDATE, dyColl is empty, or the caller is "initialize". It maps employee ids
 * to employee numbers from the context's hrpi_employee history, generates code-rule numbers, and
 * writes number and serialno onto the records. It then pushes the numbers to the empposorgrel rule
 * and attaches any returned related data to the context. Helpers also link records to a related
 * field, checking context history first and then the database, and skipping employees whose
 * records all have businessstatus "2".
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericCodeRuleFactory;
import kd.hrmp.hrpi.business.helper.CodeRuleNumberHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * 在岗信息 入给具体实体赋值
 */
public class HrpiDepempGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {

    /**
     * Only logs the early exit when customRuleExecute gets an empty collection.
     */
    private static final Log LOGGER = LogFactory.getLog(HrpiDepempGenericSaveRuleServiceImpl.class);

    /**
     * Bound to hrpi_depemp; used both for the database query in setLabRelRecordToEmpDep and for
     * the entity name when building partial update objects.
     */
    private static final HRBaseServiceHelper DEPEMP_SERVICE_HELPER = new HRBaseServiceHelper("hrpi_depemp");


    /**
     * Returns the single shared instance created lazily by Holder.
     */
    public static HrpiDepempGenericSaveRuleServiceImpl getInstance() {
        return HrpiDepempGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiDepempGenericSaveRuleServiceImpl INSTANCE = new HrpiDepempGenericSaveRuleServiceImpl();
    }

    /**
     * 字段初始化
     *
     * @param entityNumber         实体
     * @param dyColl               实体数据
     * @param personGenericContext 上下文信息
     */
    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

        // 通过工厂模式获取封号规则
        PersonGenericCodeRuleFactory.getInstance(personGenericContext, entityNumber)
                .getNumbersAndSet(entityNumber, dyColl,"number");

        // Order matters per record: initOtValueRuleExecute reads position after initPosition may
        // have replaced 0 with 1.
        for (DynamicObject dynamicObject : dyColl) {
            // 兼任动态处理
            initPosition(dynamicObject);
            // 分配规则
            initOtValueRuleExecute(dynamicObject);
        }
    }

    /**
     * 设置兼任默认的值
     *
     * @param dynamicObject 在岗信息数据
     */
    private void initPosition(DynamicObject dynamicObject) {
        // An id of 0 means no position is set, so the record gets the fixed id 1.
        long positionId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "position");
        if (positionId == 0L) {
            dynamicObject.set("position", 1L);
        }
    }

    /**
     * 设置orgteam 和 otclassify 默认分配规则
     *
     * @param dynamicObject 在岗信息数据
     */
    private void initOtValueRuleExecute(DynamicObject dynamicObject) {
        // Only adminorg and position decide what is written below; an existing orgteam or
        // dutyworkroles value is overwritten when its source is set.
        long adminorgId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "adminorg");
        long positionId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "position");
        long orgteamId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "orgteam");
        long dutyworkrolesId= HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "dutyworkroles");
        // 申请人任职组织大于0，则工作关系为:内部，外包部门为:申请人任职组织。
        if (adminorgId > 0) {
            dynamicObject.set("orgteam", adminorgId);
            dynamicObject.set("otclassify", HRPIValueConstants.OTCLASSIFY_1010);

        }
        // 申请人任职岗位 != 0
        if (positionId != 0) {
            // 岗位赋值
            dynamicObject.set("dutyworkroles", positionId);
        }
    }

    /**
     * 默认字段自定义处理
     *
     * @param entityNumber         实体
     * @param dyColl               实体数据
     * @param personGenericContext 上下文信息
     */
    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                     IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
        // Validation-only runs must not consume code-rule numbers, and an empty collection has
        // nothing to number.
        if (PersonGenericOperateTypeEnums.VALIDATE == operateTypeEnums || CollectionUtils.isEmpty(dyColl)) {
            return;
        }
        // 判空
        if (CollectionUtils.isEmpty(dyColl)) {
            LOGGER.info("customRuleExecuteEmptyDys");
            return;
        }

        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        // Records saved by the "initialize" caller keep their numbers; every other caller gets
        // assignment and serial numbers generated.
        if (!"initialize".equals(personGenericEntity.getCaller())) {
        // 给分配号和流水号赋值
            makeAssignNoAndSerialNo(entityNumber, dyColl, personGenericContext);
        }



    }


    /**
     * 给分配号和流水号赋值
     *
     * @param entityNumber 实体编码
     * @param dyColl 在岗信息数据
     * @param personGenericContext 上下文信息
     */
    private void makeAssignNoAndSerialNo(String entityNumber, DynamicObjectCollection dyColl,
                                         IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // 设置员工id和人员编码的关系
        Map<Long, String> numberByDepEmp = setUpEmployIdAndNumberRel(dyColl, personGenericContext);
        // 封装流水号,并给每个流水号赋值,并会给分配号赋值
        generateNumberAndSerialNo(entityNumber, dyColl, numberByDepEmp);
        // 分配号赋值给任职经历、异动单
        setNumberToEmpPos(dyColl,personGenericContext,entityNumber);

    }

    /**
     * 生成流水号分配号并赋值
     *
     * @param entityNumber 实体编码
     * @param dyColl 在岗信息数据
     * @param numberByDepEmp 在岗信息id对员工号的关系
     *
     */
    public void generateNumberAndSerialNo(String entityNumber, DynamicObjectCollection dyColl, Map<Long, String> numberByDepEmp) {


        // 生成流水号
        Map<Long, List<DynamicObject>> serialMap = CodeRuleNumberHelper.getInstance()
                .setAssignNoMapAndSerial(dyColl, numberByDepEmp);
        // An empty map means the helper found nothing to number, so number and serialno stay as
        // they are.
        if (HRMapUtils.isEmpty(serialMap)) {
            return;
        }
        // The lists are flattened in map iteration order, and that order is what ties each
        // generated code to its record by index.
        List<DynamicObject> serialList = new ArrayList<>(10);
        for (Map.Entry<Long, List<DynamicObject>> eveDys : serialMap.entrySet()) {
            List<DynamicObject> tmpDyList = eveDys.getValue();
            serialList.addAll(tmpDyList);
        }

        // The code rule service returns one code per object of serialList, in the same order; an
        // empty result leaves every record unchanged.
        List<String> numbers = CodeRuleServiceHelper.getNumbers(entityNumber, serialList);
        if (CollectionUtils.isEmpty(numbers)) {
            return;
        }
        // Keyed by id so generated codes can be written back onto the records the caller holds;
        // two records with the same id make Collectors.toMap throw IllegalStateException.
        Map<Long, DynamicObject> contextMap = dyColl.stream().collect(Collectors.toMap(dy1 -> dy1.getLong("id"),
                dy1 -> dy1));
        // The loop runs over numbers.size(), so serialList must hold at least that many objects.
        for (int i = 0; i < numbers.size(); i++) {
            // 序列表 的 流水号
            DynamicObject dy = serialList.get(i);
            String codeRuleValue = numbers.get(i);
            // A serial object whose id is not in dyColl is skipped, so only records of this save
            // are changed.
            DynamicObject conDy = contextMap.get(dy.getLong("id"));
            if (null != conDy) {
                conDy.set("number", codeRuleValue);

                // The serial number is the text after the last hyphen: "AB-0012" gives "0012". A
                // code without a hyphen makes lastIndexOf return -1, so the whole code is used.
                String serial = codeRuleValue.substring(codeRuleValue.lastIndexOf("-") + 1);
                conDy.set("serialno", serial);
            }
        }
    }


    /**
     * 分配号和流水号赋值给任职经历、异动单
     *
     * @param totalDys 在岗信息全量数据
     * @param personGenericContext 上下文信息
     * @param entityNumber 实体编码
     *
     */
    private void setNumberToEmpPos(DynamicObjectCollection totalDys, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, String entityNumber) {
        // 回显任职经历和异动单
        HrpiEmpposorgrelGenericSaveRuleServiceImpl empposorgrelGenericSaveRuleService = HrpiEmpposorgrelGenericSaveRuleServiceImpl.getInstance();
        // Passes all depemp records and the "number" field to the empposorgrel rule. The returned
        // entity is attached to the context only if it holds changes, so related records are
        // echoed back only when they were updated.
        PersonGenericRelateDataEntity personGenericRelateDataEntity = empposorgrelGenericSaveRuleService.updateNumber(personGenericContext, totalDys,"number","1");
        // 回显，更新任职经历和异动单的分配号。只回显更新过的数据
        if (!personGenericRelateDataEntity.isEmpty()) {
            ((PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity()).addRelateDataEntity(entityNumber,
                    personGenericRelateDataEntity);
        }
    }

    /**
     * 设置员工id和人员编码的关系
     *
     * @param dyColl 在岗信息数据
     * @param personGenericContext 上下文信息
     *
     */
    private Map<Long, String> setUpEmployIdAndNumberRel(DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        // Employee numbers come only from the hrpi_employee history held in the context; no
        // database lookup happens here.
        DynamicObjectCollection hisDyns = personGenericEntity.getHisDyns("hrpi_employee");

        // 根据员工id，封装缓存
        // key ： 员工id,value : 人员编码。
        Map<Long, String> empMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(hisDyns)) {
            for (DynamicObject hisDy : hisDyns) {
                // History rows may lack a business id, so the row id serves as the key when boid
                // is 0.
                long boId = hisDy.getLong("boid");
                if (boId == 0) {
                    boId = hisDy.getLong("id");
                }
                // A later row with the same key overwrites an earlier one.
                empMap.put(boId, hisDy.getString("empnumber"));
            }
        }
        // The same map instance is given to CodeRuleNumberHelper together with the records and is
        // then returned, so any entries that helper adds are included.
        CodeRuleNumberHelper.getInstance().getNumberByDepEmp(dyColl, empMap);
        return empMap;
    }


    /**
     * 返回 当前员工是否离职标记
     *
     * @param dyColl 在岗信息数据
     * @return key：员工id，value：是否全部在岗信息均为离职状态
     */
    public  Map<Long, Boolean> getQuitInfoMap(DynamicObjectCollection dyColl) {
        // Records are grouped by employee id; records with no employee fall into a group under key
        // 0.
        Map<Long, List<DynamicObject>> employDyMap = dyColl.stream().collect(Collectors.groupingBy(dy -> {
            return HRPIDynamicObjectUtil.getBasicDataValue(dy, "employee");
        }));
        Map<Long, Boolean> quitMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> eveDys : employDyMap.entrySet()) {
            List<DynamicObject> depDys = eveDys.getValue();
            Long employId = eveDys.getKey();
            // Collects the records whose businessstatus is "2".
            List<String> loseStatus = depDys.stream().filter(dy -> "2".equals(dy.getString("businessstatus")))
                    .map(dy -> dy.getString("businessstatus")).collect(Collectors.toList());
            // True only when every record of the employee has status "2"; for example, three
            // records with two of them at "2" give false.
            quitMap.put(employId, !CollectionUtils.isEmpty(loseStatus) && loseStatus.size() == depDys.size());
        }
        return quitMap;
    }

    /**
     * 任意字段赋值规则处理
     *
     * @param entityNumber         实体
     * @param dyColl               实体数据
     * @param personGenericContext 上下文信息
     */
    @Override
    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                    IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        // Numbers are updated through the code-rule factory for every caller except "initialize",
        // matching the skip in customRuleExecute.
        if (!"initialize".equals(personGenericEntity.getCaller())) {
            // 通过工厂模式获取封号规则
            PersonGenericCodeRuleFactory.getInstance(personGenericContext, entityNumber)
                    .getNumbersAndUpdate(entityNumber, dyColl, "number");
        }

    }

    /**
     * 设置当前操作记录的与关联数据之间的关系
     *
     * @param personGenericContext 当前操作上下文管理类
     * @param recordDepIdMap       标准人员信息关系 [labRelRecord.id , Person.id]
     * @param relateField          关联字段
     * @param quitInfoMap          员工是否离职标记
     * @return 关联数据
     */
    public PersonGenericRelateDataEntity setLabRelRecordToEmpDep(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, Map<Long, Object> recordDepIdMap, String relateField, Map<Long, Boolean> quitInfoMap) {
        // Collects updates for hrpi_depemp, keeping history-based updates apart from
        // database-based ones.
        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_depemp");

        Set<Long> depIdSet = recordDepIdMap.keySet();
        // A copy of the keys, so removing and adding ids never changes recordDepIdMap.
        Set<Long> notHandleSet = new HashSet<>(depIdSet);


        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        // 标准人员集合
        DynamicObjectCollection dyCollData = personGenericEntity.getHisDyns("hrpi_depemp");
        if (!CollectionUtils.isEmpty(dyCollData)) {
            // Context history is searched first with type "1", matching keys against boid, or
            // against id when boid is 0.
            DynamicObjectCollection updateHisDyColl = updateRelateRuleExecute(recordDepIdMap, dyCollData, relateField, notHandleSet, "1", quitInfoMap);
            if (!CollectionUtils.isEmpty(updateHisDyColl)) {
                relateDataEntity.setRelateHisDyMap(updateHisDyColl);
            }
        }

        // The set stays non-empty if a key was not matched, or if updateRelateRuleExecute added an
        // unmatched record id. The query still uses every key, filtered to valid status and
        // current versions, and loads only the columns the update step reads.
        if (!CollectionUtils.isEmpty(notHandleSet)) {
            QFilter qFilter = new QFilter("id", "in", depIdSet).and(QFilterUtil.getDataStatusFilter()).and(QFilterUtil.getCurrentQf());
            DynamicObjectCollection depDyColl = DEPEMP_SERVICE_HELPER.queryOriginalCollection("id,assignno,boid,employee," + relateField, qFilter.toArray());
            if (!CollectionUtils.isEmpty(depDyColl)) {

                // Database rows are matched by their own id, since type "0" is passed.
                DynamicObjectCollection updateDyColl = updateRelateRuleExecute(recordDepIdMap, depDyColl, relateField, notHandleSet, "0", quitInfoMap);
                if (!CollectionUtils.isEmpty(updateDyColl)) {
                    relateDataEntity.setRelateDbDyMap(updateDyColl);
                }
            }
        }
        return relateDataEntity;
    }

    /**
     * 更新标准人员之间的关系；
     *
     * @param personRelateMap 标准人员信息关系 [labRelRecord.id , Person.id]
     * @param dyCollData      在岗信息数据
     * @param relateField     关联字段
     * @param notHandleSet    未处理的id集合
     * @param type            "1"：取boid，为0时取id；其他：取id
     * @param quitInfoMap     员工是否离职标记
     * @return 待更新集合
     */
    private DynamicObjectCollection updateRelateRuleExecute(Map<Long, Object> personRelateMap, DynamicObjectCollection dyCollData, String relateField, Set<Long> notHandleSet, String type, Map<Long, Boolean> quitInfoMap) {
        // Keys are record ids that should receive the value mapped to them.
        Set<Long> personIdSet = personRelateMap.keySet();
        // 待更新集合
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        for (DynamicObject dy : dyCollData) {
            long empId = HRPIDynamicObjectUtil.getBasicDataValue(dy, "employee");
            // An employee with no entry in quitInfoMap gets null here and is still processed.
            Boolean quitFlag = quitInfoMap.get(empId);
            // 离职员工直接跳过
            if (Boolean.TRUE.equals(quitFlag)) {
                continue;
            }
            // 业务集id/id
            long matchId = dy.getLong("boid");
            // With type "1", matching uses the business id, or the row id when boid is 0. Any
            // other type matches on the row id only.
            if ("1".equals(type)) {
                if (matchId == 0) {
                    matchId = dy.getLong("id");
                }
            } else {
                matchId = HRPIDynamicObjectUtil.getBasicDataValue(dy, "id");
            }

            if (personIdSet.contains(matchId)) {
                // A partial object holding only id, the related field and assignno; only id and
                // the related field are set, so the update touches no other column.
                DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(DEPEMP_SERVICE_HELPER.getEntityName(), Arrays.asList("id", relateField,"assignno"));
                DynamicObject updateRelateDy = (DynamicObject) subDataEntityType.createInstance();
                updateRelateDy.set("id", dy.getLong("id"));
                updateRelateDy.set(relateField, personRelateMap.get(matchId));
                updateDyColl.add(updateRelateDy);
                // A matched id leaves the pending set, while an unmatched record id is added to
                // it. The set can therefore gain ids that are not keys.
                notHandleSet.remove(matchId);
            } else {
                notHandleSet.add(matchId);
            }

        }
        return updateDyColl;
    }

    /**
     * 合并关联数据与目标数据
     *
     * @param relateData       关联数据
     * @param targetData       目标数据
     * @param redundancyFields 冗余字段
     */
    @Override
    public void mergeRelateDataField(DynamicObject relateData, DynamicObject targetData, Set<String> redundancyFields) {
        // Runs the base merge first, then handles three depemp fields on top of it.
        super.mergeRelateDataField(relateData, targetData, redundancyFields);
        // 合并劳动关系记录
        DataEntityPropertyCollection properties = relateData.getDynamicObjectType().getProperties();

        // laborrelrecord is copied only when the related data has that property and the target has
        // none (id 0), so an existing link is never replaced.
        if(properties.containsKey("laborrelrecord")  && HRPIDynamicObjectUtil.getBasicDataValue(targetData, "laborrelrecord") == 0) {
            mergeRelateDataValue(relateData, targetData, properties, "laborrelrecord");
        }

        // 合并分配号
        if(properties.containsKey("number") && HRStringUtils.isNotEmpty(relateData.getString("number"))) {
            mergeRelateDataValue(relateData, targetData, properties, "number");
        }

        if(properties.containsKey("assignno") && HRStringUtils.isNotEmpty(relateData.getString("assignno"))) {
            mergeRelateDataValue(relateData, targetData, properties, "assignno");
        }

    }

}
