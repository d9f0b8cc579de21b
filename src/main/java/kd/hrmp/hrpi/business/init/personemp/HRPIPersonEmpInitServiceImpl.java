/*
 * Holds the shared flow for the person and employment initialisation tasks. businessValidate
 * unpacks the row list and id mapping and hands them to the abstract validate, while subclasses
 * supply the quit-or-onboard choice, custom checks and extra fields. The build helpers create
 * records for each target table from a source row: buildCommonDy copies matching fields and stamps
 * the id and init batch, buildDy adds the person link, and the employment builders add dates,
 * employee and number before the subclass hook. Status changes and rollback also cover the seven
 * person and employment tables, and rollback first refuses to run while records tagged with the
 * related scope batch still exist.
 */
package kd.hrmp.hrpi.business.init.personemp;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPICmpempRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * @description:人员/任职信息初始化公共过程
 */
public abstract class HRPIPersonEmpInitServiceImpl extends HRPICommonInitService {
	/**
	 * One validator per instance, so its nowDate is fixed when this service is created.
	 */
	protected final HRPIPersonEmpCommonInitService service = new HRPIPersonEmpCommonInitService();
	protected static final String EMPLOYEE_ID = "employeeid";

	/**
	 * Comma-separated field lists for queries on employment and employment-relation records.
	 */
	protected static final String empSelProp = "id, person, startdate, empnumber";
	protected static final String entSelProp = "id, preemployee, person, firststartdate, oldempnumber, startdate, enddate";
	/**
	 * Used by subclasses as an open-ended end date.
	 */
	protected final Date maxDate = HRBaseUtils.getMaxEndDate();

	/**
	 * 重新工号
	 */
	protected static final String NEWNUMBER = "newnumber";

	/**
	 * Expects dysMap to hold the row list under "data" and the id mapping under "idmapping"; both
	 * are passed unchanged to the subclass.
	 */
	@Override
	public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
		List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
		Map<Long, HashSet<Long>> idMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
		this.validate(data, idMap);
	}

	/**
	 * 人员数据业务校验
	 *
	 * @param dys
	 * @param idMap
	 */
	public abstract void validate(List<DynamicObject> dys, Map<Long, HashSet<Long>> idMap);

	/**
	 * 校验前 执行
	 *
	 * @param dys
	 */
	public abstract void beforeValidate(List<DynamicObject> dys);

	/**
	 * 校验前加载其他数据
	 *
	 * @param dys
	 * @param idMap
	 */
	public abstract void beforeValidate(List<DynamicObject> dys, Map<Long, HashSet<Long>> idMap);

	/**
	 * 自定义业务校验
	 *
	 * @param dy
	 * @param msg
	 */
	public abstract void customValidate(DynamicObject dy, StringBuilder msg);

	/**
	 * 离职？ 是否为离职
	 *
	 * @return
	 */
	public abstract boolean isQuit();

	/**
	 * 构建任职属性
	 *
	 * @param empEntDy
	 * @param sourceDy
	 */
	public abstract void cusBuildEmpEntRel(DynamicObject empEntDy, DynamicObject sourceDy);

	/**
	 * 客制化回滚
	 */
	public abstract void cusRollback();

	/**
	 * 任职重复处理
	 *
	 * @param datasMap
	 * @param item
	 */
	public abstract void afterValidateEmpRepeat(Map<String, List<DynamicObject>> datasMap, DynamicObject item);

	/**
	 * 构建离职分录
	 *
	 * @param sourceCol
	 * @return
	 */
	public abstract DynamicObjectCollection buildEmpNonEntCol(DynamicObjectCollection sourceCol);

	/**
	 * 业务保存
	 *
	 * @param map
	 * @param dysMap
	 * @return
	 */
	@Override
	public abstract boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap);

	/**
	 * 比较排序方法
	 *
	 * @param dys
	 * @param key
	 */
	protected void sortDys(List<DynamicObject> dys, String key, String orderBy) {
		// Sorts the list in place on the date field named by key, and a null or empty list is left
		// alone.
		if (!CollectionUtils.isEmpty(dys)) {
			dys.sort((o1, o2) -> {
				Date startDate1 = o1.getDate(key);
				Date startDate2 = o2.getDate(key);

				// Rows with a null date always go last, whatever the order; two null dates count
				// as equal.
				if (startDate1 == null && startDate2 == null) {
					return 0;
				} else if (startDate1 == null) {
					return 1;
				} else if (startDate2 == null) {
					return -1;
				}

				// "1" gives ascending order and any other value gives descending; for example,
				// dates in March and January sort as January then March with "1", and as March
				// then January otherwise.
				if (orderBy.equals("1")) {
					return startDate1.compareTo(startDate2);
				}
				return startDate2.compareTo(startDate1);
			});
		}
	}

	@Override
	public void changeStatus() {
		// The seven person and employment tables change status after the base tables.
		super.changeStatus();
		changeOtherTableStatus("hrpi_person", "hrpi_pertsprop", "hrpi_percontact", "hrpi_perregion", "hrpi_employee", "hrpi_empentrel", "hrpi_empnonentrel");
	}

	@Override
	protected void rollbackAll() {
		// The check runs first so that, when it throws, nothing has been rolled back yet.
		validateRollbackEmp();
		super.rollbackAll();
		// The subclass rollback runs after the base rollback and before the person and employment
		// tables are cleared.
		cusRollback();
		rollbackOtherTableAll("hrpi_person", "hrpi_pertsprop", "hrpi_percontact", "hrpi_perregion", "hrpi_employee", "hrpi_empentrel", "hrpi_empnonentrel");
	}

	private void validateRollbackEmp() {
		// The quit flow looks up the quit scope batch and the onboard flow the managing scope
		// batch; both come from the other map, keyed by entity name.
		String entityName = isQuit() ? "hrpi_quitmanagescope_init" : "hrpi_managingscope_init";
		Long batchNumber = (Long) getOtherMap().get(entityName);
		boolean isExist = HRPICmpempRepository.existByInitBatch(batchNumber);
		// Any record still tagged with that batch blocks the whole rollback with an exception.
		if (isExist) {
			throw new KDBizException(ResManager.loadKDString("回滚失败，本次任务的任职经历数据、所属管理范围数据必须全部回滚成功，才可执行职业信息数据的回滚。", "HRPIEmpCommonInitServiceImpl_5", "hrmp-hrpi-business", new Object[]{}));
		}
	}

	/**
	 * 获取ID
	 *
	 * @param typeList
	 * @param size
	 * @return
	 */
	protected Map<DynamicObjectType, long[]> getIdMap(List<DynamicObjectType> typeList, int size) {
		// Generates size ids for each type in one call, so each generated array is meant to be
		// indexed by the row position in the batch.
		Map<DynamicObjectType, long[]> map = Maps.newHashMapWithExpectedSize(typeList.size());
		typeList.forEach(type -> {
			long[] ls = map.put(type, ORM.create().genLongIds(type, size));
		});
		return map;
	}

	/**
	 * 构建人员DY
	 *
	 * @param type
	 * @param item
	 * @return
	 */
	protected DynamicObject buildPersonDy(DynamicObjectType type, DynamicObject item) {
		// The person record reuses the source row id and takes its number from the row's number
		// field.
		DynamicObject person = buildCommonDy(type, item, item.getLong("id"));
		person.set("number", item.get("number"));
		return person;
	}

	protected DynamicObject buildOnePerMoreEmpDy(DynamicObjectType type, DynamicObject item) {
		DynamicObject person = buildCommonDy(type, item, item.getLong("id"));
		// Same as buildPersonDy except that the number comes from newnumber.
		person.set("number", item.get(NEWNUMBER));
		return person;
	}

	protected DynamicObject buildPerNonTsDy(DynamicObjectType type, Long id, DynamicObject item) {
		return buildDy(type, item, id);
	}

	protected DynamicObject buildPerTsDy(DynamicObjectType type, Long id, DynamicObject item, Date nowDate) {
		DynamicObject perTs = buildDy(type, item, id);
		// bsed is set from the passed date, not from a field of the row.
		perTs.set("bsed", nowDate);
		return perTs;
	}

	/**
	 * 构建联系方式信息表单
	 *
	 * @param type
	 * @param id
	 * @param item
	 * @return
	 */
	protected DynamicObject buildContact(DynamicObjectType type, Long id, DynamicObject item) {
		return buildDy(type, item, id);
	}

	/**
	 * 构建户口信息表单
	 *
	 * @param type
	 * @param id
	 * @param item
	 * @return
	 */
	protected DynamicObject buildRegion(DynamicObjectType type, Long id, DynamicObject item) {
		return buildDy(type, item, id);
	}

	protected DynamicObject buildEmployeeDy(DynamicObjectType type, DynamicObject empRel) {
		// The employee record's id is taken from the relation's employee field, not from a
		// generated id.
		return buildCommonDy(type, empRel, empRel.getLong("employee"));
	}

	/**
	 * 构建任职信息DY
	 *
	 * @param type
	 * @param id
	 * @param item
	 * @return
	 */
	protected DynamicObject buildEmpEntRel(DynamicObjectType type, Long id, DynamicObject item) {
		DynamicObject dy = buildDy(type, item, id);
		Date startDate = item.getDate("startdate");
		// The start date serves as both the effective start and the first start date.
		dy.set("bsed", startDate);
		dy.set("firststartdate", startDate);
		dy.set("employee", item.get(EMPLOYEE_ID));
		dy.set("empnumber", item.getString("number"));
		// The subclass hook runs last, so it can overwrite any field set above.
		this.cusBuildEmpEntRel(dy, item);
		return dy;
	}

	/**
	 * 构建一人多任职任职信息DY
	 *
	 * @param type
	 * @param id
	 * @param item
	 * @param personId
	 * @return
	 */
	protected DynamicObject buildOnePersonMoreEmpEntRel(DynamicObjectType type, Long id, DynamicObject item, Long personId) {
		// Links the record to the given personId instead of the row's own id, so several
		// employments can point at one person.
		DynamicObject dy = buildOnePerMoreEmpDy(type, item, id, personId);
		Date startDate = item.getDate("startdate");
		dy.set("bsed", startDate);
		dy.set("firststartdate", startDate);
		dy.set("employee", item.get(EMPLOYEE_ID));
		dy.set("empnumber", item.getString("number"));
		// Marks the new relation as the latest record.
		dy.set("islatestrecord", "1");
		this.cusBuildEmpEntRel(dy, item);
		return dy;
	}

	/**
	 * 构建基础DY
	 *
	 * @param type
	 * @param id
	 * @param itemDy
	 * @return
	 */
	protected DynamicObject buildDy(DynamicObjectType type, DynamicObject itemDy, Long id) {
		DynamicObject dy = buildCommonDy(type, itemDy, id);
		// The person link is the source row's id, so the row id must equal the person record id.
		dy.set("person", itemDy.get("id"));
		return dy;
	}

	/**
	 * 构建一人多任职基础DY
	 *
	 * @param type
	 * @param itemDy
	 * @param id
	 * @return
	 */
	protected DynamicObject buildOnePerMoreEmpDy(DynamicObjectType type, DynamicObject itemDy, Long id, Long personId) {
		DynamicObject dy = buildCommonDy(type, itemDy, id);
		dy.set("person", personId);
		return dy;
	}


	/**
	 * 构建公共DY
	 *
	 * @param type
	 * @param id
	 * @param itemDy
	 * @return
	 */
	protected DynamicObject buildCommonDy(DynamicObjectType type, DynamicObject itemDy, Long id) {
		DynamicObject dy = (DynamicObject) type.createInstance();
		// Matching fields are copied first, then id and initbatch are overwritten, so a copied id
		// or batch never survives.
		DynamicTransformUtil.wrapSameFieldFromSourceForInit(dy, itemDy);
		dy.set("id", id);
		dy.set("initbatch", getInitInParam().getBatchNumber());
		InitValidateUtil.wrapCommonFieldInit(dy);
		return dy;
	}

}
