/*
 * Pushes person records to system users through the shared operation service, as a scheduled task
 * driven by its custom parameter map. A run first syncs one person chosen by number, then a
 * comma-separated list of person ids. Unless refreshall is "0", it then pages through persons in
 * batches and sends each batch as "join" entries. When refreshall is missing or empty, it finally
 * retries failed rows from the sync log. Failed rows that share a number are reconciled
 * newest-first by createtime, and each retried log row is saved back with a new status, trytime
 * and modifier.
 */
package kd.hrmp.hrpi.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.service.IHRPIOperationService;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.enums.SyncEnum;

/**
 * 同步人员数据
 *
 */
public class SyncPersonToUserTask extends AbstractTask {
    //日志
    private static final Log LOGGER = LogFactory.getLog(SyncPersonToUserTask.class);

    /**
     * Scheduler entry point; it passes type "1", which is what lets the failed-log retry reconcile
     * rows that share a number. The map keys read later are number, synctype, batchcount, personid
     * and refreshall.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //执行
        handleExecute(map, "1");
    }

    /**
     * 执行
     *
     * @param map
     * @param type
     */
    public void handleExecute(Map<String, Object> map, String type) {
        // The elapsed time is logged through TimeUnit.toSeconds, which truncates, so a run shorter
        // than one second logs 0.
        long start = System.currentTimeMillis();
        LOGGER.warn("handleCustomParamStart->【{}】", map);
        //处理自定义数据
        handleCustomParam(map, type);
        LOGGER.warn("handleCustomParamEnd->{}->【{}】", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start), map);
    }

    /**
     * 处理错误日志数据
     *
     * @param type    类型
     * @param service 人员信息和系统用户的数据处理
     */
    private void handleErrorData(String type, IHRPIOperationService service) {
        // Keyset paging over sync log rows: the id of the last row of each page is passed back as
        // the cursor for the next getSyncLog call.
        long start = System.currentTimeMillis();
        LOGGER.info("handleErrorCustomParamStart");
        //批次数量
        int batCount = 5000;
        //主键id
        long id = 0L;
        //循环次数
        int total = 0;
        // Any exception ends the retry loop and is only logged; pages already handled keep their
        // saved log updates, because updateErrorLog saves once per page.
        try {
            //查询数据
            DynamicObject[] dyArray;
            while ((dyArray = HRPIBosUserRepository.getSyncLog(id, batCount)) != null) {
                if (dyArray.length <= 0) {
                    break;
                }
                //处理错误日志数据
                handleErrorLogData(service, dyArray, type);
                // A short page means nothing is left. The total check is made before the
                // increment, so at most 102 pages of 5000 rows are read: page k is checked with
                // total k-1, and the loop stops once total exceeds 100.
                if (dyArray.length < batCount || total > 100) {
                    break;
                }
                id = dyArray[dyArray.length - 1].getLong("id");
                total += 1;
            }
        } catch (Exception ex) {
            LOGGER.error("handle_log_ex", ex);
        }
        LOGGER.warn("handleErrorCustomParamFinish->{}", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start));
    }

    /**
     * 处理自定义参数
     *
     * @param map
     */
    private void handleCustomParam(Map<String, Object> map, String type) {
        // One service instance serves every step of the run.
        IHRPIOperationService service = HRPIOperationServiceImpl.getInstance();
        //单点更新
        String number = (String) map.get("number");
        String syncType = (String) map.get("synctype");
        String batchCountStr = (String) map.get("batchcount");
        // Runs only when both number and synctype are given; batchcount is read here but used only
        // by the bulk refresh.
        customSingle(service, number, syncType);

        //批量导入参数
        String personid = (String) map.get("personid");
        // refreshall "0" stops after the targeted steps. "1" pages over on-board employees, and
        // any other value pages through queryPrimaryEmpose. The failed-log retry runs only when
        // the value is missing or empty.
        String refreshall = (String) map.get("refreshall");

        // A failure here, such as a non-numeric id, is logged so that the bulk steps still run.
        // customSingle above has no such guard.
        try {
            //处理人员id批量数据
            customPersonIdBatch(personid, service, syncType);
        } catch (Exception ex) {
            LOGGER.error("handle_customPersonIdBatch_ex", ex);
        }

        //仅刷新人员id
        if ("0".equals(refreshall)) {
            LOGGER.info("onlyRefreshCustomData");
            return;
        }

        //批量处理
        customBatch(service, batchCountStr, refreshall);
        if (HRStringUtils.isEmpty(refreshall)) {
            //处理错误
            handleErrorData(type, service);
        }
    }

    /**
     * 处理人员id批量操作
     *
     * @param personid
     * @param service
     */
    private void customPersonIdBatch(String personid, IHRPIOperationService service, String syncType) {
        // Both personid and synctype are required; unlike customSingle, synctype is not checked
        // against the SyncEnum codes.
        if (HRStringUtils.isEmpty(personid) || HRStringUtils.isEmpty(syncType)) {
            return;
        }
        // For example, "101, 102" yields ids 101 and 102 after trim. An empty segment such as
        // "101,,102" makes Long.parseLong throw, which ends this step.
        String[] personIdArr = personid.split(",");
        if (HRArrayUtils.isEmpty(personIdArr)) {
            LOGGER.warn("handleCustomParamPersonIdEmpty");
            return;
        }

        List<Long> personIds = Arrays.stream(personIdArr).map(pid -> Long.parseLong(pid.trim())).collect(Collectors.toList());
        DynamicObject[] personInfo4SysUser = HRPIPersonRepository.getPersonInfo4SysUser(personIds);
        if (HRArrayUtils.isEmpty(personInfo4SysUser)) {
            LOGGER.warn("handleCustomParamDbEmpty");
            return;
        }

        // Only persons whose initstatus is "2" are synced, the same rule customSingle applies.
        List<DynamicObject> tmpDys = Arrays.stream(personInfo4SysUser).filter(per -> "2".equals(per.getString("initstatus"))).collect(Collectors.toList());
        List<DynamicObject> syncPersons = new ArrayList<>(personIds.size());
        // On-board employees are looked up for every requested id. Any that are found block quit
        // and disable syncs for that person.
        DynamicObject[] onBoardEmployee = HRPIEmployeeRepository.getOnBoardEmployee(new HashSet<>(personIds));
        Set<Long> onBoardPersonId = new HashSet<>(16);
        if (HRArrayUtils.isNotEmpty(onBoardEmployee)) {
            onBoardPersonId = Arrays.stream(onBoardEmployee).map(dy -> dy.getLong("person.id")).collect(Collectors.toSet());
        }
        for (DynamicObject personDy : tmpDys) {
            long tmpId = personDy.getLong("id");
            // Example: with synctype "quit", an on-board person 101 is skipped. With "join", every
            // initstatus-2 person is kept.
            if (("quit".equals(syncType) || "disable".equals(syncType)) && onBoardPersonId.contains(tmpId)) {
                continue;
            }
            syncPersons.add(personDy);
        }

        if (CollectionUtils.isEmpty(syncPersons)) {
            LOGGER.info("syncPersonsNotQuit");
            return;
        }

        List<Map<String, Object>> userList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(syncPersons)) {
            for (DynamicObject perDy : syncPersons) {
                // Each entry carries personid and synctype with a null name and number. All
                // entries go to the service in one call with mode "1".
                handleSingle(userList, null, null, syncType, "0", perDy.getLong("id"));
            }
            Map<String, Object> retMap = service.diffTypeSyncPersonToSysUer(userList, "1");
            LOGGER.info("customPersonIdBatchReturn:【{}】", retMap);
        }
    }

    /**
     * 批量刷新数据
     *
     * @param service
     * @param batchCountStr
     * @param refreshall
     */
    private void customBatch(IHRPIOperationService service, String batchCountStr, String refreshall) {
        long start = System.currentTimeMillis();
        //获取在职的用工关系状态
        Map<Object, DynamicObject> onBrdStatus = getOnBrdStatus();
        //批次数
        int batchCount = 3000;
        try {
            // A blank batchcount keeps the default of 3000.
            if (HRStringUtils.isNotEmpty(batchCountStr)) {
                //批量数
                batchCount = Integer.parseInt(batchCountStr);
                // The batch size is capped at 3000, and a value below 1 falls back to 3000. A value
                // that does not parse aborts the bulk refresh before any query runs.
                if (batchCount > 3000 || batchCount <= 0) {
                    batchCount = 3000;
                }
            }
        } catch (Exception exc) {
            LOGGER.error("transformRangeException", exc);
            return;
        }

        //查询人员表
        List<QFilter> filters = new ArrayList<>(10);
        // The persons matching this filter are counted only to bound the loop. maxCount = count /
        // batchCount; for example 7500 / 3000 = 2.
        filters.add(QFilterUtil.getCurrentQf());
        //人员总数
        int count = ORM.create().count("SyncPersonToUserTask", "hrpi_person", filters.toArray(new QFilter[0]));
        //最多循环的次数
        int maxCount = count / batchCount;
        //循环的次数
        int foCount = 0;
        //临时存储的人员id
        List<Long> tempPersonIds = null;
        //主键id
        long id = 0L;
        try {
            // The paging cursor is the last person id of the previous page, starting at 0.
            while ((tempPersonIds = this.queryHandlePerson(id, batchCount, refreshall, onBrdStatus)) != null) {
                if (tempPersonIds.size() <= 0) {
                    break;
                }
                foCount += 1;
                // The cursor is advanced before the batch is sent, so a failing batch is not
                // retried in this run.
                id = tempPersonIds.get(tempPersonIds.size() - 1);
                //定时任务暂时仅处理新增数据
                batchHandleCustomData(tempPersonIds, service);
                // With maxCount 2, the loop stops after the third page at the latest (foCount 3 >
                // 2), even if that page is full.
                if (tempPersonIds.size() < batchCount || foCount > maxCount) {
                    break;
                }
            }
        } catch (Exception ex) {
            // An exception ends the loop; batches sent earlier stay sent.
            LOGGER.error("customBatch_ex", ex);
        }
        LOGGER.warn("handleCustomParamFinish->{}", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start));
    }

    /**
     * Loads the enabled labor-relation statuses whose period status equals LABRELSTATUSPRD_ING
     * from the cache, keyed as loadFromCache returns them. An empty result becomes an empty map,
     * so the on-board paging query always receives a map.
     */
    public Map<Object, DynamicObject> getOnBrdStatus() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter qFilter = new QFilter("labrelstatusprd", "=", HRPIValueConstants.LABRELSTATUSPRD_ING);
        QFilter[] filters = new QFilter[]{qFilter, enableFilter};

        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache(
                "hbss_laborrelstatus",
                "id",
                filters);
        if (!CollectionUtils.isEmpty(entityCfMap)) {
            return entityCfMap;
        }
        return new HashMap<>(16);
    }

    /**
     * 查询人员
     *
     * @param id       id
     * @param batchCnt 批次
     * @param type     0 主职未离职人员  1 全部在职人员
     * @return
     */
    private List<Long> queryHandlePerson(long id, int batchCnt, String type, Map<Object, DynamicObject> onBrdStatus) {
        // type is the refreshall value: "1" selects on-board employees by the status map; every
        // other value goes to queryPrimaryEmpose.
        if ("1".equals(type)) {
            //查询所有的在职人员
            return HRPIEmployeeRepository.getPagePersonId(id, batchCnt, onBrdStatus);
        }
        return HRPIDepempRepository.queryPrimaryEmpose(id, batchCnt);
    }

    /**
     * 单个人员的处理
     *
     * @param service
     * @param number
     * @param syncType
     */
    private void customSingle(IHRPIOperationService service, String number, String syncType) {
        // Needs both a number and a synctype, and the synctype must be one of the SyncEnum codes.
        if (HRStringUtils.isEmpty(number) || HRStringUtils.isEmpty(syncType)) {
            return;
        }
        //同步类型
        Set<String> syncTypeSet = SyncEnum.getAllCode();
        if (!syncTypeSet.contains(syncType)) {
            LOGGER.info("handleCustomNotSupportType");
            return;
        }

        // Zero matches, or more than one match, for the number skip the sync.
        DynamicObject[] personsByNumber = HRPIPersonRepository.getPersonsByNumber(
                "id,name,number,personindexid,initstatus",
                Collections.singletonList(number),
                null);
        if (HRArrayUtils.isEmpty(personsByNumber) || personsByNumber.length != 1) {
            LOGGER.info("handleCustomIsEmptyOrNotOnly");
            return;
        }
        DynamicObject perDy = personsByNumber[0];
        String initStatus = perDy.getString("initstatus");
        // quit and disable are refused while the person still has an on-board employee record.
        if ("quit".equals(syncType) || "disable".equals(syncType)) {
            DynamicObject[] onBoardEmployee = HRPIEmployeeRepository.getOnBoardEmployee(Collections.singleton(perDy.getLong("id")));
            if (HRArrayUtils.isNotEmpty(onBoardEmployee)) {
                LOGGER.info("handleCustomNotQuit");
                return;
            }
        }
        // Only initstatus "2" is synced; other statuses are just logged.
        if ("2".equals(initStatus)) {
            long personId = perDy.getLong("id");
            List<Map<String, Object>> userList = new ArrayList<>();
            handleSingle(userList, null, null, syncType, "0", personId);
            Map<String, Object> retMap = service.diffTypeSyncPersonToSysUer(userList, "1");
            LOGGER.info("handleCustomReturn:【{}】", retMap);
        } else {
            LOGGER.info("handleCustomNotSuccess");
        }
    }

    /**
     * 处理错误日志数据
     *
     * @param syncLogArr 同步日志数据
     */
    private void handleErrorLogData(IHRPIOperationService service, DynamicObject[] syncLogArr, String type) {
        // For a type other than "1" nothing is added, so the list passed on is empty.
        List<Map<String, Object>> userList = new ArrayList<>(10);
        if ("1".equals(type)) {
            //处理重复数据
            handleRepeatAndSingleData(service, syncLogArr, userList);
        }
        // The remaining non-duplicate logs are resent with addCont "1", which maps to service mode
        // "2". Their log rows are then updated.
        pageExecuteUserInfoData(service, userList, "1");
    }

    /**
     * 处理重复的单条数据
     *
     * @param syncLogArr
     * @param userList
     */
    private void handleRepeatAndSingleData(IHRPIOperationService service, DynamicObject[] syncLogArr, List<Map<String, Object>> userList) {
        // First pass: numberDup collects numbers seen more than once in this page. For numbers A,
        // B, A it becomes {A}. Empty numbers are never added to numberRep, so they never count as
        // duplicates.
        List<Map<String, Object>> repUserList = new ArrayList<>(10);
        Set<String> numberRep = new HashSet<>(16);
        Set<String> numberDup = new HashSet<>(16);
        for (DynamicObject dy : syncLogArr) {
            String number = dy.getString("number");
            if (numberRep.contains(number)) {
                numberDup.add(number);
            }
            if (HRStringUtils.isNotEmpty(number)) {
                numberRep.add(number);
            }
        }

        for (DynamicObject dy : syncLogArr) {
            String number = dy.getString("number");
            String param = dy.getString("param");
            // Each log's param JSON becomes the user map. The log row id is added so that
            // updateErrorLog can load the row again; duplicate rows also carry createtime.
            Map<String, Object> userMap = SerializationUtils.fromJsonString(param, Map.class);
            userMap.put("id", dy.getLong("id"));
            if (numberDup.contains(number)) {
                userMap.put("createtime", dy.get("createtime"));
                repUserList.add(userMap);
            } else {
                userList.add(userMap);
            }
        }
        // Without duplicates, the caller handles every row through userList.
        if (repUserList.size() == 0) {
            return;
        }
        DynamicObjectCollection updateDys = new DynamicObjectCollection();
        // When some resends succeed, updateErrorLog rewrites the duplicate rows and saves
        // updateDys in the same call. Otherwise only updateDys is saved.
        List<Map<String, Object>> successIds = sortErrorLogHandleData(service, repUserList, updateDys);
        if (successIds.size() > 0) {
            //更新保存日志
            updateErrorLog(successIds, repUserList, updateDys, "1");
        } else {
            if (updateDys.size() > 0) {
                HRPIBosUserRepository.saveSyncLog(updateDys);
            }
        }
    }

    /**
     * 处理相同number数据
     *
     * @param repUserList
     * @param updateDys
     */
    private List<Map<String, Object>> sortErrorLogHandleData(IHRPIOperationService service, List<Map<String, Object>> repUserList, DynamicObjectCollection updateDys) {
        // Loads every log matching the names and numbers and groups them by a key of number+name,
        // plus personid when present. Unresolved quit logs (status "0") are collected into
        // quitList and mark their key in quitMap.
        List<Map<String, Object>> successIds = new ArrayList<>(10);
        List<String> numbers = repUserList.stream().map(tempMap -> (String) tempMap.get("number")).collect(Collectors.toList());
        List<String> names = repUserList.stream().map(tempMap -> (String) tempMap.get("name")).collect(Collectors.toList());
        DynamicObject[] syncLogArr = HRPIBosUserRepository.getSyncLogByFilter(names, numbers);
        Map<String, DynamicObject> quitMap = new HashMap<>(16);
        List<Map<String, Object>> quitList = new ArrayList<>(10);
        for (DynamicObject dy : syncLogArr) {
            String name = dy.getString("name");
            String number = dy.getString("number");
            String param = dy.getString("param");
            StringBuilder key = new StringBuilder();
            key.append(number);
            key.append(name);
            long personId = 0L;
            Map<String, Object> userMap = SerializationUtils.fromJsonString(param, Map.class);
            // The personid is appended only when the parsed value is a Long. Otherwise the key is
            // just number+name and personId stays 0.
            if (userMap.containsKey("personid") && userMap.get("personid") instanceof Long) {
                personId = (Long) userMap.get("personid");
                key.append(personId);
            }
            String syncType = dy.getString("synctype");
            if ("quit".equals(syncType) && "0".equals(dy.getString("status"))) {
                handleSingle(quitList, name, number, syncType, "0", personId);
                quitMap.put(key.toString(), dy);
            }
        }
        Map<String, DynamicObject> updateMap = new HashMap<>(16);
        // Sorted ascending by createtime; the loop below walks from the end, so it visits the
        // newest row of each key first.
        List<DynamicObject> sortCollection = Arrays.stream(syncLogArr).sorted(Comparator.comparing(item -> item.getDate("createtime"))).collect(Collectors.toList());
        Set<String> quitSet = quitMap.keySet();
        Set<String> maxSet = new HashSet<>(16);
        Set<String> failSet = new HashSet<>(16);
        List<Map<String, Object>> list = new ArrayList<>(10);
        for (int idx = sortCollection.size() - 1; idx >= 0; idx--) {
            DynamicObject dy = sortCollection.get(idx);
            String number = dy.getString("number");
            String name = dy.getString("name");
            StringBuilder key = new StringBuilder();
            key.append(number);
            key.append(name);
            String param = dy.getString("param");
            Map<String, Object> userMap = SerializationUtils.fromJsonString(param, Map.class);
            long personId = 0L;
            if (userMap.containsKey("personid") && userMap.get("personid") instanceof Long) {
                personId = (Long) userMap.get("personid");
                key.append(personId);
            }
            String syncType = dy.getString("synctype");
            // A key with an unresolved quit log, or one already resolved by an earlier pair, has
            // this row marked status "1" with no resend. Under this rule the quit rows themselves
            // are marked "1" too.
            if (quitSet.contains(key.toString()) || maxSet.contains(key.toString())) {
                //过滤久数据
                dy.set("status", "1");
                dy.set("modifytime", new Date());
                updateDys.add(dy);
            } else {
                // The newest row of a key is stored in updateMap, and marked failed plus status
                // "1" when its status is "0". The second-newest row then queues one entry. If the
                // newest row was not failed, that entry uses this older row's synctype and the
                // older row is marked "1". If the newest row was failed, the entry uses the newest
                // row's synctype. Any third or older row falls to maxSet.
                DynamicObject tmpDy = updateMap.get(key.toString());
                if (tmpDy != null) {
                    if (!failSet.contains(key.toString())) {
                        //更新数据
                        dy.set("status", "1");
                        dy.set("modifytime", new Date());
                        updateDys.add(dy);
                        //相同的如果一条成功，一条失败，将数据取成功的数据
                        handleSingle(list, name, number, syncType, "0", personId);
                    } else {
                        handleSingle(list, name, number, tmpDy.getString("synctype"), "0", personId);
                    }
                    maxSet.add(key.toString());
                } else {
                    updateMap.put(key.toString(), dy);
                    if ("0".equals(dy.getString("status"))) {
                        failSet.add(key.toString());
                        //更新数据
                        dy.set("status", "1");
                        dy.set("modifytime", new Date());
                        updateDys.add(dy);
                    }
                }
            }
        }
        // The queued entries are sent with mode "2". On success, matchLogs turns them back into
        // the retried log maps counted as successes.
        if (list.size() > 0) {
            Map<String, Object> retMap = service.diffTypeSyncPersonToSysUer(list, "2");
            // The result map must carry a Boolean under "success"; a null value would fail when
            // unboxed by this cast.
            if ((boolean) retMap.get("success")) {
                successIds.addAll(matchLogs(repUserList, list));
            }
            LOGGER.info("handleSameNumber:【{}】", retMap);
        }
        if (quitList.size() > 0) {
            // The quit entries are sent separately, and their successes are matched the same way.
            Map<String, Object> quitRetMap = service.diffTypeSyncPersonToSysUer(quitList, "2");
            if ((boolean) quitRetMap.get("success")) {
                successIds.addAll(matchLogs(repUserList, quitList));
            }
            LOGGER.info("handleSameQuitNumber:【{}】", quitRetMap);
        }
        return successIds;
    }

    /**
     * The retried logs among repUserList whose numbers were sent.
     */
    static List<Map<String, Object>> matchLogs(List<Map<String, Object>> repUserList, List<Map<String, Object>> sent) {
        // Matches by number only, ignoring name and personid. For example, rows with numbers A, A,
        // B and a sent number A return both A rows.
        Set<Object> sentNumbers = sent.stream().map(tmp -> tmp.get("number")).collect(Collectors.toSet());
        return repUserList.stream().filter(tmp -> sentNumbers.contains(tmp.get("number"))).collect(Collectors.toList());
    }

    /**
     * 批量数据处理数据
     *
     * @param tempPersonIds
     * @param service
     */
    private void batchHandleCustomData(List<Long> tempPersonIds, IHRPIOperationService service) {
        // Every person id becomes a "join" entry with personid set and a null name and number.
        List<Map<String, Object>> userList = new ArrayList<>(10);
        for (Long personId : tempPersonIds) {
            //处理数据
            handleSingle(userList, null, null, "join", "0", personId);
        }
        // The list can be empty only when tempPersonIds is empty, and customBatch stops before
        // calling in that case.
        if (userList.size() <= 0) {
            LOGGER.info("batchHandleCustomDataEmpty");
            return;
        }
        //批量操作数据
        pageExecuteUserInfoData(service, userList, "0");
    }

    /**
     * 执行用户信息数据
     *
     * @param service
     * @param userList
     * @param addCont
     */
    private void pageExecuteUserInfoData(IHRPIOperationService service, List<Map<String, Object>> userList, String addCont) {
        LOGGER.info("batchHandleCustomData:{}", addCont);
        List<Map<String, Object>> successIds = new ArrayList<>(userList.size());
        // addCont "0" (bulk join) selects service mode "1"; any other value selects "2".
        Map<String, Object> retMap = service.diffTypeSyncPersonToSysUer(userList, "0".equals(addCont) ? "1" : "2");
        // Successes are worked out only for the retry path. A successful call makes every entry a
        // success. On failure, the "data" map is keyed by number, and entries whose number is
        // absent from it count as successes. A failure without data gives none.
        if ("1".equals(addCont)) {
            if (!(boolean) retMap.get("success")) {
                Map<String, String> errorData = (Map<String, String>) retMap.get("data");
                if (errorData != null && errorData.size() > 0) {
                    Set<String> errorNumber = errorData.keySet();
                    List<Map<String, Object>> collect = userList.stream().filter(tmp -> !errorNumber.contains(tmp.get("number"))).collect(Collectors.toList());
                    successIds.addAll(collect);
                }
            } else {
                successIds.addAll(userList);
            }
        }
        //更新保存日志
        updateErrorLog(successIds, userList, null, addCont);
    }

    /**
     * 更新错误日志
     *
     * @param successIdList 成功id列表
     * @param userList      用户列表
     * @param addCont       处理标识
     */
    private void updateErrorLog(List<Map<String, Object>> successIdList, List<Map<String, Object>> userList, DynamicObjectCollection updateDys, String addCont) {
        // Log ids are taken from each map's "id" entry. Every row found gets trytime + 1 and a new
        // modifier and modifytime, and status "1" only when its id is among the successes, else
        // "0".
        List<Long> allPkIds = userList.stream().map(user -> (Long) user.get("id")).collect(Collectors.toList());
        Set<Long> successIds = successIdList.stream().map(user -> (Long) user.get("id")).collect(Collectors.toSet());
        //更新数据
        DynamicObject[] syncLogByIds = HRPIBosUserRepository.getSyncLogByIds(allPkIds);
        if (syncLogByIds != null && syncLogByIds.length > 0) {
            DynamicObjectCollection dys = new DynamicObjectCollection();
            for (DynamicObject dy : syncLogByIds) {
                int tryTime = dy.getInt("trytime");
                // The modifier is the current user id, or 1 when the context reports 0.
                long accountId = RequestContext.get().getCurrUserId();
                long admin = 1L;
                if (accountId != 0L) {
                    admin = accountId;
                }
                dy.set("modifier", admin);
                dy.set("modifytime", new Date());
                tryTime += 1;
                dy.set("trytime", tryTime);
                if (successIds.contains(dy.getLong("id"))) {
                    dy.set("status", "1");
                } else {
                    dy.set("status", "0");
                }
                dys.add(dy);
            }
            // The superseded rows from sortErrorLogHandleData are saved in the same call. They are
            // saved only when at least one log row was found by id.
            if (updateDys != null) {
                dys.addAll(updateDys);
            }
            HRPIBosUserRepository.saveSyncLog(dys);
        }
        LOGGER.info("updateErrorLogFinish->{}", addCont);
    }

    /**
     * 处理单点数据
     *
     * @param userList userList
     * @param name     name
     * @param number   number
     * @param syncType 同步类型
     * @param type     1 写入name和number 0 同时写入personid
     * @param personId
     */
    private void handleSingle(List<Map<String, Object>> userList, String name, String number, String syncType, String type, long personId) {
        // type "1" writes name and number; "0" also writes personid; any other value leaves only
        // synctype. Every caller here passes "0".
        Map<String, Object> temp = new HashMap<>(16);
        if ("1".equals(type)) {
            temp.put("name", name);
            temp.put("number", number);
        } else if ("0".equals(type)) {
            temp.put("name", name);
            temp.put("number", number);
            temp.put("personid", personId);
        }
        temp.put("synctype", syncType);
        userList.add(temp);
    }
}
