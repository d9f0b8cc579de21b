/*
 * A scheduled task that fills in or rebuilds the assignment number, serial number and composite
 * number of hrpi_depemp experience records, and copies each composite number onto the linked
 * hrpi_empposorgrel rows. execute passes the task parameters to doUpgrade, which picks employees
 * either in id-ordered batches or from an explicit id list and hands each batch to doUpdateNumber.
 * That method links each experience to a labour relation record by date. updateNumber then groups
 * current-version experiences by employee, and generAssignNo computes numbers in maps keyed by
 * employee id and employee number. setAndUpdateRealNumber fetches serial numbers from the code
 * rule service, copies the values onto history versions and saves.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIManFileRepository;
import kd.hrmp.hrpi.business.helper.CodeRuleNumberHelper;

/**
 * Instance fields hold per-run state: PRD_STATUS is replaced at the start of each doUpgrade. The
 * counter maps live only inside one generAssignNo call, so numbering state is never carried
 * between batches except through the saved records.
 */
public class DepempUpgradeService extends AbstractTask {

    /**
     * 每次批量查询数据分片大小
     */
    private int BATCH_COUNT = 1000;
    private static final Log LOGGER = LogFactory.getLog(DepempUpgradeService.class);
    /**
     * Saves the experience rows collected in toUpdateData.
     */
    private static final HRBaseServiceHelper depHelper = new HRBaseServiceHelper("hrpi_depemp");
    /**
     * Saves the position relation rows whose number was copied from an experience.
     */
    private static final HRBaseServiceHelper empPosHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
    /**
     * Default mode: only primary and part-time rows whose composite number is empty or equals the
     * preset marker are renumbered.
     */
    private static final String UPDATE_EMPTY = "updateEmpty";
    /**
     * Renumbers every current experience, and in putMainOrNumberAreaMap lets the area counter
     * override the primary counter.
     */
    private static final String UPDATE_ALL = "updateAll";
    /**
     * Renumbers every current experience like updateAll, and after seeding copies the area counter
     * into the primary counter so both sequences continue from one value.
     */
    private static final String UPDATE_START = "updateStart";
    /**
     * Status objects keyed by labour relation status id, read in getEffectMainDys to decide
     * whether an employee counts as onboarded.
     */
    private Map<Object, DynamicObject> PRD_STATUS = new HashMap(16);

    private void doUpgrade(Map<String,Object> paramMap) {
        try{
            // Reloaded before any batch runs, because getEffectMainDys reads it while numbers are
            // computed.
            PRD_STATUS = CodeRuleNumberHelper.getInstance().getPrdStatus();
            LOGGER.info("DepempUpgradeServiceStart");
            // 是否升级所有
            Object upgradeAllParam = paramMap.get("upgradeAll");
            Object updateHisObj = paramMap.get("updatehis");
            Boolean upgradeAll;
            // A missing upgradeAll parameter means all employees. A present value is cast to
            // String, and Boolean.valueOf turns anything other than "true" (any case) into false.
            if (upgradeAllParam != null) {
                upgradeAll = Boolean.valueOf((String) upgradeAllParam);
            } else {
                upgradeAll = true;
            }
            boolean updateHis = false;
            // updatehis defaults to false; when true, values are copied to every experience
            // version of the batch rather than only non-current rows with datastatus 1.
            if (updateHisObj != null) {
                updateHis = Boolean.parseBoolean((String) updateHisObj);
            }
            // 若升级部分人，升级的人员id列表
            String employeeIds = (String) paramMap.get("employeeIds");
            // A partial run needs an id list; without one the task logs and ends with nothing
            // updated.
            if(!upgradeAll && HRStringUtils.isEmpty(employeeIds)){
                LOGGER.info("DepempUpgradeService not set employeeIds");
                return;
            }
            //更新方式
            Object updateTypeObj = paramMap.get("updatetype");
            // Any missing or non-String updatetype falls back to updateEmpty.
            String updateType = UPDATE_EMPTY;
            if(updateTypeObj instanceof String) {
                updateType = (String) updateTypeObj;
            }
            long id = 0;
            if(upgradeAll){
                DynamicObject[] dyArray;
                // Keyset paging: the id of the last employee in each batch is passed as the
                // starting point of the next query. The loop ends when a query returns null or
                // nothing.
                while ((dyArray = HRPIEmployeeRepository.batchQueryEmployee(id, BATCH_COUNT)) != null
                        && dyArray.length > 0) {
                    id = dyArray[dyArray.length - 1].getLong("id");
                    Boolean flag = doUpdateNumber(dyArray,updateType,updateHis);
                    // Stops early only when a batch was processed (doUpdateNumber returned true)
                    // and held fewer than 1000 rows. A short batch that returned false lets the
                    // loop query again from its last id.
                    if(flag && dyArray.length < BATCH_COUNT){
                        return;
                    }
                }
            }else{
                String[] employees = employeeIds.split(",");
                // Each comma-separated piece must be a plain long, so "1001,1002" gives [1001,
                // 1002]. A space or empty piece throws NumberFormatException, which the catch
                // below logs, ending the run.
                List<Long> empIds = Arrays.asList(employees).stream().map(employeeIdText -> Long.parseLong(employeeIdText)).collect(Collectors.toList());
                DynamicObject[] dyArray = HRPIEmployeeRepository.listEmployeeIds(empIds);
                doUpdateNumber(dyArray,updateType,updateHis);
            }
        }catch(Exception ex){
            // Any exception ends the whole run after logging; batches saved by earlier iterations
            // stay saved.
            LOGGER.error("handle_depemp_ex",ex);
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        doUpgrade(map);
    }

    /**
     * Returns false without saving when the batch has no employee ids or no man-file records.
     * Otherwise it attaches labour relation records to the experiences, renumbers them through
     * updateNumber and returns true.
     */
    public Boolean doUpdateNumber(DynamicObject[] dyArray,String updateType,boolean updateAllHis) {
        List<DynamicObject> empLists = Arrays.asList(dyArray);
        List<Long> ids = empLists.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        if (null == ids || ids.size() == 0) {
            return false;
        }
        DynamicObject[] fileByEmpId = HRPIManFileRepository.getFileByEmpId(ids);
        LOGGER.info("fileByEmpId=={}",fileByEmpId);
        // Employees without man-file records contribute no organisation ids. If the whole batch
        // has none, nothing is renumbered.
        if (null == fileByEmpId || fileByEmpId.length == 0) {
            return false;
        }
        List<DynamicObject> ermanfileDyList = Arrays.asList(fileByEmpId);
        // The man-file organisation ids are passed with the employee ids to narrow which labour
        // relation records are fetched.
        List<Long> orgIdList = ermanfileDyList.stream().map(dy -> dy.getLong("org.id")).collect(
            Collectors.toList());
        DynamicObject[] recordIds = HRPIEmployeeRepository.getLabRelRecordByEmployeeIds(ids,
            orgIdList, Boolean.FALSE);
        LOGGER.info("recordIds=={}",recordIds);
        if(recordIds==null||recordIds.length==0){
            // Normalised to an empty array so the grouping below yields an empty map instead of
            // failing.
            recordIds = new DynamicObject[0];
        }
        Map<Long, List<DynamicObject>> recordGroupByEmpId = Arrays.stream(recordIds)
            .collect(Collectors.groupingBy(recordItem -> recordItem.getLong("employee.id")));
        /**
         * 按员工查询人员经历id，现任职经历的通过人员的id查询
         */
        DynamicObject[] currentAndHisDeps = HRPIDepempRepository.getDepEmpByEmployeeId(ids);
        // For each experience, a labour relation record matches when its start is on or before the
        // experience start and its end is strictly after it, compared by day. With an experience
        // starting on day 10, a record spanning days 1 to 20 matches, but one starting on day 11
        // or ending on day 10 does not. Records missing either date are skipped. When several
        // match, the last one in the list wins because each match overwrites laborrelrecord. The
        // value is kept in memory and is saved only if the row later lands in depDys.
        for (DynamicObject dep : currentAndHisDeps) {
            List<DynamicObject> records = recordGroupByEmpId.get(dep.getLong("employee.id"));
            if (records != null) {
                Date depStartDate = dep.getDate("startdate");
                for (DynamicObject record : records) {
                    Date recordStartDate = record.getDate("startdate");
                    Date recordEndDate = record.getDate("enddate");
                    if (recordStartDate != null && recordEndDate != null &&
                            (HRDateTimeUtils.dayEquals(depStartDate,recordStartDate) || HRDateTimeUtils.dayAfter(depStartDate, recordStartDate)) &&
                        HRDateTimeUtils.dayBefore(depStartDate, recordEndDate)) {
                        dep.set("laborrelrecord", record.getLong("id"));
                    }
                }
            }
        }
        // Numbers are computed only after laborrelrecord is set, so the saved rows carry both
        // changes.
        updateNumber(currentAndHisDeps,updateType,updateAllHis);
        return true;
    }

    /**
     * 更新任职经历流水号分配号
     * @param currentAndHisDeps 任职经历集合（当前、历史）
     * @param updateType 更新方式（UPDATE_EMPTY-更新空、UPDATE_ALL-全量更新、UPDATE_START-重置更新）
     * @param updateAllHis 是否更新全部历史,若为真，遍历所有当前及历史任职经历集合
     */
    private void updateNumber(DynamicObject[] currentAndHisDeps, String updateType,
        boolean updateAllHis) {
        //获取person currentversion 为true数据进行处理
        List<DynamicObject> currentDys = Arrays.stream(currentAndHisDeps)
            .filter(dep -> (boolean) dep.getBoolean("iscurrentversion"))
            .collect(Collectors.toList());
        // Without any current-version row nothing is saved for the batch, history rows included.
        if(currentDys.size()==0){
            return;
        }
        // Rows with datastatus "1" are kept separately; setAndUpdateRealNumber later narrows them
        // to non-current versions for the history copy.
        List<DynamicObject> dataStatusOneDys = Arrays.stream(currentAndHisDeps)
            .filter(dep -> "1".equals(dep.getString("datastatus")))
            .collect(Collectors.toList());
        List<Long> depIdList = currentDys.stream().map(dep -> dep.getLong("id")).collect(Collectors.toList());
        // Position relations are fetched only for current-version experience ids, so only they can
        // receive the copied number.
        DynamicObject[] empPoses = HRPIDepempRepository.getEmpPosByDepId(depIdList);
        // currentversion 为true数据按照人员id分组
        Map<Long, List<DynamicObject>> depEmpGroupMap = currentDys.stream()
            .collect(Collectors.groupingBy(val -> val.getLong("employee.id")));
        // 分配流水号的集合
        List<DynamicObject> serialList = new ArrayList<>(depEmpGroupMap.size());
        // 分配分配号的集合
        List<DynamicObject> assignNoList = new ArrayList<>(depEmpGroupMap.size());
        // 根据群组后的人员任职经历，制造分配号和分配流水号
        generAssignNo(depEmpGroupMap,serialList,assignNoList,currentDys,updateType);
        // 设置分配号和流水号并更新
        setAndUpdateRealNumber(dataStatusOneDys, empPoses, serialList, assignNoList,updateAllHis,currentAndHisDeps);
    }

    /**
     * 设置分配号和流水号并更新
     * @param dataStatusOneDys currentAndHisDeps集合中dataStatus 为1 的数据
     * @param empPoses depId关联的员工岗位任职经历
     * @param serialList 需要分配流水号
     * @param assignNoList 需要分配分配号
     * @param updateAllHis 更新全部历史记录标识
     * @param currentAndHisDeps 历史、当前任职经历集合
     */
    private void setAndUpdateRealNumber(List<DynamicObject> dataStatusOneDys, DynamicObject[] empPoses, List<DynamicObject> serialList,
                                        List<DynamicObject> assignNoList, boolean updateAllHis, DynamicObject[] currentAndHisDeps) {
        // Collect every experience row and position relation row to be written in one save per
        // entity in toUpdateData.
        DynamicObjectCollection depDys = new DynamicObjectCollection();
        DynamicObjectCollection depPosDys = new DynamicObjectCollection();
        // 任职经历boid和记录的映射
        Map<Long, DynamicObject> depEmpIdMap = new HashMap<>(serialList.size());
        if (!CollectionUtils.isEmpty(serialList)) {
            // The returned list is read by index against serialList, so the code relies on the
            // service returning numbers in the same order. The serial number is the last
            // dash-separated segment: for a returned number "A-B-C" it is "C". An empty returned
            // number leaves that row unsaved and out of the map.
            List<String> numbers = CodeRuleServiceHelper.getNumbers("hrpi_depemp", serialList);
            for (int idx = 0; idx < numbers.size(); idx++) {
                String number = numbers.get(idx);
                if (!HRStringUtils.isEmpty(number)) {
                    String[] numberSplit = number.split("-");
                    String serialNo = numberSplit[numberSplit.length-1];
                    DynamicObject dynamicObject = serialList.get(idx);
                    dynamicObject.set("serialno", serialNo);
                    dynamicObject.set("number", number);
                    // Keyed by boid so every version sharing that boid can pick up the same values
                    // in handleDepDys.
                    long boId = dynamicObject.getLong("boid");
                    depEmpIdMap.put(boId,dynamicObject);
                    depDys.add(dynamicObject);
                }
            }
        }
        // Rows from assignNoList already carry their composite number from generAssignNo.
        // generAssignNo puts each row in only one of the two lists, so these rows do not need the
        // code rule service.
        for (DynamicObject dy: assignNoList) {
            depEmpIdMap.put(dy.getLong("boid"), dy);
            depDys.add(dy);
        }
        // With updateAllHis, values are copied onto every experience of the batch whose boid is a
        // map key, current versions included, and the method returns before the narrower history
        // path.
        if(updateAllHis){
            handleDepDys(depDys, depEmpIdMap, Arrays.asList(currentAndHisDeps));
            if(HRArrayUtils.isNotEmpty(empPoses)){
                handleEmpPosDys(empPoses, depPosDys, depEmpIdMap);
            }
            toUpdateData(depDys, depPosDys);
            return;
        }
        // Otherwise only non-current versions with datastatus "1" receive the copied values.
        List<DynamicObject> hisDys = dataStatusOneDys.stream()
            .filter(dy-> !dy.getBoolean("iscurrentversion")).collect(Collectors.toList());
        handleDepDys(depDys, depEmpIdMap, hisDys);
        if(HRArrayUtils.isNotEmpty(empPoses)){
            handleEmpPosDys(empPoses, depPosDys, depEmpIdMap);
        }
        toUpdateData(depDys, depPosDys);
    }

    private void handleEmpPosDys(DynamicObject[] empPoses, DynamicObjectCollection depPosDys,
        Map<Long, DynamicObject> depEmpIdMap) {
        for(DynamicObject dy : empPoses){
            // A position relation matches when its depemp id equals a boid key of the map, and
            // then takes that experience's composite number.
            long depEmpId = dy.getLong("depemp.id");
            DynamicObject depDy = depEmpIdMap.get(depEmpId);
            if(depDy!=null){
                dy.set("number",depDy.getString("number"));
                depPosDys.add(dy);
            }
        }
    }

    private void handleDepDys(DynamicObjectCollection depDys,
        Map<Long, DynamicObject> depEmpIdMap, List<DynamicObject> hisDys) {
        // Copies the number, assignment number and serial number from the renumbered row with the
        // same boid, and queues the history row for saving.
        for (DynamicObject dy : hisDys) {
            long boId = dy.getLong("boid");
            DynamicObject tmpDy = depEmpIdMap.get(boId);
            if(tmpDy!=null){
                dy.set("number",tmpDy.getString("number"));
                dy.set("assignno",tmpDy.getString("assignno"));
                dy.set("serialno",tmpDy.getString("serialno"));
                depDys.add(dy);
            }
        }
    }

    /**
     * Empty collections skip the save call entirely.
     */
    private void toUpdateData(DynamicObjectCollection depDys, DynamicObjectCollection depPosDys) {
        if(!CollectionUtils.isEmpty(depDys)){
            depHelper.updateDatas(depDys.toArray(new DynamicObject[0]));
        }
        if(!CollectionUtils.isEmpty(depPosDys)){
            empPosHelper.updateDatas(depPosDys.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 生成分配号
     * @param depEmpGroupMap 根据人员分组后的当前员工的任职经历集合
     * @param serialList 需要分配流水号的集合
     * @param assignNoList 需要分配分配号的集合
     * @param currentDys currentversion 为true的任职经历集合
     * @param updateType 更新方式
     */
    private void generAssignNo(Map<Long, List<DynamicObject>> depEmpGroupMap,
                               List<DynamicObject> serialList, List<DynamicObject> assignNoList,List<DynamicObject> currentDys,
                               String updateType) {
        // 主任职经历的分配号(key:employeeId,value:分配号)
        Map<Long, String> primaryMaxAssignNoMap = new HashMap<>(depEmpGroupMap.size());
        // 兼职经历的分配号(key:员工number,value:分配号)
        Map<String, String> numberAreaMaxAssignNoMap = new HashMap<>(depEmpGroupMap.size());
        // Despite its name, this map holds employee records keyed by employee id. Duplicate ids
        // keep the first record found.
        Map<Long, DynamicObject> empIdAndNumberMap = new HashMap<>(depEmpGroupMap.size());
        Map<String, List<DynamicObject>> numberDepMap = new HashMap<>(depEmpGroupMap.size());
        // currentversion 为true -> 的员工编号
        Set<String> numberSet = currentDys.stream().map(dy -> dy.getString("person.number")).collect(Collectors.toSet());
        DynamicObject[] numberEmployeeDys = HRPIEmployeeRepository.listEmployeesByNombers(new ArrayList<>(numberSet));
        if (HRArrayUtils.isNotEmpty(numberEmployeeDys)) {
            empIdAndNumberMap = Arrays.stream(numberEmployeeDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        }
        DynamicObject[] depEmpByNumber = HRPIDepempRepository.getDepEmpByNumber(numberSet);
        if (HRArrayUtils.isNotEmpty(depEmpByNumber)) {
            // Grouped by person number and looked up below with the employee's empnumber, so
            // counters come from all experiences under that number, not only this employee's.
            numberDepMap = Arrays.stream(depEmpByNumber).collect(Collectors.groupingBy(dy -> dy.getString("person.number")));
        }
        // 遍历员工任职经历group数据
        Set<Map.Entry<Long, List<DynamicObject>>> entries = depEmpGroupMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> groupDepEmp : entries) {
            Long employeeId = groupDepEmp.getKey();
            DynamicObject empDy = empIdAndNumberMap.get(employeeId);
            // 员工的任职经历
            List<DynamicObject> depEmpDys = groupDepEmp.getValue();
            if (CollectionUtils.isEmpty(depEmpDys)) {
                continue;
            }
            // 一个员工可能存在多个主任职经历，按分配号最大的生成分配号
            // 首次添加主任职分配号
            boolean firstPrimary = true;
            // An employee not returned by the number lookup is skipped, and its experiences get no
            // new numbers.
            if (empDy == null) {
                continue;
            }
            String dbNumber = empDy.getString("empnumber");
            // 通过更新方式和员工的任职经历获取当前员工的主任职分配号的最大值
            getNextAssignNo(numberDepMap.get(dbNumber), primaryMaxAssignNoMap,
                numberAreaMaxAssignNoMap, employeeId, empDy, updateType);
            // Reset mode: if the area counter for the number is empty, the area is seeded with "1"
            // and the primary counter with "0". Otherwise the primary counter is set to the area
            // counter, so primary and part-time numbering continue from the same value.
            if(UPDATE_START.equalsIgnoreCase(updateType)){
                int firstNumberCount = 0;
                if(HRStringUtils.isNotEmpty(numberAreaMaxAssignNoMap.get(dbNumber))){
                    firstNumberCount++;
                }
                if(firstNumberCount==0){
                    numberAreaMaxAssignNoMap.put(dbNumber,"1");
                    primaryMaxAssignNoMap.put(employeeId,String.valueOf(firstNumberCount));
                }else{
                    primaryMaxAssignNoMap.put(employeeId,numberAreaMaxAssignNoMap.get(dbNumber));
                }
            }
            //  是否第一个主任职为空，且其它的都不为空 更新时处理
            boolean firstMainEmptyNoOtherNotEmpty = hasNotEmptyAssignNo(depEmpDys);
            //  判断是否第一个为兼职任职经历，并且分配号为空
            boolean firstNoMainAndEmptyNo = firstNoMainAndEmptyAssignNo(depEmpDys,updateType);
            // 遍历某员工的任职经历，根据分配号编码规则填充分配号
            for (DynamicObject depEmpDy : depEmpDys) {
                String number = depEmpDy.getString("number");
                // 是否主任职经历
                boolean primary = depEmpDy.getBoolean("isprimary");
                String empNumber = depEmpDy.getString("employee.empnumber");
                // Primary rows are numbered through setMainAssignNo, whose return value tells
                // later rows whether the employee's first primary has been handled.
                if (primary) {
                    // 全量更新和重置更新在这里一个逻辑判断条件
                    if (UPDATE_ALL.equalsIgnoreCase(updateType) || UPDATE_START.equalsIgnoreCase(updateType)) {
                        firstPrimary = setMainAssignNo(serialList, assignNoList, firstPrimary,
                            firstMainEmptyNoOtherNotEmpty, employeeId, depEmpDy, empNumber,
                            primaryMaxAssignNoMap,numberAreaMaxAssignNoMap);
                    }else{
                        // 检查当前分配号是否为空,如果任职经历已存在分配号则无需填充，分配号为预置号也需要处理
                        if(assignNoEmptyOrFixed(number)){
                            firstPrimary = setMainAssignNo(serialList, assignNoList, firstPrimary,
                                firstMainEmptyNoOtherNotEmpty, employeeId, depEmpDy, empNumber,
                                primaryMaxAssignNoMap,numberAreaMaxAssignNoMap);
                        }else{
                            firstPrimary = false;
                        }
                    }
                }else{
                    // Part-time rows always take the next area number in updateAll and
                    // updateStart. In updateEmpty they are renumbered only when the composite
                    // number is empty or preset.
                    if(UPDATE_ALL.equalsIgnoreCase(updateType) || UPDATE_START.equalsIgnoreCase(updateType)){
                        setNoMainAssignNo(assignNoList, numberAreaMaxAssignNoMap, depEmpDy, empNumber,
                            firstNoMainAndEmptyNo, employeeId, primaryMaxAssignNoMap,firstPrimary);
                    }else {
                        // 非主任职经历为空填充
                        if(assignNoEmptyOrFixed(number)){
                            setNoMainAssignNo(assignNoList, numberAreaMaxAssignNoMap, depEmpDy, empNumber,
                                firstNoMainAndEmptyNo, employeeId, primaryMaxAssignNoMap,firstPrimary);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断第一个非主任职是否为空
     * @param depEmpDys 员工的任职经历
     * @param updateType 更新类型
     */
    private boolean firstNoMainAndEmptyAssignNo(List<DynamicObject> depEmpDys, String updateType) {
        // Safe to read index 0 because generAssignNo skips empty lists. The first row is the first
        // in query order for that employee.
        DynamicObject firstMainDy = depEmpDys.get(0);
        boolean main = firstMainDy.getBoolean("isprimary");
        List<DynamicObject> mainNotEmptyDys = depEmpDys.stream()
            .filter(dep -> dep.getBoolean("isprimary") && HRStringUtils.isNotEmpty(dep.getString("assignno"))).collect(
                Collectors.toList());
        // In updateAll only the first row's kind matters. In the other modes the first row must
        // also have an empty assignno, and no primary row of the employee may have one.
        if (UPDATE_ALL.equalsIgnoreCase(updateType)) {
            return !main;
        }
        // 空数据补偿
        return !main && HRStringUtils.isEmpty(firstMainDy.getString("assignno")) && mainNotEmptyDys.isEmpty();
    }

    /**
     * 主任职是否为空,其它任职经历没空
     * @param depEmpDys 需要更新的任职经历
     */
    private boolean hasNotEmptyAssignNo(List<DynamicObject> depEmpDys) {
        // True when at least one primary row has an empty assignno and at least one row of any
        // kind has a non-empty one.
        boolean firstMainEmptyNoOtherNotEmpty = false;
        List<DynamicObject> otherHasAssignNoDys = depEmpDys.stream()
            .filter(dep -> HRStringUtils.isNotEmpty(dep.getString("assignno"))).collect(
                Collectors.toList());
        List<DynamicObject> emptyMainDys = depEmpDys.stream()
            .filter(dep -> HRStringUtils.isEmpty(dep.getString("assignno")) && dep.getBoolean("isprimary")).collect(
                Collectors.toList());
        if (!CollectionUtils.isEmpty(emptyMainDys) && !CollectionUtils.isEmpty(otherHasAssignNoDys)) {
            //  主任职为空且其它的都不为空
            firstMainEmptyNoOtherNotEmpty = true;
        }
        return firstMainEmptyNoOtherNotEmpty;
    }

    /**
     * 非主任职处理
     * @param depEmpDy 任职经历
     * @param numberAreaMaxAssignNoMap 分配号编码值
     * @param assignNoList 待更新分配号的集合
     * @param empNumber 员工编号
     * @param firstNoMainAndEmptyNo 第一个任职经历是否为兼职且分配号为空
     * @param employeeId 员工id
     * @param primaryMaxAssignNoMap 主任职分配号编码值
     * @param firstPrimary 是否尚未处理首条主任职
     */
    private void setNoMainAssignNo(List<DynamicObject> assignNoList,
                                   Map<String, String> numberAreaMaxAssignNoMap, DynamicObject depEmpDy, String empNumber,
                                   boolean firstNoMainAndEmptyNo, Long employeeId, Map<Long, String> primaryMaxAssignNoMap,boolean firstPrimary) {
        // 兼职经历按员工维度区域递增，先获取区域分配号
        String numberAssignNo = numberAreaMaxAssignNoMap.get(empNumber);
        String next = String.valueOf((Integer.parseInt(numberAssignNo) + 1));
        depEmpDy.set("assignno", next);
        depEmpDy.set("number", empNumber + "-" + next);
        numberAreaMaxAssignNoMap.put(empNumber, next);
        // 待更新的分配号集合添加
        assignNoList.add(depEmpDy);
        // When the employee's first row is part-time with no number and no primary has been
        // numbered yet, the primary counter is raised to this value if lower. For example, primary
        // "2" and next "4" make the primary counter "4", so the first primary later gets "5".
        if (firstNoMainAndEmptyNo && firstPrimary) {
            // 主任职
            String tmpMainAssignNo = primaryMaxAssignNoMap.get(employeeId);
            if (Integer.parseInt(tmpMainAssignNo) < Integer.parseInt(next)) {
                primaryMaxAssignNoMap.put(employeeId, next);
                depEmpDy.set("assignno", next);
                depEmpDy.set("number", empNumber + "-" + next);
            }
        }
    }

    /**
     * 主任职处理
     * @param serialList 流水号分配集合
     * @param assignNoList 分配号分配集合
     * @param firstPrimary 是否第一条主任职
     * @param firstMainEmptyNoOtherNotEmpty 第一条主任职为空，其它的任职经历不是空
     * @param employeeId 员工id
     * @param depEmpDy 需要更新的任职经历
     * @param empNumber 员工编号
     * @param primaryMaxAssignNoMap 当前员工的主任职分配号
     * @param numberAreaMaxAssignNoMap 员工分配号
     */
    private boolean setMainAssignNo(List<DynamicObject> serialList, List<DynamicObject> assignNoList,boolean firstPrimary,
                                    boolean firstMainEmptyNoOtherNotEmpty, Long employeeId, DynamicObject depEmpDy,
                                    String empNumber, Map<Long, String> primaryMaxAssignNoMap,Map<String, String> numberAreaMaxAssignNoMap) {
        // 主任职
        String empIdAssignNo = primaryMaxAssignNoMap.get(employeeId);
        if(HRStringUtils.isEmpty(empIdAssignNo)){
            return false;
        }
        // First primary: counter plus one. With primary "3", area "2" and employee number "A",
        // next is 4, the area is raised to "4", and the row gets "A-4". If
        // firstMainEmptyNoOtherNotEmpty holds, the value instead becomes the area counter plus
        // one, so the same inputs give "A-5" and a primary counter of "5".
        if (firstPrimary) {
            int nextAssignNo = Integer.parseInt(empIdAssignNo) + 1;
            // 如果区域的最大分配号小于主任职的下一个分配号，则以主任职分配号更新区域的分配号
            String numStr = numberAreaMaxAssignNoMap.get(empNumber);
            if(HRStringUtils.isNotEmpty(numStr) &&  Integer.parseInt(numStr) < nextAssignNo){
                numberAreaMaxAssignNoMap.put(empNumber,String.valueOf(nextAssignNo));
            }
            // 赋值给当前数据
            primaryMaxAssignNoMap.put(employeeId, String.valueOf(nextAssignNo));
            empIdAssignNo = String.valueOf(nextAssignNo);
            // 处理第一条主任职的分配号为空且其它的不为空，取区域的最大兼任职分配号自增
            if (firstMainEmptyNoOtherNotEmpty) {
                String numberMaxNo = numberAreaMaxAssignNoMap.get(empNumber);
                if (HRStringUtils.isNotEmpty(numberMaxNo)) {
                    int empIdAssignInt = Integer.parseInt(numberMaxNo) + 1;
                    empIdAssignNo = String.valueOf(empIdAssignInt);
                    primaryMaxAssignNoMap.put(employeeId, empIdAssignNo);
                }
            }
            depEmpDy.set("number", empNumber + "-" + empIdAssignNo);
            depEmpDy.set("assignno", empIdAssignNo);
            assignNoList.add(depEmpDy);
            firstPrimary = false;
        } else {
            // 已经存在主任职分配号则赋值即可
            depEmpDy.set("assignno", empIdAssignNo);
            serialList.add(depEmpDy);
        }
        return firstPrimary;
    }

    /**
     * 获取员工主任职和区域的最大分配号
     * @param depEmpByNumber  在depemp表中currentversion = true,number 以自己员工number开头的分配号，
     *                        但在处理时以员工为维度即如果有两个员工number一样，其中一个员工不存在就不会查出来
     * @param primaryMaxAssignNoMap 主任职分配号集合(key:employeeId,value:分配号)
     * @param numberAreaMaxAssignNoMap 兼职分配号(key:员工number,value:分配号)
     * @param employeeId 员工ID
     * @param empDy 员工数据
     */
    private void getNextAssignNo(List<DynamicObject> depEmpByNumber, Map<Long, String> primaryMaxAssignNoMap,
        Map<String, String> numberAreaMaxAssignNoMap, Long employeeId,
        DynamicObject empDy, String updateType) {
        // 数据库一个员工的主任职、兼职，需要区分获取
        String dbNumber = empDy.getString("empnumber");
        // 员工的任职经历&&以number开头的任职经历
        if(CollectionUtils.isEmpty(depEmpByNumber)){
            if(HRStringUtils.isEmpty(primaryMaxAssignNoMap.get(employeeId))){
                primaryMaxAssignNoMap.put(employeeId, "0");
            }
            if(HRStringUtils.isEmpty(numberAreaMaxAssignNoMap.get(dbNumber))){
                numberAreaMaxAssignNoMap.put(dbNumber, "0");
            }
            return;
        }
        // Sorted numerically from highest to lowest assignno; a non-numeric assignno throws and
        // ends the run through doUpgrade's catch.
        List<DynamicObject> numberSortedDys = depEmpByNumber.stream()
                .filter(dy -> HRStringUtils.isNotEmpty(dy.getString("assignno"))).sorted(
                        Comparator.comparing(dy -> Integer.parseInt(dy.getString("assignno")),Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // 员工id和任职经历的map
        Map<Long, List<DynamicObject>> allDepEmpByNumberMap = depEmpByNumber.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("employee.id")));
        if (!HRMapUtils.isEmpty(allDepEmpByNumberMap)) {
            // Only this employee's own rows under the number are checked. The first effective
            // primary's assignno seeds the primary counter if it is still unset.
            List<DynamicObject> effectMainDys = getEffectMainDys(allDepEmpByNumberMap.get(employeeId), empDy);
            if (!CollectionUtils.isEmpty(effectMainDys)) {
                // 最大分配号
                String dbAssignNo = effectMainDys.get(0).getString("assignno");
                String contextMaxAssignNo = primaryMaxAssignNoMap.get(employeeId);
                if (HRStringUtils.isNotEmpty(dbAssignNo) && HRStringUtils
                        .isEmpty(contextMaxAssignNo)) {
                    primaryMaxAssignNoMap.put(employeeId, dbAssignNo);
                }
            } else {
                // 取主任职
                putMainOrNumberAreaMap(dbNumber, primaryMaxAssignNoMap, employeeId,
                        numberSortedDys, numberAreaMaxAssignNoMap, "1",updateType);
            }
        }else{
            if(HRStringUtils.isEmpty(primaryMaxAssignNoMap.get(employeeId))){
                primaryMaxAssignNoMap.put(employeeId, "0");
            }
        }
        // 取区域分配号
        putMainOrNumberAreaMap(dbNumber, primaryMaxAssignNoMap, employeeId, numberSortedDys,
                numberAreaMaxAssignNoMap, "2",updateType);
    }

    /**
     * 存放主任职和数字区域的分配号
     * @param dbNumber 员工编号
     * @param primaryMaxAssignNoMap 放置主任职的集合
     * @param employeeId 员工id(主键id)
     * @param numberSortedDys 通过员工number开头的depemp ，按配号最大到小排序
     * @param numberAreaMaxAssignNoMap 分配号缓存
     * @param type 1为主任职,2为区域(数字开头的number)
     * @param updateType 更新类型
     */
    private void putMainOrNumberAreaMap(String dbNumber, Map<Long, String> primaryMaxAssignNoMap,
        Long employeeId, List<DynamicObject> numberSortedDys, Map<String, String> numberAreaMaxAssignNoMap,
        String type,String updateType) {
        // No row under the number has an assignno, so the primary counter copies the area counter
        // (or "0") and the area counter defaults to "0".
        if (CollectionUtils.isEmpty(numberSortedDys)) {
            if ("1".equals(type)) {
                // 主任职
                if (HRStringUtils.isEmpty(primaryMaxAssignNoMap.get(employeeId))) {
                    String maxAssignNo = numberAreaMaxAssignNoMap.get(dbNumber);
                    if (HRStringUtils.isNotEmpty(maxAssignNo)) {
                        primaryMaxAssignNoMap.put(employeeId, maxAssignNo);
                    } else {
                        primaryMaxAssignNoMap.put(employeeId, "0");
                    }
                }
            } else {
                // 区域分配号
                if (HRStringUtils.isEmpty(numberAreaMaxAssignNoMap.get(dbNumber))) {
                    numberAreaMaxAssignNoMap.put(dbNumber, "0");
                }
            }
        } else {
            // The first sorted row holds the highest assignno, and it is applied only to counters
            // that are still empty.
            String dbMaxAssignNo = numberSortedDys.get(0).getString("assignno");
            if ("1".equals(type)) {
                // 主任职最大分配号
                if (HRStringUtils.isNotEmpty(dbMaxAssignNo) && HRStringUtils
                        .isEmpty(primaryMaxAssignNoMap.get(employeeId))) {
                    primaryMaxAssignNoMap.put(employeeId, dbMaxAssignNo);
                }
            } else {
                // 区域分配号
                if (HRStringUtils.isNotEmpty(dbMaxAssignNo) && HRStringUtils
                        .isEmpty(numberAreaMaxAssignNoMap.get(dbNumber))) {
                    numberAreaMaxAssignNoMap.put(dbNumber, dbMaxAssignNo);
                }
            }
            // 如果是全量更新
            if (UPDATE_ALL.equalsIgnoreCase(updateType)) {
                // 缓存的区域分配号存在时作为主任职分配号，否则取数据库最大分配号
                String contextMainAssignNo = numberAreaMaxAssignNoMap.get(dbNumber);
                if (HRStringUtils.isNotEmpty(contextMainAssignNo) && HRStringUtils
                    .isNotEmpty(dbMaxAssignNo)) {
                    primaryMaxAssignNoMap.put(employeeId, contextMainAssignNo);
                } else {
                    primaryMaxAssignNoMap.put(employeeId, dbMaxAssignNo);
                }
            }
        }
    }

    /**
     * 获取生效的主任职集合可用于取自己人员的主任职最最大值
     *
     * @param dbDepEmpDys     自己的所有任职经历
     * @param empDy     员工数据
     * @return 生效的主任职集合
     */
    private List<DynamicObject> getEffectMainDys(List<DynamicObject> dbDepEmpDys,
        DynamicObject empDy) {
        List<DynamicObject> effectMainDys = new ArrayList<>();
        if (CollectionUtils.isEmpty(dbDepEmpDys)) {
            return effectMainDys;
        }
        // An employee counts as onboarded when its laborrelstatus id is a key in PRD_STATUS. Then
        // effective primaries are those with an assignno and businessstatus "1", kept in query
        // order.
        DynamicObject onBrdDy = PRD_STATUS.get(empDy.getLong("laborrelstatus"));
        if (onBrdDy != null) {
            // 已入职-任职经历为生效状态
            effectMainDys = dbDepEmpDys.stream()
                    .filter(dep -> dep.getBoolean("isprimary") && HRStringUtils
                            .isNotEmpty(dep.getString("assignno"))
                            && "1".equals(dep.getString("businessstatus")))
                    .collect(Collectors.toList());
        } else {
            //  未入职-选取主任职分配号最大，并且流水号为空
            effectMainDys = dbDepEmpDys.stream()
                    .filter(dep -> dep.getBoolean("isprimary") && HRStringUtils
                            .isNotEmpty(dep.getString("assignno"))
                            && HRStringUtils.isEmpty(dep.getString("serialno")))
                    .sorted(Comparator.comparing(dy -> Integer.parseInt(dy.getString("assignno")),
                            Comparator.reverseOrder()))
                    .collect(Collectors.toList());
        }
        return effectMainDys;
    }

    /**
     * 分配号为空或为预置号时需要处理
     * @param number 分配号
     * @return 是否
     */
    private boolean assignNoEmptyOrFixed(String number){
        // Empty values and the literal "FIXED_NUMBER" marker both count as needing a number.
        return HRStringUtils.isEmpty(number)||"FIXED_NUMBER".equals(number);
    }
}
