/*
 * Validates and saves imported resident work location rows, with subclasses choosing whether the
 * rows belong to serving or departed employees through isQuit. businessValidate first prepares the
 * rows with initData and then groups them by employee id. It works out per-employee overlap and
 * end-date results, records each row's error text under its mid id, and finally runs a group-level
 * check. businessSave turns each row still marked valid into an hrpi_baselocation object, lets the
 * subclass set its status from the employee's sorted group, and saves everything in one batch.
 * isQuit picks the end-date rules used in both steps.
 */
package kd.hrmp.hrpi.business.init.baseloc;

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
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

public abstract class HRPIBaselocCommonInitServiceImpl extends HRPICommonInitService {

    @Override
    public void businessValidate(Map<String, Object> initRunParam, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        // Runs before any lookup or grouping, so every step below keyed on employee.id reads rows
        // as initData left them.
        initData(data);
        // Each row's employee id is tested against this set by checkIsHaveLocInfo; a row whose
        // employee id is in it gets the "already exists" error.
        Set<Long> locations = CommonServiceUtil.existsEmpIdByData(data, "hrpi_baselocation");
        //按员工分组
        Map<String, List<DynamicObject>> sortGroup = CommonServiceUtil.getGroupSortMap("employee.id", data);
        //校验时间连续性
        Map<String, Boolean> continuity = CommonServiceUtil.checkTimeNonOverlap(sortGroup);
        //校验在职员工结束日
        Map<String, Boolean> endDateMap = CommonServiceUtil.checkEndDate(sortGroup, isQuit());
        // Each row gets its own builder, and its text is passed to addMsg even when no check
        // appended anything.
        data.forEach(dy -> {
            StringBuilder msg = new StringBuilder();

            Long id = (Long) dy.get("id");
            // Takes the first mid id of the row's mapped set, so every row must have a non-empty
            // entry in idmapping, or get/next fails.
            Long midId = idMap.get(id).iterator().next();

            CommonServiceUtil.checkIsEmployee(msg, dy.getDynamicObject("employee"));
            CommonServiceUtil.checkEndDate(msg, dy);
            checkIsHaveLocInfo(msg, locations, dy.getLong("employee.id"));
            CommonServiceUtil.checkStartDate(msg, dy.getDate("startdate"));
            // The continuity map is keyed by the employee id as a string, the same key
            // getGroupSortMap used for the groups.
            CommonServiceUtil.checkTime(msg, continuity, dy.getString("employee.id"));
            checkOtherThing(dy, msg);

            // 业务校验
            cusBusinessValidate(dy, msg, endDateMap);
            // The row id is passed as a string next to its mid id, after all checks, including the
            // subclass hook, have written to msg.
            InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), msg.toString());
        });
        // Runs after every row has a recorded message, so this group-wide check works on the
        // messages already stored.
        CommonServiceUtil.checkGroup(data, sortGroup, this.getInitOutParam(), idMap, "employee.id");
    }

    @Override
    public void initData(List<DynamicObject> data) {
        // isQuit is passed so employee and person data are prepared for serving or departed
        // employees to match the subclass.
        CommonServiceUtil.initEmpAndNewPerson(data, "startdate", isQuit());
    }

    @Override
    public boolean businessSave(Map<String, Object> initRunParam, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();

        DynamicObjectType locType = EntityMetadataCache.getDataEntityType("hrpi_baselocation");
        DynamicObjectCollection locCollection = new DynamicObjectCollection(locType, null);
        // Only these field names are copied from each imported row by buildDy into the new
        // hrpi_baselocation object.
        String[] needImpPros = getImportFields(locType);
        // 按照人员分组
        Map<String, List<DynamicObject>> sortGroup = CommonServiceUtil.getSortGroup("employee.id", data);
        data.forEach(tempDy -> {
            // Rows whose stored validation result is a failure are skipped and never saved.
            if (!InitValidateUtil.checkDateStatus(outMessageMap, idmapping, tempDy)) {
                return;
            }
            DynamicObject newJobDy = CommonServiceUtil.buildDy(locType, tempDy, needImpPros);
            // 设置批次号
            newJobDy.set("initbatch", this.getInitInParam().getBatchNumber());
            // 设置公共字段
            setCommonFilet(newJobDy);
            // 设置员工和人员
            CommonServiceUtil.setEmpAndNewPerson(newJobDy, tempDy);
            // 子类个性化处理
            cusDynamicObject(newJobDy, sortGroup);
            // 新增
            locCollection.add(newJobDy);
        });
        // With no accepted rows nothing is saved and the method reports success.
        if (!CollectionUtils.isEmpty(locCollection)) {
            Map<String, Object> paramMap = buildDatasByCollection(locCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            // The batch result's "success" value becomes the return value of the whole save.
            return (Boolean) result.get("success");
        }
        return true;
    }

    /**
     * True selects the departed-employee rules, used in initData, checkEndDate and
     * checkOtherThing.
     */
    public abstract boolean isQuit();

    /**
     * Called once for each row being saved, after initbatch, bsed and employee/person are set and
     * before the object is added to the batch.
     */
    public abstract void cusDynamicObject(DynamicObject item, Map<String, List<DynamicObject>> sortGroup);

    /**
     * Called once per row after the common checks, with the per-employee end-date results, to
     * append extra errors to msg.
     */
    public abstract void cusBusinessValidate(DynamicObject item, StringBuilder msg, Map<String, Boolean> endDateMap);

    /**
     * 校验系统中是否已有该员工常驻工作地信息
     */
    private void checkIsHaveLocInfo(StringBuilder msg, Set<Long> locations, Long empId) {
        // Employees that already have location records are rejected row by row, not once per
        // employee.
        if (locations.contains(empId)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("系统中已存在该员工常驻工作地信息。", "HRPIBaselocCommonService_0", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * 校验开始日期是否小于结束日期、结束日期早于最大结束时间
     */
    private void checkOtherThing(DynamicObject item, StringBuilder msg) {
        String bsDateStr = ResManager.loadKDString("开始日期必须早于或等于结束日期。", "HRPIBaselocCommonService_2", "hrmp-hrpi-business", new Object[0]);
        // The flag pairs with the message wording: "1" goes with the "earlier than or equal" text
        // and "0" with the strict "earlier than" text.
        CommonServiceUtil.checkDate(item.getDate("startdate"), item.getDate("enddate"), msg, bsDateStr, "1");
        Date bigDate = HRBaseUtils.getMaxEndDate();
        String bigDateStr = ResManager.loadKDString("结束日期必须早于或等于“2999-12-31”。", "HRPIBaselocCommonService_3", "hrmp-hrpi-business", new Object[0]);
        // For departed employees the end date must be strictly before the maximum end date, so
        // their record cannot be open-ended; serving employees may end exactly on it.
        if (isQuit()) {
            bigDateStr = ResManager.loadKDString("结束日期必须早于“2999-12-31”。", "HRPIBaselocCommonService_4", "hrmp-hrpi-business", new Object[0]);
            CommonServiceUtil.checkDate(item.getDate("enddate"), bigDate, msg, bigDateStr, "0");
        } else {
            CommonServiceUtil.checkDate(item.getDate("enddate"), bigDate, msg, bigDateStr, "1");
        }
    }

    /**
     * 设置公共字段
     */
    private void setCommonFilet(DynamicObject dy) {
        // bsed is taken straight from the row's start date.
        dy.set("bsed", dy.getDate("startdate"));
    }

}
