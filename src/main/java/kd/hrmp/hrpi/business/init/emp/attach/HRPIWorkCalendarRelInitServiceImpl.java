/*
 * Validates and saves imported work-calendar assignments for employees. businessValidate groups
 * the raw rows by person number and looks up which persons already have an active, current main
 * calendar. It then checks each entity's dates and main-calendar uniqueness, recording errors
 * against that entity's source row id. businessSave then stamps each entity that passed with the
 * batch number, status and effective date, and saves them all in one batch call. primarySet is
 * shared between the per-entity check and the final per-person check.
 */
package kd.hrmp.hrpi.business.init.emp.attach;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * @Description 工作日历引入
 */
public class HRPIWorkCalendarRelInitServiceImpl extends HRPICommonInitService {

    /**
     * Person numbers that already received an active main calendar from an entity checked earlier
     * in validation; used both to reject a second one and to see whether each person ends up with
     * one.
     */
    private final Set<String> primarySet = Sets.newHashSetWithExpectedSize(1000);

    @Override
    @SuppressWarnings("unchecked")
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        // mapData holds the raw rows keyed by field name ("person" is the person number, "id" the
        // source row id); data holds the built entities; idMap maps each entity id to its source
        // row ids.
        List<Map<String, Object>> mapData = (List<Map<String, Object>>) map.get("data");
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        // Runs before any entity field is read, so the preparation done by initData applies to
        // every check below.
        initData(data);

        /*入参数据预处理*/
        Set<String> empNumberSet = Sets.newHashSetWithExpectedSize(data.size());
        Map<String, List<Map<String, Object>>> groupByEmpNumber = Maps.newHashMapWithExpectedSize(data.size());
        Map<Long, String> midAndEmpNumberMap = Maps.newHashMapWithExpectedSize(data.size());
        // Builds the set of person numbers, the rows grouped by person number, and a source id to
        // person number map; for example, rows A and B for person P1 give {P1: [A, B]}.
        for(int i = 0; i < mapData.size(); i++) {
            Map<String, Object> item = mapData.get(i);
            String empNumber = (String) item.get("person");
            Long midId = (Long) item.get("id");
            empNumberSet.add(empNumber);
            midAndEmpNumberMap.put(midId, empNumber);

            List<Map<String, Object>> empList = groupByEmpNumber.get(empNumber);
            // The first row for a number starts a new list; later rows for that number append to
            // it.
            if(null != empList && empList.size() > 0){
                empList.add(item);
            } else {
                List<Map<String, Object>> list = new ArrayList<>();
                list.add(item);
                groupByEmpNumber.put(empNumber, list);
            }
        }

        // Distinct person ids, so that existing calendars are queried once for the whole batch.
        Set<Long> personIdList = data.stream().map(dy -> dy.getLong("person.id")).collect(Collectors.toSet());
        /*查找是否存在主工作日历*/
        Map<String, Boolean> mainWorkCalMap = existMainWorkCalMap(personIdList);
        // For each person number this keeps the source id of the last entity seen, which is where
        // a missing-main-calendar error is reported.
        Map<String, Long> empMidIdMap = Maps.newHashMapWithExpectedSize(data.size());
        StringBuilder msg = new StringBuilder();
        data.forEach(item -> {
            Long id = (Long) item.get("id");
            // Each entity id must map to a non-empty set in idMap; the first id in that set is the
            // row that errors are recorded against.
            Long midId = idMap.get(id).iterator().next();
            String empNumber = item.getString("person.number");
            empMidIdMap.put(empNumber, midId);
            CommonServiceUtil.checkIsEmployee(msg, item.getDynamicObject("employee"));
            CommonServiceUtil.checkEndDate(msg, item);
            Date start = (Date) item.get("startdate");
            Date endDate = (Date) item.get("enddate");
            boolean isMainWork = item.getBoolean("ismainwork");
            if(endDate.before(start)){
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("结束日期必须晚于或等于开始日期。", "HRPIWorkCalendarRelInitServiceImpl_1", "hrmp-hrpi-business"));
            }
            // 结束日期校验：结束日期是最大值或小于等于当前日期
            if(endDate.after(new Date()) && !HRBaseUtils.getMaxEndDate().equals(endDate)){
                // A future end date passes only if it equals the maximum end date; for example, an
                // end date next month adds this error.
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("结束日期必须早于或等于当前日期，或设为“2999-12-31”。", "HRPIWorkCalendarRelInitServiceImpl_2", "hrmp-hrpi-business"));
            }
            // 主工作日历校验
            if(HRBaseUtils.getMaxEndDate().equals(endDate) && isMainWork) {
                //每个员工生效的主工作日历的唯一性
                if (primarySet.contains(empNumber) || mainWorkCalMap.get(empNumber) != null) {
                    // The row is rejected if an earlier entity in this batch, or an existing
                    // current active record, already gives the person a main calendar; so at most
                    // the first such entity in the batch passes.
                    CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("只允许存在一个生效的主工作日历。", "HRPIWorkCalendarRelInitServiceImpl_3", "hrmp-hrpi-business"));
                } else {
                    primarySet.add(empNumber);
                }
            }
            CommonServiceUtil.checkStartDate(msg, start);
            // The shared buffer is flushed to this row's messages and then emptied, so the next
            // entity starts with no errors.
            if(msg.length() != 0){
                InitValidateUtil.addMsg(getInitOutParam(), midId, msg.toString());
                msg.delete(0, msg.length());
            }
        });
        // Each person in the input with neither an existing active main calendar nor one accepted
        // in this batch gets an error; for example, P2 whose rows all end in the past is flagged
        // on its row from empMidIdMap.
        for(String number : empNumberSet){
            if(mainWorkCalMap.get(number) == null && !primarySet.contains(number)) {
                StringBuilder errorMsg = new StringBuilder();
                CommonServiceUtil.addErrorMsg(errorMsg, ResManager.loadKDString("必须要有一个生效中的主工作日历。", "HRPIWorkCalendarRelInitServiceImpl_4", "hrmp-hrpi-business"));
                Long midId = empMidIdMap.get(number);
                InitValidateUtil.addMsg(getInitOutParam(), midId, errorMsg.toString());
            }
        }
        InitValidateUtil.validateOtherGroupData(getInitOutParam(), groupByEmpNumber, midAndEmpNumberMap);
        // Runs only after every error has been recorded, so the success ids are built from the
        // final message state.
        CommonServiceUtil.wrapSuccessPkIds(idMap, data, getInitOutParam());
    }


    @Override
    public void initData(List<DynamicObject> data) {
        // Delegates entity preparation, naming "startdate" as the date field to use.
        CommonServiceUtil.initEmpAndNewPerson(data, "startdate", null);
    }

    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        // Builds one collection of the entities that passed validation, fills their system fields,
        // and saves them with a single saveBatch call.
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
        DynamicObjectType workCalType = EntityMetadataCache.getDataEntityType("hrpi_workcalenrel");
        DynamicObjectCollection workCalCollection =new DynamicObjectCollection(workCalType,null);

        data.stream().forEach(item -> {
            // Entities rejected by checkDateStatus against the recorded messages are skipped;
            // return only ends this lambda iteration.
            if(!InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)){
                return;
            }
            item.getString("person.number");
            // 初始化批次号
            item.set("initbatch", getInitInParam().getBatchNumber());
            Date endDate = item.getDate("enddate");
            // 业务状态：结束日期为系统最大日期则赋值生效中(1)；否则：失效(2)
            if(HRDateTimeUtils.getSysMaxDate().equals(endDate)) {
                item.set("businessstatus", "1");
            }else {
                item.set("businessstatus", "2");
            }
            // 生效日期
            item.set("bsed", item.get("startdate"));
            // 公共字段赋值
            InitValidateUtil.wrapCommonFieldInit(item);
            // Each prepared entity is added to the collection in input order.
            workCalCollection.add(item);
        });
        // When no entity passed, nothing is saved and the method returns true; otherwise the
        // result is saveBatch's success flag.
        if (!CollectionUtils.isEmpty(workCalCollection)) {
            Map<String, Object> paramMap = buildDatasByCollection(workCalCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            boolean success = (Boolean) result.get("success");
            return success;
        }
        return true;
    }

    /**
     * @Description 查询人员是否存在生效的主工作日历
     */
    private Map<String, Boolean> existMainWorkCalMap(Set<Long> personIdList){
        // All four filters apply together: persons in the set, main calendar flag set, status "1",
        // and current version only.
        QFilter personFilter = new QFilter("person", "in", personIdList);
        QFilter mainWorkFilter = new QFilter("ismainwork", "=", "1");
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_workcalenrel");
        DynamicObject[] dynamicObjects = serviceHelper.query("person", new QFilter[]{personFilter, mainWorkFilter, statusFilter, currentVersionFilter});
        // No matches gives an empty map, so every person number reads as null below.
        if(dynamicObjects == null || dynamicObjects.length == 0)return Maps.newHashMapWithExpectedSize(0);
        // Keys are person numbers and every value is TRUE, so callers test only for null;
        // duplicate persons keep one entry.
        Map<String, Boolean> mainWorkCalMap = Arrays.asList(dynamicObjects).stream().collect(Collectors.toMap(dy -> dy.getString("person.number"), dy -> Boolean.TRUE, (o1, o2) -> o2));
        return mainWorkCalMap;
    }
}
