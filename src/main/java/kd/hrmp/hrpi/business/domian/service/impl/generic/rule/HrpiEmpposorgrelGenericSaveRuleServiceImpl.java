/*
 * Applies save rules to employee position-organization relation records (hrpi_empposorgrel) during
 * a generic person save. initData first derives work-role rows (hrpi_personrolerel) from new or
 * disabled records. initRuleExecute then fills each row's company from its admin org and gives
 * position a non-empty value. customRuleExecute sets the in-system flag, service length, dark
 * positions, boid/vid and primary-company redundancy. Created and disabled dark position ids are
 * stored in the context, so afterRuleExecute and afterRollbackRuleExecute must run after
 * customRuleExecute. updateNumber separately pushes changed numbers onto history and database
 * rows.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.service.impl.HRPositionServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.util.HrpiEmpposorgrelGenericUtil;
import kd.hrmp.hrpi.business.extpoint.ProxyUtils;
import kd.hrmp.hrpi.business.helper.EmpposorgrelServiceHelper;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;
import kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid;
import kd.sdk.hr.hrmp.hrpi.extpoint.IUpdateEmpPosExtService;
import kd.sdk.hr.hrmp.hrpi.extpoint.dto.UpdateEmpPosExtDTO;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 任职经历保存方案service
 */
public class HrpiEmpposorgrelGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {

	private static final Log LOGGER = LogFactory.getLog(HrpiEmpposorgrelGenericSaveRuleServiceImpl.class);
	private static final String ERROR_CODE = "error";
	/**
	 * Context key for the ids of dark positions created by executePositionReturnWorkRoleId;
	 * afterRollbackRuleExecute reads it to disable them again.
	 */
	private static final String CACHE_ADDDARKPOSITION = "HrpiEmpposorgrel.addDarkPositionSet";
	/**
	 * Context key for the ids of positions on disabled records; afterRuleExecute reads it to
	 * disable those positions once the rules have run.
	 */
	private static final String CACHE_DISABLEDARKPOSITION = "HrpiEmpposorgrel.disableDarkPositionSet";
	/**
	 * Redundancy relations built once in the constructor and passed to commonRedundancyRuleExecute
	 * for primary records; the instance is shared, so the list is never modified after
	 * construction.
	 */
	private final List<PersonGenericRedundancyRelate> primaryRedundancyRelates = new ArrayList<>();
	/**
	 * Scene name used by doUpdateEmpPosFilter to locate IUpdateEmpPosExtService plugins.
	 */
	private static final String SCENCE =  "kd.sdk.hr.hrmp.hrpi.extpoint.IUpdateEmpPosExtService";
	/**
	 * Helper whose entity name createEmptyDy uses to build partial hrpi_empposorgrel objects.
	 */
	private static final HRBaseServiceHelper EMPPOS_SERVICE_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

	/**
	 * Only Holder calls this. It registers two relations through which company is made redundant:
	 * one reached via cmpemp against hrpi_cmpemp, one via employee against hrpi_empjobrel.
	 */
	private HrpiEmpposorgrelGenericSaveRuleServiceImpl() {
		primaryRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empposorgrel", "cmpemp",
				"company", "hrpi_cmpemp", "id", "company"));
		primaryRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empposorgrel", "employee",
				"company", "hrpi_empjobrel", "employee", "company"));
	}

	/**
	 * Holder is loaded on the first call, and JVM class initialisation guarantees that exactly one
	 * instance is built, even under concurrent first calls.
	 */
	public static HrpiEmpposorgrelGenericSaveRuleServiceImpl getInstance() {
		return HrpiEmpposorgrelGenericSaveRuleServiceImpl.Holder.INSTANCE;
	}

	@Override
	public void initData(String entityNumber, IPersonGenericContext<?> personGenericContext) {
		// A batch version revision does not generate work-role rows.
		if(PersonGenericOperateTypeEnums.REVISEVERSIONBATCH == personGenericContext.getOperateTypeEnums()){
			return;
		}
		buildWorkRole(entityNumber, personGenericContext);
	}

	/**
	 * Generates personrolerel rows for new records and disabled records, skipping any record whose
	 * depemp already has a role row starting on the same day. The new rows are appended to the
	 * save entity's history data for hrpi_personrolerel.
	 */
	private void buildWorkRole(String entityNumber, IPersonGenericContext<?> personGenericContext) {
		PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity)personGenericContext.getPersonGenericEntity();
		List<DynamicObject> dyColl = personGenericEntity.getHisDyns(entityNumber);
		DynamicObjectCollection workRoleCol = personGenericEntity.getHisDyns("hrpi_personrolerel");
		// Keeps new rows (boid 0) and disabled rows (status "2"). Example: A(boid 0), B(boid 5,
		// status "1") and C(boid 7, status "2") leave A and C.
		dyColl = dyColl.stream().filter(dy -> dy.getLong("boid") == 0 || HRStringUtils.equals(dy.getString("businessstatus"), "2")).collect(Collectors.toList());
		if(!CollectionUtils.isEmpty(workRoleCol)){
			// Existing role rows are grouped by depemp id, so each record is checked only against
			// role rows of the same depemp.
			Map<Long, List<DynamicObject>> workRoleMap = workRoleCol.stream().collect(Collectors.groupingBy(o -> HRPIDynamicObjectUtil.getBasicDataValue(o, "depemp")));
			//需要兼容下同一天，先删除在添加的组织调动跳过对rolerel的生成，原来的可以正常生成
			dyColl = dyColl.stream().filter(e -> {
				List<DynamicObject> list = workRoleMap.get(HRPIDynamicObjectUtil.getBasicDataValue(e, "depemp"));
				if(CollectionUtils.isEmpty(list)){
					return true;
				}
				// dayEquals compares by calendar day, so a role row from an earlier delete on the
				// same day blocks a duplicate for the re-added record.
				return list.stream().noneMatch(o -> HRDateTimeUtils.dayEquals(o.getDate("startdate"), e.getDate("startdate")));
			}).collect(Collectors.toList());
		}
		HrpiPersonrolerelGenericSaveRuleServiceImpl service = HrpiPersonrolerelGenericSaveRuleServiceImpl.getInstance();
		DynamicObjectCollection newWorkRoleCol = service.buildWorkRoleCol(dyColl);
		if(CollectionUtils.isEmpty(newWorkRoleCol)){
			return;
		}
		if(CollectionUtils.isEmpty(workRoleCol)){
			// When no role rows exist yet, the collection is obtained from addData, so the built
			// rows have somewhere to go.
			workRoleCol = personGenericEntity.addData( "hrpi_personrolerel");
		}
		workRoleCol.addAll(newWorkRoleCol);
	}

	@Override
	public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
		// Collecting ids into a set deduplicates them, so one remote query covers every admin org
		// in the batch.
		Set<Long> adminOrgSet = dyColl.stream().map(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "adminorg")).collect(Collectors.toSet());
		// 获取任职经历行政组织所在公司
		Map<Long, Long> belongCompanyMap = getBelongCompany(adminOrgSet);
		for(DynamicObject dynamicObject :dyColl){
			initPosition(dynamicObject);
			// companyId is null when the service result has no entry for this admin org; the row's
			// company is then set to null.
			Long companyId = belongCompanyMap.get(HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "adminorg"));
			dynamicObject.set("company", companyId);
			dynamicObject.set("company_id", companyId);
		}
	}

	/**
	 * For rows whose apositiontype is not "1" and whose position is empty (0), writes 1 so the
	 * position field is not empty. doPositionRuleExecute treats 1 as "no real position" when
	 * collecting positions to disable.
	 */
	private void initPosition(DynamicObject dynamicObject) {
		String apositiontype = dynamicObject.getString("apositiontype");
		long positionId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "position");
		LOGGER.info("initPosition:apositiontype:{},posId:{}", apositiontype, positionId);
		if (!HRStringUtils.equals("1", apositiontype)) {
			if(positionId == 0) {
				LOGGER.info("initPosition:set 0L");
				//让position字段也不为空
				dynamicObject.set("position", 1L);
				dynamicObject.set("position_id", 1L);
			}
		}
	}

	/**
	 * 处理是否在系统内、任职时长、岗位、boid/vid及主属公司冗余
	 * @param entityNumber
	 * @param dyColl
	 * @param personGenericContext
	 */
	@Override
	protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
		// These collectors are filled row by row in doPositionRuleExecute and consumed in one
		// batch by executePositionReturnWorkRoleId, so dark positions are created with one call
		// per kind rather than per row.
		List<Map<String, Object>> addDarkPosParam = Lists.newArrayListWithExpectedSize(dyColl.size());
		List<Map<String, Object>> addDarkPosByJobParam =  Lists.newArrayListWithExpectedSize(dyColl.size());
		Map<String,DynamicObject> addDarkPosMap = Maps.newHashMapWithExpectedSize(dyColl.size());
		Set<Long> disableDarkPositionSet = Sets.newHashSetWithExpectedSize(dyColl.size());
		for(DynamicObject dynamicObject :dyColl){
			//是否在系统内 - 新增任职经历时默认为是
			doIsinsystemRuleExecute(dynamicObject);
			//处理任职时长
			doServicelengthRuleExecute(dynamicObject);
			// 处理岗位
			doPositionRuleExecute(dynamicObject, addDarkPosMap, addDarkPosParam, addDarkPosByJobParam, disableDarkPositionSet);
		}

		// Runs after the loop because it needs the parameters gathered from every row.
		executePositionReturnWorkRoleId(entityNumber, addDarkPosMap, addDarkPosParam, addDarkPosByJobParam, disableDarkPositionSet, personGenericContext);

		/**
		 * 新增任职记录更新人员岗位信息，暴露给扩展，具体使用，可根据自身需求使用扩展否。
		 * */
		boolean isDeal = ProxyUtils.setPosVid(
				updVid -> ((ICustomUpdEmpposVid) updVid).executeBoidAndVid(dyColl)
		);

		if (!isDeal){
			executeBoidAndVid(dyColl);
		}
		// Runs last, so redundancy sees the final field values of the primary rows.
		executeRedundancyPrimaryCompany(entityNumber, dyColl, personGenericContext);
	}



	/**
	 * 根据任职经历行政组织，获取任职经历任职组织所在公司
	 * @param adminOrgSet
	 */
	private Map<Long, Long> getBelongCompany(Set<Long> adminOrgSet) {
		// An empty set returns an empty map without calling the remote service.
		if (CollectionUtils.isEmpty(adminOrgSet)) {
			return Maps.newHashMapWithExpectedSize(0);
		}
		// Queries the HAOS service with the org ids and the current date. The result is keyed by
		// org id as a string, and an "error" key marks a failed call.
		Map<String, Map<String, Object>> companyResult = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
				"IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{Lists.newArrayList(adminOrgSet), new Date()});
		Map<String, Object> msgMap = companyResult.get(ERROR_CODE);
		if (msgMap != null) {
			LOGGER.error("adminOrgInfoQuery error:" + msgMap);
			throw new KDBizException(ResManager.loadKDString("调用“IHAOSBatchAdminOrgInfoQueryService.adminOrgInfoQuery”异常。"
					, "HrpiEmpposorgrelGenericSaveRuleServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
		}
		Map<Long, Long> map = Maps.newHashMapWithExpectedSize(adminOrgSet.size());
		// Every key is parsed as a Long org id, and its belongcompany value is cast to Long.
		companyResult.forEach((key, value) -> map.put(Long.valueOf(key), (Long) value.get("belongcompany")));
		return map;
	}

	/**
	 * 处理任职经历中的岗位关联信息
	 * @param dynamicObject
	 * @param addDarkPosMap
	 * @param addDarkPosParam
	 * @param addDarkPosByJobParam
	 * @param disableDarkPositionSet
	 */
	private void doPositionRuleExecute(DynamicObject dynamicObject, Map<String,DynamicObject> addDarkPosMap, List<Map<String, Object>> addDarkPosParam,
			List<Map<String, Object>> addDarkPosByJobParam, Set<Long> disableDarkPositionSet) {

		// 处理任职经历初始空岗位，标准岗位空岗位，岗位职务不为空的情况
		String apositiontype = dynamicObject.getString("apositiontype");
		// Type "1" rows skip dark-position handling, matching initPosition, which also leaves them
		// untouched.
		if(HRStringUtils.equals("1",apositiontype)) {
			return;
		}
		// Delegates building the standard-position and job requests for this row to the util,
		// which fills the shared collectors keyed by a string per row.
		HrpiEmpposorgrelGenericUtil.doPositionParam(dynamicObject, addDarkPosMap, addDarkPosParam, addDarkPosByJobParam);
		String businessstatus = dynamicObject.getString("businessstatus");
		long boid = dynamicObject.getLong("boid");
		long positionId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "position");
		// 处理被废弃的岗位
		if(positionId != 1L && HRStringUtils.equals(businessstatus, "2") && boid != 0L) {
			disableDarkPositionSet.add(positionId);
		}
	}

	/**
	 * 岗位处理，并且将对应关系返回回去
	 * @param addDarkPosMap
	 * @param addDarkPosParam
	 * @param addDarkPosByJobParam
	 * @param personGenericContext
	 */
	private void executePositionReturnWorkRoleId(String entityNumber,Map<String,DynamicObject> addDarkPosMap,
												 List<Map<String, Object>> addDarkPosParam,List<Map<String, Object>> addDarkPosByJobParam
			, Set<Long> disableDarkPositionSet, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext){
		PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
		// 校验状态不处理岗位
		if (operateTypeEnums == PersonGenericOperateTypeEnums.VALIDATE) {
			LOGGER.info("PersonGenericService ==> HrpiEmpposorgrelGenericSaveRuleServiceImpl#executePositionReturnWorkRoleId operateType is validate.");
			return;
		}
		// Maps depemp id to the work role returned with each created dark position;
		// roleRelateRuleExecute turns it into role relate data.
		Map<Long,Object> depempAndRoleMap = Maps.newHashMapWithExpectedSize(16);

		// Both results are keyed by the same string keys as addDarkPosMap, which lets each row be
		// matched back to its created position.
		Map<String, Map<String, Object>> darkPosMap = HRPositionServiceImpl.getInstance().addDarkPosByStdPos(addDarkPosParam);
		Map<String, Map<String, Object>> darkPosByJobMap = HRPositionServiceImpl.getInstance().addDarkPosByJob(addDarkPosByJobParam);

		Set<Long> addDarkPositionSet = Sets.newHashSetWithExpectedSize(darkPosMap.size() + darkPosByJobMap.size());
		for (Map.Entry<String, DynamicObject> addDarkPosEntry : addDarkPosMap.entrySet()) {
			String key = addDarkPosEntry.getKey();
			DynamicObject dynamicObject = addDarkPosEntry.getValue();
			// 通过标准岗位结果池获取当前key的返回值
			Map<String, Object> darkPosResult = darkPosMap.get(key);
			// 根据返回结果设置岗位字段
			if (setPositionByStdPosOrJobAndRole(addDarkPositionSet, dynamicObject, darkPosResult, depempAndRoleMap)) {
				continue;
			}
			// 通过岗位职务结果池获取当前key的返回值
			Map<String, Object> darkPosByJobResult = darkPosByJobMap.get(key);
			// 根据返回结果设置岗位字段
			if (setPositionByStdPosOrJobAndRole(addDarkPositionSet, dynamicObject, darkPosByJobResult, depempAndRoleMap)) {
				continue;
			}
			// A row with no result in either map keeps its current position value.
			LOGGER.info("PersonGenericService ==> HrpiEmpposorgrelGenericSaveRuleServiceImpl#executePosition key: {} not match any data.", key);
		}

		// 记录整个事务过程中所有新增的暗岗位id，以备回滚时使用
		personGenericContext.putCustomerParam(CACHE_ADDDARKPOSITION, addDarkPositionSet);
		// 记录整个事务中所有废弃的岗位id，以备规则执行后停用
		personGenericContext.putCustomerParam(CACHE_DISABLEDARKPOSITION, disableDarkPositionSet);

		// 处理任职经历生成岗位时生成的工作角色内容
		HrpiPersonrolerelGenericSaveRuleServiceImpl hrpiPersonrolerelGenericGenericSaveRuleService = HrpiPersonrolerelGenericSaveRuleServiceImpl.getInstance();
		// Builds role relate data from the depemp to work-role pairs gathered above; it is
		// attached to the save entity only when non-empty.
		PersonGenericRelateDataEntity roleRelateDataEntity = hrpiPersonrolerelGenericGenericSaveRuleService.roleRelateRuleExecute(personGenericContext, depempAndRoleMap);
		if(!roleRelateDataEntity.isEmpty()) {
			((PersonGenericSaveEntity)personGenericContext.getPersonGenericEntity()).addRelateDataEntity(entityNumber, roleRelateDataEntity);;
		}
	}

	/**
	 * When a result exists, writes its position id to both position fields, records the id for
	 * rollback and maps the row's depemp to the returned work role. Returns true so the caller
	 * stops looking. Returns false for a null result.
	 */
	private boolean setPositionByStdPosOrJobAndRole(Set<Long> addDarkPositionSet, DynamicObject dynamicObject, Map<String, Object> darkPosResult, Map<Long,Object> depempAndRoleMap) {
		if (darkPosResult != null) {
			Long positionId = MapUtils.getLong(darkPosResult, "position");
			dynamicObject.set("position", MapUtils.getLong(darkPosResult, "position"));
			dynamicObject.set("position_id", MapUtils.getLong(darkPosResult, "position"));
			addDarkPositionSet.add(positionId);
			long depempId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "depemp");
			depempAndRoleMap.put(depempId, MapUtils.getLong(darkPosResult, "workrole"));
			return true;
		}
		return false;
	}

	/**
	 *更新boid、vid信息
	 */
	private void executeBoidAndVid(DynamicObjectCollection dyColl) {
		// Grouping by businessstatus means each setEmpposorgrelHisInfo call receives rows of a
		// single status.
		Map<String,List<DynamicObject>> empposorgrelMap = dyColl.stream().collect(Collectors.groupingBy(dy -> dy.getString("businessstatus")));
		empposorgrelMap.forEach((businessstatus,dynamicObjectList) -> EmpposorgrelServiceHelper.setEmpposorgrelHisInfo(dynamicObjectList));
	}

	/**
	 *员工任职记录冗余主属公司字段：表硬编码, hrpi_empposorgrel 任职经历
	 */
	private void executeRedundancyPrimaryCompany(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
		// Only rows with isprimary "1" receive primary-company redundancy; with none, the method
		// returns before any redundancy work.
		List<DynamicObject> primaryEmpposorgrels = dyColl.stream().filter(dy -> "1".equals((dy.getString("isprimary")))).collect(Collectors.toList());
		if(CollectionUtils.isEmpty(primaryEmpposorgrels)){
			return;
		}
		// The filtered list is copied into a DynamicObjectCollection because
		// commonRedundancyRuleExecute takes that type.
		DynamicObjectCollection dys = new DynamicObjectCollection();
		dys.addAll(primaryEmpposorgrels);

		commonRedundancyRuleExecute(entityNumber, dys, primaryRedundancyRelates, personGenericContext);
	}

	private void doIsinsystemRuleExecute(DynamicObject dynamicObject) {
		// 是否在系统内 - 新增任职经历时默认为是
		dynamicObject.set("isinsystem","1");
	}

	/**
	 * Sets servicelength in days. Status "1" counts from startdate to now, and status "2" with an
	 * enddate counts startdate to enddate. Any other case writes 0. A row without startdate is
	 * left unchanged.
	 */
	private void doServicelengthRuleExecute(DynamicObject dynamicObject) {
		Date startdate = dynamicObject.getDate("startdate");
		Date enddate = dynamicObject.getDate("enddate");
		String businessstatus = dynamicObject.getString("businessstatus");
		if (HRObjectUtils.isEmpty(startdate))
		{
			return;
		}
		long diff = 0;
		// 启用状态下需拿当前日期-入职/任职日期(startdate)
		if (HRStringUtils.equals(businessstatus,"1"))
		{
			diff = HRDateTimeUtils.dateDiff("d", startdate, new Date());
		}

		// 为停用状态需要拿“任职结束日期”（enddate）-“任职开始日期”（startdate）
		else if (HRStringUtils.equals(businessstatus,"2") && !HRObjectUtils.isEmpty(enddate))
		{
			diff = HRDateTimeUtils.dateDiff("d", startdate, enddate);
		}
		//天数
		dynamicObject.set("servicelength", diff);
	}

	/**
	 * Propagates changed numbers to hrpi_empposorgrel rows in two passes. First it builds a
	 * depemp-to-number map from totalDys. The first pass covers history rows in the save entity,
	 * and the second covers database rows for the same depemps. Each changed row becomes a partial
	 * object holding id and relateField.
	 */
	public PersonGenericRelateDataEntity updateNumber(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext,
													  DynamicObjectCollection totalDys, String relateField, String type) {
		PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_empposorgrel");
		if(!CollectionUtils.isEmpty(totalDys)) {
			PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
			// Keyed by boid, or by id for a new row with boid 0; see buildDepAndNumberRel.
			Map<Long, String> boIdAndNumberMap = new HashMap<>(totalDys.size());
			buildDepAndNumberRel(totalDys, type, boIdAndNumberMap);

			Set<Long> depIds = boIdAndNumberMap.keySet();
			LOGGER.info("reBuildAssignNo ==> updateNumber{}==>",boIdAndNumberMap,depIds);
			DynamicObjectCollection empDys = personGenericEntity.getHisDyns("hrpi_empposorgrel");
			Set<Long> boIdSet = new HashSet<>(16);
			DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
			if (!CollectionUtils.isEmpty(empDys)) {
				for (DynamicObject dy : empDys) {
					long depId = HRPIDynamicObjectUtil.getBasicDataValue(dy, "depemp");
					DynamicObject updateRelateDy = createEmptyDy(relateField, HrpiEmpposorgrelGenericSaveRuleServiceImpl.EMPPOS_SERVICE_HELPER, dy);
					String number = boIdAndNumberMap.get(depId);
					String conNumber = dy.getString("number");
					// A row is updated when the mapped number is non-empty and differs from the
					// row's number. Example: map {42→"A002"} and a history row of depemp 42
					// numbered "A001" yield an update to "A002", and 42 is remembered so the
					// database pass skips it.
					if(HRStringUtils.isNotEmpty(number) && !number.equals(conNumber)){
						updateRelateDy.set(relateField, number);
						updateDyColl.add(updateRelateDy);
						boIdSet.add(depId);
					}
				}
				if(!CollectionUtils.isEmpty(updateDyColl)){
					relateDataEntity.setRelateHisDyMap(updateDyColl);
				}
			}
			if(!CollectionUtils.isEmpty(depIds)) {
				// Loads stored records for every depemp in the map, including ones absent from
				// history.
				DynamicObject[] dynamicObjects = HRPIDepempRepository.listEmpposOrgrels(new ArrayList<>(depIds));
				if (HRArrayUtils.isEmpty(dynamicObjects)) {
					return relateDataEntity;
				}
				// Copied into an ArrayList so the list handed to the plugin is resizable rather
				// than fixed-size.
				List<DynamicObject> empPoseDys = new ArrayList<>(Arrays.asList(dynamicObjects));
				doUpdateEmpPosFilter(empPoseDys);
				DynamicObjectCollection updateDbDyColl = new DynamicObjectCollection();
				// If the plugin filter leaves nothing, only the history updates are returned.
				if (CollectionUtils.isEmpty(empPoseDys)) {
					return relateDataEntity;
				}
				for (DynamicObject dy : empPoseDys) {
					long depId = dy.getLong("depemp");
					// 只处理有效数据，且跳过已在历史数据中更新的
					if ("1".equals(dy.getString("datastatus")) && !boIdSet.contains(depId)) {
						String number = boIdAndNumberMap.get(depId);
						String conNumber = dy.getString("number");
						if (HRStringUtils.isNotEmpty(number) && !number.equals(conNumber)) {
							DynamicObject updateRelateDy = createEmptyDy(relateField, HrpiEmpposorgrelGenericSaveRuleServiceImpl.EMPPOS_SERVICE_HELPER, dy);
							updateRelateDy.set(relateField, number);
							updateDbDyColl.add(updateRelateDy);
						}
					}
				}
				if(!CollectionUtils.isEmpty(updateDbDyColl)){
					relateDataEntity.setRelateDbDyMap(updateDbDyColl);
				}
			}
		}
		return relateDataEntity;
	}

	private void doUpdateEmpPosFilter(List<DynamicObject> empPoseDys) {
		// A proxy is built on every call. Plugins receive the list inside a DTO, and the
		// callback's return value is unused.
		final HRPluginProxy<IUpdateEmpPosExtService> PLUGIN_PROXY = new HRPluginProxy(null
				, IUpdateEmpPosExtService.class, SCENCE, null);
		PLUGIN_PROXY.callReplace(plugin -> {
			((IUpdateEmpPosExtService)plugin).updateEmpPosFilter(new UpdateEmpPosExtDTO(empPoseDys));
			return null;
		});
	}

	private void buildDepAndNumberRel(DynamicObjectCollection totalDys, String type, Map<Long, String> boIdAndNumberMap) {
		for (DynamicObject dy : totalDys){
			String number = dy.getString("number");
			// New rows with boid 0 are keyed by their own id; the others use boid. For a key
			// shared by several rows, the last row's number wins.
			if(dy.getLong("boid") == 0L){
				boIdAndNumberMap.put(dy.getLong("id"), number);
				continue;
			}
			boIdAndNumberMap.put(dy.getLong("boid"), number);
		}
	}

	private DynamicObject createEmptyDy(String relateField, HRBaseServiceHelper hrBaseServiceHelper, DynamicObject dy) {
		// The partial type holds only id and relateField, so saving the object writes only that
		// field for the row with the copied id.
		DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(hrBaseServiceHelper.getEntityName(), Arrays.asList("id", relateField));
		DynamicObject updateRelateDy = (DynamicObject)subDataEntityType.createInstance();
		updateRelateDy.set("id", dy.getLong("id"));
		return updateRelateDy;
	}

	@Override
	public void mergeRelateDataField(DynamicObject relateData, DynamicObject targetData, Set<String> redundancyFields) {
		// After the base merge, number is also copied when the relate data carries a non-empty
		// number.
		super.mergeRelateDataField(relateData, targetData, redundancyFields);
		DataEntityPropertyCollection properties = relateData.getDynamicObjectType().getProperties();
		// 更新 number
		if(HRStringUtils.isNotEmpty(relateData.getString("number"))){
			mergeRelateDataValue(relateData, targetData, properties, "number");
		}
	}


	@Override
	protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
		LOGGER.info("PersonGenericService ==> HrpiEmpposorgrelGenericSaveRuleServiceImpl#afterRuleExecute {}", entityNumber);
		// Reads the set stored by executePositionReturnWorkRoleId; it is null or empty under
		// VALIDATE or when no position was queued.
		Set<Long> disableDarkPositionSet = (Set<Long>)personGenericContext.getCustomerParam(CACHE_DISABLEDARKPOSITION);
		// 停用在规则执行中标记的暗岗位
		if (!CollectionUtils.isEmpty(disableDarkPositionSet)) {
			Object[] darkPositionArr = disableDarkPositionSet.toArray();
			// A failure to disable is only logged at info level and not rethrown, so it does not
			// fail the save.
			try{
				HRPositionServiceImpl.getInstance().disableDarkPosition(darkPositionArr);
			}catch (Exception e){
				LOGGER.info("PersonGenericService ==> HrpiEmpposorgrelGenericSaveRuleServiceImpl#afterRuleExecute disableDarkPosition error.{}, darkPosition:{}, msg:{}", entityNumber, disableDarkPositionSet, e.getMessage());
			}
		}
	}

	@Override
	protected void afterRollbackRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
		LOGGER.info("PersonGenericService ==> HrpiEmpposorgrelGenericSaveRuleServiceImpl#afterRollbackRuleExecute {}", entityNumber);
		// On rollback, the dark positions created during this save are disabled, since the records
		// that referenced them were not kept.
		Set<Long> darkPositionSet = (Set<Long>)personGenericContext.getCustomerParam(CACHE_ADDDARKPOSITION);
		// 停用在规则执行中新增的暗岗位
		if (!CollectionUtils.isEmpty(darkPositionSet)) {
			Object[] darkPositionArr = darkPositionSet.toArray();
			// Errors are logged and swallowed, so rollback handling continues.
			try{
				HRPositionServiceImpl.getInstance().disableDarkPosition(darkPositionArr);
			} catch (Exception e){
				LOGGER.info("PersonGenericService ==> HrpiEmpposorgrelGenericSaveRuleServiceImpl#afterRollbackRuleExecute disableDarkPosition error.{}, darkPosition:{}, msg:{}", entityNumber, darkPositionSet, e.getMessage());
			}
		}
	}

	/**
	 * Holds the single instance returned by getInstance.
	 */
	private static class Holder {

		static final HrpiEmpposorgrelGenericSaveRuleServiceImpl INSTANCE = new HrpiEmpposorgrelGenericSaveRuleServiceImpl();

		private Holder() {
		}
	}
}
