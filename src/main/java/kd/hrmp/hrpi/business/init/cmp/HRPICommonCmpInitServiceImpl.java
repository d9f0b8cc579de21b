/*
 * Validates and saves imported managing-scope rows for serving or departed employees, writing each
 * accepted row as a hrpi_managingscope record plus a linked hrpi_cmpemp record. businessValidate
 * must run first: it rebuilds groupByEmpNumber and midAndEmpNumberMap from the rows and merges in
 * existing hrpi_cmpemp records for the same employees. It then runs per-row checks, checks that
 * primary-scope periods follow day after day, and marks every row of an employee once any of its
 * rows failed. businessSave builds both records per accepted row with pre-generated ids and saves
 * them in one batch. changeStatus and rollbackAll extend the base steps to the hrpi_cmpemp table.
 */
package kd.hrmp.hrpi.business.init.cmp;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPICmpempRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 在职与离职管理范围
 */
public abstract class HRPICommonCmpInitServiceImpl extends HRPICommonInitService {

    private static final Log LOG = LogFactory.getLog(HRPICommonCmpInitServiceImpl.class);

    /**
     * Employee id to that employee's imported rows plus existing hrpi_cmpemp records, each added
     * through addItemAndSort. It is null until businessValidate runs and is rebuilt on each call;
     * validateByGroup and validateOtherGroupData read it.
     */
    private Map<Long, List<DynamicObject>> groupByEmpNumber = null;

    /**
     * Mid id to employee id, filled only for rows whose employee id is not 0, so rows without an
     * employee are never marked through their group.
     */
    private Map<Long, Long> midAndEmpNumberMap = null;

    /**
     * Employee ids that already have an hrpi_cmpemp record that is primary and ends on the maximum
     * end date. preQueryCmp fills it, and this class never clears it between calls.
     */
    protected final Set<Long> primarySet = Sets.newHashSetWithExpectedSize(1000);

    @Override
    public void businessValidate(Map<String, Object> initRunParam, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");

        initData(data);
        // Collects only nonzero employee ids, the same ids preValidate creates groups for, so the
        // later query returns records whose group already exists.
        Set<Long> employeeIds = Sets.newHashSetWithExpectedSize(data.size());
        // Both maps are recreated here, so results from an earlier batch do not carry over.
        groupByEmpNumber = Maps.newHashMapWithExpectedSize(data.size());
        midAndEmpNumberMap = Maps.newHashMapWithExpectedSize(data.size());
        // 工号分组
        data.forEach(item -> {
            Long id = (Long) item.get("id");
            Long midId = idMap.get(id).iterator().next();
            if (item.getLong("employee.id") != 0) {
                employeeIds.add(item.getLong("employee.id"));
            }
            preValidate(item, midId);
        });
        // Must come after the first pass, because it appends existing records to the groups that
        // pass created.
        preQueryCmp(employeeIds);
        // One builder is shared by all rows and emptied after each row that produced text; rows
        // with no errors record nothing here.
        StringBuilder msg = new StringBuilder();
        data.forEach(item -> {
            Long id = (Long) item.get("id");
            Long midId = idMap.get(id).iterator().next();
            DynamicObject emp = item.getDynamicObject("employee");
            CommonServiceUtil.checkIsEmployee(msg, emp);
            CommonServiceUtil.checkEndDate(msg, item);
            CommonServiceUtil.checkStartDate(msg, item.getDate("startdate"));
            cusBusinessValidate(item, msg);
            if (msg.length() != 0) {
                InitValidateUtil.addMsg(getInitOutParam(), midId, msg.toString());
                msg.delete(0, msg.length());
            }
        });
        // Group checks run after all per-row messages exist; validateOtherGroupData relies on
        // those results to find failed rows.
        validateByGroup(idMap);
        validateOtherGroupData(idMap);
        // Runs last, once every error has been recorded.
        CommonServiceUtil.wrapSuccessPkIds(idMap, data, getInitOutParam());
    }


    @Override
    public void initData(List<DynamicObject> data) {
        // Departed batches pass LABRELSTATUSPRD_END and serving batches LABRELSTATUSPRD_ING,
        // together with the empnumber and startdate fields.
        CommonServiceUtil.initEmpAndNewPerson(data, "empnumber", "startdate",
                isQuit() ? HRPIValueConstants.LABRELSTATUSPRD_END : HRPIValueConstants.LABRELSTATUSPRD_ING);
    }

    /**
     * 是否为离职管理范围初始化
     *
     * @return true-是，false-否
     */
    public abstract boolean isQuit();

    /**
     * 预查询主职任职经历，后续主要用于校验其中的生效数据，主要使用@employeeIds
     *
     * @param employeeIds 员工id集合
     */
    private void preQueryCmp(Set<Long> employeeIds) {
        DynamicObject[] existCmp =
                HRPICmpempRepository.getCmpEmpByEmployeeId(employeeIds);
        for (int i = 0; i < existCmp.length; i++) {
            DynamicObject item = existCmp[i];
            Long employeeId = item.getLong("employee.id");
            // Each existing record joins the group of the imported rows for the same employee, so
            // the continuity check sees stored and imported periods together.
            List<DynamicObject> groupData = groupByEmpNumber.get(employeeId);
            addItemAndSort(groupData, item);
            if (isEffectAndPrimary(item)) {
                primarySet.add(employeeId);
            }
        }
    }

    /**
     * 主任职 是否 当前生效数据
     *
     * @param item 任职
     * @return true-是，false-否
     */
    protected boolean isEffectAndPrimary(DynamicObject item) {
        Date enddate = item.getDate("enddate");
        boolean isprimaryscope = item.getBoolean("isprimaryscope");
        // Date.equals compares exact milliseconds, so an end date on the maximum day but with a
        // time of day is not treated as effective.
        return HRBaseUtils.getMaxEndDate().equals(enddate) && isprimaryscope;
    }

    /**
     * 前置校验
     *
     * @param item 数据
     */
    private void preValidate(DynamicObject item, Long midId) {
        Date start = item.getDate("startdate");
        Date enddate = item.getDate("enddate");
        Long employeeId = item.getLong("employee.id");

        if (employeeId != 0L) {
            // Groups are created lazily per employee; rows with employee id 0 are left out here
            // and in midAndEmpNumberMap.
            List<DynamicObject> itemList = groupByEmpNumber.computeIfAbsent(employeeId, k -> new LinkedList<>());
            addItemAndSort(itemList, item);
            midAndEmpNumberMap.put(midId, employeeId);
        }

        StringBuilder msg = new StringBuilder();
        // A missing date skips this check. Equal dates pass.
        if (start != null && enddate != null && enddate.before(start)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("结束日期必须晚于或等于开始日期。"
                    , "HRPICommonCmpInitServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
        }
        preCusBusinessValidate(item, msg);
        if (msg.length() != 0) {
            // Errors from this first pass are written straight to the output, separate from the
            // second-pass messages.
            getInitOutParam().addErrorMsg(midId, msg.toString());
        }
    }

    /**
     * 按员工分组的管理范围时间连续性(主任职)
     *
     * @param idMap ExcelId - midId
     */
    private void validateByGroup(Map<Long, HashSet<Long>> idMap) {
        // Walks each group in list order and compares every primary-scope item's start with the
        // end of the previous primary item. Example: a previous end at midnight of day N and a
        // start at midnight of day N+1 differ by 86400000 ms and pass; a one-day gap gives
        // 172800000 and fails. Because raw milliseconds are compared, the times of day must line
        // up too.
        for (Map.Entry<Long, List<DynamicObject>> entry : groupByEmpNumber.entrySet()) {
            Date preEndDate = null;
            boolean dateContinueFlag = true;
            List<DynamicObject> cmpList = entry.getValue();
            int size = cmpList.size();
            for (int i = 0; i < size; i++) {
                DynamicObject item = cmpList.get(i);
                HashSet<Long> ids = idMap.get(item.get("id"));
                Long midId = CollectionUtils.isEmpty(ids) ? 0L : ids.iterator().next();
                // Non-primary items are passed over without moving preEndDate, and after the first
                // break the rest of the group is no longer checked, so each group gets the message
                // at most once.
                if (dateContinueFlag && (Boolean) item.get("isprimaryscope")) {
                    if (preEndDate != null) {
                        Date startDate = item.getDate("startdate");
                        if (startDate == null) {
                            // A missing start date on any primary item after the first stops the
                            // whole validation with an exception naming the employee number, not
                            // just one row.
                            throw new KDBizException(
                                    ResManager.loadKDString("员工%s开始时间不能为空，请修改导入模板。",
                                            "HRPICommonCmpInitServiceImpl_9", "hrmp-hrpi-business",
                                            new Object[]{item.getString("empnumber")}));
                        }
                        if (startDate.getTime() - preEndDate.getTime() != 86400000L) {
                            // The message is applied across the whole employee group, not only to
                            // the item where the gap was found.
                            InitValidateUtil
                                    .addErrorMsgInSameNumber(getInitOutParam(), cmpList, idMap, ResManager
                                            .loadKDString("此员工数据的开始、结束时间不连续。",
                                                    "HRPICommonCmpInitServiceImpl_6", "hrmp-hrpi-business",
                                                    new Object[0]));
                            dateContinueFlag = false;
                        } else {
                            // preEndDate moves forward only when the step was continuous.
                            preEndDate = item.getDate("enddate");
                        }
                    } else {
                        // The first primary item of a group only sets the baseline; its start date
                        // is never checked.
                        preEndDate = item.getDate("enddate");
                    }
                }
            }
        }
    }


    /**
     * 其他组数据校验
     *
     * @param idMap excelId - midId
     */
    public void validateOtherGroupData(Map<Long, HashSet<Long>> idMap) {
        Map<Long, InitOutMessage> validateMap = getInitOutParam().getData();
        // Iterates over a copy of the entries, so addErrorMsg calls inside the loop can change the
        // map without disturbing the iteration.
        for (Map.Entry<Long, InitOutMessage> entry : new ArrayList<>(validateMap.entrySet())) {
            Long midId = entry.getKey();
            InitOutMessage msg = entry.getValue();
            // Only rows that already failed spread an error to their group.
            if (msg.getSuccess()) {
                continue;
            }
            if (midAndEmpNumberMap.get(midId) == null) {
                continue;
            }
            List<DynamicObject> group = groupByEmpNumber.get(midAndEmpNumberMap.get(midId));
            // Example: an employee has three rows and one fails, so each other row still marked
            // valid receives "该员工存在其他错误数据". Existing records with no idmapping entry are skipped
            // by the emptiness test.
            group.forEach(item -> {
                Long id = (Long) item.get("id");
                HashSet<Long> ids = idMap.get(id);
                Long itemMidId;
                if (CollectionUtils.isNotEmpty(ids)
                        && InitValidateUtil.checkDateStatus(validateMap, itemMidId = ids.iterator().next())) {
                    getInitOutParam().addErrorMsg(itemMidId,
                            ResManager.loadKDString("该员工存在其他错误数据。",
                                    "HRPICommonCmpInitServiceImpl_10", "hrmp-hrpi-business", new Object[0]));
                }
            });
        }
    }

    /**
     * 个性化业务校验
     *
     * @param item 管理范围任职经历
     * @param msg  提示信息
     */
    public abstract void preCusBusinessValidate(DynamicObject item, StringBuilder msg);

    /**
     * 个性化业务校验
     *
     * @param item 管理范围任职经历
     * @param msg  提示信息
     */
    public abstract void cusBusinessValidate(DynamicObject item, StringBuilder msg);


    /**
     * 业务保存
     *
     * @param initRunParam 数据
     * @return Boolean
     */
    @Override
    public boolean businessSave(Map<String, Object> initRunParam, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();

        // 任职经历类型
        DynamicObjectType cmpType =
                EntityMetadataCache.getDataEntityType("hrpi_cmpemp");
        DynamicObjectCollection cmpCollection = new DynamicObjectCollection(cmpType, null);

        // 管理范围类型
        DynamicObjectType manageScopeType =
                EntityMetadataCache.getDataEntityType("hrpi_managingscope");
        DynamicObjectCollection manageScopeCollection = new DynamicObjectCollection(manageScopeType, null);

        // 批量生成id
        long[] manageScopeIds = ORM.create().genLongIds(manageScopeType, data.size());
        // 数据转为管理范围后保存
        for (int i = 0; i < data.size(); i++) {
            DynamicObject item = data.get(i);
            if (!InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
                continue;
            }
            // 管理范围
            DynamicObject manageScope = buildManageScope(manageScopeType, manageScopeIds[i], item);
            manageScopeCollection.add(manageScope);
            // 任职经历
            DynamicObject cmp = buildCmpDy(cmpType, manageScope);
            cmpCollection.add(cmp);
        }

        // Both collections always grow together, so checking one tells whether anything is to be
        // saved.
        if (CollectionUtils.isNotEmpty(cmpCollection)) {
            Map<String, Object> paramMap =
                    buildDatasByCollection(cmpCollection, manageScopeCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            return (Boolean) result.get("success");
        }

        return true;
    }

    /**
     * 管理范围 转换 任职经历
     *
     * @param type 任职经历type
     * @param item 管理范围
     * @return DynamicObject
     */
    private DynamicObject buildCmpDy(DynamicObjectType type, DynamicObject item) {
        DynamicObject dy = (DynamicObject) type.createInstance();
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(dy, item);
        // After the field copy, the id is replaced with the scope's cmpemp value, which is the
        // imported row's id, so the two records stay linked.
        dy.set("id", item.get("cmpemp"));
        InitValidateUtil.wrapCommonFieldInit(dy);
        return dy;
    }

    /**
     * 导入数据 转换 管理范围
     *
     * @param type 管理范围type
     * @param item 数据item
     * @return DynamicObject
     */
    private DynamicObject buildManageScope(DynamicObjectType type, Long id,
                                           DynamicObject item) {
        DynamicObject dy = (DynamicObject) type.createInstance();
        // Matching fields are copied first, then id, cmpemp, bsed and status below overwrite
        // whatever the copy put there.
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(dy, item);

        Date start = item.getDate("startdate");
        Date endDate = item.getDate("enddate");

        dy.set("id", id);
        dy.set("cmpemp", item.get("id"));
        dy.set("bsed", start);
        dy.set("initbatch", this.getInitInParam().getBatchNumber());
        dy.set("variationtype", HRPIValueConstants.ACTION_TYPE_INIT);
        CommonServiceUtil.setEmpAndNewPerson(dy, item);
        // Only an end date equal to the maximum end date gives status "1"; every other date,
        // including null, gives "2".
        if (HRBaseUtils.getMaxEndDate().equals(endDate)) {
            dy.set("businessstatus", "1");
        } else {
            dy.set("businessstatus", "2");
        }
        // The subclass hook runs after the standard fields are set and before wrapCommonFieldInit,
        // so it can override them.
        this.cusBuildManageScope(dy, item.getDynamicObject("employee"), item);
        InitValidateUtil.wrapCommonFieldInit(dy);
        return dy;
    }

    /**
     * 定制管理范围
     *
     * @param manageScope 管理范围
     * @param employee    员工
     * @param item        数据
     */
    public abstract void cusBuildManageScope(DynamicObject manageScope, DynamicObject employee,
                                             DynamicObject item);


    /**
     * 修改导入数据状态
     */
    @Override
    public void changeStatus() {
        super.changeStatus();
        // Runs after the base status change and applies the same status change to hrpi_cmpemp.
        changeOtherTableStatus("hrpi_cmpemp");
    }

    /**
     * 回滚所有的数据
     */
    @Override
    protected void rollbackAll() {
        // The check runs before anything is rolled back; the message given is for the case where
        // this task's hrpi_cmpemp data was not fully rolled back.
        validateRollbackEmpExp(
                ResManager.loadKDString("回滚失败，本次任务的任职经历数据必须全部回滚成功，才可执行所属管理范围数据的回滚。",
                        "HRPICommonCmpInitServiceImpl_5", "hrmp-hrpi-business", new Object[0]));
        super.rollbackAll();
        // hrpi_cmpemp records are rolled back after the base rollback has finished.
        rollbackOtherTableAll("hrpi_cmpemp");
    }

    /**
     * 回滚任职经历经验是否全部回滚成功
     */
    public abstract void validateRollbackEmpExp(String message);

}
