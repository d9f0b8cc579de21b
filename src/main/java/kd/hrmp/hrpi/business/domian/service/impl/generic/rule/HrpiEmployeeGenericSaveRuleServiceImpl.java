/*
 * Applies the save rules for hrpi_employee records through a single lazily created instance. When
 * mid is 0, it is filled from boid or from the primary key, both for history rows in initData and
 * for saved rows in customRuleExecute. In batch saves it then marks the latest records.
 * getEmployeeMap gathers employee rows, taking them from the context's history first and querying
 * the database only for ids not found there.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.tools.CustomRuleUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * 人员信息新增规则处理类
 */
public class HrpiEmployeeGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {

	private static final HRBaseServiceHelper EMPLOYEE_SERVICEHELPER = new HRBaseServiceHelper("hrpi_employee");

	public static HrpiEmployeeGenericSaveRuleServiceImpl getInstance() {
		return HrpiEmployeeGenericSaveRuleServiceImpl.Holder.INSTANCE;
	}

	private static class Holder {
		static final HrpiEmployeeGenericSaveRuleServiceImpl INSTANCE = new HrpiEmployeeGenericSaveRuleServiceImpl();
	}

	/**
	 * Sets mid on the history rows in the context for this entity before the rules run.
	 */
	@Override
	public void initData(String entityNumber, IPersonGenericContext<?> personGenericContext) {
		final PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext
				.getPersonGenericEntity();
		DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entityNumber);
		for (DynamicObject dynamicObject : dyColl) {
			this.midRuleExecute(dynamicObject);
		}
	}

	/**
	 * Sets mid on each saved row before latest-record processing, which runs only for a non-empty
	 * SAVEBATCH.
	 */
	@Override
	protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
			IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
		super.customRuleExecute(entityNumber, dyColl, personGenericContext);
		for (DynamicObject dynamicObject : dyColl) {
			this.midRuleExecute(dynamicObject);
		}
		final PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
		if (PersonGenericOperateTypeEnums.SAVEBATCH == operateTypeEnums && !CollectionUtils.isEmpty(dyColl)) {
			CustomRuleUtil.processOfLatestRecord(entityNumber, dyColl);
		}
	}

	/**
	 * Only fills a zero mid. For example, with boid 500 the mid becomes 500; with boid 0 and
	 * primary key 1001, it becomes 1001.
	 */
	private void midRuleExecute(DynamicObject dynamicObject) {
		if (dynamicObject.getLong("mid") == 0L) {
			long boid = dynamicObject.getLong("boid");
			dynamicObject.set("mid", boid == 0 ? dynamicObject.getPkValue() : boid);
		}
	}

	/**
	 * Removes from the caller's employeeIdSet each id found in the context history, so the set
	 * afterwards holds only ids that had to be queried. Queried rows carry only id, laborrelstatus
	 * and enddate. An id found in neither source is absent from the result.
	 */
	protected Map<Long, DynamicObject> getEmployeeMap(Set<Long> employeeIdSet,
			IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

		final Map<Long, DynamicObject> employeeMap = new HashMap<>(16);
		final PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
		DynamicObjectCollection dyCollData = personGenericEntity.getHisDyns("hrpi_employee");
		if (!CollectionUtils.isEmpty(dyCollData)) {
			employeeMap
					.putAll(dyCollData.stream().collect(Collectors.toMap(dy -> {
						long pkId = dy.getLong("id");
						employeeIdSet.remove(pkId);
						return pkId;
					}, dy -> dy)));
		}
		if (!employeeIdSet.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", employeeIdSet);
			DynamicObject[] employeeDbDyArr = EMPLOYEE_SERVICEHELPER.query("id,laborrelstatus,enddate",
					qFilter.toArray());
			if (employeeDbDyArr != null && employeeDbDyArr.length > 0) {
				for (DynamicObject employeeDbDy : employeeDbDyArr) {
					employeeMap.put(employeeDbDy.getLong("id"), employeeDbDy);
				}
			}
		}
		return employeeMap;
	}
}
