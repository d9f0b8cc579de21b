/*
 * Removes a trailing "-R<digits>" suffix from employee numbers on employee, employment relation,
 * person and personnel file records, then tells other services about the change. execute runs
 * executeUpgrade and then disables a fixed schedule. Inside one required transaction,
 * executeUpgrade picks employees from the "empNumber" parameter and groups their current versions
 * by mid to choose which to change. It rewrites the number fields through findAndReplaceEmpNumber,
 * which also fills oldNumVsNewNumMap, then saves them, calls DepempUpgradeService and the user
 * sync, and stores an in-progress call-result record. After commit, every configured adapter
 * interface gets the old/new number pairs, and the record is marked success only if all of them
 * report success.
 */
package kd.hrmp.hrpi.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPICallInfResultRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmpEntrelRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIManFileRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPINumberReuseInfRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;
import kd.hrmp.hrpi.common.HRPIValueConstants;

public class EmpNumberReUseUpgradeTask extends AbstractTask {
	private static final Log LOG = LogFactory.getLog(EmpNumberReUseUpgradeTask.class);
	// 基础服务
	public final HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");
    public final HRBaseServiceHelper empentrelServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");
	protected final HRBaseServiceHelper personServiceHelper = new HRBaseServiceHelper("hrpi_person");
	protected final HRBaseServiceHelper eramanFileServiceHelper = new HRBaseServiceHelper("hspm_ermanfile");

	/**
	 * Values written to the call-result "operationresult" field: in progress while the record is
	 * saved inside the transaction, then replaced by success or fail after the adapter calls.
	 */
	String OPERATIONRESULT_FAIL = "0";  // 失败
	String OPERATIONRESULT_SUCCESS = "1";  // 成功
	String OPERATIONRESULT_IN_PROGRESS = "2"; // 进行中

	/**
	 * Pattern.matches needs the whole string to match, so "E001-R2" matches while "E001-R" and
	 * "E001-RX" do not.
	 */
	private static final String NUMBER_MATCH_PATTERN = ".*-R\\d+$";
	// 工号中的R标识
	private static final String UNDERLINE_R = "-R";

	// 描述1：更新所有
	private static final String UPDATE_ALL="1";

	// 记录员工的【旧工号-新工号】映射，用于组装适配接口的入参
	private Map<String, String> oldNumVsNewNumMap = Maps.newLinkedHashMapWithExpectedSize(16);
	// 基础数据服务，接口记录结果
	private HRBaseServiceHelper callInfResultServiceHelper = new HRBaseServiceHelper("hrpi_callinfresult");

	// <适配接口的业务实体编号, 对应实体中包含【员工编号】的所有字段集合>
	private Map<String, List<String>> entityVsNumberFieldListMap = Maps.newHashMapWithExpectedSize(4);
	{
		// Keys must equal the names returned by getDataEntityType().getName(), because
		// executeUpgrade looks up each loaded object's field list by that name.
		entityVsNumberFieldListMap.put("hrpi_employee", Collections.singletonList("empnumber"));
		entityVsNumberFieldListMap.put("hrpi_empentrel", Arrays.asList("empnumber", "oldempnumber"));
		entityVsNumberFieldListMap.put("hrpi_person", Collections.singletonList("number"));
		// 人事档案
		entityVsNumberFieldListMap.put("hspm_ermanfile", Collections.singletonList("number"));
	}


	/**
	 * disableTask runs after executeUpgrade returns normally, including its early returns when
	 * nothing needs changing; an exception skips it and leaves the schedule enabled.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		// 执行工号升级
		executeUpgrade(paramMap);
		// 执行完成后，停用后台服务
		disableTask();
	}

	/**
	 * 保存记录此次更新结果（成功/失败）
	 * @param curId 当前流水ID
	 * @param interfaceDynArr 所有的接口
	 * @param infParamMap 所有接口调用的入参
	 */
	private void assembleCallInfResultDynAndSave(Long curId, DynamicObject[] interfaceDynArr,
												 Map<String, Object> infParamMap) {
		// The id is the curId generated before the transaction, so the post-commit step can reload
		// this same record by id.
		DynamicObject callInfResultDyn = callInfResultServiceHelper.generateEmptyDynamicObject();
		Date curDate = new Date();
		callInfResultDyn.set("id", curId);
		callInfResultDyn.set("createtime", curDate);
		callInfResultDyn.set("creator", RequestContext.get().getCurrUserId());
		callInfResultDyn.set("latestoperatetime", curDate);
		callInfResultDyn.set("operationresult", OPERATIONRESULT_IN_PROGRESS); // 【执行中】
		callInfResultDyn.set("retrycount", "0");
		setInfList(callInfResultDyn, interfaceDynArr);
		callInfResultDyn.set("infparam", SerializationUtils.toJsonString(infParamMap));
		callInfResultServiceHelper.save(new DynamicObject[] {callInfResultDyn});
	}

	/**
	 * 设置接口列表，用于待接口运行结束后，可直接观察运行结果
	 */
	private void setInfList(DynamicObject callInfResultDyn, DynamicObject[] interfaceDynArr) {
		// One entry row per interface, pointing at the interface record through fbasedataid, so
		// the record shows which interfaces this run called.
		DynamicObjectCollection infListCol = callInfResultDyn.getDynamicObjectCollection("inflist");
		DynamicObjectType entryType = infListCol.getDynamicObjectType();
		for (DynamicObject interfaceDyn : interfaceDynArr) {
			DynamicObject row = new DynamicObject(entryType);
			row.set("fbasedataid", interfaceDyn);
			infListCol.add(row);
		}
	}

	private void disableTask() {
		// Turns off the schedule with this fixed id through the platform ScheduleManager.
		ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
		scheduleManager.disableSchedule("3RA9EIV65GHK");
	}

	/**
	 * 在事务内去除工号中的R标识并记录接口调用，事务结束后依次调用适配接口
	 * @param paramMap 方法入参
	 */
	private void executeUpgrade(Map<String, Object> paramMap) {
		Map<String, Object> infParamMap = Maps.newHashMapWithExpectedSize(16);
		// Generated before the transaction so the id is still known after commit, when the result
		// record is reloaded and updated.
		Long curId = ORM.create().genLongIds("hrpi_callinfresult", 1)[0];
		DynamicObject[] interfaceDynArr;
		// Any exception inside marks the transaction for rollback and is rethrown, so no number
		// change or result record is kept and no adapter interface is called.
		try (TXHandle required = TX.required()) {
			try {
				List<Long> inEmployeeIdList = getNeedUpdateEmployeeBoId(paramMap);
				// An empty selection returns before any save, so no result record is written and
				// no adapter is called.
				if (CollectionUtils.isEmpty(inEmployeeIdList)) {
					LOG.info("EmpNumberReUseUpgradeTask:there are no employeeBoId need to update;");
					return;
				}
				// Only current versions are loaded here; the mid grouping and labour-status checks
				// in findEmployeeIdAndPersonIdList rely on these fields.
				DynamicObject[] employeeDynArr = HRPIEmployeeRepository.listEmployeeIdsCurVersion(inEmployeeIdList, "id, mid, person, laborrelstatus, empnumber");
				List<Long> employeeIdList = Lists.newArrayListWithExpectedSize(employeeDynArr.length);
				List<Long> employeeIdListForBusinessNum = Lists.newArrayListWithExpectedSize(employeeDynArr.length);
				List<Long> personIdList = Lists.newArrayListWithExpectedSize(employeeDynArr.length);
				// The three empty lists are filled as out-parameters; ids from the multi-employee
				// and single-employee passes come from disjoint mid groups, so the two passes add
				// no id twice.
				findEmployeeIdAndPersonIdList(employeeDynArr, employeeIdList, employeeIdListForBusinessNum, personIdList);
				LOG.info("EmpNumberReUseUpgradeTask.employeeIdList:{}", employeeIdList);
				if (CollectionUtils.isEmpty(employeeIdList)) {
					return;
				}
				// 需去掉【-R】后缀的 员工主数据对象集合，需保存到库
				List<DynamicObject> employeeDynList = Lists.newArrayListWithExpectedSize(16);
				List<DynamicObject> empentrelDynList = Lists.newArrayListWithExpectedSize(16);
				// 需去掉【-R】后缀的 人员管理信息对象集合，需保存到库
				List<DynamicObject> personDynList = Lists.newArrayListWithExpectedSize(16);
				// 需去掉【-R】后缀的 人事档案对象集合，需保存到库
				List<DynamicObject> ermanFileDynList = Lists.newArrayListWithExpectedSize(16);
				// 查出所有版本的员工信息
				DynamicObject[] allEmployeeDynArr = HRPIEmployeeRepository.queryEmployeeByIds(employeeIdList, "id, empnumber");
				// Loads every version of the chosen employees, so historical versions also lose
				// the suffix; only this loop passes true, so the old/new map is built from
				// employee numbers alone.
				for (DynamicObject employeeDyn : allEmployeeDynArr) {
					// 此处employeeDyn一定是员工实体
					String entityName = employeeDyn.getDataEntityType().getName();
					findAndReplaceEmpNumber(employeeDyn, entityVsNumberFieldListMap.get(entityName), employeeDynList, true);
				}
				DynamicObject[] empEntrelDynArr = HRPIEmpEntrelRepository.getInstance().listDynByEmployeeId(employeeIdList);
				for (DynamicObject empEntrelDyn : empEntrelDynArr) {
					// 此处empEntrelDyn一定是员工任职实体
					String entityName = empEntrelDyn.getDataEntityType().getName();
					// Employment relations are checked on both empnumber and oldempnumber, and are
					// saved once even if both fields change.
					findAndReplaceEmpNumber(empEntrelDyn, entityVsNumberFieldListMap.get(entityName), empentrelDynList, false);
				}
				DynamicObject[] personDynArr = HRPIPersonRepository.listPersons(personIdList, "id, number");
				for (DynamicObject personDyn : personDynArr) {
					// 此处personDyn一定是人员管理信息实体
					String entityName = personDyn.getDataEntityType().getName();
					findAndReplaceEmpNumber(personDyn, entityVsNumberFieldListMap.get(entityName), personDynList, false);
				}
				DynamicObject[] manFileDynArr = HRPIManFileRepository.getFileByEmpId(employeeIdList, "id, number");
				for (DynamicObject manFileDyn : manFileDynArr) {
					// 此处manFileDyn一定是人事档案实体
					String entityName = manFileDyn.getDataEntityType().getName();
					findAndReplaceEmpNumber(manFileDyn, entityVsNumberFieldListMap.get(entityName), ermanFileDynList, false);
				}
				// 保存
				employeeServiceHelper.save(employeeDynList.toArray(new DynamicObject[0]));
				empentrelServiceHelper.save(empentrelDynList.toArray(new DynamicObject[0]));
				personServiceHelper.save(personDynList.toArray(new DynamicObject[0]));
			    eramanFileServiceHelper.save(ermanFileDynList.toArray(new DynamicObject[0]));
				// 更新业务侧的员工工号
				try{
					LOG.info("EmpNumberReUseUpgradeTask.employeeIdListForBusinessNum:{}", employeeIdListForBusinessNum);
					// The HashSet removes duplicate ids before the employees are loaded for the
					// business number update.
					DynamicObject[] employeeDynArrForInterface= HRPIEmployeeRepository.listEmployeeIds(new HashSet<>(employeeIdListForBusinessNum));
					DepempUpgradeService depempUpgradeService = new DepempUpgradeService();
					depempUpgradeService.doUpdateNumber(employeeDynArrForInterface, "updateAll", true);
				} catch (Exception ex) {
					LOG.error("depempUpgradeService error!");
					// Rethrowing sends the error to the outer catch, which rolls back the number
					// changes saved above.
					throw ex;
				}

				// 发送给授权中心 停用或者启用关联的用户
				LOG.info("EmpNumberReUseUpgradeTask.personIdList:{}", personIdList);
				// Only persons of employees whose number carried the suffix and whose labour
				// relation status has ended are sent.
				sendChangeInfoSyncToSysUser(personIdList);
				// 【适配接口1】将需要适配的接口查询出来
				interfaceDynArr = HRPINumberReuseInfRepository.getInstance().listAllInfInfo();
				// 【适配接口2】将需要适配的接口入参准备好
				infParamMap = assembleInfParamMap();
				// 保存记录此次更新结果（成功/失败）
				assembleCallInfResultDynAndSave(curId, interfaceDynArr, infParamMap);
			} catch (Exception ex) {
				required.markRollback();
				LOG.error(ex);
				throw ex;
			}
		}
		// 【适配接口3】调用接口
		DynamicObject curResultDyn = HRPICallInfResultRepository.getInstance().loadById(curId);
		Map<Long, Boolean> idVsFlagMap = Maps.newHashMapWithExpectedSize(interfaceDynArr.length);
		Boolean successFlag = Boolean.TRUE;
		// Each interface is called even if an earlier one failed; an exception is logged and
		// leaves curFlag FALSE for that interface.
		for (DynamicObject interfaceDyn : interfaceDynArr) {
			long infId = interfaceDyn.getLong("id");
			String cloudId = interfaceDyn.getString("cloudid");
			String appId = interfaceDyn.getString("appid");
			String serviceName = interfaceDyn.getString("servicename");
			String methodName = interfaceDyn.getString("methodname");
			Boolean curFlag = Boolean.FALSE;
			try {
				Map<String, Object> resultList = invokeService(infParamMap, cloudId, appId, serviceName, methodName);
				// A missing or null "success" value leaves curFlag null, which the next line
				// counts as a failure.
				curFlag = (Boolean) resultList.get("success");
			} catch (Exception e) {
				LOG.error(e);
				LOG.error("EmpNumberReUseUpgradeTask.callinf.error.cloudId:{}, appId:{}, serviceName:{}", cloudId, appId, serviceName);
			}
			// successFlag turns false as soon as any interface does not return TRUE; with no
			// interfaces configured it stays TRUE and the record is marked success.
			successFlag &= Boolean.TRUE.equals(curFlag);
			idVsFlagMap.put(infId, curFlag);
		}
		// 最终的结果是所有接口的结果逻辑&所得出的
		curResultDyn.set("operationresult", successFlag ? OPERATIONRESULT_SUCCESS : OPERATIONRESULT_FAIL);
		callInfResultServiceHelper.save(new DynamicObject[] {curResultDyn});
		// Logs the per-interface outcome map keyed by interface id, where null means no success
		// value was returned.
		LOG.error("EmpNumberReUseUpgradeTask.callinf.finally:{}", idVsFlagMap);
	}

	/**
	 * 调用用户传输的接口（接口非此类实现，在本类无法找到调用处）
	 * @param infParamMap 接口入参
	 * @param cloudId 接口所在的云
	 * @param appId 接口所在的app
	 * @param serviceName service名称
	 * @param methodName method名称
	 * @return 接口的返回结果，格式必须是Map<String, Object> 且必须包含key为'success'、值为Boolean的元素
	 */
	private Map<String, Object> invokeService(Map<String, Object> infParamMap, String cloudId, String appId, String serviceName, String methodName) {
		// The whole parameter map is passed as the single argument, and the return value is cast
		// to a map that must hold a "success" Boolean.
		return (Map<String, Object>) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{ infParamMap });
	}

	/**
	 * 组装调用接口的参数，待调用接口结束后，可直接观察到
	 * @return 封装提供给第三方业务调用的参数
	 */
	private Map<String, Object> assembleInfParamMap() {
		// For a map entry "E001-R2" to "E001" the result is
		// {"data":[{"oriNumber":"E001-R2","newNumber":"E001"}]}, and entries keep the order in
		// which the linked map received them.
		Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(1);
		List<Map<String, String>> msgList = Lists.newArrayListWithExpectedSize(oldNumVsNewNumMap.size());
		Set<Map.Entry<String, String>> entries = oldNumVsNewNumMap.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			String oriNumber = entry.getKey(), newNumber = entry.getValue();
			Map<String, String> map =  Maps.newHashMapWithExpectedSize(2);
			map.put("oriNumber", oriNumber);
			map.put("newNumber", newNumber);
			msgList.add(map);
		}
		paramMap.put("data", msgList);
		return paramMap;
	}

	/**
	 * 根据入参中的员工工号，获取需要更新的BO ID列表
	 * @param paramMap 需要修复的员工编号（可为工号）
	 * @return 需要更新的员工BO ID列表
	 */
	private List<Long> getNeedUpdateEmployeeBoId(Map<String, Object> paramMap) {
		List<Long> inEmployeeIdList = Lists.newArrayListWithExpectedSize(16);
		// 当入参为 ALL 时查询全部当前员工信息
		if (Objects.nonNull(paramMap.get("empNumber"))) {
			String empNumberInParam = String.valueOf(paramMap.get("empNumber"));
			// "ALL" takes every current employee with no suffix filtering here; the later steps
			// decide which numbers change.
			if (HRStringUtils.equals(empNumberInParam, "ALL")) {
				DynamicObject[] allCurEmployees = HRPIEmployeeRepository.listAllCurEmployees();
				inEmployeeIdList = Arrays.stream(allCurEmployees).map(employee -> employee.getLong("id")).collect(Collectors.toList());
			} else {
				// 将入参的工号信息增加到inEmpNumberList集合中
				List<String> inEmpNumberList = Arrays.stream(empNumberInParam.split(",")).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
				// 含R标准：当lastIndexOf("-R")==-1，或者包含在inEmpNumberList中
				Predicate<DynamicObject> flag = dyn -> dyn.getString("empnumber").lastIndexOf(UNDERLINE_R) == -1 || inEmpNumberList.contains(dyn.getString("empnumber").substring(0, dyn.getString("empnumber").lastIndexOf(UNDERLINE_R)));
				DynamicObject[] employeesByLikeNumbers = HRPIEmployeeRepository.listEmployeesByLikeNumbers("id,empnumber", inEmpNumberList);
				// Empty numbers are filtered out before the suffix predicate runs, so that
				// predicate always reads a non-empty empnumber.
				inEmployeeIdList = Arrays.stream(employeesByLikeNumbers)
						.filter(dyn -> HRStringUtils.isNotEmpty(dyn.getString("empnumber"))).filter(flag)
						.map(employee -> employee.getLong("id")).collect(Collectors.toList());
			}
		}
		return inEmployeeIdList;
	}

	/**
	 * Groups current employees by mid, then fills the three lists from groups with several
	 * employees and from groups with one.
	 */
	private void findEmployeeIdAndPersonIdList(DynamicObject[] employeeDynArr, List<Long> allEmployeeIdList,
											  List<Long> employeeIdListForBusinessNum, List<Long> allPersonIdList) {
		// 将所有员工，根据mid分组
		Map<Long, List<DynamicObject>> midVsDynListMap = Arrays.stream(employeeDynArr).collect(Collectors.groupingBy(dyn -> dyn.getLong("mid")));
		// 1.筛选出同一mid下存在多个员工的情形
		// 2.其中工号带R标识且劳动关系状态为【结束】的，需同步人员并调用业务接口
		getReUseIdList(midVsDynListMap, allEmployeeIdList, employeeIdListForBusinessNum, allPersonIdList);
		// 3.筛选出同一mid下仅有一个员工、劳动关系状态为【结束】且工号存在R标识的员工，去掉R
		getReplaceIdList(midVsDynListMap, allEmployeeIdList, employeeIdListForBusinessNum, allPersonIdList);
	}

	/**
	 * 处理同一mid下仅有一个员工、劳动关系状态为结束且工号存在R标识的情形
	 * @param midVsDynListMap midID-员工集合的映射
	 * @return 始终为空的列表
	 */
	private List<Long> getReplaceIdList(Map<Long, List<DynamicObject>> midVsDynListMap, List<Long> employeeIdList, List<Long> employeeIdListForBusinessNum, List<Long> personIdList) {
		// Keeps mid groups with exactly one employee whose labour relation status period id equals
		// the end constant; the suffix check follows per employee.
		List<Map.Entry<Long, List<DynamicObject>>> singleEntryList = midVsDynListMap.entrySet().stream()
				.filter(entry -> entry.getValue().size() == 1)
				.filter(entry -> HRPIValueConstants.LABRELSTATUSPRD_END == entry.getValue().get(0).getLong("laborrelstatus.labrelstatusprd.id"))
				.collect(Collectors.toList());
		List<Long> numberReplaceEmployeeIdList = Lists.newArrayListWithExpectedSize(16);
		for (Map.Entry<Long, List<DynamicObject>> midVsEmployeeDynListEntry : singleEntryList) {
			DynamicObject employeeDyn = midVsEmployeeDynListEntry.getValue().get(0);
			// The same employee id goes into the update list and the business-number list, and its
			// person id goes to the user sync.
			if (matchSuffixR(employeeDyn.getString("empnumber"))) {
				// 员工编码中存在-R，需要把当前员工编码去除-R存到数据库中
				employeeIdList.add(employeeDyn.getLong("id"));
				// 封装需要同步给授权中心的人员id
				personIdList.add(employeeDyn.getLong("person.id"));
				// 封装 需要调用二开接口的员工id
				employeeIdListForBusinessNum.add(employeeDyn.getLong("id"));
			}
		}
		return numberReplaceEmployeeIdList;
	}

	/**
	 * 处理同一mid下存在多个员工的情形
	 * @param midVsDynListMap midID-员工集合的映射
	 */
	private void getReUseIdList(Map<Long, List<DynamicObject>> midVsDynListMap, List<Long> employeeIdList, List<Long> employeeIdListForBusinessNum, List<Long> personIdList) {
		// Only mid groups with more than one current employee are handled here.
		List<Map.Entry<Long, List<DynamicObject>>> reUseEntryList = midVsDynListMap.entrySet().stream()
				.filter(entry -> entry.getValue().size() > 1).collect(Collectors.toList());
		List<DynamicObject> matchList;
		for (Map.Entry<Long, List<DynamicObject>> midVsEmployeeDynListEntry : reUseEntryList) {
			List<DynamicObject> employeeDynList = midVsEmployeeDynListEntry.getValue();
			// 过滤-R标识工号数量
			matchList = employeeDynList.stream().filter(dyn -> matchSuffixR(dyn.getString("empnumber"))).collect(Collectors.toList());
			// 如果不存在带后缀R的工号信息，跳过
			if (matchList.size() == 0) {
				// A group with no suffixed number is skipped entirely, so none of its employees is
				// updated.
				continue;
			}
			// Every employee of a qualifying group is added for update, even those without the
			// suffix; later, findAndReplaceEmpNumber changes only fields that match the pattern.
			for (DynamicObject employeeDyn : employeeDynList) {
				employeeIdList.add(employeeDyn.getLong("id"));

				// 如果员工存在带后缀R标识的情形，且劳动关系状态为“结束”的需同步给授权中心
				String empNumber = employeeDyn.getString("empnumber");
				if (!matchSuffixR(empNumber)) {
					continue;
				}
				// Person sync and the business number update are limited to suffixed employees
				// whose labour relation status has ended.
				if (HRPIValueConstants.LABRELSTATUSPRD_END == employeeDyn.getLong("laborrelstatus.labrelstatusprd.id")) {
					// 封装需要同步给授权中心的personid
					personIdList.add(employeeDyn.getLong("person.id"));
					// 封装需要调用二开接口的员工id
					employeeIdListForBusinessNum.add(employeeDyn.getLong("id"));
				}
			}
		}
	}

	/**
	 * 检查并替换"-R\d+$"格式的字段值,符合条件则去除"-Rxxx"后缀
	 * @param dyn 待处理的数据对象
	 * @param fieldList 包含工号字段的列表
	 * @param isPutMapFlag 是否记录【旧工号-新工号】映射
	 */
	private void findAndReplaceEmpNumber(DynamicObject dyn, List<String> fieldList, List<DynamicObject> toSaveDynList, boolean isPutMapFlag) {
		// The flag makes each object join the save list at most once, however many of its fields
		// changed.
		boolean needToSave = false;
		for (String field : fieldList) {
			String number = dyn.getString(field);
			if (matchSuffixR(number)) {
				// 找到带-Rxxx的的工号信息，说明员工信息需要更新
				needToSave = true;
				String newNumber = removeR(number);
				dyn.set(field, newNumber);
				if (isPutMapFlag) {
					// Keyed by the old number, so a number seen again on another version writes
					// the same pair again instead of adding a new one.
					oldNumVsNewNumMap.put(number, newNumber);
				}
			}
		}
		if (needToSave) {
			toSaveDynList.add(dyn);
		}
	}

	private boolean matchSuffixR(String empNumber) {
		// The whole string must match, so the suffix has to end the number.
		return Pattern.matches(NUMBER_MATCH_PATTERN, empNumber);
	}

	/**
	 * 去除最后一个-R及其后的内容
	 */
	private String removeR(String number) {
		// Cuts at the last "-R": "E001-R2" becomes "E001", and "A-RB-R3" becomes "A-RB"; callers
		// check the pattern first, so "-R" is always present.
		return number.substring(0, number.lastIndexOf(UNDERLINE_R));
	}

	/**
	 * 向系统平台发送变更有关信息
	 * 给授权中心的 更新启用用户
	 *
	 * @param personId 人员ID集合
	 */
	public void sendChangeInfoSyncToSysUser(List<Long> personId) {
		LOG.info("sendChangeInfoSyncToSysUserStart");
		// Reloads number and name for the given person ids, because the sync payload needs them.
		QFilter qFilter = new QFilter("id","in", personId);
		DynamicObject[] baseInfo = getBaseInfoList("hrpi_person", new QFilter[]{qFilter}, "id" +
				", number,name");
		// With no persons found, the sync service is not called.
		if (baseInfo != null && baseInfo.length > 0) {
			List<Map<String, Object>> userList = new ArrayList(10);
			for (DynamicObject dy : baseInfo) {
				Map<String, Object> temp = new HashMap<>(16);
				temp.put("number", dy.getString("number"));
				temp.put("name", dy.getString("name"));
				temp.put("personid", dy.getLong("id"));
				// Each person is sent with synctype "disableupdate"; the outcome returned by
				// syncPersonToSysUer is only logged, not checked.
				temp.put("synctype", "disableupdate");
				userList.add(temp);
			}
			// 同步人员信息到系统用户
			Map<String, Object> result = HRPIOperationServiceImpl.getInstance().syncPersonToSysUer(userList);
			LOG.info(MessageFormat.format("entityName,syncPersonToSysUer:[{0}]", result));
		}
	}
	private DynamicObject[] getBaseInfoList(String entityName, QFilter[] qFilters,String fields) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		// Builds a new helper for the given entity on each call and returns the raw array from
		// queryOriginalArray.
		return serviceHelper.queryOriginalArray(fields,qFilters);
	}

}
