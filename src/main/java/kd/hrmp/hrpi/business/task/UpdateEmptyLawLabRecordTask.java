/*
 * Fills the legal entity and start date of employees' labor relation records from their contract
 * data, then disables its own job and schedule. Employees come either from all employee records,
 * read by id in pages of 1000, or from a comma-separated employeeIds parameter. For each set it
 * loads the labor relation records by employee id and takes the latest-starting contract for each
 * person and organization. It then sends one update map per record to the operation service.
 */
package kd.hrmp.hrpi.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.service.IHRPIOperationService;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;

public class UpdateEmptyLawLabRecordTask extends AbstractTask {

    /**
     * Page size for the full run; a shorter page ends the run once its records were processed.
     */
    private int BATCH_COUNT = 1000;

    private static final Log LOGGER = LogFactory.getLog(UpdateEmptyLawLabRecordTask.class);

    /**
     * The task disables its own job and schedule after a run. Errors inside
     * updateEmptyLawLabRecord are logged and rethrown there, so after a failure they stay enabled.
     */
    private IHRPIOperationService SERVICE_HELPER = HRPIOperationServiceImpl.getInstance();

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("UpdateEmptyLawLabRecordTaskStart");
        // When updateAll is false and no employeeIds are given, this returns without doing any
        // work, yet the job and schedule below are still disabled.
        updateEmptyLawLabRecord(map);
        // 禁用定时任务
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableJob("3E2P=YFI=AUT");
        scheduleManager.disableSchedule("3E2PDCY5139H");

        LOGGER.info("UpdateEmptyLawLabRecordTaskEnd");
    }


    /**
     * 定时任务处理方法
     *
     * @param paramMap 相关参数
     *                 updateAll 是否全量更新，employeeIds 指定的员工id，逗号分隔
     */
    public void updateEmptyLawLabRecord(Map<String, Object> paramMap) {
        LOGGER.info("updateEmptyLawLabRecordMap-->{}", paramMap);
        // updateAll is read as a string. A missing value means a full run, "true" in any letter
        // case means a full run, and any other text means only the listed employees; a non-string
        // value throws ClassCastException.
        Object updateAll = paramMap.get("updateAll");
        Boolean upgradeAll;
        if (updateAll != null) {
            upgradeAll = Boolean.valueOf((String) updateAll);
        } else {
            upgradeAll = Boolean.TRUE;
        }
        String employeeIds = (String) paramMap.get("employeeIds");
        if (!upgradeAll && HRStringUtils.isEmpty(employeeIds)) {
            LOGGER.info("LaborRecordUpgradeService not set employeeIds");
            return;
        }
        try {
            if (upgradeAll) {
                long id = 0L;
                DynamicObject[] dyArray = null;
                while ((dyArray = HRPIEmployeeRepository.batchQueryEmployee(id, BATCH_COUNT)) != null && dyArray.length > 0) {
                    id = dyArray[dyArray.length - 1].getLong("id");
                    // Returns early only on a short page whose records were processed. A short
                    // page with no labor records falls through to the next query, and the loop
                    // ends when that query returns null or nothing.
                    if (doUpdateEmptyLabRecord(dyArray) && dyArray.length < BATCH_COUNT) {
                        return;
                    }
                }
            } else {
                //按指定员工id更新
                String[] employees = employeeIds.split(",");
                // Each comma-separated part must be a plain number. A blank or non-numeric part
                // throws NumberFormatException, which is logged and rethrown below, and no employee
                // is updated.
                List<Long> empIds = Arrays.stream(employees).map(Long::parseLong).collect(Collectors.toList());
                // This path makes one call for all listed ids, with no paging.
                DynamicObject[] dyArray = HRPIEmployeeRepository.listEmployeeIds(empIds);
                doUpdateEmptyLabRecord(dyArray);
            }
        } catch (Exception ex) {
            LOGGER.error("update_labor_ex", ex);
            throw ex;
        }
    }

    /**
     * 更新员工法人实体为空的劳动关系记录
     *
     * @param dyArray 员工信息
     */
    private Boolean doUpdateEmptyLabRecord(DynamicObject[] dyArray) {
        List<DynamicObject> empLists = Arrays.asList(dyArray);
        List<Long> queryIds = empLists.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // queryIds为空时直接返回
        if (queryIds.size() == 0) {
            return Boolean.FALSE;
        }
        DynamicObject[] labRecordLawDys = HRPIEmployeeRepository.getLabRecordLawByEmpId(queryIds);
        if (HRArrayUtils.isEmpty(labRecordLawDys)) {
            LOGGER.info("not find empty lawentity");
            return Boolean.FALSE;
        }
        Map<String, Long> personOrgLawMap = new HashMap<>(16);
        Map<String, Date> personOrgDateMap = new HashMap<>(16);
        collectContractInfo(labRecordLawDys, personOrgLawMap, personOrgDateMap);
        List<Map<String, Object>> jobList = makeUpdateData(labRecordLawDys, personOrgLawMap, personOrgDateMap);
        if (!CollectionUtils.isEmpty(jobList)) {
            //更新劳动关系
            SERVICE_HELPER.updateLaborRelRecord(jobList);
        }
        return Boolean.TRUE;
    }

    /**
     * 整理更新数据
     *
     * @param labRecordLawDys 历史劳动关系
     * @param personOrgLawMap 人员-》法人实体
     */
    private List<Map<String, Object>> makeUpdateData(DynamicObject[] labRecordLawDys, Map<String, Long> personOrgLawMap, Map<String, Date> personOrgDateMap) {
        // Builds one map per labor record. lawentityid and startdate are null when no contract
        // matched that person-organization key, and records sharing a key get the same values.
        List<Map<String, Object>> jobList = new ArrayList<>(labRecordLawDys.length);
        for (DynamicObject empLawDy : labRecordLawDys) {
            Map<String, Object> tmpMap = new HashMap<>(16);
            long personId = empLawDy.getLong("person.id");
            long orgId = empLawDy.getLong("org.id");
            // The key is built as personId-orgId; for example, person 12 in org 34 gives "12-34",
            // the same form collectContractInfo builds from the contract's ermanorg.id.
            String key = personId + "-" + orgId;
            tmpMap.put("personid", personId);
            tmpMap.put("orgid", orgId);
            tmpMap.put("lawentityid", personOrgLawMap.get(key));
            tmpMap.put("startdate", personOrgDateMap.get(key));
            jobList.add(tmpMap);
        }
        return jobList;
    }

    /**
     * 组装人员-组织与法人供更新使用
     *
     * @param labRecordLawDys 劳动关系集合
     * @param personOrgLawMap 人员-》法人实体
     */
    private void collectContractInfo(DynamicObject[] labRecordLawDys, Map<String, Long> personOrgLawMap, Map<String, Date> personOrgDateMap) {
        List<Long> personIds = Arrays.stream(labRecordLawDys).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        List<Long> orgIds = Arrays.stream(labRecordLawDys).map(dy -> dy.getLong("org.id")).collect(Collectors.toList());
        // Person and org ids are sent as two separate lists, so contracts can come back for pairs
        // that no record has; those only add unused map entries.
        DynamicObject[] contractInfoDys = new LaborRecordUpgradeService().queryContractInfo(orgIds, personIds, "protocoltype");
        // Contracts are sorted by startdate with the newest first, so the first contract seen for
        // a key is the latest one.
        List<DynamicObject> sortedContracts = Arrays.stream(contractInfoDys).sorted(Comparator.comparing(dy -> dy.getDate("startdate"), Comparator.reverseOrder())).collect(Collectors.toList());
        for (DynamicObject contractInfo : sortedContracts) {
            long orgId = contractInfo.getLong("ermanorg.id");
            long contractPersonId = contractInfo.getLong("person.id");
            String key = contractPersonId + "-" + orgId;
            Date startDate = contractInfo.getDate("startdate");
            DynamicObject lawEntity = contractInfo.getDynamicObject("actualsigncompany.lawentity");
            Set<String> keySet = personOrgLawMap.keySet();
            // A key already present blocks older contracts, even when its law entity is null. So
            // if the latest contract has no law entity, the record gets null even when an older
            // contract has one.
            if (keySet.contains(key)) {
                continue;
            }
            if (lawEntity != null) {
                personOrgLawMap.put(key, lawEntity.getLong("id"));
            } else {
                personOrgLawMap.put(key, null);
            }
            personOrgDateMap.put(key, startDate);
        }
    }
}
