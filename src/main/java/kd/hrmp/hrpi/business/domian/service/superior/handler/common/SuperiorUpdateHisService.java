/*
 * Turns each incoming superior-relationship map into history changes against stored rows with the
 * same depemp and report type, then writes them. For each map the add step runs first and may mark
 * matching effective rows as special; stored rows whose period contains the new start date are
 * then truncated, special rows get their start date moved, and rows starting on or after the new
 * start date are copied for expiry. The result collections live on the shared SuperiorEntity, so
 * later maps see rows queued by earlier ones, and saving happens once after every map.
 */
package kd.hrmp.hrpi.business.domian.service.superior.handler.common;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hrpi.common.entity.SuperiorEntity;

/**
 * @Description 修改时处理数据
 */
public class SuperiorUpdateHisService extends SuperiorHisCommonService {

    private static final Log LOG = LogFactory.getLog(SuperiorUpdateHisService.class);

    /**
     * Builds the changes for every map before a single save, so the boid checks in the build steps
     * also skip rows queued by earlier maps in the same list.
     */
    @Override
    protected void buildDbAndParamUpdateDys(SuperiorEntity superiorEntity) {
        List<Map<String, Object>> superiorList = superiorEntity.getSuperiorList();
        for (Map<String, Object> superiorMap : superiorList) {
            // buildHisUpdateData runs the add step first because it fills the special-update
            // collection, which the update and expire steps read to skip rows whose superiors are
            // unchanged.
            buildHisUpdateData(superiorMap, superiorEntity);
        }
        saveData(superiorEntity);
    }

    /**
     * @Description 保存数据
     */
    @Override
    protected void saveData(SuperiorEntity superiorEntity) {
        DynamicObjectCollection updateDys = superiorEntity.getUpdateDys();
        DynamicObjectCollection expireDys = superiorEntity.getExpireDys();
        DynamicObjectCollection saveDys = superiorEntity.getSaveDys();

        // Updates, expiries and additions are written in that order inside a new transaction, each
        // skipped when its collection is empty; syncing to users runs only after the transaction
        // handle is closed.
        try (final TXHandle txHandle = TX.requiresNew()) {
            if (!CollectionUtils.isEmpty(updateDys)) {
                updateHisData(updateDys);
            }
            if (!CollectionUtils.isEmpty(expireDys)) {
                expireHisData(expireDys);
            }

            if (!CollectionUtils.isEmpty(saveDys)) {
                addHisData(saveDys);
            }
        }
        syncDataToUser(superiorEntity);
    }

    /**
     * @Description 构造更新数据 不关心没数据的情况
     */
    private void buildHisUpdateData(Map<String, Object> superiorMap, SuperiorEntity superiorEntity) {
        // 新增数据
        buildHisAddDys(superiorMap, superiorEntity);
        // 开始日期落在库中记录有效期内的，截断结束日期，状态改为变更失效
        buildHisUpdateDys(superiorMap, superiorEntity);
        // 失效数据
        buildHisExpireDys(superiorMap, superiorEntity);
    }

    /**
     * Copies each stored row under this key whose start date is on or after the new start date
     * into the expiry collection; e.g. with a new start of day 10, rows starting on day 10 or day
     * 15 are expired and a row starting on day 3 is not.
     */
    private void buildHisExpireDys(Map<String, Object> superiorMap, SuperiorEntity superiorEntity) {
        // 库中开始日期不早于参数开始日期的记录需失效
        Object endDateObj = superiorMap.get("startdate");
        Date date = getMidnight(getDate(endDateObj));
        String unKey = SuperiorCommonParamParse.getInstance().getLatUniqueKey(superiorMap);
        Map<String, List<DynamicObject>> dbGroupMap = superiorEntity.transferSuperToLatMap();
        List<DynamicObject> dbDy = dbGroupMap.get(unKey);
        // No stored rows under this key means there is nothing to expire.
        if (CollectionUtils.isEmpty(dbDy)) {
            return;
        }
        List<DynamicObject> paramLessTime = dbDy.stream().filter(dy -> date.compareTo(dy.getDate("startdate")) <= 0).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(paramLessTime)) {
            // 存在失效数据
            buildExpireDys(superiorMap, paramLessTime, superiorEntity);
        }
    }

    /**
     * Selects stored rows whose period contains the new start date and queues truncated copies;
     * rows whose boid is already in the update collection are left out, so a row handled for an
     * earlier map is not truncated again.
     */
    private void buildHisUpdateDys(Map<String, Object> superiorMap, SuperiorEntity superiorEntity) {
        Object endDateObj = superiorMap.get("startdate");
        Date date = getMidnight(getDate(endDateObj));
        Map<String, List<DynamicObject>> dbGroupMap = superiorEntity.transferSuperToLatMap();
        String unKey = SuperiorCommonParamParse.getInstance().getLatUniqueKey(superiorMap);
        List<DynamicObject> dbDy = dbGroupMap.get(unKey);
        if (CollectionUtils.isEmpty(dbDy)) {
            return;
        }
        // 已经处理的数据, 过滤掉
        Set<Long> updateBoIds = (Set)superiorEntity.getUpdateDys().stream().filter(dy -> dy.getLong("boid") != 0).map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        // The start must be strictly after the stored start and not after the stored end; e.g. a
        // stored row from day 1 to day 30 is selected for a new start of day 10, while a new start
        // of day 1 leaves it to the expiry step.
        List<DynamicObject> paramMiddleTime = dbDy.stream().filter(dy -> !updateBoIds.contains(dy.getLong("boid"))
                && date.compareTo(dy.getDate("startdate")) > 0 && date.compareTo(dy.getDate("enddate")) <= 0).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(paramMiddleTime)) {
            buildUpdateDys(superiorMap, paramMiddleTime, superiorEntity);
        }
        // 如果存在需要变更日期的数据 采用变更
        if (!CollectionUtils.isEmpty(superiorEntity.getSpecialUpdateDys())) {
            // Special rows were marked by the add step because the superiors are unchanged; they
            // are kept by moving their start date instead of being truncated or expired.
            buildUpdateStartDateDys(superiorMap, superiorEntity, endDateObj);
        }
    }

    /**
     * For each special row not yet in the update collection, queues a copy whose start and bsed
     * become the new start date and whose initstatus is 2, so the unchanged relationship stays one
     * row. The boid set is taken once before the loop, so rows added in this loop are not checked
     * against it.
     */
    private void buildUpdateStartDateDys(Map<String, Object> superiorMap, SuperiorEntity superiorEntity, Object endDateObj) {
        Set<Long> updateBoIds = (Set<Long>) superiorEntity.getUpdateDys().stream().filter(dy -> dy.getLong("boid") != 0).map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        DynamicObjectCollection updateDys = superiorEntity.getUpdateDys();
        DynamicObjectCollection specialUpdateDys = superiorEntity.getSpecialUpdateDys();
        Date midnight = getMidnight(getDate(endDateObj));
        for (DynamicObject oldLoseDy : specialUpdateDys) {
            // 已经比对好了
            long depEmpId = oldLoseDy.getLong("boid");
            if (updateBoIds.contains(depEmpId)) {
                continue;
            }
            // 直接生成一个相同的数据
            DynamicObject saveDy = getHelper().generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(oldLoseDy, saveDy);
            saveDy.set("startdate", midnight);
            saveDy.set("bsed", midnight);
            saveDy.set("initstatus", "2");
            minUpdateCommonField(saveDy, superiorMap);
            updateDys.add(saveDy);
        }
    }

    /**
     * Compares requested and stored effective superiors as sets, ignoring order and repeats. E.g.
     * stored A and B with requested B and A match, so the stored rows become special and nothing
     * is added; requested A alone, or no stored effective rows, yields one new row per requested
     * superior.
     */
    private void buildHisAddDys(Map<String, Object> superiorMap, SuperiorEntity superiorEntity) {
        DynamicObjectCollection saveDys = superiorEntity.getSaveDys();
        final Map<Long, DynamicObject> depMap = superiorEntity.transferDemEmpToMap();
        // Only the stored effective rows of this map's depemp and report type are compared.
        final List<DynamicObject> dbEffectDys = superiorEntity.transferEffectSuperToLatMap()
                .getOrDefault(SuperiorCommonParamParse.getInstance().getLatUniqueKey(superiorMap), Collections.emptyList());
        // A missing superiordepemp entry makes this method throw when the list is first used.
        final List<Long> supDepIds = (List<Long>) superiorMap.get("superiordepemp");
        final Object startDateObj = superiorMap.get("startdate");
        final Date midnight = getMidnight(getDate(startDateObj));
        List<Long> dbSuperDepIds = dbEffectDys.stream()
                .map(dy -> dy.getLong("superiordepemp.id")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(dbSuperDepIds) && dbSuperDepIds.containsAll(supDepIds) && supDepIds.containsAll(dbSuperDepIds)) {
            // 汇报上级与库中生效数据一致, 只需变更开始日期
            DynamicObjectCollection specialDys = superiorEntity.getSpecialUpdateDys();
            specialDys.addAll(dbEffectDys);
            return;
        }
        // 为每个汇报上级生成新增数据
        for (Long supDepObj : supDepIds) {
            DynamicObject saveDy = getHelper().generateEmptyDynamicObject();
            // 下面需要全部设置一下
            Long repId = (Long) superiorMap.get("reporttype");
            // Person fields come from the map's depemp and superior fields from each superior id,
            // both looked up in the entity's depemp map; an id absent from that map leaves those
            // fields unset.
            setPersonField(depMap, saveDy, superiorMap);
            // 汇报上级
            setSuperField(depMap, saveDy, supDepObj);

            saveDy.set("reporttype", repId);
            saveDy.set("startdate", midnight);
            saveDy.set("bsed", midnight);
            try {
                // New rows are open-ended; if parsing fails only an error is logged and both end
                // dates stay unset.
                saveDy.set("enddate", HRDateTimeUtils.parseDate("2999-12-31"));
                saveDy.set("sysenddate", HRDateTimeUtils.parseDate("2999-12-31"));
            } catch (Exception es) {
                LOG.error("parseDateError");
            }

            saveDy.set("businessstatus", "1"); // 业务数据状态
            minAddCommonField(saveDy, superiorMap);
            saveDys.add(saveDy);
        }
    }

    /**
     * @Description  处理实时变更状态为 变更失效
     */
    private void buildUpdateDys(Map<String, Object> superiorMap, List<DynamicObject> paramMiddleTime, SuperiorEntity superiorEntity) {
        // Each selected row is copied, closed with businessstatus 2 and queued for update; boids
        // in the special-update collection are skipped because buildUpdateStartDateDys handles
        // them.
        Object endDateObj = superiorMap.get("startdate");
        final Date midnight = getMidnight(getDate(endDateObj));
        DynamicObjectCollection updateDys = superiorEntity.getUpdateDys();
        DynamicObjectCollection specialUpdateDys = superiorEntity.getSpecialUpdateDys();
        Set<Long> spicalUpdateBoIds = (Set<Long>) specialUpdateDys.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        for (DynamicObject oldLoseDy : paramMiddleTime) {
            long boId = oldLoseDy.getLong("boid");
            if (spicalUpdateBoIds.contains(boId)) {
                // 要单独处理 后续在更新操作中处理
                continue;
            }
            // 处理bsed enddate, sysenddate,businessStatus
            DynamicObject saveDy = getHelper().generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(oldLoseDy, saveDy);
            // 原开始日期等于参数开始日期时结束日期取该日, 否则取前一天
            Date oldStartDate = oldLoseDy.getDate("startdate");
            // The copy ends the day before the new start, e.g. stored start day 1 and new start
            // day 10 give end day 9; only equal starts keep the end on the new start day.
            // sysenddate and bsed take the new start date itself.
            if (oldStartDate.compareTo(midnight) == 0) {
                saveDy.set("enddate", midnight);
            } else {
                saveDy.set("enddate", HRDateTimeUtils.addDay(midnight, -1L));
            }
            // 变更失效
            saveDy.set("sysenddate", midnight);
            saveDy.set("businessstatus", "2");
            saveDy.set("bsed", midnight);
            saveDy.set("initstatus", "2");

            // 公共字段处理
            minUpdateCommonField(saveDy, superiorMap);
            updateDys.add(saveDy);
        }
    }

    /**
     * @Description 构造失效数据
     */
    private void buildExpireDys(Map<String, Object> superiorMap, List<DynamicObject> paramLessTime, SuperiorEntity superiorEntity) {
        // The expiry collection is filled under the local name saveDys; copies keep the stored
        // values apart from initstatus and the fields set by minUpdateCommonField.
        DynamicObjectCollection saveDys = superiorEntity.getExpireDys();
        DynamicObjectCollection specialUpdateDys = superiorEntity.getSpecialUpdateDys();
        Set<Long> spicalUpdateBoIds = (Set<Long>) specialUpdateDys.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        for (DynamicObject oldLoseDy : paramLessTime) {
            long boId = oldLoseDy.getLong("boid");
            if (spicalUpdateBoIds.contains(boId)) {     // 要单独处理 后续在更新操作中处理
                continue;
            }
            DynamicObject saveDy = getHelper().generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(oldLoseDy, saveDy);

            saveDy.set("initstatus", "2");
            // 公共字段处理
            minUpdateCommonField(saveDy, superiorMap);
            saveDys.add(saveDy);
        }
    }

    private void setPersonField(Map<Long, DynamicObject> depMap, DynamicObject saveDy, Map<String, Object> superiorMap) {
        Long depObj = (Long) superiorMap.get("depemp");
        DynamicObject depDy = depMap.get(depObj);
        if (depDy != null) {
            long depEmpId = depDy.getLong("id");
            saveDy.set("depemp", depEmpId);

            long empId = depDy.getLong("employee.id");
            saveDy.set("employee", empId);

            long personId = depDy.getLong("person.id");
            saveDy.set("person", personId);
        }
    }

    /**
     * Takes the superior's work role through its position, plus its administrative organization,
     * person, employee and depemp id.
     */
    private void setSuperField(Map<Long, DynamicObject> depMap, DynamicObject saveDy, Long supDepObj) {
        DynamicObject supDepDy = depMap.get(supDepObj);
        if (supDepDy != null) {
            long workRoleId = supDepDy.getLong("position.workrole.id");
            saveDy.set("superiorrole", workRoleId);
            long adminOrgId = supDepDy.getLong("adminorg.id");
            saveDy.set("superioradminorg", adminOrgId);
            long personId = supDepDy.getLong("person.id");
            saveDy.set("superior", personId);
            long empId = supDepDy.getLong("employee.id");
            saveDy.set("superioremployee", empId);
            long depEmpId = supDepDy.getLong("id");
            saveDy.set("superiordepemp", depEmpId);
        }
    }
}
