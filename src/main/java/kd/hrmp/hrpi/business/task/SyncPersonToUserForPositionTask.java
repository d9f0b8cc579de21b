/*
 * Pushes people who hold positions to the platform user center, then optionally resends failed
 * entries from the sync log. execute runs handleExecute with type "1", which pages through
 * position assignments (customBatch and queryHandlePerson) and sends each page's person ids to the
 * operation service as "update" syncs. When refreshall is supplied empty, handleErrorData then
 * replays stored sync logs, merging entries that share a number before resending. The run ends by
 * disabling its schedule. queryHandlePerson writes the fields lastEmpPosPk and lastEmpPosCount,
 * and customBatch reads them right after each call, so that call order must be kept.
 */
package kd.hrmp.hrpi.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmpposRepository;
import kd.hrmp.hrpi.business.domian.service.IHRPIOperationService;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;

/**
 * 【人员信息】批量清理任职中人员同步用户到平台中心<br>
 *
 * @see kd.hrmp.hrpi.business.domian.service
 */
public class SyncPersonToUserForPositionTask extends AbstractTask {

  /**
   * 日志
   */
  private static final Log LOGGER = LogFactory.getLog(SyncPersonToUserForPositionTask.class);

  /**
   * The id of the last assignment read, after which the next page starts.
   */
  private long lastEmpPosPk;

  /**
   * The number of assignments on the last page read.
   */
  private int lastEmpPosCount;

  /**
   * .
   *
   * @param requestContext requestContext
   * @param customParam    customParam
   * @throws KDException e
   */
  @Override
  public void execute(RequestContext requestContext, Map<String, Object> customParam) throws KDException {
    // Type "1" is the only value that makes handleErrorLogData merge log entries with the same
    // number before resending them.
    handleExecute(customParam, "1");
  }

  /**
   * 1 禁用定时任务
   */
  private void disableTask() {
    // Runs after all processing, even when the batches stopped on an exception, because
    // handleCustomParam catches those internally.
    ScheduleManager scheduleManager =
        (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
    scheduleManager.disableSchedule("457Q3AAI723C");
  }

  /**
   * 1 handle execute
   * 2 customParam 入参
   * 3 type 类型
   */
  public void handleExecute(Map<String, Object> customParam, String type) {
    // The elapsed time is logged in whole seconds, so runs shorter than one second show 0.
    long handleCustomParamStartTime = System.currentTimeMillis();
    LOGGER.warn("handleCustomParamStart->【{}】", customParam);
    handleCustomParam(customParam, type);
    LOGGER.warn("handleCustomParamEnd->{}->【{}】",
        TimeUnit.MILLISECONDS.toSeconds(
            System.currentTimeMillis() - handleCustomParamStartTime), customParam);

    // 1 禁用任务
    disableTask();
  }

  /**
   * 1 处理失败的数据
   *
   * @param type                 类型
   * @param hrpiOperationService hrpiOperationService
   */
  private void handleErrorData(String type, IHRPIOperationService hrpiOperationService) {
    long handleCustomParamStartTime = System.currentTimeMillis();

    LOGGER.info("handleErrorCustomParamStart");
    DynamicObject[] syncLogArr;
    // Log pages hold 5000 rows, while person pages are capped at 3000 by customBatch.
    int batEpCount = 5000;
    long currentMaxPk = 0;
    int failTime = 0;
    try {
      // Each page starts after currentMaxPk, so it relies on getSyncLog returning rows in
      // ascending id order for the last row's id to be the next cursor.
      while ((syncLogArr = HRPIBosUserRepository.getSyncLog(currentMaxPk, batEpCount)) != null
          && syncLogArr.length > 0) {
        handleErrorLogData(hrpiOperationService, syncLogArr, type);
        // A short page means the log is exhausted. failTime only counts pages, so at most 102
        // pages (about 510000 rows) are read per run.
        if (syncLogArr.length < batEpCount || failTime > 100) {
          break;
        }
        currentMaxPk = syncLogArr[syncLogArr.length - 1].getLong("id");
        failTime++;
      }
    } catch (Exception ex) {
      // A failure stops the remaining pages but is only logged, so handleExecute still goes on to
      // disable the task.
      LOGGER.error("handle_log_ex", ex);
    }

    LOGGER.warn("handleErrorCustomParamFinish->{}",
        TimeUnit.MILLISECONDS.toSeconds(
            System.currentTimeMillis() - handleCustomParamStartTime));
  }

  /**
   * 1 处理自定义参数
   * 2 customParam 入参
   * 3 type 类型
   */
  private void handleCustomParam(Map<String, Object> customParam, String type) {
    IHRPIOperationService hrpiOperationService = HRPIOperationServiceImpl.getInstance();
    String value = (String) customParam.get("batchcount");
    // A missing key defaults to "1", which skips the replay. Only an empty value, or a key mapped
    // to null, triggers handleErrorData.
    String refreshall = (String) customParam.getOrDefault("refreshall", "1");
    customBatch(hrpiOperationService, value);
    // The replay always runs after the full person pass, never instead of it.
    if (HRStringUtils.isEmpty(refreshall)) {
      handleErrorData(type, hrpiOperationService);
    }
  }

  /**
   * 1 分批处理自定义的数据
   *
   * @param hrpiOperationService hrpiOperationService
   * @param value                批量数量，最大3000
   */
  private void customBatch(IHRPIOperationService hrpiOperationService, String value) {
    long handleCustomParamStartTime = System.currentTimeMillis();

    // 在职的劳动关系状态
    Map<Object, DynamicObject> onBrdstatus = getOnBrdStatus();

    // 1 全量增量公共分批处理人员信息
    int batEpCount = 3000;
    try {
      // A non-numeric batchcount stops the whole run before any person is read. Values above 3000
      // are capped to 3000, and values below 1 fall back to 3000.
      if (HRStringUtils.isNotEmpty(value)) {
        batEpCount = Integer.parseInt(value);
        if (batEpCount > 3000 || batEpCount <= 0) {
          batEpCount = 3000;
        }
      }
    } catch (Exception exc) {
      LOGGER.error("transformRangeException", exc);
      return;
    }

    // 2 构建过滤条件
    List<QFilter> qFilterList = new ArrayList<>(10);
    // The count covers current person records and only sets the page limit. Pages themselves are
    // read from assignments, not persons.
    qFilterList.add(QFilterUtil.getCurrentQf());

    // 循环次数
    int count = ORM.create().count("SyncPersonToUserTask", "hrpi_person",
        qFilterList.toArray(new QFilter[0]));
    // Integer division. For example, 7000 persons at 3000 per page gives 2, and since the check
    // below is foCount > maxFoCount, at most 3 pages are read. Fewer than 3000 persons gives 0, so
    // only one page is read.
    int maxFoCount = count / batEpCount;

    List<Long> tempPersoinList;
    int foCount = 0;

    // 当前最大人员ID
    long currentMaxPk = 0;
    try {
      // An empty person list still continues while lastEmpPosCount is above zero, because a page
      // of assignments may have no linked person. When the platform switch is off, both are zero
      // and the loop never runs.
      while ((tempPersoinList = queryHandlePerson(currentMaxPk, batEpCount, onBrdstatus)) != null
          && (tempPersoinList.size() > 0 || lastEmpPosCount > 0)) {
        foCount++;

        // 处理自定义数据
        batchHandleCustomData(tempPersoinList, hrpiOperationService);
        // A page shorter than the batch size is taken as the last one. The next page starts after
        // the last assignment read.
        if (lastEmpPosCount < batEpCount || foCount > maxFoCount) {
          break;
        }

        // 获取最大主键
        currentMaxPk = lastEmpPosPk;
      }
    } catch (Exception ex) {
      LOGGER.error("customBatch_ex", ex);
    }

    LOGGER.warn("handleCustomParamFinish->{}",
        TimeUnit.MILLISECONDS.toSeconds(
            System.currentTimeMillis() - handleCustomParamStartTime));
  }

  /**
   * Loads active labor-relation statuses that mark the in-service period. It returns an empty map
   * rather than null when none match.
   */
  public Map<Object, DynamicObject> getOnBrdStatus() {
    QFilter qFilterEnable = new QFilter("enable", "=", "1");
    QFilter qFilter = new QFilter("labrelstatusprd", "=", HRPIValueConstants.LABRELSTATUSPRD_ING);
    QFilter[] qFilters = new QFilter[]{qFilter, qFilterEnable};
    Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus", "id", qFilters);
    if (CollectionUtils.isEmpty(entityCfMap)) {
      return new HashMap<>(16);
    }
    return entityCfMap;
  }

  /**
   * Resets lastEmpPosCount before anything else so a disabled switch reads as an empty page. With
   * the switch on, it sets lastEmpPosPk to the id of the last assignment returned.
   */
  private List<Long> queryHandlePerson(long currentMaxPk, int batEpCount, Map<Object, DynamicObject> onBrdstatus) {
    // The switch is re-read from configuration on every page, so turning it off mid-run stops the
    // loop at the next page.
    boolean posSynPlatParam = getPosSynPlatParam();
    lastEmpPosCount = 0;
    if (!posSynPlatParam) {
      return Lists.newArrayListWithExpectedSize(0);
    }
    List<Long> succPersonList = Lists.newArrayListWithExpectedSize(16);
    // Only assignments whose apositiontype is "1" are read. Paging continues after currentMaxPk in
    // batches of batEpCount.
    QFilter aPositionTypeFilter = new QFilter("apositiontype", "=", "1");
    DynamicObject[] allPosEmpPosDynArr = HRPIEmpposRepository
        .batchQueryAllEmpPos(aPositionTypeFilter,currentMaxPk, batEpCount);
    lastEmpPosCount = allPosEmpPosDynArr.length;
    for (DynamicObject empPosDyn : allPosEmpPosDynArr) {
      lastEmpPosPk = empPosDyn.getLong("id");
      DynamicObject personDyn = empPosDyn.getDynamicObject("person");
      // Assignments without a person still move lastEmpPosPk forward but add nothing. A person
      // with several assignments appears once per assignment.
      if (Objects.nonNull(personDyn)) {
        succPersonList.add(personDyn.getLong("id"));
      }
    }
    return succPersonList;
  }

  private boolean getPosSynPlatParam() {
    HRBaseServiceHelper odciHelper1 = new HRBaseServiceHelper("haos_odcconfigparam");
    QFilter numQFilter = new QFilter("number", "=", "isPositionSyncPlatform");
    // Reads the config row numbered isPositionSyncPlatform. A missing row counts as off, and only
    // the exact value "1" counts as on.
    DynamicObject odcConfigParamDyn = odciHelper1.loadDynamicObject(new QFilter[]{numQFilter});
    if (Objects.isNull(odcConfigParamDyn)) {
      return false;
    }
    String value = odcConfigParamDyn.getString("value");
    return HRStringUtils.equals("1", value);
  }

  /**
   * 1 处理失败的日志数据
   * 2 hrpiOperationService hrpiOperationService
   * 3 syncLogArr syncLogArr
   * 4 type 类型
   */
  private void handleErrorLogData(IHRPIOperationService hrpiOperationService,
      DynamicObject[] syncLogArr, String type) {
    List<Map<String, Object>> userList = new ArrayList<>(10);

    // For any other type, userList stays empty and the service is called with an empty list.
    if ("1".equals(type)) {
      handleRepeatAndSingleData(hrpiOperationService, syncLogArr, userList);
    }

    // 1 处理平台中心的数据
    pageExecuteUserInfoData(hrpiOperationService, userList, "1");
  }

  /**
   * 1 处理同一个编号多条数据同不同步的人员信息
   */
  private void handleRepeatAndSingleData(IHRPIOperationService hrpiOperationService,
      DynamicObject[] syncLogArr, List<Map<String, Object>> userList) {
    List<Map<String, Object>> repUserList = new ArrayList<>(10);

    // numberRep collects every non-empty number seen. numberDup collects the numbers seen a second
    // time, so empty numbers never count as duplicates.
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
      // Each log row's param JSON becomes the payload map. The log row's id is added so
      // updateErrorLog can find the row again.
      Map<String, Object> userMap = (Map<String, Object>) SerializationUtils.fromJsonString(param, Map.class);
      userMap.put("id", dy.getLong("id"));
      // For example, numbers A, A, B put both A rows in repUserList with their createtime, and the
      // B row in userList for the normal resend.
      if (numberDup.contains(number)) {
        userMap.put("createtime", dy.get("createtime"));
        repUserList.add(userMap);
      } else {
        userList.add(userMap);
      }
    }
    // With no duplicates, there is nothing to merge and the normal path handles everything.
    if (repUserList.size() == 0) {
      return;
    }
    DynamicObjectCollection updateDys = new DynamicObjectCollection();
    List<Map<String, Object>> successIds = sortErrorLogHandleData(hrpiOperationService, repUserList, updateDys);
    // 2 更新结果
    if (successIds.size() > 0) {
      // updateErrorLog also saves updateDys. Otherwise, any status changes made during merging are
      // saved on their own.
      updateErrorLog(successIds, repUserList, updateDys, "1");
    } else {
      if (updateDys.size() > 0) {
        HRPIBosUserRepository.saveSyncLog(updateDys);
      }
    }
  }

  /**
   * 1 对一个编号同步过多次的数据进行排序
   *
   * @param repUserList 相同编号的记录
   * @param updateDys   需要更新的记录
   */
  private List<Map<String, Object>> sortErrorLogHandleData(IHRPIOperationService hrpiOperationService,
      List<Map<String, Object>> repUserList, DynamicObjectCollection updateDys) {
    // 1 平台中心新增返回的成功的数据
    List<Map<String, Object>> successIds = new ArrayList<>(10);

    // Gathers every log row matching these names and numbers, not only the rows in this page, so
    // older history for the same person is merged too.
    List<String> numbers = repUserList.stream().map(tempMap -> (String) tempMap.get("number"))
        .collect(Collectors.toList());
    List<String> names = repUserList.stream().map(tempMap -> (String) tempMap.get("name"))
        .collect(Collectors.toList());
    DynamicObject[] syncLogArr = HRPIBosUserRepository.getSyncLogByFilter(names, numbers);

    // 1 尽量离职的存活下来
    Map<String, DynamicObject> quitMap = new HashMap<>(16);
    List<Map<String, Object>> quitList = new ArrayList<>(10);
    for (DynamicObject dy : syncLogArr) {
      String name = dy.getString("name");
      String number = dy.getString("number");
      String param = dy.getString("param");
      // The key is number + name, plus personid only when the JSON parsed it as a Long. Rows whose
      // personid arrives as another numeric type get a shorter key and are grouped separately.
      StringBuilder key = new StringBuilder();
      key.append(number);
      key.append(name);
      long personId = 0L;
      Map<String, Object> userMap = (Map<String, Object>) SerializationUtils.fromJsonString(param, Map.class);
      if (userMap.containsKey("personid") && userMap.get("personid") instanceof Long) {
        personId = (long) userMap.get("personid");
        key.append(personId);
      }
      String syncType = dy.getString("synctype");
      // An unsynced quit row wins over everything else for its key. A quit sync is queued for it,
      // and every row with that key is marked done below.
      if ("quit".equals(syncType) && "0".equals(dy.getString("status"))) {
        handleSingle(quitList, name, number, syncType, "0", personId);
        quitMap.put(key.toString(), dy);
      }
    }

    // 2 按照创建时间对同步前的数据进行排序
    Map<String, DynamicObject> updateMap = new HashMap<>(16);
    List<DynamicObject> sortCollection = Arrays.stream(syncLogArr)
        .sorted(Comparator.comparing(dy1 -> dy1.getDate("createtime")))
        .collect(Collectors.toList());
    Set<String> quitSet = quitMap.keySet();
    // 2.1 存在离职数据或者当前数据存在后面加工的数据
    Set<String> maxSet = new HashSet<>(16);
    Set<String> flippedSet = new HashSet<>(16);
    List<Map<String, Object>> list = new ArrayList<>(10);
    // Rows are walked from newest to oldest createtime. The newest row per key is kept in
    // updateMap, and later passes compare older rows against it.
    for (int i = sortCollection.size() - 1; i >= 0; i--) {
      DynamicObject dy = sortCollection.get(i);
      String number = dy.getString("number");
      String name = dy.getString("name");
      StringBuilder key = new StringBuilder();
      key.append(number);
      key.append(name);
      String param = dy.getString("param");
      Map<String, Object> userMap = (Map<String, Object>) SerializationUtils.fromJsonString(param, Map.class);
      long personId = 0L;
      if (userMap.containsKey("personid") && userMap.get("personid") instanceof Long) {
        personId = (long) userMap.get("personid");
        key.append(personId);
      }
      String syncType = dy.getString("synctype");
      if (quitSet.contains(key.toString())) {
        dy.set("status", "1");
        dy.set("modifytime", new Date());
        updateDys.add(dy);
        continue;
      }
      // From the third row of a key onward, rows are simply marked done, because the second row
      // already decided what to resend.
      if (maxSet.contains(key.toString())) {
        dy.set("status", "1");
        dy.set("modifytime", new Date());
        updateDys.add(dy);
        continue;
      }
      // 2.2 保留所有数据中非成功的数据
      DynamicObject tmpDy = updateMap.get(key.toString());
      if (tmpDy != null) {
        // If the newest row was already done before this run, this older row is marked done and
        // resent with its own synctype. If the newest row was pending (flipped here), the newest
        // synctype is resent instead. For example, newest "update" pending plus older "add" done
        // resends "update".
        if ("1".equals(tmpDy.getString("status")) && !flippedSet.contains(key.toString())) {
          dy.set("status", "1");
          dy.set("modifytime", new Date());
          updateDys.add(dy);
          handleSingle(list, name, number, syncType, "0", personId);
        } else {
          handleSingle(list, name, number, tmpDy.getString("synctype"), "0", personId);
        }
        // This marks the key as settled, so the step above runs at most once per key.
        maxSet.add(key.toString());
      } else {
        updateMap.put(key.toString(), dy);
        // A pending newest row is flipped to done in advance and remembered in flippedSet. That
        // lets the next older row tell an earlier success from this flip.
        if ("0".equals(dy.getString("status"))) {
          dy.set("status", "1");
          dy.set("modifytime", new Date());
          updateDys.add(dy);
          flippedSet.add(key.toString());
        }
      }
    }
    if (list.size() > 0) {
      // Merged and quit entries go out as two separate service calls. The matched log payloads
      // count as successes only when the service reports success.
      Map<String, Object> retMap = hrpiOperationService.diffTypeSyncPersonToSysUer(list, "2");
      if ((boolean) retMap.get("success")) {
        successIds.addAll(SyncPersonToUserTask.matchLogs(repUserList, list));
      }
      LOGGER.info("handleSameNumber:【{}】", retMap);
    }
    if (quitList.size() > 0) {
      Map<String, Object> quitRetMap = hrpiOperationService.diffTypeSyncPersonToSysUer(quitList, "2");
      if ((boolean) quitRetMap.get("success")) {
        successIds.addAll(SyncPersonToUserTask.matchLogs(repUserList, quitList));
      }
      LOGGER.info("handleSameQuitNumber:【{}】", quitRetMap);
    }
    return successIds;
  }

  /**
   * 1 处理自定义数据
   * 2 tempPersoinList 处理的人员
   * 3 hrpiOperationService hrpiOperationService
   */
  private void batchHandleCustomData(List<Long> tempPersoinList, IHRPIOperationService hrpiOperationService) {
    List<Map<String, Object>> userList = new ArrayList<>(10);
    for (Long personId : tempPersoinList) {
      // Each person becomes an "update" entry carrying only personid, because handleSingle leaves
      // name and number null for type "0".
      handleSingle(userList, null, null, "update", "0", personId);
    }

    if (userList.size() <= 0) {
      LOGGER.info("batchHandleCustomDataEmpty");
      return;
    }

    // 2 同步用户信息到平台中心
    pageExecuteUserInfoData(hrpiOperationService, userList, "0");
  }

  /**
   * 1 分页执行员工数据
   * 2 userList userList
   * 3 addCont 数据来源类型
   */
  private void pageExecuteUserInfoData(IHRPIOperationService hrpiOperationService,
      List<Map<String, Object>> userList, String addCont) {
    LOGGER.info("batchHandleCustomData:{}", addCont);
    List<Map<String, Object>> successIds = new ArrayList<>(userList.size());
    // Mode "1" is used for the person pass (addCont "0") and mode "2" for the log replay (addCont
    // "1").
    Map<String, Object> retMap =
        hrpiOperationService.diffTypeSyncPersonToSysUer(userList, "0".equals(addCont) ? "1" : "2");
    // Successes are collected only for the log replay. For the person pass, successIds stays
    // empty, so every log row matched in updateErrorLog is set to status 0.
    if ("1".equals(addCont)) {
      if (!(boolean) retMap.get("success")) {
        // On failure, the service's data map is keyed by number. Every payload whose number is not
        // a key counts as a success.
        Map<String, String> errorData = (Map<String, String>) retMap.get("data");
        if (errorData != null && errorData.size() > 0) {
          Set<String> errorNumber = errorData.keySet();
          List<Map<String, Object>> collect =
              userList.stream().filter(tmp -> !errorNumber.contains(tmp.get("number")))
                  .collect(Collectors.toList());
          successIds.addAll(collect);
        }
      } else {
        successIds.addAll(userList);
      }
    }
    // 2 修改日志中心状态
    updateErrorLog(successIds, userList, null, addCont);
  }

  /**
   * 1 更新同步中的数据
   * 2 successIdList 成功的数据id
   * 3 userList 全部数据
   * 4 updateDys 需要额外更新的数据
   */
  private void updateErrorLog(List<Map<String, Object>> successIdList,
      List<Map<String, Object>> userList, DynamicObjectCollection updateDys, String addCont) {
    // Rows are found again through the "id" put into each payload map. Success is decided per row
    // id, not per number.
    List<Long> allPkIds = userList.stream().map(dy1 -> (Long) dy1.get("id"))
        .collect(Collectors.toList());
    Set<Long> successIds = successIdList.stream().map(dy1 -> (Long) dy1.get("id"))
        .collect(Collectors.toSet());
    DynamicObject[] syncLogByIds = HRPIBosUserRepository.getSyncLogByIds(allPkIds);
    if (syncLogByIds != null && syncLogByIds.length > 0) {
      DynamicObjectCollection dys = new DynamicObjectCollection();
      for (DynamicObject dy : syncLogByIds) {
        int tryTime = dy.getInt("trytime");
        // The modifier is the current user. If there is no user (id 0), it falls back to id 1.
        long accountId = RequestContext.get().getCurrUserId();
        long admin = 1L;
        if (accountId != 0L) {
          admin = accountId;
        }
        dy.set("modifier", admin);
        dy.set("modifytime", new Date());
        // trytime is increased on every pass, whether the row succeeded or not.
        tryTime++;
        dy.set("trytime", tryTime);
        if (successIds.contains(dy.getLong("id"))) {
          dy.set("status", "1");
        } else {
          dy.set("status", "0");
        }
        dys.add(dy);
      }
      // Extra rows from merging are saved in the same call. If no log rows were found by id, they
      // are not saved here at all.
      if (updateDys != null) {
        dys.addAll(updateDys);
      }
      HRPIBosUserRepository.saveSyncLog(dys);
    }
    LOGGER.info("updateErrorLogFinish->{}", addCont);
  }

  /**
   * 1 记录处理的单此数据
   */
  private void handleSingle(List<Map<String, Object>> userList, String name, String number,
      String syncType, String type, long personId) {
    Map<String, Object> temp = new HashMap<>(16);
    // Type "1" leaves out personid. Type "0", which every caller here uses, includes it. Any other
    // type produces only synctype.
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
