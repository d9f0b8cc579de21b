/*
 * Applies a revision of configured core fields to an existing record and spreads it to linked
 * records. handlerAttachRevision reads the revision configuration through
 * getFieldsFromReviseConfig, then runs handlerCoreField in a new transaction. Only the entity
 * "hrpi_empposorgrel" is processed; for it, dark positions or charge persons are adjusted through
 * getStringObjectMap and ChargeApplicationImpl, an end-date revision writes new history versions
 * through buildDy and buildDatasByCollection, and the current records are then overwritten by
 * updateReviseData and updateEmpPosOrgRelAllData. The maps reviseCoreData and specialData are
 * shared and filled across these steps, and the run ends with a user sync and a change message.
 */
package kd.hrmp.hrpi.business.domian.service.attachrevision.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.domian.repository.HRPIAttachReviseConRepository;
import kd.hrmp.hrpi.business.domian.service.attachrevision.IAttachRevisionService;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.HRPositionServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.PersonGenericServiceImpl;
import kd.hrmp.hrpi.business.helper.CachedLoadReferenceObjectManagerHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIMsgConstants;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless apart from the static helpers and the lazily built singleton, so one instance can
 * serve all callers.
 */
public class AttachRevisionServiceImpl implements IAttachRevisionService{

    private static final Log LOGGER = LogFactory.getLog(AttachRevisionServiceImpl.class);

    /**
     * Volatile so that the double-checked locking in getInstance lets other threads see only a
     * fully constructed instance.
     */
    private static volatile IAttachRevisionService ATTACHREVISIONSERVICE;

    /**
     * Builds the singleton on first use with double-checked locking. If the constructor throws,
     * the error is logged, the field stays null and null is returned, so a later call tries the
     * construction again.
     */
    public static IAttachRevisionService getInstance() {
        try {
            // The unlocked check lets every call after the first skip the lock.
            if (null == ATTACHREVISIONSERVICE) {
                synchronized (AttachRevisionServiceImpl.class) {
                    // Checked again under the lock because two threads may both pass the first
                    // check; only the first to enter creates the instance.
                    if (null == ATTACHREVISIONSERVICE) {
                        try {
                            ATTACHREVISIONSERVICE = new AttachRevisionServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check," +
                                    "new-AttachRevisionServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check," +
                                    "new-AttachRevisionServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check," +
                    "AttachRevisionServiceImpl-getInstance()-fail", t);
        }
        return ATTACHREVISIONSERVICE;
    }

    /**
     * Key in the caller's params map whose String value names the entity whose revision
     * configuration is looked up.
     */
    private final static String ENTITYNAME = "entityName";
    // 系统字段
    private final static String SYS_FIELD_TYPE = "0";
    // 核心字段
    private final static String CORE_FIELD_TYPE = "1";
    // 定时序列字段
    private final static String TIMING_SERIAL_FIELD_TYPE = "2";
    // 时间类型字段
    private final static String TIME_FIELD_TYPE = "3";
    /**
     * Compared with the "code" entry of the dark position service result; Integer.equals returns
     * true only for an Integer of 200, so a code of another numeric type fails the check.
     */
    private static final Integer success = 200;
    /**
     * Sent as resultCallBackQueue in the change message built at the end of handlerCoreField.
     */
    public static final String HRPI_ATTACHREVISION_QUEUE = "kd.hrmp.hrpi.attachrevision.queue";
    /**
     * Field names whose revised value is an id but whose column in hrpi_emporgrelall is written as
     * the name of the referenced base data; the value is the entity used to load that base data.
     */
    private static final Map<String, String> SPECIALFIELD_MAP = new HashMap<>(16);
    /**
     * Queue that sendMsg publishes the change message to.
     */
    private static final String HPFS_CHGEXTERNALRECORD_QUEUE = "hpfs_chgexternalrecord_queue";
    /**
     * Used only to save the history versions created when the end date is revised.
     */
    protected final IPersonGenericService personGenericService = PersonGenericServiceImpl.getInstance();
    /**
     * Static helpers are built once in the static block and shared by all calls.
     */
    protected final static HRBaseServiceHelper depEmpHelper;
    protected final static HRBaseServiceHelper empPosAllHelper;
    protected static final HRBaseServiceHelper manFileServiceHelper;
    static {
        // Both "adminorg" and "company" resolve against the same organization entity.
        SPECIALFIELD_MAP.put("postype", "hbss_postype");
        SPECIALFIELD_MAP.put("position", "hbpm_positionhr");
        SPECIALFIELD_MAP.put("adminorg", "haos_adminorghr");
        SPECIALFIELD_MAP.put("variationtype", "hbss_actiontype");
        SPECIALFIELD_MAP.put("company", "haos_adminorghr");
        SPECIALFIELD_MAP.put("stdposition", "hbpm_stposition");
        SPECIALFIELD_MAP.put("job", "hbjm_jobhr");
        // Bound to the entities that the end-date and update steps load and write.
        depEmpHelper = new HRBaseServiceHelper("hrpi_depemp");
        empPosAllHelper = new HRBaseServiceHelper("hrpi_emporgrelall");
        manFileServiceHelper = new HRBaseServiceHelper("hspm_ermanfile");
    }

    /**
     * Resolves the entity name to its metadata id and loads the revision configuration for it, a
     * map from field type code ("0" to "3", see the constants above) to field names. Each failing
     * step returns a fail map with its own message. Example: entityName "hrpi_empposorgrel" with a
     * configuration {"1": ["position", "enddate"]} returns getSuccess of that map, which
     * handlerAttachRevision later reads back under "data".
     */
    @Override
    public Map<String, Object> getFieldsFromReviseConfig(Map<String, Object> params) {
        // 根据业务实体取出修订配置
        if (!HRMapUtils.isEmpty(params) && !HRStringUtils.isEmpty((String) params.get(ENTITYNAME))) {
            String entityName = (String) params.get(ENTITYNAME);
            DynamicObject entityMetaDy = HRPIAttachReviseConRepository.getEntityMetaIdOfEntityName(entityName);
            // 存在实体配置，并且其下存在修订配置时返回配置
            if (entityMetaDy != null) {
                String entityMetaId = entityMetaDy.getString("id");
                LOGGER.info("AttachRevisionServiceImpl#getFieldsFromReviseConfig " +
                        "entityName={},entityMetaId={}",entityName, entityMetaId);
                // An empty id and an empty configuration both end in the same generic fail below.
                if (HRStringUtils.isNotEmpty(entityMetaId)) {
                    Map<String, List<String>> reviseConfigMap =
                            HRPIAttachReviseConRepository.getReviseConfigByEntityMetaId(entityMetaId);
                    if (!HRMapUtils.isEmpty(reviseConfigMap)) {
                        return HRPIOperationServiceImpl.getSuccess(reviseConfigMap);
                    }
                }
                return HRPIOperationServiceImpl.getFail("getFieldsFromReviseConfig is fail");
            }
            return HRPIOperationServiceImpl.getFail("entityMetaDy is null");
        }
        return HRPIOperationServiceImpl.getFail("param is empty");
    }

    /**
     * Entry point: the config result decides whether the revision runs, and only field type "1" is
     * acted on; any other configuration returns "not support type".
     */
    @Override
    public Map<String, Object> handlerAttachRevision(Map<String, Object> params) {
        // 基于实体取出对应的修订配置
        Map<String, Object> fieldsFromReviseConfig = getFieldsFromReviseConfig(params);
        // Relies on both getSuccess and getFail maps carrying a Boolean "success"; a missing entry
        // would fail on unboxing.
        if (!(Boolean) fieldsFromReviseConfig.get("success")) {
            return HRPIOperationServiceImpl.getFail("fieldsFromReviseConfig is failed");
        }
        Map<String, List<String>> fieldsReviseConfig = (Map<String, List<String>>) fieldsFromReviseConfig.get("data");
        if (!HRMapUtils.isEmpty(fieldsReviseConfig)) {
            final Set<String> fieldType = fieldsReviseConfig.keySet();
            // 目前仅处理核心字段
            if (fieldType.contains(CORE_FIELD_TYPE)) {
                // Runs the core-field work in a new transaction separate from the caller's. A
                // RuntimeException marks it for rollback and is rethrown, so none of
                // handlerCoreField's writes commit; a returned fail map is not an exception, so
                // work done before that return is committed.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        return handlerCoreField(params, fieldsReviseConfig.get(CORE_FIELD_TYPE));
                    } catch (RuntimeException exception) {
                        txHandle.markRollback();
                        throw exception;
                    }
                }
            }
            return HRPIOperationServiceImpl.getFail("not support type");
        }
        return HRPIOperationServiceImpl.getFail("fieldsFromReviseConfig is null");
    }

    /**
     * 处理修订的核心字段
     *
     * @param params 参数
     * @param coreField 配置核心字段
     * @return result
     */
    private Map<String, Object> handlerCoreField(Map<String, Object> params, List<String> coreField) {
        // Preconditions: params holds a Long under "id" and a non-null map under "revisedata";
        // other types throw at the casts.
        final String entityName = (String) params.get("entityName");
        long id = (long) params.get("id");
        Map<String, Object> reviseData = (Map<String, Object>) params.get("revisedata");
        Map<String, Object> reviseCoreData = new HashMap<>(reviseData.size());
        // An empty core-field configuration fails before anything is read or written.
        if (CollectionUtils.isEmpty(coreField)) {
            return HRPIOperationServiceImpl.getFail("coreField config is empty");
        }
        // Keeps only revised fields listed as core fields, null values included. Example:
        // revisedata {position: 20, remark: "x"} with core fields [position, enddate] gives
        // {position: 20}.
        for (String field : coreField) {
            if (reviseData.containsKey(field)) {
                reviseCoreData.put(field, reviseData.get(field));
            }
        }
        LOGGER.info("reviseData={},filter reviseCoreData={}", LogPrivacyUtil.filterPrivacyProp(reviseData),
                LogPrivacyUtil.filterPrivacyProp(reviseCoreData));
        // Other entity names pass through with no change and still reach the success result at the
        // end.
        if (HRStringUtils.equals("hrpi_empposorgrel", entityName)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            // The original record is read before any update, so its ids, dates and apositiontype
            // are the pre-revision values used by every later step.
            DynamicObject originDy = serviceHelper.queryOne(id);
            String apositiontype = originDy.getString("apositiontype");
            long positionId = originDy.getLong("position.id");
            long darkpositionId = originDy.getLong("darkposition.id");
            long adminOrgId = originDy.getLong("adminorg.id");
            long depempId = originDy.getLong("depemp.id");
            long employeeId = originDy.getLong("employee.id");
            long cmpEmpId = originDy.getLong("cmpemp.id");
            long personId = originDy.getLong("person.id");
            Date startDate = (Date) originDy.get("startdate");
            Date endDate = (Date) originDy.get("enddate");
            // addDarkPosParam and posParam are filled by getStringObjectMap; specialData collects
            // derived field values, such as a new dark position or cleared fields, that are merged
            // into reviseCoreData afterwards.
            List<Map<String, Object>> addDarkPosParam = Lists.newArrayListWithExpectedSize(1);
            Map<String, Object> posParam = Maps.newHashMapWithExpectedSize(4);
            Map<String, Object> specialData = new HashMap<>();
            // 修订了 stdposition/job/position 时，按 apositiontype 停用或重新生成暗岗，或处理负责人
            if (!HRMapUtils.isEmpty(reviseCoreData) && (reviseCoreData.containsKey("stdposition")
                    || reviseCoreData.containsKey("job") || reviseCoreData.containsKey("position"))) {
                // When apositiontype is not revised, the record's current type decides the branch.
                if (!reviseCoreData.containsKey("apositiontype")) {
                    // For a current type other than "1", a revised stdposition or job is required;
                    // revising only the position fails here.
                    if (!HRStringUtils.equals("1", apositiontype)) {
                        if (!reviseCoreData.containsKey("stdposition") && !reviseCoreData.containsKey("job")) {
                            return HRPIOperationServiceImpl.getFail("stdposition or job can not empty");
                        }
                        // A failure to disable the old position is only logged, so a new dark
                        // position is still requested.
                        try {
                            // 暗岗停用
                            HRPositionServiceImpl.getInstance().disableDarkPosition(new Object[]{positionId});
                        } catch (Exception exception) {
                            LOGGER.error("disableDarkPosition is exception:", exception);
                        }
                        // Only a map whose "success" entry is false stops the revision; a null or
                        // empty result lets it continue.
                        Map<String, Object> result = getStringObjectMap(reviseCoreData, adminOrgId, personId, startDate,
                                endDate, addDarkPosParam, posParam, specialData);
                        if (!HRMapUtils.isEmpty(result) && result.containsKey("success") && !(Boolean) result.get("success")) {
                            return result;
                        }
                        LOGGER.info("darkPosResult={},specialData={}",result, specialData);
                    } else {
                        // 岗位变更时，原岗位或新岗位为负责人岗位的，更新负责人
                        if (!reviseCoreData.containsKey("position")) {
                            // With current type "1" the revised position is required; its value
                            // must be a Long.
                            return HRPIOperationServiceImpl.getFail("position can not empty");
                        }
                        long newPositionId = (long) reviseCoreData.get("position");
                        // An unchanged position needs no charge person update.
                        if (positionId != newPositionId) {
                            Object[] positionIds = {positionId, newPositionId};
                            // Loads both the old and the new position to see which of them has
                            // isleader "1".
                            DynamicObject[] dynamicObjects1 = HRBaseServiceHelper.create("hbpm_positionhr").
                                    loadDynamicObjectArray(positionIds);
                            List<Long> isleaderPositionList = Arrays.stream(dynamicObjects1).
                                    filter(dy -> HRStringUtils.equals("1", dy.getString("isleader"))).
                                    map(dy -> dy.getLong("id")).collect(Collectors.toList());
                            LOGGER.info("addChargePersonByPosition#isleaderPositionList={}", JSONObject.toJSON(isleaderPositionList));
                            if (CollectionUtils.isNotEmpty(isleaderPositionList)) {
                                List<Map<String, Object>> chargePersonParam = new ArrayList<>(isleaderPositionList.size());
                                // Each leader position yields one entry: the old one gets
                                // operatetype "1" with the old admin org, the new one operatetype
                                // "0" with the revised admin org or else the old one. Example: old
                                // 10 is leader, new 20 is not gives one entry with operatetype
                                // "1"; if both are leaders, two entries are sent.
                                for (long leader : isleaderPositionList) {
                                    Map<String, Object> param = new HashMap<>();
                                    if (positionId == leader) {
                                        param.put("operatetype", "1");
                                        param.put("adminorg", adminOrgId);
                                    }
                                    if (newPositionId == leader) {
                                        param.put("operatetype", "0");
                                        param.put("adminorg", reviseCoreData.getOrDefault("adminorg", adminOrgId));
                                    }
                                    param.put("person", personId);
                                    param.put("depemp", depempId);
                                    // The charge change takes effect at the moment of the
                                    // revision, not at the record's start date.
                                    param.put("effdt", new Date());
                                    param.put("changesource", ChangeSourceEnum.POSITION_CHANGE.getId());
                                    chargePersonParam.add(param);
                                }
                                LOGGER.info("addChargePersonByPosition#chargePersonParam={}", chargePersonParam);
                                if (CollectionUtils.isNotEmpty(chargePersonParam)) {
                                    new ChargeApplicationImpl().setChargePerson(chargePersonParam);
                                }
                            } else {
                                LOGGER.info("positionId={} and newPositionId={} are not leaderPosition", positionId, newPositionId);
                            }
                        }
                    }
                } else {
                    // apositiontype is revised here; its value must be a String, and an unchanged
                    // value skips all three transitions below.
                    String newApositiontype = (String) reviseCoreData.get("apositiontype");
                    if (!HRStringUtils.equals(apositiontype, newApositiontype)) {
                        // From "1" to another type only a new dark position is created; the
                        // current position is not disabled on this path.
                        if (HRStringUtils.equals("1", apositiontype) && !HRStringUtils.equals("1", newApositiontype)) {
                            if (!reviseCoreData.containsKey("stdposition") && !reviseCoreData.containsKey("job")) {
                                return HRPIOperationServiceImpl.getFail("stdposition or job can not empty");
                            }
                            Map<String, Object> result = getStringObjectMap(reviseCoreData, adminOrgId, personId,
                                    startDate, endDate, addDarkPosParam, posParam, specialData);
                            if (!HRMapUtils.isEmpty(result) && result.containsKey("success") && !(Boolean) result.get("success")) {
                                return result;
                            }
                            LOGGER.info("newApositiontype={},result={},specialData={}", newApositiontype, result, specialData);
                        }
                        // To "1" from another type, the revised position must be given and the old
                        // dark position is disabled.
                        if (!HRStringUtils.equals("1", apositiontype) && HRStringUtils.equals("1", newApositiontype)) {
                            if (!reviseCoreData.containsKey("position")) {
                                return HRPIOperationServiceImpl.getFail("position can not empty");
                            }
                            // 改为 apositiontype=1 时，清空原有的 stdposition 或 job
                            if (HRStringUtils.equals("0", apositiontype)) {
                                // Entries set to null in specialData overwrite the field with null
                                // when merged into reviseCoreData.
                                specialData.put("stdposition", null);
                            } else {
                                specialData.put("job", null);
                            }
                            LOGGER.info("apositiontype={},specialData={}", apositiontype, specialData);
                            try {
                                // As in the other branches, a failure to disable is logged and
                                // does not stop the revision.
                                HRPositionServiceImpl.getInstance().disableDarkPosition(new Object[]{positionId});
                                LOGGER.info("positionId={},darkpositionId={}", positionId, darkpositionId);
                            } catch (Exception exception) {
                                LOGGER.error("disableDarkPosition is exception:", exception);
                            }
                        }
                        // apositiontype 在 0 与 2 之间互转
                        if ((HRStringUtils.equals("2", apositiontype) && HRStringUtils.equals("0", newApositiontype))
                                || (HRStringUtils.equals("0", apositiontype) && HRStringUtils.equals("2", newApositiontype))) {
                            // Between "0" and "2" the old dark position is disabled before a new
                            // one is generated from the revised stdposition or job.
                            try {
                                // 暗岗停用
                                HRPositionServiceImpl.getInstance().disableDarkPosition(new Object[]{positionId});
                            } catch (Exception exception) {
                                LOGGER.error("disableDarkPosition is exception:", exception);
                            }
                            Map<String, Object> result = getStringObjectMap(reviseCoreData, adminOrgId, personId,
                                    startDate, endDate, addDarkPosParam, posParam, specialData);
                            if (!HRMapUtils.isEmpty(result) && result.containsKey("success") && !(Boolean) result.get("success")) {
                                return result;
                            }
                            // 修订了 stdposition 时清空 job
                            if (reviseCoreData.containsKey("stdposition")) {
                                specialData.put("job", null);
                            }
                            LOGGER.info("apositiontype={},newApositiontype={},specialData={}",
                                    apositiontype, newApositiontype, specialData);
                        }
                    }
                }
            }
            // putAll lets derived values win; a generated dark position replaces any position the
            // caller supplied.
            if (!HRMapUtils.isEmpty(specialData)) {
                reviseCoreData.putAll(specialData);
            }
            // 修订了结束日期时，为各相关记录生成带新结束日期的历史版本
            if (reviseCoreData.containsKey("enddate")) {
                // The revised end date is used as it arrives, without conversion to Date.
                Object newEndDate = reviseCoreData.get("enddate");
                LOGGER.info("newEndDate={}",newEndDate);
                // 任职记录
                MainEntityType empPosType = EntityMetadataCache.getDataEntityType("hrpi_empposorgrel");
                DynamicObject empPosInstance = (DynamicObject)empPosType.createInstance();
                DynamicObjectCollection empPosOrgRelCollection = new DynamicObjectCollection(empPosType, null);
                // Copying into a new instance leaves originDy unchanged for later use.
                HRDynamicObjectUtils.copy(originDy, empPosInstance);
                empPosOrgRelCollection.add(buildDy(newEndDate, "hrpi_empposorgrel", empPosInstance));
                // 任职经历
                MainEntityType empPosAllType = EntityMetadataCache.getDataEntityType("hrpi_emporgrelall");
                DynamicObject empPosAllInstance = (DynamicObject)empPosAllType.createInstance();
                DynamicObjectCollection empPosAllCollection = new DynamicObjectCollection(empPosAllType, null);
                List<QFilter> empPosAllQFilterList = new ArrayList<>();
                // 根据hrpi_depemp去查询
                empPosAllQFilterList.add(new QFilter("depemp", "=", depempId));
                empPosAllQFilterList.add(QFilterUtil.getCurrentQf());
                DynamicObject empPosAllDy =
                        empPosAllHelper.loadDynamicObject(empPosAllQFilterList.toArray(new QFilter[]{}));
                HRDynamicObjectUtils.copy(empPosAllDy, empPosAllInstance);
                empPosAllCollection.add(buildDy(newEndDate, "hrpi_emporgrelall", empPosAllInstance));
                // 任职分配(hrpi_depemp)
                MainEntityType depEmpType = EntityMetadataCache.getDataEntityType("hrpi_depemp");
                DynamicObject depEmpInstance = (DynamicObject)depEmpType.createInstance();
                DynamicObjectCollection depEmpCollection = new DynamicObjectCollection(depEmpType, null);
                List<QFilter> depEmpFilterList = new ArrayList<>();
                // 按主键查询
                depEmpFilterList.add(new QFilter("id", "=", depempId));
                depEmpFilterList.add(QFilterUtil.getCurrentQf());
                DynamicObject depEmpDy =
                        depEmpHelper.loadDynamicObject(depEmpFilterList.toArray(new QFilter[]{}));
                HRDynamicObjectUtils.copy(depEmpDy, depEmpInstance);
                depEmpCollection.add(buildDy(newEndDate, "hrpi_depemp", depEmpInstance));
                // hspm_ermanfile
                MainEntityType erManFileType = EntityMetadataCache.getDataEntityType("hspm_ermanfile");
                DynamicObject erManFileInstance = (DynamicObject)erManFileType.createInstance();
                DynamicObjectCollection erManFileCollection = new DynamicObjectCollection(erManFileType, null);
                List<QFilter> erManFileFilterList = new ArrayList<>();
                // 按任职记录主键查询
                erManFileFilterList.add(new QFilter("empposrel", "=", id));
                erManFileFilterList.add(QFilterUtil.getCurrentQf());
                DynamicObject manFileDy =
                        CachedLoadReferenceObjectManagerHelper.disabledCache(() -> {
                            return manFileServiceHelper.loadDynamicObject(erManFileFilterList.toArray(new QFilter[]{}));
                        });
                HRDynamicObjectUtils.copy(manFileDy, erManFileInstance);
                erManFileCollection.add(buildDy(newEndDate, "hspm_ermanfile", erManFileInstance));
                // All four history versions go to saveBatch in one call with one event id.
                Map<String, Object> paramMap = buildDatasByCollection(empPosOrgRelCollection, empPosAllCollection,
                        depEmpCollection, erManFileCollection);
                Map<String, Object> result = null;
                // A failed saveBatch is logged and rethrown, so the updates and the message below
                // do not run.
                try {
                    result = personGenericService.saveBatch(paramMap);
                } catch (Exception exception) {
                    LOGGER.error("personGenericService.saveBatch is exception:", exception);
                    throw new RuntimeException(exception);
                }
                LOGGER.info("personGenericService.saveBatch#result={}", result);
                // A result whose "success" is false also throws, which rolls back the new
                // transaction opened in handlerAttachRevision.
                if (!HRMapUtils.isEmpty(result) && result.containsKey("success") && !(Boolean) result.get("success")) {
                    throw new RuntimeException("personGenericService.saveBatch is fail");
                }
                // Removed so the updates below do not write the new end date onto the current
                // records; it lives only in the history versions just saved.
                reviseCoreData.remove("enddate");
            }
            // 按 boid 更新任职记录
            updateReviseData("hrpi_empposorgrel", id, reviseCoreData);
            // 更新员工任职分配
            updateReviseData("hrpi_depemp", depempId, reviseCoreData);
            // Writes the same revised fields to the assignment history, turning the fields in
            // SPECIALFIELD_MAP into names.
            updateEmpPosOrgRelAllData(depempId, reviseCoreData);
            // 同步人员到系统用户
            invokeSyncPersonToSysUer(personId);
            // Builds the change message that sendMsg publishes as JSON to the external change
            // record queue.
            Map<String, Object> requestMap = new HashMap<>(16);
            requestMap.put("personId", personId);
            requestMap.put("employeeId", employeeId);
            requestMap.put("cmpEmpId", cmpEmpId);
            requestMap.put("depEmpId", depempId);
            requestMap.put("actionId", HRPIMsgConstants.ACTIONID_ATTACHREVISION);
            // bsed is the current time in milliseconds.
            requestMap.put("bsed", System.currentTimeMillis());
            // 修订了行政组织时，单据号加 #adm 后缀
            if (reviseCoreData.containsKey("adminorg")) {
                // Example: id 1001 with a revised admin org gives billNo "1001#adm"; without one,
                // "1001". adminorg is the only field that changes the bill number.
                requestMap.put("billNo", String.valueOf(id).
                        concat("#").concat("adm"));
            } else {
                requestMap.put("billNo", String.valueOf(id));
            }
            requestMap.put("billSource", entityName);
            requestMap.put("resultCallBackQueue", HRPI_ATTACHREVISION_QUEUE);
            // Shape: a list with one map from entity name to one row; before and after ids are all
            // the record id because the record is changed in place.
            List<Map<String, List<Map<String, Object>>>> dataRowList = new ArrayList<>();
            Map<String, List<Map<String, Object>>> dataRowMap = new HashMap<>();
            Map<String, Object> dataRowEntityMap = new HashMap<>(16);
            List<Map<String, Object>> dataRowEntityList = new ArrayList<>();
            // id 表示任职记录id
            dataRowEntityMap.put("idBefore", id);
            dataRowEntityMap.put("vidBefore", id);
            dataRowEntityMap.put("idAfter", id);
            dataRowEntityMap.put("vidAfter", id);
            dataRowEntityMap.put("flowType", "1");
            dataRowEntityMap.put("chgMode", "1");
            dataRowEntityList.add(dataRowEntityMap);
            dataRowMap.put(entityName, dataRowEntityList);
            dataRowList.add(dataRowMap);
            requestMap.put("dataRow", dataRowList);
            // Publish errors are only logged inside sendMsg, so success is still returned when the
            // message fails.
            sendMsg(SerializationUtils.toJsonString(requestMap));
        }
        // Reached both after a full revision and for entity names that are not processed.
        return HRPIOperationServiceImpl.getSuccess("revise is success");
    }

    /**
     * Turns a copied record into a history version: a fresh id from ORM.genLongId for the given
     * entity makes it save as a new row, enddate and bsed both become the revised end date, and
     * bsled is set to HRBaseUtils.getMaxEndDate().
     */
    private DynamicObject buildDy(Object endDate, String page,DynamicObject instance) {
        instance.set("id", ORM.create().genLongId(page));
        instance.set("enddate", endDate);
        instance.set("bsed", endDate);
        instance.set("bsled", HRBaseUtils.getMaxEndDate());
        return instance;
    }

    /**
     * Requests one dark position from the hbpm IStandardPositionService and puts the new position
     * id into specialData. Callers make sure reviseCoreData holds stdposition or job. It returns a
     * fail map on any service error, otherwise the raw service result; posParam, addDarkPosParam
     * and specialData are filled as side effects.
     */
    private Map<String, Object> getStringObjectMap(Map<String, Object> reviseCoreData, long adminOrgId,
                                                   long personId, Date startDate, Date endDate,
                                                   List<Map<String, Object>> addDarkPosParam,
                                                   Map<String, Object> posParam, Map<String, Object> specialData) {
        // stdposition wins when both are revised; on the job path stdposition is also cleared
        // through specialData.
        if (reviseCoreData.containsKey("stdposition")) {
            long stdpositionId = (long) reviseCoreData.get("stdposition");
            posParam.put("standardposition", stdpositionId);
        } else {
            // The job value must be a Long; a missing or null job would fail at this cast.
            long jobId = (long) reviseCoreData.get("job");
            posParam.put("job", jobId);
            specialData.put("stdposition", null);
        }
        // The dark position takes the original admin org and the original start and end dates, not
        // revised ones.
        posParam.put("org", adminOrgId);
        posParam.put("effect", startDate);
        posParam.put("bsled", endDate);
        posParam.put("user", personId);
        addDarkPosParam.add(posParam);
        Map<String, Object> darkPosResult = null;
        // The same key check chooses between addDarkPosition and addDarkPositionByJob, so the
        // request and the method always agree.
        if (reviseCoreData.containsKey("stdposition")) {
            // 生成暗岗
            darkPosResult = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm",
                    "IStandardPositionService", "addDarkPosition", new Object[]{addDarkPosParam});
        } else {
            darkPosResult = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm",
                    "IStandardPositionService", "addDarkPositionByJob", new Object[]{addDarkPosParam});
        }
        // A null or empty result is returned unchanged, and callers treat it as no failure.
        if (!HRMapUtils.isEmpty(darkPosResult)) {
            if (!success.equals(darkPosResult.get("code"))) {
                LOGGER.error("called IStandardPositionService." +
                        "addDarkPosition or addDarkPositionByJob is exception:{}",
                        JSONObject.toJSONString(darkPosResult));
                return HRPIOperationServiceImpl.getFail("called IStandardPositionService." +
                        "addDarkPosition or addDarkPositionByJob is exception");
            }
            List<Map<String, Object>> darkPosList = (List<Map<String, Object>>) darkPosResult.get("data");
            // Items are checked in order; the first failing item returns a localized fail message
            // holding its errorMsg, and each successful item overwrites the position in
            // specialData.
            if (CollectionUtils.isNotEmpty(darkPosList)) {
                for (Map<String,Object> item : darkPosList) {
                    if (!(Boolean) item.get("isSuccess")) {
                        String msg = (String) item.get("errorMsg");
                        return HRPIOperationServiceImpl.
                                getFail(ResManager.loadKDString("生成暗岗失败:%s",
                                        "AttachRevisionServiceImpl_0",
                                        "hrmp-hrpi-business", msg));
                    }
                    // 新生成的暗岗同时写入 position 和 darkposition
                    specialData.put("position", item.get("position"));
                    // The same id goes into darkposition so both fields point to the new dark
                    // position.
                    specialData.put("darkposition", item.get("position"));
                }
            }
        }
        // On success the service map is returned; callers only log it.
        return darkPosResult;
    }

    /**
     * Creates a publisher for each message and closes it in finally, whether publishing succeeds
     * or not.
     */
    private static void sendMsg(String msg) {
        MessagePublisher pub = MQFactory.get().
                createSimplePublisher("hr", HPFS_CHGEXTERNALRECORD_QUEUE);
        try {
            pub.publish(msg);
        } catch (Exception e) {
            LOGGER.error("MessagePublisher publish error！", e);
        } finally {
            pub.close();
        }
    }

    /**
     * 同步人员到系统用户
     * @param personId
     */
    private void invokeSyncPersonToSysUer(long personId) {
        // One request with synctype "update" for the person; the result is only logged, so a
        // failed sync does not stop the revision.
        List<Map<String, Object>> userList = new ArrayList<>();
        Map<String, Object> temp = new HashMap<>(16);
        temp.put("personid", personId);
        temp.put("synctype", "update");
        userList.add(temp);
        Map<String, Object> result = HRPIOperationServiceImpl.getInstance().syncPersonToSysUer(userList);
        LOGGER.info("invokeSyncPersonToSysUer#result={}", result);
    }

    /**
     * 更新以id为主键的主子表数据
     * @param entityName 单据实体名称
     * @param id 数据id
     * @param reviseData 覆盖/修订数据
     */
    private void updateReviseData(String entityName, long id, Map<String, Object> reviseData) {
        // Loads every row whose boid equals the id, so all rows sharing that boid receive the same
        // values. Only keys that are properties of the entity are set, others are ignored.
        // Example: {position: 20, remark: "x"} without a remark property sets only position.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(new QFilter("boid", "=", id));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Load or update failures are logged and rethrown, so the revision does not report success.
        try {
            DynamicObject[] reviseDys = serviceHelper.loadDynamicObjectArray(qFilterList.toArray(new QFilter[]{}));
            // No matching rows means no update and no error.
            if (HRArrayUtils.isNotEmpty(reviseDys)) {
                for (DynamicObject reviseDy : reviseDys) {
                    reviseData.forEach((property,value) -> {
                        if (properties.containsKey(property)) {
                            reviseDy.set(property, value);
                        }
                    });
                }
                // Any load or update exception is wrapped and rethrown, which rolls back the
                // revision transaction.
                serviceHelper.updateDatas(reviseDys);
            }
        } catch (Exception exception) {
            LOGGER.error("updateReviseData is exception:", exception);
            throw new RuntimeException(exception);
        }
    }

    /**
     * 更新任职经历
     * @param depempId
     * @param reviseData
     */
    private void updateEmpPosOrgRelAllData(long depempId, Map<String, Object> reviseData) {
        // Rows are found through depemp rather than boid, so every history row of the assignment
        // is updated.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_emporgrelall");
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(new QFilter("depemp", "=", depempId));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrpi_emporgrelall");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        try {
            DynamicObject[] empposDys = serviceHelper.loadDynamicObjectArray(qFilterList.toArray(new QFilter[]{}));
            if (HRArrayUtils.isNotEmpty(empposDys)) {
                for (DynamicObject emp : empposDys) {
                    reviseData.forEach((property,value) -> {
                        if (properties.containsKey(property)) {
                            // 这些字段在任职经历中保存基础资料的名称
                            if (SPECIALFIELD_MAP.containsKey(property)) {
                                // Example: position 20 is loaded from hbpm_positionhr and its name
                                // is written; if nothing is found the field is left as it was.
                                if (value != null) {
                                    DynamicObject basicInfo = BusinessDataServiceHelper.
                                            loadSingle(value, SPECIALFIELD_MAP.get(property));
                                    if (basicInfo != null) {
                                        emp.set(property, basicInfo.getString("name"));
                                    }
                                } else {
                                   LOGGER.info("updateEmpPosOrgRelAllData#property={}", property);
                                    // 值为空时清空该字段
                                   emp.set(property, "");
                                }
                            } else {
                                // Fields outside SPECIALFIELD_MAP are written with the revised
                                // value unchanged.
                                emp.set(property, value);
                            }
                        }
                    });
                }
                // Like updateReviseData, failures are wrapped and rethrown to roll back the
                // transaction.
                serviceHelper.updateDatas(empposDys);
            }
        } catch (Exception exception) {
            LOGGER.error("updateEmpPosOrgRelAllData is exception:", exception);
            throw new RuntimeException(exception);
        }

    }

    /**
     * Wraps each non-empty collection as a map {"hisDyns": collection} in one "data" list; null or
     * empty collections are skipped. Example: the four single-row collections from the end-date
     * step give four items.
     */
    protected Map<String, Object> buildDatasByCollection(DynamicObjectCollection... collections) {
        Map<String, Object> paramMap = new HashMap(16);
        List<Map<String, Object>> datas = Lists.newArrayListWithExpectedSize(collections.length);
        for (DynamicObjectCollection collection : collections) {
            if (!CollectionUtils.isEmpty(collection)) {
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
                item.put("hisDyns", collection);
                datas.add(item);
            }
        }
        paramMap.put("data", datas);
        // Marks the save request as coming from a revision.
        paramMap.put("caller", "revise");
        paramMap.put("mustAllSuccess", false);
        // A new event id is generated on each call, so every revision's saveBatch carries its own
        // event.
        Long eventId = ORM.create().genLongId("hrpi_event");
        paramMap.put("eventId", eventId);
        return paramMap;
    }
}
