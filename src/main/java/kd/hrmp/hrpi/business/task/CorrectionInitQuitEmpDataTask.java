/*
 * Scheduled task that finds current employment-relation records whose labor relation status is in
 * the end period, and rewrites each affected employee as a pair of versions through the
 * history-model controller. The pair covers the employee, empentrel, cmpemp and managingscope
 * current records. execute times doExecute, which first builds the end-to-ongoing status mapping
 * in relationLabrelstatusMap, then pages through hrpi_empentrel by ascending id in batches of TOP.
 * In each batch, employees with hrpi_employee rows of datastatus "2" are dropped, and the rest go
 * to doCorrectionExecute, which builds the copies and submits them in a new transaction of its
 * own. initLaborrelstatus must run before any copy method, because the history copies read the
 * mapping it fills.
 */
package kd.hrmp.hrpi.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.HisModelParamUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;

import org.apache.commons.lang.time.StopWatch;

/**
 * 初始化数据为离职，业务上判断为在职的数据进行订正：
 * 生成历史版本和新版本双版本数据，并过滤已失效的员工
 */
public class CorrectionInitQuitEmpDataTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(CorrectionInitQuitEmpDataTask.class);

    /**
     * Static helpers for the five entities this task reads; each query and each generated empty
     * object goes through the matching helper.
     */
    private static final HRBaseServiceHelper LABORRELSTATUS_HELPER = new HRBaseServiceHelper("hbss_laborrelstatus");
    private static final HRBaseServiceHelper EMPENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");
    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");
    private static final HRBaseServiceHelper CMPEMP_HELPER = new HRBaseServiceHelper("hrpi_cmpemp");
    private static final HRBaseServiceHelper MANAGINGSCOPE_HELPER = new HRBaseServiceHelper("hrpi_managingscope");

    /**
     * 每次查询top为1000的数据，分批处理
     * 以本批最后一个id作为下次查询的起始id
     */
    private static final int TOP = 1000;

    /**
     * Maps an end-period labor relation status id to an ongoing-period status id that shares one
     * of its labor relation type classes. initLaborrelstatus fills it, and the history copy
     * methods read it, using 0 when a status has no entry.
     */
    private final Map<Long, Long> relationLabrelstatusMap = new HashMap<>(16);

    /**
     * The finally block logs the elapsed milliseconds even when doExecute throws, for example on a
     * bad empentrel parameter.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("CorrectionInitQuitEmpDataTask#execute_start");
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            this.doExecute(map);
        } finally {
            stopWatch.stop();
            LOGGER.info("CorrectionInitQuitEmpDataTask#execute_end time is: {} ms.", stopWatch.getTime());
        }
    }

    private void doExecute(Map<String, Object> map) {
        // Generated once per run, so every batch submitted by this run carries the same event id.
        long eventId = ORM.create().genLongId(EMPLOYEE_HELPER.getEntityName());
        // Must run before any batch, since the history copies look up relationLabrelstatusMap.
        this.initLaborrelstatus();
        // Runs before the try block below, so a NumberFormatException from initId leaves execute
        // instead of being logged here.
        long id = this.initId(map);
        // Without an empentrel parameter, paging starts after id 0 using ">"; with one, the filter
        // becomes "=" against that single id, so the run targets just the record with that id.
        String qcp = map.get("empentrel") == null ? ">" : "=";
        try {
            DynamicObject[] dyArray;
            // Keyset paging: each query asks for ids greater than the last id of the previous
            // page. Example with 2500 matching rows: pages of 1000, 1000 and 500, and the 500-row
            // page triggers the early return. With exactly 2000 rows, the third query comes back
            // empty and ends the loop here.
            while ((dyArray = this.queryQuitEmpentrel(id, qcp)) != null && dyArray.length > 0) {
                //获取所有本次需要订正的员工
                Set<Long> employeeIdSet = Arrays.stream(dyArray)
                        .map(arg -> arg.getLong("employee_id"))
                        .collect(Collectors.toSet());
                //过滤非生效的数据
                this.filterNeedUpdateEmployee(employeeIdSet);
                // When every employee in the batch was filtered out, nothing is submitted, but
                // paging still advances to the next batch.
                if (!employeeIdSet.isEmpty()) {
                    //订正
                    this.doCorrectionExecute(employeeIdSet, eventId);
                }
                //上一批次查询结果数量小于 TOP，即可判定最后一页，不用继续后续循环
                if (dyArray.length < TOP) {
                    // 执行成功，直接返回
                    return;
                }
                //更新上次查询的最后一个ID
                id = dyArray[dyArray.length - 1].getLong("id");
            }
        } catch (Exception ex) {
            // Any exception escaping a batch ends the whole run, so later pages are not processed.
            // Batches already submitted keep their outcome because each ran in its own
            // transaction.
            LOGGER.error("handle_correctionInitQuitEmpDataTask_ex", ex);
        }
    }

    /**
     * Parses the start id from the task parameter. A null or empty value gives 0, and a
     * non-numeric string makes Long.parseLong throw.
     */
    private long initId(Map<String, Object> map) {
        String empentrelIdStr = (String) map.get("empentrel");
        return HRStringUtils.isEmpty(empentrelIdStr) ? 0 : Long.parseLong(empentrelIdStr);
    }

    /**
     * Two passes. The first maps each labor relation type class to an ongoing-period, on-class
     * status. The second links every end-period status to the ongoing status of its type classes.
     */
    private void initLaborrelstatus() {
        //根据是否系统预置降序排序，优先匹配系统预置的状态
        DynamicObject[] ingPrdLabrelstatusDyArr = LABORRELSTATUS_HELPER.query("id,laborreltypecls"
                , new QFilter[]{new QFilter("labrelstatusprd", "=", HRPIValueConstants.LABRELSTATUSPRD_ING)
                , new QFilter("labrelstatuscls", "=", HRPIValueConstants.LABRELSTATUSCLS_ON)}
                , "issyspreset desc");
        // Key is the type class id and value is the first ongoing status found for it.
        Map<Long, Long> laborreltypeclsKeyIngLabrelstatusMap = new HashMap<>(16);
        for (DynamicObject ingPrdLabrelstatusDy : ingPrdLabrelstatusDyArr) {
            long ingLabrelstatusId = ingPrdLabrelstatusDy.getLong("id");
            DynamicObjectCollection laborreltypeclsDyColl = ingPrdLabrelstatusDy.getDynamicObjectCollection("laborreltypecls");
            for (DynamicObject laborreltypeclsBaseDy : laborreltypeclsDyColl) {
                DynamicObject laborreltypeclsDy = laborreltypeclsBaseDy.getDynamicObject("fbasedataid");
                long laborreltypeclsId = laborreltypeclsDy.getLong("id");
                // putIfAbsent combined with the issyspreset desc sort keeps a preset status.
                // Example: a preset status A and a non-preset status B both list type class T; A
                // comes first, so T maps to A and B is ignored for T.
                laborreltypeclsKeyIngLabrelstatusMap.putIfAbsent(laborreltypeclsId, ingLabrelstatusId);
            }
        }


        // Only the period is filtered here, so end-period statuses of any class take part.
        DynamicObject[] endPrdLabrelstatusDyArr = LABORRELSTATUS_HELPER.query("id,laborreltypecls"
                , new QFilter[]{new QFilter("labrelstatusprd", "=", HRPIValueConstants.LABRELSTATUSPRD_END)});

        for (DynamicObject endPrdLabrelstatusDy : endPrdLabrelstatusDyArr) {
            long endLabrelstatusId = endPrdLabrelstatusDy.getLong("id");
            DynamicObjectCollection laborreltypeclsDyColl = endPrdLabrelstatusDy.getDynamicObjectCollection("laborreltypecls");
            for (DynamicObject laborreltypeclsBaseDy : laborreltypeclsDyColl) {
                DynamicObject laborreltypeclsDy = laborreltypeclsBaseDy.getDynamicObject("fbasedataid");
                long laborreltypeclsId = laborreltypeclsDy.getLong("id");
                String laborreltypeclsName = laborreltypeclsDy.getString("name");
                Long ingLabrelstatusId = laborreltypeclsKeyIngLabrelstatusMap.get(laborreltypeclsId);
                // An unmatched type class is logged and skipped. If none of an end status's
                // classes match, it gets no entry and the history copies fall back to 0.
                if (ingLabrelstatusId == null) {
                    LOGGER.info("CorrectionInitQuitEmpDataTask#initLaborrelstatus laborreltypecls:{} "
                            + "cant match ingLabrelstatus.", laborreltypeclsName);
                    continue;
                }
                // First match wins for each end status. Example: end status E lists T1 (no ongoing
                // status) then T2 (mapped to A2), so E maps to A2; a later class T3 mapped to A3
                // does not replace it.
                relationLabrelstatusMap.putIfAbsent(endLabrelstatusId, ingLabrelstatusId);
            }

        }
    }

    /**
     * Returns at most TOP records matching all filters, ordered by id ascending, so the last
     * element holds the largest id and seeds the next page.
     */
    private DynamicObject[] queryQuitEmpentrel(long id, String qcp) {
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter iscurrFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter initdatasourceFilter = new QFilter("initdatasource", "=", "1");
        QFilter initstatusFilter = new QFilter("initstatus", "=", "2");
        QFilter initbatchFilter = new QFilter("initbatch", ">", 0);
        // 仅查询劳动关系状态为结束期的雇佣关系
        QFilter labrelstatusprdFilter = new QFilter("labrelstatusprd", "=", HRPIValueConstants.LABRELSTATUSPRD_END);
        // 以上次查询的最后ID作为本次查询的起点
        QFilter idFilter = new QFilter("id", qcp, id);
        QFilter[] qFilters = new QFilter[]{idFilter, statusFilter, iscurrFilter, initdatasourceFilter, initbatchFilter, initstatusFilter, labrelstatusprdFilter};
        // Only employee is selected; doExecute reads employee_id and id from each result.
        return EMPENTREL_HELPER.query("employee", qFilters, "id", TOP);
    }

    /**
     * Changes the caller's set in place. An id is removed when any hrpi_employee row with that
     * boid has datastatus "2", even if other rows for the same boid exist.
     */
    private void filterNeedUpdateEmployee(Set<Long> employeeIdSet) {
        QFilter boidFilter = new QFilter("boid", "in", employeeIdSet);
        QFilter statusFilter = new QFilter("datastatus", "=", "2");
        DynamicObject[] loseffectEmployeeArr = EMPLOYEE_HELPER.query("boid", new QFilter[]{boidFilter, statusFilter});
        if (loseffectEmployeeArr != null && loseffectEmployeeArr.length > 0) {
            Set<Long> loseffectEmployeeIdSet = Arrays.stream(loseffectEmployeeArr)
                    .map(arg -> arg.getLong("boid"))
                    .collect(Collectors.toSet());
            LOGGER.info("CorrectionInitQuitEmpDataTask#filterNeedUpdateEmployee loseffectEmployeeIdSet:{}", loseffectEmployeeIdSet);
            employeeIdSet.removeAll(loseffectEmployeeIdSet);
        }
    }

    /**
     * buildCorrectionData runs before the transaction opens, so a failure there reaches doExecute
     * and ends the run. Failures inside the transaction only mark this batch for rollback and are
     * swallowed, letting paging continue.
     */
    private void doCorrectionExecute(Set<Long> employeeIdSet, long eventId) {
        List<DynamicObjectCollection> dyCollList = this.buildCorrectionData(employeeIdSet);
        TXHandle txHandle = TX.requiresNew();
        try {
            HisVersionParamListBo params = HisModelParamUtil.createHisVersionParamListBo(dyCollList, eventId);
            HisResponse<BatchVersionChangeRespData> response = HisModelController.getInstance().batchHisVersionChange(params);
            // Any code other than "200" logs the returned error message and marks rollback without
            // throwing.
            if (!HRStringUtils.equals(response.getCode(), "200")) {
                LOGGER.info("CorrectionInitQuitEmpDataTask#doCorrectionExecute ==> request fail: {}", response.getErrorMessage());
                txHandle.markRollback();
            }
        } catch (Exception exp) {
            LOGGER.error("CorrectionInitQuitEmpDataTask#doCorrectionExecute ==> request error.", exp);
            txHandle.markRollback();
        } finally {
            // Closing in finally releases the handle on success, on a non-200 response and on an
            // exception.
            txHandle.close();
        }
    }

    /**
     * Runs the four current-version queries once per batch, then appends for each employee a
     * history copy followed by a new-version copy to every collection. Example: employee E1 with
     * three cmpemp rows and E2 with none give four employee rows, four empentrel rows and six
     * cmpemp rows (three history copies, then three new ones).
     */
    private List<DynamicObjectCollection> buildCorrectionData(Set<Long> employeeIdSet) {
        Map<Long, DynamicObject> sourceEmployeeDyMap = this.queryNowVersionEmployee(employeeIdSet);
        Map<Long, DynamicObject> sourceEmpentrelDyMap = this.queryNowVersionEmpentrel(employeeIdSet);
        Map<Long, List<DynamicObject>> sourceCmpempDyMap = this.queryNowVersionCmpemp(employeeIdSet);
        Map<Long, List<DynamicObject>> sourceManagingscopeDyMap = this.queryNowVersionManagingscope(employeeIdSet);

        // 每个员工依次添加历史版本和新版本
        List<DynamicObjectCollection> dyCollList = new ArrayList<>(10);
        DynamicObjectCollection copyEmployeeDyColl = new DynamicObjectCollection();
        DynamicObjectCollection copyEmpentrelDyColl = new DynamicObjectCollection();
        DynamicObjectCollection copyCmpempDyColl = new DynamicObjectCollection();
        DynamicObjectCollection copyManagingscopeDyColl = new DynamicObjectCollection();

        // Employees are visited in the set's iteration order, and each employee's history and
        // new-version rows stay adjacent within a collection.
        for (Long employeeId : employeeIdSet) {
            DynamicObject copyHisEmployeeDy = this.copyAndSetHisEmployee(employeeId, sourceEmployeeDyMap);
            DynamicObject copyNewVersionEmployeeDy = this.copyAndSetNewVersionEmployee(employeeId, sourceEmployeeDyMap);
            DynamicObject copyHisEmpentrelDy = this.copyAndSetHisEmpentrel(employeeId, sourceEmpentrelDyMap);
            DynamicObject copyNewVersionEmpentrelDy = this.copyAndSetNewVersionEmpentrel(employeeId, sourceEmpentrelDyMap);
            List<DynamicObject> copyHisCmpempDyList = this.copyAndSetHisCmpemp(employeeId, sourceCmpempDyMap);
            List<DynamicObject> copyNewVersionCmpempDyList = this.copyAndSetNewVersionCmpemp(employeeId, sourceCmpempDyMap);
            List<DynamicObject> copyHisManagingscopeDyList = this.copyAndSetHisManagingscope(employeeId, sourceManagingscopeDyMap);
            List<DynamicObject> copyNewVersionManagingscopeDyList = this.copyAndSetNewVersionManagingscope(employeeId, sourceManagingscopeDyMap);

            copyEmployeeDyColl.add(copyHisEmployeeDy);
            copyEmployeeDyColl.add(copyNewVersionEmployeeDy);
            copyEmpentrelDyColl.add(copyHisEmpentrelDy);
            copyEmpentrelDyColl.add(copyNewVersionEmpentrelDy);
            // The list copy methods return null when an employee has no rows of that entity; these
            // checks keep such employees from adding anything.
            if (!CollectionUtils.isEmpty(copyHisCmpempDyList)) {
                copyCmpempDyColl.addAll(copyHisCmpempDyList);
            }
            if (!CollectionUtils.isEmpty(copyNewVersionCmpempDyList)) {
                copyCmpempDyColl.addAll(copyNewVersionCmpempDyList);
            }
            if (!CollectionUtils.isEmpty(copyHisManagingscopeDyList)) {
                copyManagingscopeDyColl.addAll(copyHisManagingscopeDyList);
            }
            if (!CollectionUtils.isEmpty(copyNewVersionManagingscopeDyList)) {
                copyManagingscopeDyColl.addAll(copyNewVersionManagingscopeDyList);
            }

        }
        // The four collections are always added in this order: employee, empentrel, cmpemp,
        // managingscope.
        dyCollList.add(copyEmployeeDyColl);
        dyCollList.add(copyEmpentrelDyColl);
        dyCollList.add(copyCmpempDyColl);
        dyCollList.add(copyManagingscopeDyColl);
        return dyCollList;
    }

    /**
     * Keyed by boid. Collectors.toMap throws IllegalStateException if two current, datastatus "1"
     * rows share a boid.
     */
    private Map<Long, DynamicObject> queryNowVersionEmployee(Set<Long> employeeIdSet) {
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter iscurrFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter boidFilter = new QFilter("boid", "in", employeeIdSet);
        DynamicObject[] sourceEmployeeDyArr = EMPLOYEE_HELPER.loadDynamicObjectArray(new QFilter[]{statusFilter, iscurrFilter, boidFilter});
        return Arrays.stream(sourceEmployeeDyArr).collect(Collectors.toMap(
                dy -> dy.getLong("boid"), dy -> dy));
    }

    /**
     * Keyed by employee_id. A second current empentrel row for the same employee makes toMap
     * throw, as in the employee query.
     */
    private Map<Long, DynamicObject> queryNowVersionEmpentrel(Set<Long> employeeIdSet) {
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter iscurrFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter employeeFilter = new QFilter("employee", "in", employeeIdSet);
        DynamicObject[] sourceEmpentrelDyArr = EMPENTREL_HELPER.loadDynamicObjectArray(new QFilter[]{statusFilter, iscurrFilter, employeeFilter});
        return Arrays.stream(sourceEmpentrelDyArr).collect(Collectors.toMap(
                dy -> dy.getLong("employee_id"), dy -> dy));
    }

    /**
     * Grouped by employee_id, so an employee may have several cmpemp rows. Employees without any
     * row have no key, which makes the copy methods return null for them.
     */
    private Map<Long, List<DynamicObject>> queryNowVersionCmpemp(Set<Long> employeeIdSet) {
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter iscurrFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter employeeFilter = new QFilter("employee", "in", employeeIdSet);
        DynamicObject[] sourceCmpempDyArr = CMPEMP_HELPER.loadDynamicObjectArray(new QFilter[]{statusFilter, iscurrFilter, employeeFilter});
        return Arrays.stream(sourceCmpempDyArr).collect(Collectors.groupingBy(
                dy -> dy.getLong("employee_id")));
    }

    /**
     * Same grouping rule as cmpemp: several rows per employee are allowed, and employees without
     * rows are absent.
     */
    private Map<Long, List<DynamicObject>> queryNowVersionManagingscope(Set<Long> employeeIdSet) {
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter iscurrFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter employeeFilter = new QFilter("employee", "in", employeeIdSet);
        DynamicObject[] sourceManagingscopeDyArr = MANAGINGSCOPE_HELPER.loadDynamicObjectArray(new QFilter[]{statusFilter, iscurrFilter, employeeFilter});
        return Arrays.stream(sourceManagingscopeDyArr).collect(Collectors.groupingBy(
                dy -> dy.getLong("employee_id")));
    }

    /**
     * Copies the current record whole, then swaps in the ongoing status mapped from the source
     * status, or 0 if unmapped. enddate and sysenddate move to the system maximum date, and bsled
     * keeps the source enddate. Example: a source with status E mapped to A yields a copy with
     * status A, the max end dates, and bsled equal to the old enddate.
     */
    private DynamicObject copyAndSetHisEmployee(Long employeeId, Map<Long, DynamicObject> sourceEmployeeDyMap) {
        DynamicObject sourceEmployeeDy = sourceEmployeeDyMap.get(employeeId);
        DynamicObject copyHisEmployeeDy = EMPLOYEE_HELPER.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sourceEmployeeDy, copyHisEmployeeDy);
        long laborrelstatusId = sourceEmployeeDy.getLong("laborrelstatus.id");
        Long ingLabrelstatusId = relationLabrelstatusMap.getOrDefault(laborrelstatusId, 0L);
        //更新劳动关系状态
        copyHisEmployeeDy.set("laborrelstatus", ingLabrelstatusId);
        // Both the reference and its _id column are set, so they agree.
        copyHisEmployeeDy.set("laborrelstatus_id", ingLabrelstatusId);
        copyHisEmployeeDy.set("enddate", HRDateTimeUtils.getSysMaxDate());
        copyHisEmployeeDy.set("sysenddate", HRDateTimeUtils.getSysMaxDate());
        copyHisEmployeeDy.set("bsled", sourceEmployeeDy.get("enddate"));
        return copyHisEmployeeDy;
    }

    /**
     * Same pattern as the employee history copy, and it also moves labrelstatusprd and its _id to
     * the ongoing period.
     */
    private DynamicObject copyAndSetHisEmpentrel(Long employeeId, Map<Long, DynamicObject> sourceEmpentrelDyMap) {
        DynamicObject sourceEmpentrelDy = sourceEmpentrelDyMap.get(employeeId);
        DynamicObject copyHisEmpentrelDy = EMPENTREL_HELPER.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sourceEmpentrelDy, copyHisEmpentrelDy);
        long laborrelstatusId = sourceEmpentrelDy.getLong("laborrelstatus.id");
        Long ingLabrelstatusId = relationLabrelstatusMap.getOrDefault(laborrelstatusId, 0L);
        //更新劳动关系状态
        copyHisEmpentrelDy.set("laborrelstatus", ingLabrelstatusId);
        copyHisEmpentrelDy.set("laborrelstatus_id", ingLabrelstatusId);
        copyHisEmpentrelDy.set("labrelstatusprd", HRPIValueConstants.LABRELSTATUSPRD_ING);
        copyHisEmpentrelDy.set("labrelstatusprd_id", HRPIValueConstants.LABRELSTATUSPRD_ING);
        copyHisEmpentrelDy.set("enddate", HRDateTimeUtils.getSysMaxDate());
        copyHisEmpentrelDy.set("sysenddate", HRDateTimeUtils.getSysMaxDate());
        copyHisEmpentrelDy.set("bsled", sourceEmpentrelDy.get("enddate"));
        return copyHisEmpentrelDy;
    }

    /**
     * Returns null when the employee has no cmpemp rows. Otherwise each row is copied with
     * businessstatus "1", both end dates at the system maximum, and bsled set to the source
     * enddate; no status mapping is applied.
     */
    private List<DynamicObject> copyAndSetHisCmpemp(Long employeeId, Map<Long, List<DynamicObject>> sourceCmpempDyMap) {
        List<DynamicObject> sourceCmpEmpDyList = sourceCmpempDyMap.get(employeeId);
        if (CollectionUtils.isEmpty(sourceCmpEmpDyList)) {
            return null;
        }
        return sourceCmpEmpDyList.stream().map(sourceCmpEmpDy -> {
            DynamicObject copyHisCmpempDy = CMPEMP_HELPER.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(sourceCmpEmpDy, copyHisCmpempDy);
            copyHisCmpempDy.set("businessstatus", "1");
            copyHisCmpempDy.set("enddate", HRDateTimeUtils.getSysMaxDate());
            copyHisCmpempDy.set("sysenddate", HRDateTimeUtils.getSysMaxDate());
            copyHisCmpempDy.set("bsled", sourceCmpEmpDy.get("enddate"));
            return copyHisCmpempDy;
        }).collect(Collectors.toList());
    }

    /**
     * Same rules as the cmpemp history copy: null for no rows, businessstatus "1", max end dates,
     * and bsled from the source enddate.
     */
    private List<DynamicObject> copyAndSetHisManagingscope(Long employeeId
            , Map<Long, List<DynamicObject>> sourceManagingscopeDyMap) {
        List<DynamicObject> sourceManagingscopeDyList = sourceManagingscopeDyMap.get(employeeId);
        if (CollectionUtils.isEmpty(sourceManagingscopeDyList)) {
            return null;
        }
        return sourceManagingscopeDyList.stream().map(sourceManagingscopeDy -> {
            DynamicObject copyHisManagingscopeDy = MANAGINGSCOPE_HELPER.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(sourceManagingscopeDy, copyHisManagingscopeDy);
            copyHisManagingscopeDy.set("businessstatus", "1");
            copyHisManagingscopeDy.set("enddate", HRDateTimeUtils.getSysMaxDate());
            copyHisManagingscopeDy.set("sysenddate", HRDateTimeUtils.getSysMaxDate());
            copyHisManagingscopeDy.set("bsled", sourceManagingscopeDy.get("enddate"));
            return copyHisManagingscopeDy;
        }).collect(Collectors.toList());
    }

    /**
     * The new version is an unchanged copy of the current record except bsed, which takes the
     * source sysenddate; laborrelstatus keeps its source value.
     */
    private DynamicObject copyAndSetNewVersionEmployee(Long employeeId, Map<Long, DynamicObject> sourceEmployeeDyMap) {
        DynamicObject sourceEmployeeDy = sourceEmployeeDyMap.get(employeeId);
        DynamicObject copyNewVersionEmployeeDy = EMPLOYEE_HELPER.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sourceEmployeeDy, copyNewVersionEmployeeDy);
        copyNewVersionEmployeeDy.set("bsed", sourceEmployeeDy.get("sysenddate"));
        return copyNewVersionEmployeeDy;
    }

    /**
     * Like the employee new version: a full copy with bsed taken from the source sysenddate, so
     * labrelstatusprd stays as in the source.
     */
    private DynamicObject copyAndSetNewVersionEmpentrel(Long employeeId, Map<Long, DynamicObject> sourceEmpentrelDyMap) {
        DynamicObject sourceEmpentrelDy = sourceEmpentrelDyMap.get(employeeId);
        DynamicObject copyNewVersionEmpentrelDy = EMPENTREL_HELPER.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sourceEmpentrelDy, copyNewVersionEmpentrelDy);
        copyNewVersionEmpentrelDy.set("bsed", sourceEmpentrelDy.get("sysenddate"));
        return copyNewVersionEmpentrelDy;
    }

    /**
     * Returns null when there are no cmpemp rows; otherwise each row is copied with bsed set from
     * its own sysenddate.
     */
    private List<DynamicObject> copyAndSetNewVersionCmpemp(Long employeeId, Map<Long, List<DynamicObject>> sourceCmpempDyMap) {
        List<DynamicObject> sourceCmpEmpDyList = sourceCmpempDyMap.get(employeeId);
        if (CollectionUtils.isEmpty(sourceCmpEmpDyList)) {
            return null;
        }
        return sourceCmpEmpDyList.stream().map(sourceCmpEmpDy -> {
            DynamicObject copyNewVersionCmpempDy = CMPEMP_HELPER.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(sourceCmpEmpDy, copyNewVersionCmpempDy);
            copyNewVersionCmpempDy.set("bsed", sourceCmpEmpDy.get("sysenddate"));
            return copyNewVersionCmpempDy;
        }).collect(Collectors.toList());
    }

    /**
     * Same as the cmpemp new version: null for no rows, otherwise copies with bsed from each
     * source sysenddate.
     */
    private List<DynamicObject> copyAndSetNewVersionManagingscope(Long employeeId
            , Map<Long, List<DynamicObject>> sourceManagingscopeDyMap) {
        List<DynamicObject> sourceManagingscopeDyList = sourceManagingscopeDyMap.get(employeeId);
        if (CollectionUtils.isEmpty(sourceManagingscopeDyList)) {
            return null;
        }
        return sourceManagingscopeDyList.stream().map(sourceManagingscopeDy -> {
            DynamicObject copyNewVersionManagingscopeDy = MANAGINGSCOPE_HELPER.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(sourceManagingscopeDy, copyNewVersionManagingscopeDy);
            copyNewVersionManagingscopeDy.set("bsed", sourceManagingscopeDy.get("sysenddate"));
            return copyNewVersionManagingscopeDy;
        }).collect(Collectors.toList());
    }
}
