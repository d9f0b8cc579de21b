/*
 * Builds employment-relationship segments (hrpi_laborrelrecord) for employees who have none yet,
 * working from their personnel file records and labor contracts. doUpgrade reads employees either
 * in id-paged batches or from a given id list, and hands each batch to doUpdate. doUpdate drops
 * employees who already have records and splits the rest by whether their person is still returned
 * as on board. For each employee, files whose org repeats the previous file's org are dropped, and
 * the remaining files and the matching contracts are replayed in start-date order: each file
 * closes the previous segment and saves a new one, and each contract calls the write-back service.
 * Persons not on board then get one more write-back dated the day after their latest file ends.
 */
package kd.hrmp.hrpi.business.task;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIManFileRepository;
import kd.hrmp.hrpi.business.domian.service.IHRPIOperationService;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 根据档案和合同记录为尚无用工关系的员工生成用工关系段落
 */
public class LaborRecordUpgradeService extends AbstractTask {

    /**
     * Page size for the upgrade-all path; a batch shorter than this counts as the last one once
     * doUpdate returns true for it.
     */
    private int BATCH_COUNT = 1000;
    private static final Log LOGGER = LogFactory.getLog(LaborRecordUpgradeService.class);
    //用工关系操作接口
    private IHRPIOperationService hrpiOperationService = HRPIOperationServiceImpl.getInstance();
    //用工关系helper
    HRBaseServiceHelper labServiceHelper = new HRBaseServiceHelper("hrpi_laborrelrecord");

    /**
     * The "upgradeAll" parameter is read as a string. If it is absent the value is true; otherwise
     * only "true", in any case, gives true. With it false, "employeeIds" must be a comma-separated
     * list of numeric ids such as "101,102", and a blank value only logs and returns. Every
     * exception, including a NumberFormatException from a bad id, is logged here and not rethrown,
     * so execute always finishes normally.
     */
    public void doUpgrade(Map<String, Object> paramMap){
        try {
            Object upgradeAllParam = paramMap.get("upgradeAll");
            Boolean upgradeAll;
            if(upgradeAllParam != null){
                upgradeAll = Boolean.valueOf((String)upgradeAllParam);
            }else{
                upgradeAll = true;
            }
            String employeeIds = (String)paramMap.get("employeeIds");
            if(!upgradeAll && HRStringUtils.isEmpty(employeeIds)){
                LOGGER.info("LaborRecordUpgradeService not set employeeIds");
                return;
            }

            DynamicObject[] dyArray;
            long id = 0L;
            if(upgradeAll){
                // Id paging: each query starts after the id cursor, which is set from the last
                // element of the previous batch before doUpdate runs. The loop ends on a null or
                // empty batch, or after a short batch for which doUpdate returned true; a short
                // batch that returned false leads to one more query.
                while ((dyArray = HRPIEmployeeRepository.batchQueryEmployee(id,BATCH_COUNT)) != null && dyArray.length > 0) {
                    id = dyArray[dyArray.length - 1].getLong("id");
                    if(doUpdate(dyArray) && dyArray.length < BATCH_COUNT){
                        return;
                    }
                }
                return;
            }
            String[] employees = employeeIds.split(",");
            List<Long> empIds = Arrays.asList(employees).stream().map(id1 -> Long.parseLong(id1)).collect(Collectors.toList());
            dyArray = HRPIEmployeeRepository.listEmployeeIds(empIds);
            doUpdate(dyArray);
        } catch (Exception ex) {
            LOGGER.error("handle_labor_ex", ex);
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("LaborRecordUpgradeServiceStart");
        doUpgrade(map);
        LOGGER.info("LaborRecordUpgradeServiceEnd");
    }

    /**
     * Returns false when nothing was written: the id list is empty, every employee already has a
     * labor record, or no file records come back. Returns true once segments were built for the
     * remaining employees.
     */
    private Boolean doUpdate(DynamicObject[] dyArray){
        List<DynamicObject> empLists = Arrays.asList(dyArray);

        //查询所有的用工关系记录
        List<Long> queryIds = empLists.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        if (queryIds == null || queryIds.size() == 0){
            return false;
        }
        DynamicObject[] laborRecordByEmpId = HRPIEmployeeRepository.getLaborRecordByEmpId(queryIds);
        List<Long> laborEmpIds = Arrays.stream(laborRecordByEmpId).map(dy -> dy.getLong("employee.id")).distinct().collect(Collectors.toList());

        // Example: a batch with ids 1, 2 and 3, where employee 2 already has labor records, leaves
        // only 1 and 3 to process.
        queryIds.removeAll(laborEmpIds);
        if (queryIds == null || queryIds.size() == 0){
            LOGGER.info("LaborRecordUpgradeService already exists");
            return false;
        }else {
            //获取所有人员的档案记录，若在职的话，则查询到人员的在职状态
            DynamicObject[] getFileByEmpIdForStatusDys = HRPIManFileRepository.getFileByEmpIdForStatus(queryIds);
            if(getFileByEmpIdForStatusDys == null || getFileByEmpIdForStatusDys.length == 0){
                LOGGER.info("LaborRecordUpgradeService no file");
                return false;
            } else {
                //查员工表，存在于员工表里的有数据，则特殊处理,查询不到，则在“离职”中
                Set<Long> personSet = Arrays.stream(getFileByEmpIdForStatusDys).map(file -> file.getLong("person.id")).collect(Collectors.toSet());
                // Persons returned here count as on board; every other person with a file lands in
                // the leave list below.
                DynamicObject[] onBoardEmployee = HRPIEmployeeRepository.getOnBoardEmployee(personSet);
                Set<Long> onBoardPersonIdSet = Arrays.stream(onBoardEmployee).map(emp -> emp.getLong("person.id")).collect(Collectors.toSet());
                //进入离职上
                List<DynamicObject> leavePersonMainFile = Arrays.stream(getFileByEmpIdForStatusDys).filter(file -> !onBoardPersonIdSet.contains(file.getLong("person.id"))).collect(Collectors.toList());
                List<DynamicObject> sortedLeaveFiles = leavePersonMainFile.stream().sorted(Comparator.comparing(dy -> dy.getDate("startdate"), Comparator.naturalOrder())).collect(Collectors.toList());
                // Because sortedLeaveFiles is ascending by startdate, a later put for the same
                // person overwrites an earlier one. With start dates d1 < d2, the d2 file stays.
                HashMap<Long, DynamicObject> leaveFileMap = new HashMap<>();
                //每个人员取生效日期最大的一条数据
                sortedLeaveFiles.stream().forEach(file -> leaveFileMap.put(file.getLong("person.id"),file));
                Collection<DynamicObject> realLeaveFiles = leaveFileMap.values();

                //按生效日期排序，
                List<DynamicObject> sortedFiles = Arrays.asList(getFileByEmpIdForStatusDys).stream().sorted(Comparator.comparing(dy -> dy.getDate("startdate"), Comparator.naturalOrder())).collect(Collectors.toList());
                //按用工人员分组取出 , 并且过滤组织相同相邻的数据
                Map<Long, List<DynamicObject>> groupByEmpFiles = sortedFiles.stream().collect(Collectors.groupingBy(file -> file.getLong("employee.id")));
                // groupingBy keeps each employee's list in the sorted order, which getDistinctFile
                // and setLaborDyValue depend on.
                Map<Long, List<DynamicObject>> distinctFileGroup = getDistinctFile(groupByEmpFiles);
                //取档案记录中的员工、人员、机构信息，去查询合同，段落起始结束时间，创建用工关系段落
                ArrayList<Long> newInsertIds = new ArrayList<>();
                setLaborDyValue(distinctFileGroup, onBoardPersonIdSet, newInsertIds);

                //离职人员更新用工关系段落
                editLaborRecordByLeave(realLeaveFiles);
                return true;
            }
        }
    }

    /**
     * Sorting is stable and files are added before contracts, so on equal start dates the file is
     * handled first and the contract updates the segment just created. Example: for file F1,
     * contract C1 and file F2 in date order, it creates S1 from F1, sends C1 to the write-back,
     * then closes S1 the day before F2 starts and creates S2.
     */
    private void setLaborDyValue(Map<Long, List<DynamicObject>> distinctFileGroup, Set<Long> onBoardPersonIdSet, ArrayList<Long> newInsertIds) {
        distinctFileGroup.entrySet().forEach(entry->{
            List<DynamicObject> sortedFiles = entry.getValue();
            //合同获取
            List<DynamicObject> sortedContracts = getSortedContracts(sortedFiles);
            // A missing law entity is stored as an explicit null, so the write-back receives a
            // null lawentityid.
            HashMap<Long, Long> lawEntityMap = new HashMap<>();
            sortedContracts.forEach(contract->{
                DynamicObject lawEntity = contract.getDynamicObject("actualsigncompany.lawentity");
                if (lawEntity != null){
                    lawEntityMap.put(contract.getLong("id"),lawEntity.getLong("id"));
                }else {
                    lawEntityMap.put(contract.getLong("id"),null);
                }
            });

            ArrayList<DynamicObject> dynamics = new ArrayList<>();
            dynamics.addAll(sortedFiles);
            dynamics.addAll(sortedContracts);
            List<DynamicObject> sortedDynamics = dynamics.stream().sorted(Comparator.comparing(dy -> dy.getDate("startdate"), Comparator.naturalOrder())).collect(Collectors.toList());
            int fileIndex = 0;
            int contractIndex = 0;
            Long pkValue = 0L;
            // Only a placeholder until the first file is saved; the fileIndex check keeps it from
            // being closed as a previous segment.
            DynamicObject emptyDy = labServiceHelper.generateEmptyDynamicObject();
            //按生效日期的顺序穿插创建和修改段落
            for(int i = 0; i < sortedDynamics.size(); i++){
                DynamicObject dy = sortedDynamics.get(i);
                String entity = dy.getDataEntityType().getName();
                // The entity name tells files from contracts inside the merged list.
                if(HRStringUtils.equals(entity,"hspm_ermanfile")){
                    //如果之前创建过，更新最近的一次数据，更新其delimit内容和结束日期
                    if(emptyDy != null && fileIndex != 0){
                        DynamicObject updateDy = updateHisLaborDy(emptyDy,sortedFiles.get(fileIndex));
                        doSaveLabor(updateDy,null);
                    }
                    //创建一条新的段落
                    DynamicObject newLaborDy = createNewLaborDy(dy);
                    pkValue = saveLaborByFile(newLaborDy, newInsertIds, fileIndex, sortedFiles);
                    // Reloaded so the next file can close this segment from its saved state.
                    emptyDy = labServiceHelper.loadSingle(pkValue);
                    fileIndex++;
                }else {
                    // contractIndex stays in step with dy because sortedContracts and the merged
                    // list use the same start-date order.
                    updateLaborByContract(contractIndex, lawEntityMap, sortedContracts);
                    contractIndex++;
                }
            }
        });
    }

    /**
     * Sends a single entry with the contract's person, ermanorg, law entity and start date to the
     * write-back with flag false. A ParseException is only logged and the loop moves on; the
     * result is only logged.
     */
    private void updateLaborByContract(int contractIndex, HashMap<Long, Long> lawEntityMap, List<DynamicObject> sortedContracts) {
        DynamicObject contract = sortedContracts.get(contractIndex);
        ArrayList<Map<String,Object>> paramList = new ArrayList<>();
        Long lawEntityId = lawEntityMap.get(contract.getLong("id"));
        HashMap<String,Object> recordParamMap = new HashMap<>();
        recordParamMap.put("personid",contract.get("person.id"));
        recordParamMap.put("orgid",contract.get("ermanorg.id"));
        recordParamMap.put("lawentityid",lawEntityId);
        recordParamMap.put("startdate",contract.getDate("startdate"));
        paramList.add(recordParamMap);
        Map<String, Object> resultMap = null;
        try {
            //用工关系反写调用接口
            resultMap = hrpiOperationService.doUpdateLaborRelRecord(paramList, false);
            LOGGER.info("resultMap=={}",resultMap);
        } catch (ParseException esc) {
            LOGGER.error(esc);
        }
    }

    /**
     * Querying with separate org and person lists also returns pairs that appear in no file. For
     * example, files (org 1, person 7) and (org 2, person 8) would also fetch a contract for org 1
     * and person 8; the "org-person" keys drop it.
     */
    private List<DynamicObject> getSortedContracts(List<DynamicObject> sortedFiles) {
        //按组织和人员匹配档案对应的合同记录
        ArrayList<String> contractList = new ArrayList<>();
        //过滤后的档案
        sortedFiles.stream().forEach(file->contractList.add(file.get("org.id") + "-" + file.get("person.id")));
        List<Long> orgList = sortedFiles.stream().map(file -> file.getLong("org.id")).collect(Collectors.toList());
        List<Long> personList = sortedFiles.stream().map(file -> file.getLong("person.id")).collect(Collectors.toList());
        DynamicObject[] contracts = queryContractInfo(orgList, personList, "protocoltype");
        List<DynamicObject> realContracts = Arrays.stream(contracts).filter(contract -> contractList.contains(contract.get("ermanorg.id") + "-" + contract.get("person.id"))).collect(Collectors.toList());
        List<DynamicObject> sortedContracts = realContracts.stream().sorted(Comparator.comparing(dy -> dy.getDate("startdate"), Comparator.naturalOrder())).collect(Collectors.toList());
        return sortedContracts;
    }

    /**
     * 根据首要任职机构和人员id查询合同信息
     * @param orgList
     * @param personList
     * @param filterField
     * @return
     */
    public DynamicObject[] queryContractInfo(List<Long> orgList, List<Long> personList, String filterField) {
        // Loads every property of hlcm_contract. The data-status and current-record filters from
        // QFilterUtil are combined with the org and person conditions, and a non-empty filterField
        // restricts that field to the two listed codes through the org filter.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcm_contract");
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(helper.getEntityName());
        QFilter orgFilter = new QFilter("ermanorg", "in", orgList);
        QFilter personFilter = new QFilter("person.id", "in", personList);
        if(HRStringUtils.isNotEmpty(filterField)){
            QFilter pFilter = new QFilter(filterField, "in", new String[]{"1","2"});
            orgFilter.and(pFilter);
        }
        return helper.query(dynamicPropString, new QFilter[] { QFilterUtil.getDataStatusFilter(),QFilterUtil.getCurrentQf(), orgFilter, personFilter });
    }

    /**
     * The number comes from the code rule for the file's org, with leading zeros removed, so
     * "000123" becomes "123". The id read back from newLaborDy after the save is what
     * setLaborDyValue reloads.
     */
    private Long saveLaborByFile(DynamicObject newLaborDy, ArrayList<Long> newInsertIds, int fileIndex,List<DynamicObject> files) {
        DynamicObject file = files.get(fileIndex);
        //根据业务组织生成编码，去前置的0
        String number = CodeRuleServiceHelper.getNumber("hrpi_laborrelrecord", newLaborDy, file.getString("org.id"));
        String newNumber = number.replaceAll("^(0+)", "");
        newLaborDy.set("number",newNumber);
        doSaveLabor(newLaborDy,newInsertIds);
        //获取最近一次创建的段落信息，用于更新
        return newLaborDy.getLong("id");
    }

    /**
     * 更新最近一次的用工关系数据，更新结束日期等信息
     * @param recentlyEffectiveDy
     * @param thisFile
     * @return
     */
    private DynamicObject updateHisLaborDy(DynamicObject recentlyEffectiveDy, DynamicObject thisFile) {
        // Reloads the previous segment, copies it into a fresh object and closes it. If the next
        // file starts on day D, enddate becomes D−1 while sysenddate and bsed become D, and
        // businessstatus changes from the "1" of a new segment to "2".
        DynamicObject updateDy = labServiceHelper.generateEmptyDynamicObject();
        //重新加载最近一次的数据
        recentlyEffectiveDy = labServiceHelper.loadSingle(recentlyEffectiveDy.getPkValue());
        HRDynamicObjectUtils.copy(recentlyEffectiveDy,updateDy);
        updateDy.set("enddate", HRDateTimeUtils.addDay(thisFile.getDate("startdate"),-1L));
        updateDy.set("sysenddate",thisFile.getDate("startdate"));
        updateDy.set("bsed",thisFile.getDate("startdate"));
        updateDy.set("businessstatus","2");
        return updateDy;
    }

    /**
     * 存入用工关系
     * @param newLaborDy
     * @param newInsertIds
     */
    private void doSaveLabor(DynamicObject newLaborDy, ArrayList<Long> newInsertIds) {
        // Wraps the single record in a collection under its entity name. The id is read from index
        // 1 of the "ids" list in the first "data" entry. Callers that close an old segment pass
        // null and skip collecting it.
        DynamicObjectCollection sortedDysCollection = new DynamicObjectCollection();
        sortedDysCollection.add(newLaborDy);
        HashMap<String, DynamicObjectCollection> attachMap = new HashMap<>();
        attachMap.put("hrpi_laborrelrecord",sortedDysCollection);
        Map<String, Object> objectMap = hrpiOperationService.doSaveOrUpdate(attachMap, false);

        Long newInsertId = (Long) ((List)((HashMap)((List) objectMap.get("data")).get(0)).get("ids")).get(1);
        if(newInsertIds != null){
            newInsertIds.add(newInsertId);
        }
    }

    /**
     * 组装创建的新段落
     * @param file
     * @return
     */
    private DynamicObject createNewLaborDy(DynamicObject file) {
        // Builds an open segment from the file's start date to the system max date. It copies
        // person, employee and org from the file and stamps the current user and time as creator
        // and modifier.
        DynamicObject newDy = labServiceHelper.generateEmptyDynamicObject();
        newDy.set("startdate",file.getDate("startdate"));
        newDy.set("enddate", HRDateTimeUtils.getSysMaxDate());
        newDy.set("sysenddate",HRDateTimeUtils.getSysMaxDate());
        newDy.set("bsed",file.getDate("startdate"));
        newDy.set("businessstatus","1");
        newDy.set("person",file.get("person"));
        newDy.set("employee",file.get("employee"));
        newDy.set("org",file.get("org"));
        newDy.set("creator", RequestContext.get().getCurrUserId());
        newDy.set("createtime",new Date());
        newDy.set("modifier",RequestContext.get().getCurrUserId());
        newDy.set("modifytime",new Date());
        newDy.set("initstatus","2");
        return newDy;
    }


    /**
     * 更新存在于离职人员的用工关系
     * @param leavePersonMainFile
     */
    private void editLaborRecordByLeave(Collection<DynamicObject> leavePersonMainFile) {
        // Makes one write-back call per person, with flag true, starting the day after that
        // person's latest file ends; a ParseException is only logged.
        leavePersonMainFile.forEach(file->{
            ArrayList<Map<String,Object>> paramList1 = new ArrayList<>();
            HashMap<String,Object> recordParamMap = new HashMap<>();
            //以档案终止日期的次日作为更新段落的开始日期
            recordParamMap.put("personid",file.get("person.id"));
            recordParamMap.put("orgid",file.get("org.id"));
            recordParamMap.put("startdate",HRDateTimeUtils.addDay(file.getDate("enddate"),1L));
            paramList1.add(recordParamMap);
            LOGGER.info("paramListFile=={}",paramList1);
            Map<String, Object> resultMap = null;
            try {
                //用工关系反写调用接口
                resultMap = hrpiOperationService.doUpdateLaborRelRecord(paramList1, true);
                LOGGER.info("FileResultMap=={}",resultMap);
            } catch (ParseException esc) {
                LOGGER.error(esc);
            }
        });
    }

    /**
     * 过滤档案记录中同一组织相邻的数据，只保留最早的一条
     * @param fileGroup
     * @return
     */
    private Map<Long, List<DynamicObject>> getDistinctFile(Map<Long, List<DynamicObject>> fileGroup) {
        // Keeps each employee's first file plus every file whose org differs from the one just
        // before it. Orgs A, A, B, B, A keep the 1st, 3rd and 5th files. Skipping the last index
        // stops i + 1 from running past the list, and the org ids are compared as primitive longs
        // from getLong.
        HashMap<Long, List<DynamicObject>> newFileGroup = new HashMap<>();
        fileGroup.entrySet().stream().forEach(entry->{
            ArrayList<DynamicObject> newFiles = new ArrayList<>();
            Long employeeId = entry.getKey();
            List<DynamicObject> files = entry.getValue();
            newFiles.add(files.get(0));
            int size = files.size();
            for(int i = 0; i < size; i++){
                if(i == size - 1){
                    continue;
                }
                DynamicObject firstDy = files.get(i);
                DynamicObject secondDy = files.get(i + 1);
                if(firstDy.getLong("org.id") != secondDy.getLong("org.id")){
                    newFiles.add(secondDy);
                }
            }
            newFileGroup.put(employeeId,newFiles);
        });
        return newFileGroup;
    }

}
