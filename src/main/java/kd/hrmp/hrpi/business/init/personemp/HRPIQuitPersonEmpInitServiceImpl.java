/*
 * Validates and saves a batch of imported records for employees who have left, where one person
 * number may carry several employment records. Both `validate` and `businessSave` first copy the
 * employee number into an empty `newnumber`, then group rows by that person number. Validation
 * flags date overlaps within a group, against the employees of an existing person with that
 * number, and against existing employees with the same employee number. Saving reuses an existing
 * or already-built person where the person-model configuration is on, then writes ended employment
 * relations plus a leave record starting the day after each end date.
 */
package kd.hrmp.hrpi.business.init.personemp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.business.tools.PersonModelConfigUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.entity.OnePerMoreEmpInitEntity;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * @Description 离职一人多岗
 */
public class HRPIQuitPersonEmpInitServiceImpl extends HRPIPersonEmpInitServiceImpl {

	@Override
	public void validate(List<DynamicObject> data, Map<Long, HashSet<Long>> idMap) {
		// Must run first, because every later grouping and lookup keys on `newnumber`, and
		// `Collectors.groupingBy` rejects a null key.
		setNumToNewNum(data);
		// Overlaps inside the uploaded batch are reported here, before any comparison with stored
		// records.
		beforeValidate(data, idMap);
		// `newnumber` is matched against person numbers, while the original `number` is matched
		// against employee numbers (`empnumber`).
		Set<String> empNumberSet = data.stream().map(dy -> dy.getString("newnumber")).collect(Collectors.toSet());
		Set<String> oldNumSet = data.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
		// When several persons share a number, the merge in the map below keeps the one that comes
		// last in this returned order.
		DynamicObject[] personsByNumberDys = HRPIPersonRepository.getPersonsByNumber("id, number", empNumberSet,
				new HashSet<>(), "modifytime desc");
		Map<String, Long> numPersonIdMap = new HashMap<>(data.size());
		Map<Long, List<DynamicObject>> personIdEmpMap = new HashMap<>(data.size());
		Map<String, List<DynamicObject>> empNumEmpMap = HRPIEmployeeRepository
				.listEmployeesByNumbers("id,startdate,enddate,empnumber", oldNumSet).stream()
				.collect(Collectors.groupingBy(dy -> dy.getString("empnumber")));

		// With no matching persons, both maps stay empty and the person-number check below is
		// skipped for every row.
		if (personsByNumberDys != null) {
			numPersonIdMap = Arrays.stream(personsByNumberDys)
					.collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id"), (oldVal, newVal) -> newVal));
			List<Long> personIds = Arrays.stream(personsByNumberDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
			personIdEmpMap = Arrays.stream(HRPIEmployeeRepository.listEmpByPersonIds("id,person,startdate,enddate,empnumber", personIds))
					.collect(Collectors.groupingBy(dy -> dy.getLong("person.id")));
		}

		for (DynamicObject item : data) {
			Long id = item.getLong("id");
			// Messages are filed under the first mapped id of each row, so `idMap` must hold a
			// non-empty set for every row id.
			Long midId = idMap.get(id).iterator().next();
			String newNum = item.getString("newnumber");
			String oldNum = item.getString("number");

			Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
			// Rows rejected by the date-status check get no further validation.
			if (!InitValidateUtil.checkDateStatus(outMessageMap, idMap, item)) {
				continue;
			}

			StringBuilder errorMsg = new StringBuilder();
			service.validatePerson(item, errorMsg);
			service.validateEmp(item, errorMsg);

			// 人员编号
			if (numPersonIdMap.get(newNum) != null && numPersonIdMap.get(newNum) != 0L) {
				List<DynamicObject> empsList = personIdEmpMap.get(numPersonIdMap.get(newNum));
				// Compares the row's dates with every employment already stored for the matched
				// person.
				validateEmpRepeat(item, empsList, errorMsg);
			}

			// 工号
			if (empNumEmpMap.get(oldNum) != null) {
				List<DynamicObject> empsList = empNumEmpMap.get(oldNum);
				// Compares the row with stored employments that carry the same employee number,
				// whichever person they belong to.
				validateEmpRepeat(item, empsList, errorMsg);
			}

			customValidate(item, errorMsg);
			// All errors for the row are reported as one concatenated message.
			InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), errorMsg.toString());
		}
	}

	/**
	 * Left empty; the batch overlap check runs in the overload that takes `idMap`, which
	 * `validate` calls.
	 */
	@Override
	public void beforeValidate(List<DynamicObject> data) {

	}

	@Override
	public void beforeValidate(List<DynamicObject> data, Map<Long, HashSet<Long>> idMap) {
		Map<String, List<DynamicObject>> newnumItems = data.stream().collect(Collectors.groupingBy(item -> item.getString("newnumber")));
		for (Map.Entry<String, List<DynamicObject>> entry : newnumItems.entrySet()) {
			List<DynamicObject> items = entry.getValue();
			// Rows are only compared within their own person number, so two rows with different
			// numbers never conflict here.
			checkDateIsCross(items, idMap);
		}
	}

	private void checkDateIsCross(List<DynamicObject> items, Map<Long, HashSet<Long>> idMap) {
		for (DynamicObject dy : items) {
			StringBuilder errorMsg = new StringBuilder();
			long id = dy.getLong("id");
			Long midId = idMap.get(id).iterator().next();
			Date startDate = dy.getDate("startdate");
			Date endDate = dy.getDate("enddate");
			// Ranges overlap when each starts on or before the other's end, with endpoints
			// inclusive. For example, days 1–10 and days 10–20 clash because they share day 10.
			// Each row of a clashing pair gets its own message, because every row is tested
			// against the others.
			boolean flag = items.stream().filter(item -> item.getLong("id") != id)
					.anyMatch(item -> item.getDate("startdate").compareTo(endDate) <= 0 && item.getDate("enddate").compareTo(startDate) >= 0);
			if (flag) {
				CommonServiceUtil.addErrorMsg(errorMsg, ResManager.loadKDString("Excel中已存在该工号员工的职业信息。",
						"HRPIQuitPersonEmpInitServiceImpl_5", "hrmp-hrpi-business", new Object[0]));
				InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), errorMsg.toString());
			}
		}

	}


	/**
	 * 校验是否存在时间重叠的职业信息
	 * @param item 待新增记录
	 * @param dyList 已有的记录
	 * @param errorMsg 错误信息拼接
	 */
	protected void validateEmpRepeat(DynamicObject item, List<DynamicObject> dyList, StringBuilder errorMsg) {
		// Returns when there is nothing to compare, so a null or empty list adds no error.
		if(CollectionUtils.isEmpty(dyList)){
			return;
		}

		Date endDate = item.getDate("enddate");
		Date startDate = item.getDate("startdate");
		// Uses the same inclusive overlap test as `checkDateIsCross`, but against records already
		// stored.
		boolean flag = dyList.stream().anyMatch(dy ->dy.getDate("startdate").compareTo(endDate) <= 0
				&& dy.getDate("enddate").compareTo(startDate) >= 0);
		if (flag) {
			CommonServiceUtil.addErrorMsg(errorMsg,
					ResManager.loadKDString("已存在此工号的职业信息。", "HRPIEmpCommonInitServiceImpl_1",
							"hrmp-hrpi-business", new Object[0]));
		}
	}

	@Override
	public void customValidate(DynamicObject item, StringBuilder msg) {
		// Quit-specific validation is delegated to the shared service.
		service.validateQuitEmp(item, msg);
	}

	@Override
	public void cusBuildEmpEntRel(DynamicObject target, DynamicObject source) {
		// Marks each built employment relation as ended, since the imported employees have already
		// left.
		target.set("businessstatus", "1");
		target.set("labrelstatusprd", HRPIValueConstants.LABRELSTATUSPRD_END);
	}

	/**
	 * Intentionally empty: the repeat checks for this import are done in `validateEmpRepeat`
	 * during `validate`.
	 */
	@Override
	public void afterValidateEmpRepeat(Map<String, List<DynamicObject>> empMap, DynamicObject item) {

	}

	/**
	 * Intentionally empty: this import performs no extra rollback.
	 */
	@Override
	public void cusRollback() {

	}

	@Override
	public DynamicObjectCollection buildEmpNonEntCol(DynamicObjectCollection empEntRelCol) {
		// 人员异动（离开公司）
		DynamicObjectType empNonEntType = EntityMetadataCache.getDataEntityType("hrpi_empnonentrel");
		DynamicObjectCollection empNonEntCol = new DynamicObjectCollection(empNonEntType, null);
		// 人员异动需要单独生成id
		long[] ids = ORM.create().genLongIds(empNonEntType, empEntRelCol.size());
		Calendar calendar = Calendar.getInstance();
		for (int i = 0; i < empEntRelCol.size(); i++) {
			DynamicObject source = empEntRelCol.get(i);
			// The leave record starts the day after the relation ends. An end date on the last day
			// of a month rolls over to the first day of the next month through `Calendar.add`.
			calendar.setTime(source.getDate("enddate"));
			calendar.add(Calendar.DATE, 1);
			Date startDate = calendar.getTime();

			DynamicObject dy = buildCommonDy(empNonEntType, source, ids[i]);
			dy.set("bsed", startDate);
			dy.set("startdate", startDate);
			// `maxDate` keeps the leave record open-ended.
			dy.set("enddate", maxDate);
			dy.set("businessstatus", "1");
			empNonEntCol.add(dy);
		}
		return empNonEntCol;
	}

	@Override
	public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
		// `dysMap` must provide the rows under "data" and the id mapping under "idmapping".
		List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
		Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");

		Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();

		// 人员
		DynamicObjectType personType = EntityMetadataCache.getDataEntityType("hrpi_person");
		DynamicObjectCollection personCol = new DynamicObjectCollection(personType, null);

		// 自然属性
		DynamicObjectType perNonTsType = EntityMetadataCache.getDataEntityType("hrpi_pernontsprop");
		DynamicObjectCollection perNonTsCol = new DynamicObjectCollection(perNonTsType, null);

		// 社会属性
		DynamicObjectType perTsType = EntityMetadataCache.getDataEntityType("hrpi_pertsprop");
		DynamicObjectCollection perTsCol = new DynamicObjectCollection(perTsType, null);

		// 联系方式
		DynamicObjectType contactType = EntityMetadataCache.getDataEntityType("hrpi_percontact");
		DynamicObjectCollection contactCol = new DynamicObjectCollection(contactType, null);

		// 地址
		DynamicObjectType regionType = EntityMetadataCache.getDataEntityType("hrpi_perregion");
		DynamicObjectCollection regionCol = new DynamicObjectCollection(regionType, null);

		// 职业信息
		DynamicObjectType empType = EntityMetadataCache.getDataEntityType("hrpi_employee");
		DynamicObjectCollection empCol = new DynamicObjectCollection(empType, null);

		// 任职经历（任职）
		DynamicObjectType empEntRelType = EntityMetadataCache.getDataEntityType("hrpi_empentrel");
		DynamicObjectCollection empEntRelCol = new DynamicObjectCollection(empEntRelType, null);

		// Ids are pre-generated for the listed types only. Person records are built without an id
		// from this map, and leave records get theirs in `buildEmpNonEntCol`.
		List<DynamicObjectType> typeList = Lists.newArrayList(perNonTsType, perTsType, contactType, regionType, empType, empEntRelType);

		// id生成
		Map<DynamicObjectType, long[]> idMap = getIdMap(typeList, data.size());

		Date nowDate = HRDateTimeUtils.getNowDate();

		// Repeated here because save can run on rows that did not pass through `validate`.
		setNumToNewNum(data);

		// 生效态
		boolean isConfigOn = PersonModelConfigUtil.configOn();

		// Set only when at least one stored person matches. Together with the `numPersonMap`
		// lookup below, it decides whether a stored person is reused.
		boolean isNumMul = false;
		Set<String> numSet = data.stream().map(dy -> dy.getString("newnumber")).collect(Collectors.toSet());
		DynamicObject[] personsByNumberDys = HRPIPersonRepository.getPersonsByNumber("id,number", numSet, new HashSet<>(), "createtime desc");
		Map<String, DynamicObject> numPersonMap = new HashMap<>(data.size());
		if (personsByNumberDys != null && personsByNumberDys.length > 0) {
			isNumMul = true;
			numPersonMap = Arrays.stream(personsByNumberDys).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (oldVal, newVal) -> newVal));
		}
		Map<String, List<DynamicObject>> newnumDatas = data.stream().collect(Collectors.groupingBy(dy -> dy.getString("newnumber")));
		// 是否根据人员编号新增过人员
		Map<String, OnePerMoreEmpInitEntity> numInitEntityMap = new HashMap<>(data.size());

		// `i` counts every row in iteration order, including skipped ones. Each row therefore
		// indexes its own slot in every pre-generated id array, and skipped rows simply leave
		// their slot unused.
		int i = -1;
		for (Map.Entry<String, List<DynamicObject>> entry : newnumDatas.entrySet()) {
			String newnum = entry.getKey();
			List<DynamicObject> dyList = entry.getValue();
			for (DynamicObject item : dyList) {
				i++;
				// 校验是否跨部分，如跨部分只处理有效的信息
				if (!InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
					continue;
				}
				if (isConfigOn) {
					// 生效态
					DynamicObject personDy = numPersonMap.get(newnum);
					// A stored person already owns this number, so only the employment relation
					// and the employee are built and linked to that person's id.
					if (isNumMul && personDy != null) {
						// excel传输的记录，人员和人员编号都是唯一的，与数据库记录校验后，库中存在人员不需要再根据编号新增人员
						item.set("employeeid", idMap.get(empType)[i]);
						long personId = personDy.getLong("id");
						DynamicObject empEntRel = buildOnePersonMoreEmpEntRel(empEntRelType, idMap.get(empEntRelType)[i], item, personId);
						empEntRelCol.add(empEntRel);// 任职经历
						empCol.add(buildEmployeeDy(empType, empEntRel));
					} else {
						OnePerMoreEmpInitEntity initEntity = numInitEntityMap.get(newnum);
						// An earlier row of this batch already built the person for this number,
						// so later rows link to the person id recorded for that first row.
						if (initEntity != null && initEntity.isPersonCreateFlag()) {
							// 同一个批次excel传输的记录，人员和人员编号都是唯一的，如果再次遇到已新增人员的编号，则不需重复的添加人员信息
							item.set("employeeid", idMap.get(empType)[i]);
							long personId = initEntity.getPersonId();
							DynamicObject empEntRel = buildOnePersonMoreEmpEntRel(empEntRelType, idMap.get(empEntRelType)[i], item, personId);
							empEntRelCol.add(empEntRel);// 任职经历
							empCol.add(buildEmployeeDy(empType, empEntRel));
						} else {
							item.set("employeeid", idMap.get(empType)[i]);
							personCol.add(buildOnePerMoreEmpDy(personType, item));
							perNonTsCol.add(buildPerNonTsDy(perNonTsType, idMap.get(perNonTsType)[i], item));
							perTsCol.add(buildPerTsDy(perTsType, idMap.get(perTsType)[i], item, nowDate));
							contactCol.add(buildContact(contactType, idMap.get(contactType)[i], item));
							regionCol.add(buildRegion(regionType, idMap.get(regionType)[i], item));
							DynamicObject empEntRel = buildEmpEntRel(empEntRelType, idMap.get(empEntRelType)[i], item);
							empEntRelCol.add(empEntRel);// 任职经历
							empCol.add(buildEmployeeDy(empType, empEntRel));
							// Remembers that this number's person was created, keyed by
							// `newnumber`, with the creating row's id as the person id.
							initEntity = new OnePerMoreEmpInitEntity(newnum, true, item.getLong("id"));
							numInitEntityMap.put(newnum, initEntity);
						}
					}
				} else {
					// 基础态
					item.set("employeeid", idMap.get(empType)[i]);
					personCol.add(buildOnePerMoreEmpDy(personType, item));
					perNonTsCol.add(buildPerNonTsDy(perNonTsType, idMap.get(perNonTsType)[i], item));
					perTsCol.add(buildPerTsDy(perTsType, idMap.get(perTsType)[i], item, nowDate));
					contactCol.add(buildContact(contactType, idMap.get(contactType)[i], item));
					regionCol.add(buildRegion(regionType, idMap.get(regionType)[i], item));
					DynamicObject empEntRel = buildEmpEntRel(empEntRelType, idMap.get(empEntRelType)[i], item);
					empEntRelCol.add(empEntRel);// 任职经历
					empCol.add(buildEmployeeDy(empType, empEntRel));
				}
			}
		}

		// When no row produced an employee, nothing is saved and the method reports success.
		if (!CollectionUtils.isEmpty(empCol)) {
			// 人员异动（离开公司） 生成
			DynamicObjectCollection empNonEntCol = buildEmpNonEntCol(empEntRelCol);

			// 保存
			Map<String, Object> paramMap = buildDatasByCollection(personCol, perNonTsCol, perTsCol, contactCol, regionCol, empCol, empEntRelCol, empNonEntCol);
			Map<String, Object> result = personGenericService.saveBatch(paramMap);
			// The batch save reports its outcome under "success".
			return (Boolean) result.get("success");
		}
		return true;
	}

	private void setNumToNewNum(List<DynamicObject> data) {
		for (DynamicObject item : data) {
			// A blank person number falls back to the employee number, so such a row is grouped
			// and matched under its employee number.
			if (HRStringUtils.isEmpty(item.getString("newnumber"))) {
				item.set("newnumber", item.getString("number"));
			}
		}
	}

	@Override
	public boolean isQuit() {
		// Marks this import as the quit variant.
		return true;
	}
}
