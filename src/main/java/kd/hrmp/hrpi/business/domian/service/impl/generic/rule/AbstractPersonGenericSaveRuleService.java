/*
 * Applies save-time rules to one entity's pending rows in a generic person-data save, and copies
 * denormalized ("redundancy") field values between related entities. Each public rule entry point
 * takes the entity's rows from getHisDyns of the PersonGenericSaveEntity held in the context, and
 * (except init and filter) returns early when there are none; otherwise it hands them to a
 * subclass hook. specialRuleExecute runs the subclass custom rules and then the shared rules:
 * sysenddate normalisation and, for each redundancy relation where this entity is the source, a
 * PersonGenericRelateDataEntity that holds update objects built from context rows and database
 * rows. mergeRelateData later folds such relate data into a target collection, by context, by
 * database load or by id removal. One HRBaseServiceHelper per entity number is cached in a
 * concurrent map and shared by the database reads.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.generic.rule.IPersonGenericRuleService;
import kd.hrmp.hrpi.business.domian.service.generic.strategy.IPersonGenericStrategy;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericStrategyFactory;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.tools.CustomRuleUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.context.PersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericMergeRelateDataTypeEnums;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;
import kd.hrmp.hrpi.common.util.PersonGenericRedundancyUtil;
import kd.hrmp.hrpi.common.util.PersonGenericUtil;

import org.apache.commons.collections.MapUtils;

/**
 * Subclasses supply the init, custom, special-exception, after and rollback hooks for one entity;
 * every hook receives the row collection already taken from the save entity and the context cast
 * to its save form.
 */
public abstract class AbstractPersonGenericSaveRuleService implements IPersonGenericRuleService {


    private final static Log LOGGER = LogFactory.getLog(AbstractPersonGenericSaveRuleService.class);

    /**
     * 默认单据编码占位值
     */
    protected static final String DEFAULT_BILLNO = "DEFAULT_BILLNO";

    /**
     * 数据库实体对象缓存 key:实体名
     */
    private final Map<String, HRBaseServiceHelper> serviceHelperMap = new ConcurrentHashMap<>(16);

    /**
     * Unlike the other entry points, this one passes the collection on even when it is empty, so
     * initRuleExecute implementations must handle zero rows themselves.
     */
    @Override
    public void initRuleExecute(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entityNumber);
        initRuleExecute(entityNumber, dyColl, (IPersonGenericContext<PersonGenericSaveEntity>) personGenericContext);
    }

    /**
     * 初始化服务
     *
     * @param entityNumber
     * @param dyColl
     * @param personGenericContext
     */
    public abstract void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext);

    @Override
    public void filterRuleExecute(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        // The error key names the field whose value is checked against the error id set, so a row
        // is dropped when its value at that field was recorded as failed for this entity.
        Set<Object> errorIds = personGenericContext.getErrorIds(entityNumber);
        String errorKey = personGenericContext.getErrorKey(entityNumber);
        PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entityNumber);
        // Removal is done in place on the collection that getHisDyns returns, not on a copy.
        dyColl.removeIf(dy -> errorIds.contains(dy.get(errorKey)));
    }

    /**
     * Custom rules run before the common rules, so sysenddate normalisation and redundancy
     * propagation see any values that the subclass set in customRuleExecute.
     */
    @Override
    public void specialRuleExecute(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entityNumber);
        // With no rows neither hook is called; only an info line is logged.
        if (Objects.equals(dyColl.size(), 0)) {
            LOGGER.info("PersonGenericService ==> AbstractPersonGenericSaveRuleService#specialRuleExecute entityNumber: {} data is null.", entityNumber);
            return;
        }
        customRuleExecute(entityNumber, dyColl, (IPersonGenericContext<PersonGenericSaveEntity>) personGenericContext);
        commonRuleExecute(entityNumber, dyColl, (IPersonGenericContext<PersonGenericSaveEntity>) personGenericContext);
    }

    @Override
    public void specialExceptionRuleExecute(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entityNumber);
        // Same empty guard as specialRuleExecute: the abstract hook is never called with an empty
        // collection.
        if (Objects.equals(dyColl.size(), 0)) {
            LOGGER.info("PersonGenericService ==> AbstractPersonGenericSaveRuleService#specialExceptionRuleExecute entityNumber: {} data is null.", entityNumber);
            return;
        }
        specialExceptionRuleExecute(entityNumber, dyColl, (IPersonGenericContext<PersonGenericSaveEntity>) personGenericContext);
    }

    @Override
    public void afterRuleExecute(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entityNumber);
        // Empty guard; afterRuleExecute implementations may assume at least one row.
        if (Objects.equals(dyColl.size(), 0)) {
            LOGGER.info("PersonGenericService ==> AbstractPersonGenericSaveRuleService#afterRuleExecute entityNumber: {} data is null.", entityNumber);
            return;
        }
        afterRuleExecute(entityNumber, dyColl, (IPersonGenericContext<PersonGenericSaveEntity>) personGenericContext);
    }

    @Override
    public void afterRollbackRuleExecute(String entityNumber, PersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entityNumber);
        // Empty guard; the rollback hook is skipped when the entity has no rows.
        if (Objects.equals(dyColl.size(), 0)) {
            LOGGER.info("PersonGenericService ==> AbstractPersonGenericSaveRuleService#afterRollbackRuleExecute entityNumber: {} data is null.", entityNumber);
            return;
        }
        afterRollbackRuleExecute(entityNumber, dyColl, personGenericContext);
    }

    /**
     * 通用逻辑
     *
     * @param entityNumber
     * @param dyColl
     * @param personGenericContext
     */
    protected void commonRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // sysenddate is applied row by row, using the row's own type properties so that each row
        // is checked for its own startdate, enddate and sysenddate fields.
        for(DynamicObject dynamicObject:dyColl) {
            DynamicObjectType dynamicObjectType=dynamicObject.getDynamicObjectType();
            LOGGER.info("PersonGenericService ==> AbstractPersonGenericSaveRuleService#commonRuleExecute entityNumber: {}, dynamicObjectType: {}", entityNumber,dynamicObjectType);
            // When a row has no DynamicObjectType, the properties derived from the whole
            // collection by HRPIDynamicObjectUtil are used instead.
            DataEntityPropertyCollection properties = null==dynamicObjectType?HRPIDynamicObjectUtil.getProperties(dyColl):dynamicObjectType.getProperties();
            sysenddateRule(dynamicObject, properties);
        }

        // Only relations in which this entity is the source are handled here; with none
        // configured, no relate data is produced.
        List<PersonGenericRedundancyRelate> sourceRedundancyRelates = PersonGenericRedundancyUtil.getSourceRedundancyRelateMap(entityNumber);
        if (!CollectionUtils.isEmpty(sourceRedundancyRelates)) {
            commonRedundancyRuleExecute(entityNumber, dyColl, sourceRedundancyRelates, personGenericContext);
        }
    }

    /**
     * 设置冗余字段通用逻辑
     *
     * @param entityNumber         实体类型
     * @param dyColl               源实体数据
     * @param redundancyRelates    冗余字段关系
     * @param personGenericContext 上下文
     */
    protected void commonSetRedundancyRuleExecute(String entityNumber, DynamicObjectCollection dyColl, List<PersonGenericRedundancyRelate> redundancyRelates,
                                                  IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Pulls values the other way from commonRedundancyRuleExecute: rows of dyColl receive
        // field values read from their source entity in the database. Relations are grouped by
        // source entity, so each source entity is loaded once per group.
        Map<String, List<PersonGenericRedundancyRelate>> redundancyMap = redundancyRelates.stream()
                .collect(Collectors.groupingBy(PersonGenericRedundancyRelate::getSourceEntityNumber));
        for (Map.Entry<String, List<PersonGenericRedundancyRelate>> entry : redundancyMap.entrySet()) {
            List<PersonGenericRedundancyRelate> relates = entry.getValue();
            // 获取实体关联字段更新DO集合
            PersonGenericRedundancyRelate commonRelate = relates.get(0);
            // All relations in a group share the same source entity, so the first one's
            // redundancyRelateField is used to key dyColl; the map goes from relate value to every
            // row of dyColl that carries it.
            Map<Long, List<DynamicObject>> relateMap = convertRedundancyMap(dyColl, commonRelate.getRedundancyRelateField());
            // 获取上下文中 同实体数据
            DynamicObjectCollection contextSource = ((PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity())
                    .getHisDyns(commonRelate.getSourceEntityNumber());
            // Source rows that are themselves in this save must not be overwritten from stale
            // database values, so their keys are removed. A source row is keyed by boid, or by id
            // when boid is 0, when the source relate field is boid; otherwise by the value of its
            // source relate field.
            if (!CollectionUtils.isEmpty(contextSource)) {
                // 上下文中数据已经存在直接排除
                Set<Long> contextExitIds = contextSource.stream().map(dy -> "boid".equals(commonRelate.getSourceRelateField())
                        ? dy.getLong("boid") == 0 ? dy.getLong("id") : dy.getLong("boid")
                        : HRPIDynamicObjectUtil.getBasicDataValue(dy, commonRelate.getSourceRelateField())).collect(Collectors.toSet());
                // removeIf on the keySet view also removes the matching entries from relateMap, so
                // those rows are neither queried nor updated.
                relateMap.keySet().removeIf(contextExitIds::contains);
            }
            createAndaddRedundancyRelateDataEntity(relates, relateMap);
        }
    }

    /**
     * 获取关联冗余字段关联
     *
     * @param relates   冗余关系列表
     * @param relateMap 关联更新map
     */
    protected void createAndaddRedundancyRelateDataEntity(List<PersonGenericRedundancyRelate> relates,
                                                          Map<Long, List<DynamicObject>> relateMap) {
        // needCheckDbIds is a live view of relateMap's keys; with no keys there is nothing to
        // query and no database call is made.
        Set<Long> needCheckDbIds = relateMap.keySet();
        if (CollectionUtils.isEmpty(needCheckDbIds)) {
            return;
        }
        PersonGenericRedundancyRelate commonRelate = relates.get(0);
        HRBaseServiceHelper hrBaseServiceHelper = getHRBaseServiceHelper(commonRelate.getSourceEntityNumber());
        // Loads source entity rows whose source relate field is in the key set, limited by the
        // data-status filter and the filter from getCurrentQf.
        DynamicObject[] dbDys = hrBaseServiceHelper.loadDynamicObjectArray(getQueryDbQFilter(commonRelate.getSourceRelateField(), needCheckDbIds));
        if (null == dbDys || dbDys.length == 0) {
            return;
        }
        for (DynamicObject dy : dbDys) {
            // Each loaded row is matched back to the waiting rows by its own source relate field
            // value; rows with no waiting entry are ignored.
            long relateId = HRPIDynamicObjectUtil.getBasicDataValue(dy, commonRelate.getSourceRelateField());
            List<DynamicObject> updateDyList = relateMap.get(relateId);
            if (!CollectionUtils.isEmpty(updateDyList)) {
                updateDyList.forEach(updateRelateDy -> setRedundancyField(dy, updateRelateDy, relates));
            }
        }
    }

    /**
     * Copies, for each relation, the source field of the loaded row into the redundancy field of
     * the row being updated.
     */
    private void setRedundancyField(DynamicObject dy, DynamicObject updateRelateDy,
                                    List<PersonGenericRedundancyRelate> relates) {

        for (PersonGenericRedundancyRelate relate : relates) {
            // A relation whose source field is not on the loaded row's type is skipped, so a group
            // can mix relations whose fields exist on different types without failing.
            if (!dy.getDynamicObjectType().getProperties().containsKey(relate.getSourceField())) {
                continue;
            }
            String redundancyField = relate.getRedundancyField();
           updateRelateDy.set(redundancyField, dy.get(relate.getSourceField()));
        }
    }

    /**
     * 通用冗余关联逻辑处理
     *
     * @param entityNumber              源实体
     * @param dyColl                    实体值
     * @param sourceRedundancyRelates   冗余关系
     * @param personGenericContext      上下文
     */
    protected void commonRedundancyRuleExecute(String entityNumber, DynamicObjectCollection dyColl, List<PersonGenericRedundancyRelate> sourceRedundancyRelates, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        for (PersonGenericRedundancyRelate relate : sourceRedundancyRelates) {
            // 初始化调用时跳过工号冗余到人员编号
            String caller = ((PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity()).getCaller();
            // This one relation, hrpi_empentrel.empnumber into hrpi_person.number, is not
            // propagated when the caller is "initialize"; every other relation still is.
            if (HRStringUtils.equals(caller, "initialize") && HRStringUtils.equals(relate.getSourceEntityNumber(), "hrpi_empentrel") &&
                    HRStringUtils.equals(relate.getRedundancyEntityNumber(), "hrpi_person") && HRStringUtils.equals(relate.getSourceField(), "empnumber") &&
                    HRStringUtils.equals(relate.getRedundancyField(), "number")) {
                continue;
            }

            // 校验冗余字段是否存在
            Map<Long, Object> sourceRedundancyMap = convertSourceRedundancyMap(dyColl, relate);
            if (CollectionUtils.isEmpty(sourceRedundancyMap)) {
                continue;
            }
            // 获取冗余实体策略
            IPersonGenericStrategy personGenericStrategy = PersonGenericStrategyFactory.getInstance().getPersonGenericStrategy(relate.getRedundancyEntityNumber(), PersonGenericOperateTypeEnums.SAVEBATCH);
            PersonGenericRelateDataEntity personGenericRelateDataEntity = ((AbstractPersonGenericSaveRuleService) personGenericStrategy.getPersonGenericRuleService())
                    .commonBuildRelateDataEntity(relate, sourceRedundancyMap, personGenericContext);
            ((PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity()).addRelateDataEntity(entityNumber, personGenericRelateDataEntity);
        }
    }

    /**
     * 构建关联实体数据处理结果
     *
     * @param relate               服务
     * @param redundancyMap        需要更新的DO
     * @param personGenericContext 上下文
     */
    protected PersonGenericRelateDataEntity commonBuildRelateDataEntity(PersonGenericRedundancyRelate relate, Map<Long, Object> redundancyMap, IPersonGenericContext<?> personGenericContext) {
        // The relate data is labelled with the redundancy entity, whose rows receive the value.
        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity(relate.getRedundancyEntityNumber());
        String redundancyField = relate.getRedundancyField();
        // Records the field in the context under the redundancy entity, which is what
        // mergeRelateData reads back through getRedundancyFields to restrict merging to these
        // fields.
        personGenericContext.addRedundancyField(relate.getRedundancyEntityNumber(), redundancyField);
        PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection dyCollData = personGenericEntity.getHisDyns(relate.getRedundancyEntityNumber());
        DynamicObjectCollection dbDyColl = null;
        // For REVISEVERSIONBATCH on an entity with a bsed property, only history versions whose
        // key and both bsed and bsled match a source row in this save are updated. Every other
        // case queries current rows by key.
        if (PersonGenericOperateTypeEnums.REVISEVERSIONBATCH == personGenericContext.getOperateTypeEnums()) {
            DynamicObjectCollection sourceEntityHisDyns=personGenericEntity.getHisDyns(relate.getSourceEntityNumber());
            DynamicObjectType redundancyEntityType = EntityMetadataCache.getDataEntityType(relate.getRedundancyEntityNumber());
            if(redundancyEntityType.getProperties().containsKey("bsed")){
                //以历史维度更新，获取历史维度的DO
                DynamicObjectCollection dbDyns = getHRBaseServiceHelper(relate.getRedundancyEntityNumber())
                        .queryOriginalCollection(getQueryHisFields(relate), getQueryDbHisQFilter(relate.getRedundancyRelateField(), redundancyMap.keySet()));

                // Example with relate fields id and boid: a database version with boid 500 is
                // keyed 500 from boid; a source row with boid 0 and id 500 is keyed 500 from id.
                // The keys match, so the version is added if its bsed and bsled equal the source
                // row's.
                for(DynamicObject dbDyn:dbDyns){
                    Date dbDynBsed=dbDyn.getDate("bsed");
                    Date dbDynBsled=dbDyn.getDate("bsled");
                    for(DynamicObject sourceEntityHisDyn:sourceEntityHisDyns){
                        // When the redundancy relate field is "id", the version is keyed by boid,
                        // falling back to id when boid is 0, as in updateRelateRuleExecute.
                        String dbKeyField = "id".equals(relate.getRedundancyRelateField()) && dbDyn.getLong("boid") != 0
                                ? "boid" : relate.getRedundancyRelateField();
                        String sourceKeyField = "boid".equals(relate.getSourceRelateField()) && sourceEntityHisDyn.getLong("boid") == 0
                                ? "id" : relate.getSourceRelateField();
                        long dbKey = HRPIDynamicObjectUtil.getBasicDataValue(dbDyn, dbKeyField);
                        long sourceKey = HRPIDynamicObjectUtil.getBasicDataValue(sourceEntityHisDyn, sourceKeyField);
                        if(dbKey != sourceKey){
                            continue;
                        }
                        Date sourceBsed=sourceEntityHisDyn.getDate("bsed");
                        Date sourceBsled=sourceEntityHisDyn.getDate("bsled");
                        if(sourceBsed.compareTo(dbDynBsed)==0&&sourceBsled.compareTo(dbDynBsled)==0){
                            if(null==dbDyColl){
                                dbDyColl=new DynamicObjectCollection();
                            }
                            dbDyColl.add(dbDyn);
                            // After the first matching source row the inner loop stops, so each
                            // database version is added at most once.
                            break;
                        }
                    }
                }
            }else{
                // Entity without bsed: the current rows are used even in revise mode.
                dbDyColl = getHRBaseServiceHelper(relate.getRedundancyEntityNumber()).queryOriginalCollection(getQueryFields(relate), getQueryDbQFilter(relate.getRedundancyRelateField(), redundancyMap.keySet()));
            }

        } else {
            dbDyColl = getHRBaseServiceHelper(relate.getRedundancyEntityNumber()).queryOriginalCollection(getQueryFields(relate), getQueryDbQFilter(relate.getRedundancyRelateField(), redundancyMap.keySet()));
        }

        // Context rows of the redundancy entity are processed first; updateRelateRuleExecute may
        // remove keys from redundancyMap, which then also affects the database pass below.
        if (!CollectionUtils.isEmpty(dyCollData)) {
            // 获取需要更新的his集合
            DynamicObjectCollection updateHisDyColl = updateRelateRuleExecute(relate.getRedundancyEntityNumber(), redundancyMap, dyCollData, redundancyField, relate.getRedundancyRelateField());
            relateDataEntity.setRelateHisDyMap(updateHisDyColl);
        }
        // dbDyColl stays null when no history version matched, in which case no database updates
        // are recorded.
        if (!CollectionUtils.isEmpty(dbDyColl)) {
            // 获取需要更新的DB集合
            DynamicObjectCollection updateDyColl = updateRelateRuleExecute(relate.getRedundancyEntityNumber(), redundancyMap, dbDyColl, redundancyField,
                    relate.getRedundancyRelateField());
            relateDataEntity.setRelateDbDyMap(updateDyColl);
        }
        return relateDataEntity;
    }

    /**
     * 移除历史数据中与当前数据bo重复的数据
     *
     * @param dbCollection      历史数据
     * @param contextCollection 当前数据
     */
    protected void wrapRemoveRepeatBo(DynamicObjectCollection dbCollection, DynamicObjectCollection contextCollection) {
        // With no context rows nothing is removed.
        if (!CollectionUtils.isEmpty(contextCollection)) {
            Set<Long> existBoIds = Sets.newHashSetWithExpectedSize(contextCollection.size());
            // 获取当前数据已有业务对象Id
            contextCollection.forEach(item -> {
                // A boid of 0 is not collected, so database rows are never dropped merely for
                // sharing a zero boid.
                Long boid = (Long) item.get("boid");
                if (boid != 0) {
                    existBoIds.add(boid);
                }
            });
            // Matches are collected first and removed afterwards rather than removed while
            // streaming over dbCollection.
            List<DynamicObject> existDyn = dbCollection.stream().filter(item -> existBoIds.contains(item.getLong("boid"))).collect(Collectors.toList());
            dbCollection.removeAll(existDyn);
        }
    }

    /**
     * Builds the select list for current rows; for example relate field id with redundancy field
     * number gives "id,number,boid". For any other relate field, id is selected as well.
     */
    protected String getQueryFields(PersonGenericRedundancyRelate relate) {
        if ("id".equals(relate.getRedundancyRelateField())) {
            return String.format("%s,%s,boid", relate.getRedundancyRelateField(), relate.getRedundancyField());
        }
        return String.format("%s, %s,%s,boid", "id", relate.getRedundancyRelateField(), relate.getRedundancyField());
    }

    /**
     * 当前数据库查询条件
     *
     * @param relateField   关联字段
     * @param relateIds     关联Id Set
     */
    protected QFilter[] getQueryDbQFilter(String relateField, Set<Long> relateIds) {
        // The ids must be non-null; every condition is joined with and, so a row must match the
        // relate value and pass both filters from QFilterUtil.
        QFilter qFilter =new QFilter(relateField, "in", relateIds).and(QFilterUtil.getDataStatusFilter())
                .and(QFilterUtil.getCurrentQf());
        return qFilter.toArray();
    }

    /**
     * Same fields as getQueryFields plus bsed and bsled, which the version matching in
     * commonBuildRelateDataEntity reads.
     */
    protected String getQueryHisFields(PersonGenericRedundancyRelate relate) {
        if ("id".equals(relate.getRedundancyRelateField())) {
            return String.format("%s,%s,boid,bsed,bsled", relate.getRedundancyRelateField(), relate.getRedundancyField());
        }
        return String.format("%s, %s,%s,boid,bsed,bsled", "id", relate.getRedundancyRelateField(), relate.getRedundancyField());
    }

    /**
     * 历史数据库查询条件
     *
     * @param relateField   关联字段
     * @param relateIds     关联Id Set
     */
    protected QFilter[] getQueryDbHisQFilter(String relateField, Set<Long> relateIds) {
        // When the relate field is id, a match on boid is added as an alternative, because
        // convertSourceRedundancyMap keys rows by boid when it is non-zero and by id only when
        // boid is 0.
        QFilter qFilter=new QFilter(relateField, "in", relateIds);
        if("id".equals(relateField)){
            qFilter.or(new QFilter("boid", "in", relateIds));
        }
        // The history data-status and history-version filters from QFilterUtil are added after the
        // id and boid conditions.
        qFilter.and(QFilterUtil.getHisDataStatusQf()).and(QFilterUtil.getHisVersionQf());
        return qFilter.toArray();
    }

    /**
     * 转换源冗余实体数据 {源ID:冗余字段Value}
     *
     * @param dyColl        实体集合
     * @param relate        关联关系参数
     */
    protected Map<Long, Object> convertSourceRedundancyMap(DynamicObjectCollection dyColl, PersonGenericRedundancyRelate relate) {
        String sourceRelateField = relate.getSourceRelateField();
        String sourceRedundancyField = relate.getSourceField();
        DataEntityPropertyCollection properties = HRPIDynamicObjectUtil.getProperties(dyColl);
        // Both the source relate field and the source field must exist on the collection's
        // properties; otherwise an empty map is returned.
        if (properties.containsKey(sourceRedundancyField) && properties.containsKey(sourceRelateField)) {
            boolean containKeyIslatestrecord = properties.containsKey("islatestrecord");
            List<DynamicObject> collect;
            if (containKeyIslatestrecord) {
                // 业务数据保证先更新当前记录值,排序后续使用
                collect = dyColl.stream().sorted((dy1, dy2) -> {
                    int islatestrecord1 = CustomRuleUtil.convertSwitch2Int(dy1.get("islatestrecord"));
                    int islatestrecord2 = CustomRuleUtil.convertSwitch2Int(dy2.get("islatestrecord"));
                    return islatestrecord1 - islatestrecord2;
                }).collect(Collectors.toList());
            } else {
                collect = dyColl.stream().collect(Collectors.toList());
            }
	    // When the entity has a businessstatus field, only rows whose status is "1" contribute
	    // values.
	    Stream<DynamicObject> dynamicObjectStream = !properties.containsKey("businessstatus") ? collect.stream() : collect.stream().filter(dy -> "1".equals(dy.getString("businessstatus")));
	    Map<Long, Object> redundancyMap = dynamicObjectStream.collect(HashMap::new,(map,dy)->{
                    // A boid relate field of 0 falls back to id, so rows without a business object
                    // id are still keyed.
                    String sourceId = "boid".equals(sourceRelateField) && ((Long) dy.get(sourceRelateField)) == 0
                            ? "id" : sourceRelateField;
                    map.put(HRPIDynamicObjectUtil.getBasicDataValue(dy, sourceId), dy.get(sourceRedundancyField));
                },HashMap::putAll);
            return redundancyMap;
        }
        // The shared empty map from commons-collections is returned; callers only test it for
        // emptiness.
        return MapUtils.EMPTY_MAP;
    }

    /**
     * 转换冗余map (关联ID ：实体DO）
     *
     * @param dyColl        实体集合
     * @param relateField   关联字段
     */
    private Map<Long, List<DynamicObject>> convertRedundancyMap(DynamicObjectCollection dyColl, String relateField) {
        Map<Long, List<DynamicObject>> redundancyMap;
        DataEntityPropertyCollection properties = HRPIDynamicObjectUtil.getProperties(dyColl);
        // If the relate field is absent, the shared empty map is returned.
        if (!properties.containsKey(relateField)) {
            return MapUtils.EMPTY_MAP;
        }
        // With relate field id on a type that has boid, rows are grouped by boid, falling back to
        // id when boid is 0, so all versions of one business object share a key.
        if ("id".equals(relateField) && properties.containsKey("boid")) {
            redundancyMap = dyColl.stream().collect(Collectors.groupingBy(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, dy.getLong("boid") == 0 ? relateField : "boid")));
        } else {
            redundancyMap = dyColl.stream().collect(Collectors.groupingBy(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, relateField)));
        }

        return redundancyMap;
    }

    /**
     * 系统结束日期：enddate不小于系统最大日期时，sysenddate=enddate；否则按需设为enddate+1
     *
     * @param dynamicObject
     * @param properties
     */
    protected void sysenddateRule(DynamicObject dynamicObject, DataEntityPropertyCollection properties) {
        // Rows whose type lacks any of startdate, enddate or sysenddate are left unchanged.
        if (!properties.containsKey("startdate") || !properties.containsKey("enddate")
                || !properties.containsKey("sysenddate")) {
            return;
        }
        Date enddate = dynamicObject.getDate("enddate");
        // An enddate at or beyond the system maximum date is copied as-is into sysenddate.
        if (enddate.compareTo(HRDateTimeUtils.getSysMaxDate()) >= 0) {
            dynamicObject.set("sysenddate", enddate);
        } else {
            // sysenddate is recomputed as enddate plus one day unless it is already set and
            // dateDiff reports 0 both between enddate and startdate and between sysenddate and
            // startdate; only then is the existing value kept.
            if (dynamicObject.getDate("sysenddate") == null
                    || 0 != PersonGenericUtil.dateDiff(dynamicObject.getDate("enddate"), dynamicObject.getDate("startdate"))
                    || 0 != PersonGenericUtil.dateDiff(dynamicObject.getDate("sysenddate"), dynamicObject.getDate("startdate"))) {
                dynamicObject.set("sysenddate", HRDateTimeUtils.addDay(enddate, 1));
            }
            // 系统结束日期为系统最大日期时需更新结束日期
            Date sysenddate = dynamicObject.getDate("sysenddate");
            // Example: an enddate one day before the system maximum gives sysenddate equal to the
            // maximum, and then enddate is raised to the maximum as well.
            if (sysenddate.compareTo(HRDateTimeUtils.getSysMaxDate()) == 0) {
                dynamicObject.set("enddate", sysenddate);
            }
        }
    }


    /**
     * 实体自定义规则逻辑
     *
     * @param entityNumber
     * @param dyColl
     * @param personGenericContext
     */
    protected abstract void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext);

    /**
     * 特殊异常规则逻辑
     *
     * @param entityNumber
     * @param dyColl
     * @param personGenericContext
     */
    protected abstract void specialExceptionRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext);

    /**
     * 实体自定义规则逻辑
     *
     * @param entityNumber          实体名称
     * @param dyColl
     * @param personGenericContext
     */
    protected abstract void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext);

    /**
     * 实体自定义规则逻辑(此方法仅异常回滚调用)
     *
     * @param entityNumber          实体名称
     * @param dyColl
     * @param personGenericContext
     */
    protected abstract void afterRollbackRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext);


    /**
     * 合并缓存数据
     *
     * @param entityNumber          实体名称
     * @param relateDataList        合并数据
     * @param dyColl
     * @param relateDataTypeEnums
     * @param personGenericContext
     */
    public <T> void mergeRelateData(String entityNumber, List<T> relateDataList, DynamicObjectCollection dyColl, PersonGenericMergeRelateDataTypeEnums relateDataTypeEnums, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // 冗余字段信息
        Set<String> redundancyFields = personGenericContext.getRedundancyFields(entityNumber);
        // relateDataList is cast without checking; CONTEXT and UPDATEDB expect maps from primary
        // key to object, CONTEXTREMOVE expects sets of ids, and any other type is ignored.
        switch (relateDataTypeEnums) {
            case CONTEXT:
                mergeContextRelateData((List<Map<Long, DynamicObject>>) relateDataList, dyColl, redundancyFields);
                break;
            case UPDATEDB:
                mergeDbRelateData(entityNumber, (List<Map<Long, DynamicObject>>) relateDataList, dyColl, redundancyFields, personGenericContext);
                break;
            case CONTEXTREMOVE:
                mergeContextRelateRemoveData((List<Set<Long>>) relateDataList, dyColl);
                break;
            default:
                break;
        }
    }

    /**
     * 准备更新的冗余字段
     *
     * @param entityNumber          实体类型
     * @param personRelateMap       人员关联关系
     * @param dyCollData            操作数据
     * @param redundancyField       冗余字段
     */
    protected DynamicObjectCollection updateRelateRuleExecute(String entityNumber, Map<Long, Object> personRelateMap,
                                                              DynamicObjectCollection dyCollData, String redundancyField, String relateField) {
        // Returns fresh partial objects holding id, the redundancy field and the copied values;
        // the input rows are not modified, but personRelateMap is.
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        for (DynamicObject dy : dyCollData) {
            String tmpRelateField = relateField;
            // 业务状态
            if (dy.getDynamicObjectType().getProperties().containsKey("businessstatus")&&!"1".equals(dy.getString("businessstatus"))) {
                personRelateMap.remove(HRPIDynamicObjectUtil.getBasicDataValue(dy, tmpRelateField));
                continue;
            }
            // For an id relate field, a non-zero boid is used as the key, matching how
            // convertSourceRedundancyMap and convertRedundancyMap key rows.
            if ("id".equals(tmpRelateField)) {
                DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
                // 关联字段为ID 需获取uniqueBoid
                if (properties.containsKey("boid")) {
                    tmpRelateField = dy.getLong("boid") == 0 ? tmpRelateField : "boid";
                }
            }

            long relateId = HRPIDynamicObjectUtil.getBasicDataValue(dy, tmpRelateField);
            if (personRelateMap.containsKey(relateId)) {
                // Builds a sub-type of the entity limited to id and the redundancy field, and
                // copies the row into it.
                DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityNumber, Arrays.asList("id", redundancyField));
                DynamicObject updateRelateDy = (DynamicObject) subDataEntityType.createInstance();
                HRDynamicObjectUtils.copy(dy, updateRelateDy);
                // 单据编码设为默认占位值
                if (!HRObjectUtils.isEmpty(getEntityBillNoField(updateRelateDy)) && !redundancyField.equals(getEntityBillNoField(updateRelateDy))) {
                    updateRelateDy.set(getEntityBillNoField(updateRelateDy), DEFAULT_BILLNO);
                }
                // id is set explicitly after the copy so the update object carries the row's
                // primary key.
                updateRelateDy.set("id", dy.getLong("id"));
                //当配置了冗余字段名称与实体数据对象属性字段一致时，会冲掉对实体数据对象属性字段的赋值
                updateRelateDy.set(redundancyField, personRelateMap.get(relateId));
                updateDyColl.add(updateRelateDy);
            }
        }
        return updateDyColl;
    }

    /**
     * 合并上下文缓存数据
     *
     * @param relateDataList        合并数据
     * @param dyColl
     */
    protected void mergeContextRelateData(List<Map<Long, DynamicObject>> relateDataList, DynamicObjectCollection dyColl, Set<String> redundancyFields) {
        // 创建索引
        Map<Long, DynamicObject> hisDynsIndexMap = getIndexHisDynsMap(dyColl);
        // Only fields recorded as redundancy fields are merged into the indexed context rows.
        mergeRelateData(relateDataList, hisDynsIndexMap,redundancyFields);
    }

    /**
     * 合并关联数据
     * @param relateDataList
     * @param targetDyMap
     */
    protected void mergeRelateData(List<Map<Long, DynamicObject>> relateDataList, Map<Long, DynamicObject> targetDyMap) {
        // Later maps in the list override earlier ones for the same primary key; entries whose key
        // has no target are skipped.
        for (Map<Long, DynamicObject> relateDataMap : relateDataList) {
            for (Map.Entry<Long, DynamicObject> relateDataEntry : relateDataMap.entrySet()) {
                Long pkId = relateDataEntry.getKey();
                DynamicObject targetDy = targetDyMap.get(pkId);
                if (HRObjectUtils.isEmpty(targetDy)) {
                    continue;
                }
                DynamicObject relateDy = relateDataEntry.getValue();
                mergeRelateDataField(relateDy, targetDy);
            }
        }
    }

    /**
     * 当关联数据中的值有更新时，更新冗余字段
     * @param relateData
     * @param targetData
     */
    protected void mergeRelateDataField(DynamicObject relateData, DynamicObject targetData) {
        // Copies every property of the target type that the relate type also has, including id,
        // and does not check for the DEFAULT_BILLNO placeholder.
        DataEntityPropertyCollection relateProperties = relateData.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection targetProperties=targetData.getDynamicObjectType().getProperties();
        for(IDataEntityProperty targetProperty:targetProperties){
            String fieldName=targetProperty.getName();
            if(relateProperties.containsKey(fieldName)){
                targetData.set(fieldName,relateData.get(fieldName));
            }
        }

    }

    /**
     * 合并关联数据（根据关联关系中的冗余字段进行处理）
     * @param relateDataList
     * @param targetDyMap
     * @param redundancyFields
     */
    protected void mergeRelateData(List<Map<Long, DynamicObject>> relateDataList, Map<Long, DynamicObject> targetDyMap,Set<String> redundancyFields) {
        // Same walk as the two-argument form, but merging is limited to the given redundancy
        // fields.
        for (Map<Long, DynamicObject> relateDataMap : relateDataList) {
            for (Map.Entry<Long, DynamicObject> relateDataEntry : relateDataMap.entrySet()) {
                Long pkId = relateDataEntry.getKey();
                DynamicObject targetDy = targetDyMap.get(pkId);
                if (HRObjectUtils.isEmpty(targetDy)) {
                    continue;
                }
                DynamicObject relateDy = relateDataEntry.getValue();
                mergeRelateDataField(relateDy, targetDy,redundancyFields);
            }
        }
    }

    /**
     * 将关联数据值设置到redundancyFields中
     * @param relateData
     * @param targetData
     * @param redundancyFields
     */
    protected void mergeRelateDataField(DynamicObject relateData, DynamicObject targetData,Set<String> redundancyFields) {
        // With no recorded redundancy fields nothing is merged.
        if(CollectionUtils.isEmpty(redundancyFields)){
            return;
        }
        DataEntityPropertyCollection properties = relateData.getDynamicObjectType().getProperties();
        for(String redundancyField : redundancyFields) {
            mergeRelateDataValue(relateData,targetData,properties,redundancyField);
        }
    }

    /**
     * 将关联数据中redundancyField属性字段的值设置到targetData中（根据关联关系中的冗余字段进行合并关联数据）
     * @param relateData
     * @param targetData
     * @param relateProperties
     * @param fieldName
     */
    protected void mergeRelateDataValue(DynamicObject relateData, DynamicObject targetData, DataEntityPropertyCollection relateProperties, String fieldName) {
        if(relateProperties.containsKey(fieldName)){
            // 默认占位单据编码不合并
            if(fieldName.equals(getEntityBillNoField(relateData))&&DEFAULT_BILLNO.equals(getEntityBillNoValue(relateData))){
                return;
            }
            targetData.set(fieldName,relateData.get(fieldName));
        }
    }

    /**
     * 获取单据编码字段
     *
     * @param dy    dy
     */
    protected String getEntityBillNoField(DynamicObject dy) {
        return getEntityBillNoField(dy.getDynamicObjectType());
    }

    /**
     * 获取单据编码字段
     *
     * @param dt    dy
     */
    protected String getEntityBillNoField(DynamicObjectType dt) {
        // Only BillEntityType types have a bill number field; for any other type null is returned,
        // and callers then skip the bill number handling.
        if (dt instanceof BillEntityType) {
            return ((BillEntityType) dt).getBillNo();
        }
        return null;
    }

    /**
     * 获取单据编码值
     *
     * @param dy    dy
     */
    protected String getEntityBillNoValue(DynamicObject dy) {
        String billNoField = getEntityBillNoField(dy);
        // A null field name gives a null value rather than reading a property.
        if(null!=billNoField){
            return dy.getString(billNoField);
        }
        return null;
    }

    /**
     * 合并DB缓存数据
     *
     * @param entityNumber          实体名称
     * @param relateDataList        合并数据
     * @param dyColl
     * @param redundancyFields      冗余字段
     * @param personGenericContext
     */
    protected void mergeDbRelateData(String entityNumber, List<Map<Long, DynamicObject>> relateDataList, DynamicObjectCollection dyColl, Set<String> redundancyFields, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Removal runs before the append so that loaded rows whose non-zero boid is already in
        // dyColl are not added as duplicates.
        DynamicObjectCollection relateDbData = createRelateDbData(entityNumber, relateDataList, redundancyFields, personGenericContext);
        // 移除业务对象ID已存在的数据
        wrapRemoveRepeatBo(relateDbData, dyColl);

        dyColl.addAll(relateDbData);
    }

    /**
     * 创建关联DB集合数据
     *
     * @param entityNumber
     * @param relateDbDataList
     * @param redundancyFields
     * @param personGenericContext
     * @return
     */
    protected DynamicObjectCollection createRelateDbData(String entityNumber, List<Map<Long, DynamicObject>> relateDbDataList, Set<String> redundancyFields, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

        HRBaseServiceHelper serviceHelper = getHRBaseServiceHelper(entityNumber);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Primary keys from all maps are merged and made distinct so each row is loaded once.
        Object[] pkIdArr = relateDbDataList.stream().map(Map::keySet).flatMap(Collection::stream).distinct().toArray();
        DynamicObject[] dbDyArr = serviceHelper.loadDynamicObjectArray(pkIdArr);
        // The map holds the same instances as dbDyArr, so merges done through the map are visible
        // when iterating the array below.
        Map<Long, DynamicObject> dbDyMap = Arrays.stream(dbDyArr).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        // If nothing was loaded, an empty collection is returned and dyColl gains nothing.
        if (CollectionUtils.isEmpty(dbDyMap)) {
            return dynamicObjectCollection;
        }
        // SAVEBATCHSTANDARD merges every shared field and returns the loaded objects themselves.
        if (PersonGenericOperateTypeEnums.SAVEBATCHSTANDARD == personGenericContext.getOperateTypeEnums()) {
            mergeRelateData(relateDbDataList, dbDyMap);
            dynamicObjectCollection.addAll(dbDyMap.values());
        } else if (PersonGenericOperateTypeEnums.REVISEVERSIONBATCH == personGenericContext.getOperateTypeEnums()) {
            //以历史维度更新，以传入的DO作为历史维度的值进行更新
            mergeRelateData(relateDbDataList, dbDyMap, redundancyFields);
            dynamicObjectCollection.addAll(dbDyMap.values());
        } else {
            // In other operation types, only redundancy fields are merged, and each loaded object
            // is copied into a new empty object from the helper, so the result does not share
            // instances with the loaded array.
            mergeRelateData(relateDbDataList, dbDyMap, redundancyFields);
            for (DynamicObject dbDy : dbDyArr) {
                DynamicObject updateDbDy = serviceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dbDy, updateDbDy);
                dynamicObjectCollection.add(updateDbDy);
            }
        }
        return dynamicObjectCollection;
    }

    /**
     * 获取实体服务助手（按实体名缓存）
     */
    protected final HRBaseServiceHelper getHRBaseServiceHelper(String entityNumber) {
        // Helpers are created on first use for an entity number and reused afterwards; any
        // exception while getting or creating one is rethrown as KDBizException with a localized
        // message.
        try {
            HRBaseServiceHelper serviceHelper = serviceHelperMap.get(entityNumber);
            if (null == serviceHelper) {
                serviceHelper = new HRBaseServiceHelper(entityNumber);
                serviceHelperMap.put(entityNumber, serviceHelper);
            }
            return serviceHelper;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("数据库关联数据规则转换异常。", "AbstractPersonGenericSaveRuleService_2", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * 合并上下文中版本删除数据
     * @param relateDataList        合并数据
     * @param dyColl
     */
    private void mergeContextRelateRemoveData(List<Set<Long>> relateDataList, DynamicObjectCollection dyColl) {
        // Ids from all sets are combined, so a row is removed if any set names its id.
        Set<Long> removeIdSet = relateDataList.stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // 过滤掉已删除数据 移除时无需创建索引
        Iterator<DynamicObject> iterator = dyColl.iterator();
        // Rows are removed through the iterator, which avoids changing dyColl while iterating it
        // any other way.
        while (iterator.hasNext()) {
            long id = iterator.next().getLong("id");
            if (removeIdSet.contains(id)) {
                iterator.remove();
            }
        }
    }

    /**
     * 返回Map集合索引
     *
     * @param hisDyns
     * @return
     */
    protected Map<Long, DynamicObject> getIndexHisDynsMap(DynamicObjectCollection hisDyns) {
        // A null collection gives an empty mutable map; ids must be unique in hisDyns, since
        // Collectors.toMap throws IllegalStateException on a duplicate key.
        return Objects.isNull(hisDyns) ? new HashMap<>() : hisDyns.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    }

}
