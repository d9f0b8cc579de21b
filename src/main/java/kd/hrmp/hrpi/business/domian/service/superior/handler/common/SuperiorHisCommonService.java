/*
 * Validates batches of employee-superior relation requests and writes the resulting hrpi_empsuprel
 * records. validateAndSaveDate first runs the common validation. That validation loads report
 * types, assignment records and effective superior relations into the SuperiorEntity, checks each
 * request map, and moves failing maps from the superior list into the entity's fail map. Only if
 * requests remain does doHandleSuperior call buildDbAndParamUpdateDys, which subclasses override
 * to build and save records. Shared helpers fill audit fields, save or discard history records,
 * and sync collected persons to system users on a one-thread pool.
 */
package kd.hrmp.hrpi.business.domian.service.superior.handler.common;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.entity.SuperiorEntity;
import kd.hrmp.hrpi.common.entity.SuperiorValidateEntity;

/**
 * @ClassName SuperiorHisCommonService
 * @Description 上级关系数据处理的公共逻辑
 **/
public class SuperiorHisCommonService implements ISuperiorDataHandler {

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(SuperiorHisCommonService.class);

    /**
     * baseServiceHelper
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrpi_empsuprel");

    /**
     * 线程池
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("SuperiorHisCommonService", 1);

    /**
     * 数据校验和业务处理
     *
     * @param superiorEntity
     */
    public void validateAndSaveDate(SuperiorEntity superiorEntity) {
        // 校验数据的逻辑
        this.validateParamLegal(superiorEntity);
        // 处理后续业务
        if (!CollectionUtils.isEmpty(superiorEntity.getSuperiorList())) {
            // Reached only when validation left at least one request; because validation removes
            // failing maps from the list, this check must come after it.
            this.doHandleSuperior(superiorEntity);
        }
    }

    @Override
    public void validateParamLegal(SuperiorEntity superiorEntity) {
        // Delegates to the shared checks so that a subclass overriding this method can still call
        // commonValidateParamLegal.
        commonValidateParamLegal(superiorEntity);
    }

    @Override
    public void doHandleSuperior(SuperiorEntity superiorEntity) {
        // The base class only forwards; all record building and saving lives in the overridable
        // buildDbAndParamUpdateDys.
        buildDbAndParamUpdateDys(superiorEntity);
    }

    /**
     * Empty by default, so the base class alone validates but never writes anything.
     */
    protected void buildDbAndParamUpdateDys(SuperiorEntity superiorEntity) {
    }

    /**
     * Subclasses use this to generate empty hrpi_empsuprel objects; it returns the single static
     * helper shared by every instance.
     */
    protected HRBaseServiceHelper getHelper() {
        return HELPER;
    }

    /**
     * No-op default; subclasses that build records override it to persist them.
     */
    protected void saveData(SuperiorEntity superiorEntity) {
    }

    protected void syncDataToUser(SuperiorEntity superiorEntity) {
        Set<Long> personIds = superiorEntity.getPersonIds();
        // personIds is filled by doValidateData only for report type OTCLASSIFY_1010, so with no
        // such request nothing is synced.
        if (CollectionUtils.isEmpty(personIds)) {
            return;
        }
        // 构造同步到用户的参数
        List<Map<String, Object>> userList = new ArrayList<>(10);
        for (Long personId : personIds) {
            // Each person becomes one map with keys personid and synctype "directorupdate", the
            // payload shape passed to syncPersonToSysUer.
            Map<String, Object> tmp = new HashMap<>(4);
            tmp.put("personid", personId);
            tmp.put("synctype", "directorupdate");
            userList.add(tmp);
        }
        // 异步同步到用户
        THREAD_POOL.execute(() -> {
            // The task runs on the pool's single thread inside its own new transaction, so the
            // caller returns before syncing finishes and the sync commits separately from the
            // caller's work.
            try (TXHandle txHandle = TX.requiresNew()) {
                HRPIOperationServiceImpl.getInstance().syncPersonToSysUer(userList);
            }
        });
    }

    /**
     * 公共的校验
     *
     * @param superiorEntity
     */
    protected void commonValidateParamLegal(SuperiorEntity superiorEntity) {
        // 校验失败的数据
        Map<String, Object> failMap = superiorEntity.getFailMap();
        // 传入的参数
        List<Map<String, Object>> superiorList = superiorEntity.getSuperiorList();
        // 业务类型
        String type = superiorEntity.getMethodType();
        // 查询人员汇报类型基础数据
        Map<Long, DynamicObject> reportMap = queryReportTypeBaseData();
        // 查询员工 上级和下级岗位任职经历数据
        List<Long> orgDepEmpIds = queryDepEmpInfo(superiorEntity, superiorList, type);
        // 查询数据库中是否存在对应的数据
        queryEffectSuperDys(superiorEntity, superiorList, orgDepEmpIds);
        // 生成校验map
        Map<String, List<Map<String, Object>>> repMap =
            superiorList.stream().collect(
                Collectors.groupingBy(tmp -> (Long)tmp.get("depemp") + "-" + (Long)tmp.get("reporttype")));
        // 循环校验
        Iterator<Map<String, Object>> paramIte = superiorList.iterator();
        // Reference data is loaded into the entity before this loop because each check reads it.
        // The repeat map groups requests by "depemp-reporttype", so depemp 101 with reporttype 5
        // falls under "101-5". The explicit iterator allows removal during the loop.
        while (paramIte.hasNext()) {
            Map<String, Object> nextMap = paramIte.next();
            Map<String, Object> tmpFailMap = new HashMap<>(4);
            // A fresh per-request fail map shows whether this request alone failed, since the
            // shared failMap may already hold earlier failures.
            validateParamFieldType(nextMap, type, tmpFailMap, reportMap, superiorEntity, repMap);
            if (!HRMapUtils.isEmpty(tmpFailMap)) {
                failMap.putAll(tmpFailMap);
                // Failing requests leave the list, so doHandleSuperior later sees only valid ones.
                paramIte.remove();
            }
        }
    }

    /**
     * 创建的获取子类的tip
     *
     * @return
     */
    protected String getChildTip() {
        // Default null; the value becomes the tip in SuperiorValidateEntity and is appended to the
        // "no effective relation" message in commonHasEffectSuper.
        return null;
    }

    /**
     * 校验日期
     *
     * @param superiorValidateEntity
     * @param compareDate
     * @param dateTip
     * @param compareWithDep
     */
    protected void validateBusDate(SuperiorValidateEntity superiorValidateEntity, Date compareDate, String dateTip,
        boolean compareWithDep) {
        // 工具类
        SuperiorCommonParamParse paramParse = SuperiorCommonParamParse.getInstance();
        // 获取当前数据
        Map<String, Object> nextMap = superiorValidateEntity.getNextMap();
        // 员工任职经历数据
        Map<Long, DynamicObject> dbDepMap = superiorValidateEntity.getDbDepMap();
        // 异常参数
        Map<String, Object> failMap = superiorValidateEntity.getFailMap();
        // 数据库生效中的数据
        List<DynamicObject> effectDys = superiorValidateEntity.getEffectDys();
        // 获取校验唯一key
        String failKey = paramParse.getLatUniqueKey(nextMap);
        Object depObj = nextMap.get("depemp");
        Long depId = (Long)depObj;
        // Looks up the loaded assignment record for the request's depemp; without one there is no
        // start date to compare against, so the check is skipped.
        DynamicObject empDy = dbDepMap.get(depId);
        if (empDy == null) {
            return;
        }
        // 数据库数据开始日期
        Date dbStartDate = null;
        // When compareWithDep is true the reference is the assignment's start date; otherwise it
        // is the start date of the first effective superior relation, if any.
        if (compareWithDep) {
            dbStartDate = empDy.getDate("startdate");
        } else {
            if (!CollectionUtils.isEmpty(effectDys)) {
                dbStartDate = effectDys.get(0).getDate("startdate");
            }
        }
        // No reference date means nothing to check, so the request passes.
        if (dbStartDate == null) {
            return;
        }
        // 比较开始日期和当前日期
        if (HRDateTimeUtils.dayEquals(compareDate, dbStartDate)) {
            return;
        }
        // The time of day is dropped before comparing. A compare date one day before the reference
        // start date adds a failure; a later day passes.
        Date compareMidnight = getMidnight(compareDate);
        if (HRDateTimeUtils.dayBefore(compareMidnight, dbStartDate)) {
            // The message is appended under the request's unique key and shows dateTip, the record
            // label from getDateTip and the reference date as yyyy-MM-dd.
            paramParse.appendMap(failMap, failKey,
                String.format(ResManager.loadKDString("“%1$s”应晚于或等于员工当前“%2$s”开始日期“%3$s”。",
                    "SuperiorHisCommonService_1", "hrmp-hrpi-business", new Object[0]), dateTip, getDateTip(),
                    HRDateTimeUtils.format(dbStartDate, "yyyy-MM-dd")));
        }
    }

    protected String getDateTip() {
        // Default label for the reference record used as the second placeholder in the date
        // failure message; being protected, subclasses can replace it.
        return ResManager.loadKDString("任职", "SuperiorHisCommonService_5", "hrmp-hrpi-business", new Object[0]);
    }

    /**
     * 子类的的校验逻辑
     *
     * @param superiorValidateEntity
     * @param superiorEntity
     */
    protected void doValidateData(SuperiorValidateEntity superiorValidateEntity, SuperiorEntity superiorEntity) {
        // 获取当前数据
        Map<String, Object> nextMap = superiorValidateEntity.getNextMap();
        // 获取数据
        Long depEmpId = (Long)nextMap.get("depemp");
        // The base version records no failures; it only collects persons whose relations need
        // syncing to system users.
        Long repTypeId = (Long)nextMap.get("reporttype");
        // 汇报类型为OTCLASSIFY_1010时, 把人员id放入待同步列表，用于用户同步
        if (HRPIValueConstants.OTCLASSIFY_1010.equals(repTypeId)) {
            // 将人员ID放入list中
            Map<Long, DynamicObject> depEmpMap = superiorEntity.transferDemEmpToMap();
            // The person id comes from the loaded assignment record; a depemp with no loaded
            // record is silently skipped.
            DynamicObject dbDy = depEmpMap.get(depEmpId);
            if (dbDy != null) {
                long personId = dbDy.getLong("person.id");
                Set<Long> personIds = superiorEntity.getPersonIds();
                // personIds is a set, so several requests for the same person yield one sync
                // entry.
                personIds.add(personId);
            }
        }
    }

    /**
     * 通用的判断是否有生效中的
     *
     * @param superiorValidateEntity
     */
    protected void commonHasEffectSuper(SuperiorValidateEntity superiorValidateEntity) {
        // Helper for subclass checks: fails a request that has no effective relation under its
        // report type.
        Map<String, Object> failMap = superiorValidateEntity.getFailMap();
        Map<String, Object> nextMap = superiorValidateEntity.getNextMap();
        Object repTypeObj = nextMap.get("reporttype");
        Map<Long, DynamicObject> repTypeMap = superiorValidateEntity.getRepTypeMap();
        String failKey = SuperiorCommonParamParse.getInstance().getLatUniqueKey(nextMap);
        List<DynamicObject> effectDys = superiorValidateEntity.getEffectDys();
        // 获取人员汇报类型名称
        String repName = null;
        Long repTypeId = (Long)repTypeObj;
        // The report type name is read from the base data map for the message; an unknown id
        // leaves it null.
        DynamicObject repDy = repTypeMap.get(repTypeId);
        if (repDy != null) {
            repName = repDy.getString("name");
        }
        // 是否存在对应的生效中的数据
        if (CollectionUtils.isEmpty(effectDys)) {
            SuperiorCommonParamParse.getInstance().appendMap(failMap, failKey,
                String.format(ResManager.loadKDString("当前员工无“%1$s”下生效中的关系，%2$s。",
                    "SuperiorHisCommonService_4", "hrmp-hrpi-business", new Object[0]), repName,
                    superiorValidateEntity.getTip()));
        }
    }

    /**
     * 循环判断参数
     *
     * @param nextMap
     * @param failMap
     * @param repTypeMap
     */
    private void validateParamFieldType(Map<String, Object> nextMap, String type, Map<String, Object> failMap,
        Map<Long, DynamicObject> repTypeMap, SuperiorEntity superiorEntity,
        Map<String, List<Map<String, Object>>> repeatMap) {
        // 获取数据库中生效中的上级关系数据
        Map<String, List<DynamicObject>> dbEffectSupMap = superiorEntity.transferEffectSuperToLatMap();
        // 获取人员汇报类型
        Set<Long> repTypeSet = repTypeMap.keySet();
        // 获取参数
        Object depObj = nextMap.get("depemp");
        // Only depemp and reporttype are checked here; other fields are left to subclass checks.
        Object repTypeObj = nextMap.get("reporttype");
        // 员工任职经历数据
        Map<Long, DynamicObject> dbDepMap = superiorEntity.transferDemEmpToMap();
        // Valid depemp ids are exactly those loaded by queryDepEmpInfo, so a depemp with no
        // assignment record fails.
        Set<Long> dbDepIds = dbDepMap.keySet();

        // 获取校验唯一key
        String failKey = SuperiorCommonParamParse.getInstance().getLatUniqueKey(nextMap);
        // 校验源人员
        SuperiorCommonParamParse paramParse = SuperiorCommonParamParse.getInstance();
        // Both fields are validated before returning, so a request with two bad fields records
        // both failures in one pass.
        boolean notEmptyDepId = paramParse.fieldLongValidate(failKey, failMap, dbDepIds, depObj,
            ResManager.loadKDString("源人员", "SuperiorHisCommonService_2", "hrmp-hrpi-business", new Object[0]));
        boolean notEmptyRepTypeId = paramParse.fieldLongValidate(failKey, failMap, repTypeSet, repTypeObj,
            ResManager.loadKDString("人员汇报类型", "SuperiorHisCommonService_3", "hrmp-hrpi-business", new Object[0]));
        // Subclass checks assume both ids are valid Longs, so they run only when both checks
        // passed.
        if (!notEmptyDepId || !notEmptyRepTypeId) {
            return;
        }
        // 获取要校验的数据
        List<DynamicObject> effectDys = getEffectDy(type, dbEffectSupMap, ((Long)depObj), ((Long)repTypeObj));
        // 公共的参数
        SuperiorValidateEntity superiorValidateEntity =
            new SuperiorValidateEntity(failMap, repTypeMap, nextMap, effectDys, this.getChildTip(), dbDepMap, repeatMap,
                superiorEntity.getMethodType());
        // 子类的校验逻辑
        this.doValidateData(superiorValidateEntity, superiorEntity);
    }

    /**
     * 根据已存在的任职经历关系查询数据
     *
     * @param superiorEntity
     * @param superiorList
     * @param orgDepEmpIds
     */
    private void queryEffectSuperDys(SuperiorEntity superiorEntity, List<Map<String, Object>> superiorList,
        List<Long> orgDepEmpIds) {
        // 人员汇报类型
        List<Long> repTypeIds =
            superiorList.stream().filter(tmp -> (Long)tmp.get("reporttype") != null && (Long)tmp.get("reporttype") != 0)
                .map(tmp -> (Long)tmp.get("reporttype")).collect(Collectors.toList());
        // Relations are queried for the source depemp ids and the requested report types, both
        // with null and zero values removed.
        DynamicObject[] effectDyArr = HRPIPersonRolerelRepository.getSuperiorByDepEmpIds(orgDepEmpIds, repTypeIds);
        // The entity's superior records are set only when the query returns something.
        if (HRArrayUtils.isNotEmpty(effectDyArr)) {
            superiorEntity.setDbSuperiorDys(effectDyArr);
        }
    }

    /**
     * 查询员工数据
     *
     * @param superiorList
     * @return
     */
    private List<Long> queryDepEmpInfo(SuperiorEntity superiorEntity, List<Map<String, Object>> superiorList,
        String type) {
        // Collects every depemp id whose assignment record is needed, so one query can serve all
        // requests.
        List<Long> allDepIds = new ArrayList<>(16);
        // 源人员ids
        List<Long> orgDepEmpIds =
            superiorList.stream().filter(tmp -> (Long)tmp.get("depemp") != null && (Long)tmp.get("depemp") != 0)
                .map(tmp -> (Long)tmp.get("depemp")).collect(Collectors.toList());
        allDepIds.addAll(orgDepEmpIds);
        // Except for "delete", superior depemp ids from each request's "superiordepemp" list are
        // loaded too, so checks can read those records; a value that is not a List is ignored.
        if (!"delete".equals(type)) {
            // 上级源人员id
            for (Map<String, Object> tmp : superiorList) {
                Object supObj = tmp.get("superiordepemp");
                if (supObj instanceof List) {
                    List<Long> supIds = (List<Long>)supObj;
                    allDepIds.addAll(supIds);
                }
            }
        }
        // A single query loads all listed ids with the fields the checks read; only the source ids
        // are returned, because effective relations are queried by source.
        DynamicObject[] dbDepEmpDys = HRPIDepempRepository.listDepempIds(allDepIds,
            "id,startdate,enddate,sysenddate,person,employee,adminorg,position.workrole");
        superiorEntity.setDepEmpDys(dbDepEmpDys);
        return orgDepEmpIds;
    }

    /**
     * 查询人员汇报类型基础数据
     *
     * @return
     */
    private Map<Long, DynamicObject> queryReportTypeBaseData() {
        // 查询条件
        QFilter filter = new QFilter("id", ">", 0L);
        // 底层查询
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hbpm_reportcoreltype");
        // Loads every report type with a positive id; if ids repeat, toMap keeps the first record.
        DynamicObject[] reportTypeDys = baseServiceHelper.query("id,name,number", new QFilter[] {filter});
        // 查询
        return Arrays.stream(reportTypeDys)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
    }

    /**
     * 获取要判断的数据
     *
     * @param type
     * @param dbEffectSupMap
     * @param depId
     * @param repTypeId
     * @return
     */
    private List<DynamicObject> getEffectDy(String type, Map<String, List<DynamicObject>> dbEffectSupMap, Long depId,
        Long repTypeId) {
        List<DynamicObject> effesctDys = new ArrayList<>();
        // An "add" request needs no existing relation, so it gets an empty list. Other types look
        // up the "depemp-reporttype" key, such as "101-5", and get null when nothing matches.
        if (!"add".equals(type)) {
            effesctDys = dbEffectSupMap.get(depId + "-" + repTypeId);
        }
        return effesctDys;
    }

    /**
     * 保存新增数据
     *
     * @param addDys
     */
    protected void addHisData(DynamicObjectCollection addDys) {
        Map<String, DynamicObjectCollection> supMap = new HashMap<>(4);
        supMap.put("hrpi_empsuprel", addDys);
        // Saves the collection under the hrpi_empsuprel key through the shared operation service
        // with its flag set to false.
        HRPIOperationServiceImpl.getInstance().doSaveOrUpdate(supMap, false);
    }

    /**
     * 更新数据
     *
     * @param updateDys
     */
    protected void updateHisData(DynamicObjectCollection updateDys) {
        Map<String, DynamicObjectCollection> supMap = new HashMap<>(4);
        supMap.put("hrpi_empsuprel", updateDys);
        // Same call as addHisData; which records are inserted and which are updated depends on the
        // objects passed in.
        HRPIOperationServiceImpl.getInstance().doSaveOrUpdate(supMap, false);
    }

    /**
     * 数据作废
     *
     * @param expireDys
     */
    protected void expireHisData(DynamicObjectCollection expireDys) {
        // 公共的作废
        expireOrDel(expireDys);
    }

    /**
     * 作废或者删除数据
     *
     * @param delDys
     */
    private void expireOrDel(DynamicObjectCollection delDys) {
        // Discards records through the history model by id; collecting into a set drops duplicate
        // ids.
        HisDiscardApiBo hisDiscardApiBo = new HisDiscardApiBo();
        hisDiscardApiBo.setEntityNumber("hrpi_empsuprel");
        Set<Long> delIds = delDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        hisDiscardApiBo.setBoIdSet(delIds);
        HisModelController.getInstance().discardBoData(hisDiscardApiBo);
    }

    /**
     * 设置基础字段
     *
     * @param saveDy
     * @param superiorMap
     */
    protected void minAddCommonField(DynamicObject saveDy, Map<String, Object> superiorMap) {
        // initstatus is set to "2". Creator and modifier come from the request map when given as
        // Long, else the current user. Create and modify times come from the map when given as
        // Date, else now.
        saveDy.set("initstatus", "2");
        long currUserId = RequestContext.get().getCurrUserId();
        try {
            setOpMan("creator", saveDy, superiorMap, currUserId);
            setOpMan("modifier", saveDy, superiorMap, currUserId);
            setOpTime("modifytime", saveDy, superiorMap);
            setOpTime("createtime", saveDy, superiorMap);
        } catch (Exception es) {
            // If any setter throws, all four audit fields fall back to the current user and the
            // current time.
            LOGGER.error("setSystemFieldError");
            saveDy.set("creator", currUserId);
            saveDy.set("modifier", currUserId);
            saveDy.set("modifytime", new Date());
            saveDy.set("createtime", new Date());
        }
    }

    /**
     * 设置修改基础字段
     *
     * @param saveDy
     * @param superiorMap
     */
    protected void minUpdateCommonField(DynamicObject saveDy, Map<String, Object> superiorMap) {
        // Same rules as minAddCommonField, limited to modifier and modify time, so creator and
        // create time are kept.
        saveDy.set("initstatus", "2");
        long currUserId = RequestContext.get().getCurrUserId();
        try {
            setOpMan("modifier", saveDy, superiorMap, currUserId);
            setOpTime("modifytime", saveDy, superiorMap);
        } catch (Exception es) {
            LOGGER.error("setUpdateSystemFieldError");
            saveDy.set("modifier", currUserId);
            saveDy.set("modifytime", new Date());
        }
    }

    /**
     * 处理时间字段
     *
     * @param field
     * @param saveDy
     * @param superiorMap
     */
    protected void setOpTime(String field, DynamicObject saveDy, Map<String, Object> superiorMap) {
        Object cObj = superiorMap.get(field);
        // Only a Date value is taken from the map; any other type or a missing key gives the
        // current time.
        if (cObj instanceof Date) {
            saveDy.set(field, (Date)cObj);
        } else {
            saveDy.set(field, new Date());
        }
    }

    /**
     * 处理操作人字段
     *
     * @param field
     * @param saveDy
     * @param superiorMap
     */
    protected void setOpMan(String field, DynamicObject saveDy, Map<String, Object> superiorMap, long currUserId) {
        Object cObj = superiorMap.get(field);
        // Only a Long value is taken from the map; any other type or a missing key gives
        // currUserId.
        if (cObj instanceof Long) {
            saveDy.set(field, (Long)cObj);
        } else {
            saveDy.set(field, currUserId);
        }
    }

    /**
     * 获取日期
     *
     * @param endDateObj
     * @return
     */
    protected Date getDate(Object endDateObj) {
        Date date = null;
        // A String is parsed and a Date is used as is; any other type, null or an unparseable
        // string yields null, with parse errors only logged.
        if (endDateObj instanceof String) {
            try {
                String dateStr = (String)endDateObj;
                date = HRDateTimeUtils.parseDate(dateStr);
            } catch (Exception ex) {
                LOGGER.error("parseDateError");
            }
        } else if (endDateObj instanceof Date) {
            date = (Date)endDateObj;
        }
        return date;
    }

    /**
     * 获取日期的 零点
     *
     * @param date
     * @return
     */
    protected static Date getMidnight(Date date) {
        if (date == null) {
            return null;
        }
        // Truncates by formatting to yyyy-MM-dd and parsing it back with " 00:00:00"; null input
        // or a parse failure returns null.
        String dateStr = HRDateTimeUtils.format(date, "yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateStr + " 00:00:00");
        } catch (ParseException parseException) {
            LOGGER.error("parseDateError!", parseException);
        }
        return null;
    }
}
