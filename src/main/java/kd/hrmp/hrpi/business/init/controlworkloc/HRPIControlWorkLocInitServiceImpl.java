/*
 * Checks and saves imported rows that give each employee an agreed work location during
 * initialization. businessValidate first runs initData to resolve employees and start dates. It
 * then checks each row for a repeated employee within the batch, an employee who already has a
 * record in hrpi_contrworkloc, the employee's validity and the date rules, and records the
 * collected messages against the row's mapped id. businessSave drops the rows that
 * InitValidateUtil.checkDateStatus rejects from those recorded results, builds hrpi_contrworkloc
 * entries from the rest and saves them in one batch call.
 */
package kd.hrmp.hrpi.business.init.controlworkloc;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * 员工协议工作地初始化
 */
public class HRPIControlWorkLocInitServiceImpl extends HRPICommonInitService {

    /**
     * Collects every problem of a row into one message, so a row can fail several checks at once;
     * the per-row result is recorded even when the message is empty.
     */
    @Override
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {

        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        // Maps each row id to a set of mapped ids; only the first element of each set is used.
        Map<Long, HashSet<Long>> midIdMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        this.initData(data);

        // 系统中已存在协议工作地的员工
        Set<Long> controlWorkLocations = CommonServiceUtil.existsEmpIdByData(data, "hrpi_contrworkloc");
        // Holds the nonzero employee ids seen so far in this batch, so the first row for an
        // employee passes and every later one is flagged; for example, rows for employee 7, 9, 7
        // flag only the third.
        Set<Long> empIdSet = Sets.newHashSetWithExpectedSize(data.size());
        for (DynamicObject item : data) {
            StringBuilder msg = new StringBuilder();
            Long id = (Long) item.get("id");

            // Needs a non-empty set for every row id, otherwise this line throws.
            Long midId = midIdMap.get(id).iterator().next();
            // 人员是否重复
            Long empId = item.getLong("employee.id");
            // 员工id为0时不参与重复校验
            if (empId != 0L && !empIdSet.add(empId)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager
                        .loadKDString("员工协议工作地存在重复，请修改。", "HRPIControlWorkLocCommonInitServiceImpl_1", "hrmp-hrpi-business"));
            }
            // 校验是否为有效核心人力雇员的员工
            CommonServiceUtil.checkIsEmployee(msg, item.getDynamicObject("employee"));
            // 开始日期<=结束日期
            CommonServiceUtil.checkEndDate(msg, item);
            // 已添加的不允许再次导入
            if (controlWorkLocations.contains(empId)) {
                CommonServiceUtil.addErrorMsg(msg,
                        ResManager.loadKDString("员工协议工作地已存在于系统中。",
                                "HRPIControlWorkLocCommonInitServiceImpl_2", "hrmp-hrpi-business"));
            }
            // 校验开始日期和结束日期
            checkDateValidate(item, msg);
            // 校验数据，携带错误信息
            InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), msg.toString());
        }
    }

    /**
     * 初始化业务数据。
     */
    @Override
    public void initData(List<DynamicObject> data) {
        // 处理人员和人员的开始日期
        CommonServiceUtil.initEmpAndNewPerson(data, "startdate", null);
    }

    /**
     * Returns true without saving when no row survives validation, otherwise returns the success
     * flag of the batch save.
     */
    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        // 获取数据,并处理
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        // 子表操作
        DynamicObjectType controlWorkType = EntityMetadataCache.getDataEntityType("hrpi_contrworkloc");
        DynamicObjectCollection controlWorkCollection = new DynamicObjectCollection(controlWorkType, null);
        // Lists the fields that buildDy copies from each imported row into the new entry.
        String[] needImpPros = getImportFields(controlWorkType);

        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
        for (DynamicObject item : data) {
            // Rows refused here are left out of the collection, so a batch with only failed rows
            // saves nothing.
            if (!InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
                continue;
            }
            // 构建数据
            DynamicObject newRewardDy = CommonServiceUtil.buildDy(controlWorkType, item, needImpPros);
            newRewardDy.set("initbatch", this.getInitInParam().getBatchNumber());
            // The business effective date is taken from the row's start date.
            newRewardDy.set("bsed", item.getDate("startdate"));
            // 设置人员和任职经历
            CommonServiceUtil.setEmpAndNewPerson(newRewardDy, item);
            // 设置业务状态
            Date endDate = item.getDate("enddate");
            // Defaults to "2" and switches to "1" only when the end date compares equal to the
            // maximum end date; any earlier end date keeps "2".
            newRewardDy.set("businessstatus", "2");
            if (DateUtil.compareDate(endDate, HRBaseUtils.getMaxEndDate()) == 0) {
                newRewardDy.set("businessstatus", "1");
            }
            controlWorkCollection.add(newRewardDy);
        }
        if (!CollectionUtils.isEmpty(controlWorkCollection)) {
            Map<String, Object> paramMap = this.buildDatasByCollection(controlWorkCollection);
            // 批量保存数据接口
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            // The save result is read as a Boolean under "success"; a missing key would give null
            // and fail on unboxing.
            return (Boolean) result.get("success");
        }
        return true;
    }

    // 校验开始日期和结束日期
    private void checkDateValidate(DynamicObject item, StringBuilder msg) {
        Date startDate = item.getDate("startdate");
        Date endDate = item.getDate("enddate");
        // Each of the three checks below appends its own message when it fails, so one row may
        // collect all three.
        String sdDateStr = ResManager.loadKDString("开始日期必须早于或等于当前日期。",
                "HRPIControlWorkLocCommonInitServiceImpl_5", "hrmp-hrpi-business");
        // Compares the start date with the moment of the call, so a start date later than the
        // current date is flagged.
        CommonServiceUtil.checkDate(startDate, new Date(), msg, sdDateStr, "1");

        // 开始日期<=结束日期
        String bsDateStr = ResManager.loadKDString("开始日期必须早于或等于结束日期。",
                "HRPIControlWorkLocCommonInitServiceImpl_3", "hrmp-hrpi-business");
        // Compares the start date with the row's end date.
        CommonServiceUtil.checkDate(startDate, endDate, msg, bsDateStr, "1");

        // 结束日期<='2999-12-31'
        Date bigDate = HRBaseUtils.getMaxEndDate();
        String bigDateStr = ResManager.loadKDString(
                "结束日期必须早于或等于“2999-12-31”。",
                "HRPIControlWorkLocCommonInitServiceImpl_4", "hrmp-hrpi-business");
        // Limits the end date to the system maximum end date.
        CommonServiceUtil.checkDate(endDate, bigDate, msg, bigDateStr, "1");
    }
}
