/*
 * Writes person-related records as new history versions through HisModelController, deletes person
 * attachment records, sends person-to-user sync requests to SyncPersonToUserServiceImpl by type,
 * and rewrites labor relation records. doSaveOrUpdate is the shared write path. It gives each row
 * a fresh id and effective date, wraps all entities in one atomic batch request and runs it inside
 * a required transaction. doUpdateLaborRelRecord builds new versions of matched records and saves
 * them through that same path. Every public operation answers with a map built by getResult
 * holding "success", "message" and, when present, "data".
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.service.IHRPIOperationService;

public class HRPIOperationServiceImpl implements IHRPIOperationService {

	private static final Log LOGGER = LogFactory.getLog(HRPIOperationServiceImpl.class);
	/**
	 * Lazily created singleton. It is volatile so the double-checked lock in getInstance publishes
	 * a fully built instance to other threads.
	 */
	private static volatile IHRPIOperationService HRPIOPERATIONSERVICE;


	/**
	 * If the constructor throws, the error is only logged and null is returned. The field stays
	 * null, so a later call tries to build the instance again.
	 */
	public static IHRPIOperationService getInstance() {
		try {
			if(null == HRPIOPERATIONSERVICE) {
				synchronized (HRPIOperationServiceImpl.class) {
					if(null == HRPIOPERATIONSERVICE) {
						try {
							HRPIOPERATIONSERVICE = new HRPIOperationServiceImpl();
							LOGGER.info("HRPIServiceFactory-dependency-check,new-HRPIOperationServiceImpl()-success");
						}
						catch (Throwable ex) {
							LOGGER.error("HRPIServiceFactory-dependency-check,new-HRPIOperationServiceImpl()-fail", ex);
						}
					}
				}
			}
		}
		catch (Throwable w) {
			LOGGER.error("HRPIServiceFactory-dependency-check,HRPIOperationServiceImpl-getInstance()-fail", w);
		}
		return HRPIOPERATIONSERVICE;
	}

    @Override
    public Map<String, Object> saveOrUpdateInfo(Map<String, DynamicObjectCollection> attachMap) {
       return doSaveOrUpdate(attachMap,true);
    }

	/**
	 * Saves every entity's rows in one batch version change. With currnetBsed true, rows of
	 * entities that have a "bsed" property get a current effective date (see handleData). The
	 * labor relation path passes false so the dates it set itself are kept. A null or empty map
	 * fails before any transaction is opened.
	 */
	@Override
	public Map<String, Object> doSaveOrUpdate(Map<String, DynamicObjectCollection> attachMap, boolean currnetBsed) {

		if(null == attachMap || attachMap.isEmpty()) return getFail("param is empty.");
		// Joins the caller's transaction or opens one. Any exception below, including one from
		// reading the event id off the response, marks it for rollback before close.
		TXHandle txHandle = TX.required();
		Map<String, Object> result;
		try{
			HisVersionParamListBo params = createParams(attachMap,currnetBsed);
			HisResponse<BatchVersionChangeRespData> response = HisModelController.getInstance().batchHisVersionChange(params);
			LOGGER.info("request success: {}",response.getData().getEventId());
			// Only code "200" counts as success. The data then becomes one map per entity from
			// successData.
			result = "200".equals(response.getCode()) ? getSuccess(successData(response.getData())) : getFail(response.getErrorMessage());
		}catch (Exception e){
			LOGGER.error("request error.",e);
			txHandle.markRollback();
			result = getFail("request error.");
		}
		finally {
			txHandle.close();
		}
		return result;
	}

	/**
	 * Turns the batch response into one map per entity with keys "eventid" and "entitynumber".
	 * When new objects came back, it also adds "ids", holding their ids in response order.
	 */
	private List<Map<String,Object>> successData(BatchVersionChangeRespData data){
		List<VersionChangeRespData> versionChangeRespDataList = data.getVersionChangeRespDataList();
		Long eventId = data.getEventId();
		List<Map<String,Object>> list = new ArrayList<>(versionChangeRespDataList.size());
		for (VersionChangeRespData versionChangeRespData : versionChangeRespDataList) {
			Map<String,Object> mapResult = new HashMap<>(16);
			DynamicObject[] newDynamicObjects = versionChangeRespData.getNewDynamicObjects();
			Long itemEventId = versionChangeRespData.getEventId();
			// An item without its own event id (null or 0) takes the batch's. For example, batch
			// event 500 and item event 0 give eventid 500.
			mapResult.put("eventid",itemEventId == null || itemEventId == 0 ? eventId : itemEventId);
			mapResult.put("entitynumber",versionChangeRespData.getEntityNumber());
			if(!HRArrayUtils.isEmpty(newDynamicObjects)){
				mapResult.put("ids",Arrays.stream(newDynamicObjects).map(dy->dy.getLong("id")).collect(Collectors.toList()));
			}
			list.add(mapResult);
		}
		return list;
	}

	private HisVersionParamListBo createParams(Map<String, DynamicObjectCollection> attachMap, boolean currnetBsed) {
		HisVersionParamListBo listBo = new HisVersionParamListBo();
		// Both flags are fixed: versions take effect at once and the whole batch is applied
		// atomically.
		listBo.setEffImmediately(Boolean.TRUE);
		listBo.setAtomicTrans(Boolean.TRUE);
		List<HisVersionParamBo> paramBoList = new ArrayList<>(attachMap.size());
		listBo.setListHisVersionParamBo(paramBoList);
		return handleData(attachMap, listBo, paramBoList,currnetBsed);
	}

    /**
     * Fills one HisVersionParamBo per entry of attachMap, changing the rows of each collection in
     * place. It also registers the first entity's first generated id as the batch's main business
     * object.
     */
    private HisVersionParamListBo handleData(Map<String, DynamicObjectCollection> attachMap, HisVersionParamListBo listBo, List<HisVersionParamBo> paramBoList, boolean currnetBsed) {
		for(Map.Entry<String, DynamicObjectCollection> dyInfo : attachMap.entrySet()){
			HisVersionParamBo paramBo = new HisVersionParamBo();
			String entityName = dyInfo.getKey();
			DynamicObjectCollection dyCollection = dyInfo.getValue();
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
			IDataEntityProperty effectiveProp = dataEntityType.findProperty("bsed");
			// One new id is generated per row up front, so row i can only ever receive pkIds[i].
			// Ids not handed to a row are left over.
			long[] pkIds = new ORMImpl().genLongIds(entityName, dyCollection.size());
			for (int i = 0; i < dyCollection.size(); i++) {
				DynamicObject dyCol = dyCollection.get(i);
				// A row gets a new id when it belongs to an existing business object (boid > 0, so
				// it is stored as a new version) or has no id yet. Rows with an id and no boid
				// keep theirs.
				if(dyCol.getLong("boid") > 0 || dyCol.getLong("id") == 0){
					dyCol.set("id",pkIds[i]);
					// For entities with an effective-date field, the creation time is cleared on
					// each row that receives a new id.
					if(effectiveProp != null){
						dyCol.set("createtime",null);
					}
				}
				// Effective dates are only touched when asked for and when the entity has "bsed".
				if(currnetBsed && null != effectiveProp){
					// Job relations: a new version of an existing object starts now, while a fresh
					// record starts on its own "startdate".
					if("hrpi_empjobrel".equals(entityName)){
						if(dyCol.getLong("boid") > 0){
							dyCol.set("bsed",new Date());
						}else{
							dyCol.set("bsed",dyCol.get("startdate"));
						}
						continue;
					}
					// For other entities every row of the collection gets the current time, not
					// just row i, so each pass ends in the same state.
					dyCollection.forEach(dy-> dy.set("bsed",new Date()));
				}
			}
			// Only the first entity iterated with at least one row sets the main ids. Which entity
			// that is depends on the map's iteration order.
			setMainBo(listBo,entityName,pkIds);
			paramBo.setEntityNumber(entityName);
			paramBo.setHisDyns(dyCollection.toArray(new DynamicObject[0]));
			paramBoList.add(paramBo);
		}
		listBo.setListHisVersionParamBo(paramBoList);
		return listBo;
	}

	/**
	 * Sets the main business object once: later calls see a non-null main id and change nothing.
	 * An empty collection (no ids) is skipped.
	 */
	private void setMainBo(HisVersionParamListBo listBo, String entityName, long[] pkIds) {
		if(pkIds.length > 0 && null == listBo.getMainBoId() && HRStringUtils.isEmpty(listBo.getMainEntityNumber())){
			listBo.setMainBoId(pkIds[0]);
			listBo.setMainEntityNumber(entityName);
		}
	}
	
	/**
	 * Deletes the given attachment records only if attachName is configured as a person attachment
	 * entity. A null isDelBo is treated as true. Returning from inside the try-with-resources
	 * closes the transaction, and a failure marks it for rollback first.
	 */
	@Override
	public Map<String,Object> deleteInfo(List<Long> attachIds,String attachName,Boolean isDelBo) {
        if(null == attachIds || attachIds.isEmpty() || HRStringUtils.isEmpty(attachName)) return getFail("param is empty.");
		try(TXHandle required = TX.required()) {
			try {
				Map<Object, DynamicObject> entityCfMap = getPersonEntityConf(attachName);
				if(CollectionUtils.isEmpty(entityCfMap)) return getFail("entityname does not exits.");
				return getSuccess(HRPIPersonRepository.delPersonAttachs(attachIds, attachName, isDelBo == null || isDelBo) );
			}
			catch (Exception ex) {
				LOGGER.error("deleteInfo error", ex);
				required.markRollback();
			    return getFail("delete error.");
			}
		}
	}

	/**
	 * Same as diffTypeSyncPersonToSysUer with task type "0".
	 */
	@Override
	public Map<String, Object> syncPersonToSysUer(List<Map<String, Object>> userList) {
		return diffTypeSyncPersonToSysUer(userList, "0");
	}

	@Override
	public Map<String, Object> syncHRPersonToSysUser(List<Map<String, Object>> syncUserList) {
		return SyncPersonToUserServiceImpl.getInstance().syncHRPersonToSysUser(syncUserList);
	}

	/**
	 * Groups the users by sync type, hands each group to the matching SyncPersonToUserServiceImpl
	 * handler, and folds each group's outcome into one result through handleLogAndRetInfo. Empty
	 * input fails before grouping. An exception in any group stops the loop, is logged against the
	 * whole user list, and returns a failure.
	 */
	@Override
	public Map<String, Object> diffTypeSyncPersonToSysUer(List<Map<String, Object>> userList, String taskType) {
		long startTime = System.currentTimeMillis();
		LOGGER.warn("syncPersonToSysUerParam:{},oneIsTaskShowThisType:{}", userList, taskType);
		// Starts as success with no data. handleLogAndRetInfo only ever turns it to failure and
		// merges error data into it.
		Map<String, Object> resultMap = getSuccess(null);
		if (userList == null || userList.size() == 0) return getFail("params is empty.");
		try{
			Map<String, List<Map<String, Object>>> groupMap = SyncPersonToUserServiceImpl.getInstance()
					.groupParamListMap(userList, new HashMap(16));
			if(groupMap.size() == 0) return getFail("check finish data is empty.");
			for (Map.Entry<String, List<Map<String, Object>>> tempMap : groupMap.entrySet()) {
				Map<String, String> errorMap = new HashMap(16);
				String syncType = tempMap.getKey();
				// Types are matched in lower case, so "Join" and "JOIN" both reach the join
				// handler. A null group key skips this and makes the switch throw a
				// NullPointerException, which the catch below turns into the failure result.
				if (HRStringUtils.isNotEmpty(syncType)) syncType = syncType.toLowerCase(Locale.ENGLISH);
				List<Map<String, Object>> tempUserList = tempMap.getValue();
				Map<String, Object> temMap;
				switch (syncType) {
					case "join":
					case "transfer":
					case "parttime":
					case "parttimeend":
					case "update":
					case "openapi":
					case "add":
					case "chgupdate":
					case "directorupdate":
					case "disableupdate":
					case "useraddnew":
					case "userupdate":
					case "back_update":
						temMap = SyncPersonToUserServiceImpl.getInstance().handleJoinPerson(tempUserList, "0", syncType, errorMap);
						handleLogAndRetInfo(tempUserList, taskType, resultMap, temMap);
						break;
					case "quit":
					case "disable":
					case "userdisable":
					case "personuserreldisable":
						temMap = SyncPersonToUserServiceImpl.getInstance().handleQuitPerson(tempUserList, "0", "0", syncType, errorMap);
						handleLogAndRetInfo(tempUserList, taskType, resultMap, temMap);
						break;
					case "back_quit":
					case "back_join":
						temMap = SyncPersonToUserServiceImpl.getInstance().handleBackPerson(tempUserList, syncType, errorMap);
						handleLogAndRetInfo(tempUserList, taskType, resultMap, temMap);
						break;
					case "enble_bos_user":
						temMap = SyncPersonToUserServiceImpl.getInstance().handleDisEnablePerson("1", tempUserList, syncType, errorMap);
						handleLogAndRetInfo(tempUserList, taskType, resultMap, temMap);
						break;
					case "disble_bos_user":
						temMap = SyncPersonToUserServiceImpl.getInstance().handleDisEnablePerson("0", tempUserList, syncType, errorMap);
						handleLogAndRetInfo(tempUserList, taskType, resultMap, temMap);
						break;
					// An unknown type is still logged as a failed group and marks the whole result
					// failed, with "not support type" as its data.
					default:
						Map<String, Object> tMap = new HashMap<String, Object>(10);
						tMap.put("data", "not support type");
						tMap.put("success", false);
						handleLogAndRetInfo(tempUserList, taskType, resultMap, tMap);
						break;
				}
			}
		}catch (Exception eex){
			LOGGER.error("syncPersonToSysUerError",eex);
			Map<String, Object> fail = getFail("syncPersonToSysUer error.");
			SyncPersonToUserServiceImpl.getInstance().recordLog(userList, fail, eex, "0", "0", taskType);
			return fail;
		}
		// Elapsed time is logged in whole seconds, truncated; for example, 2900 ms logs 1...
		// rather, 2900 ms logs 2.
		LOGGER.warn(MessageFormat.format("syncPersonToSysUerAllTime:{0},useTime:{1}",taskType, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime)));
		return resultMap;
	}

	/**
	 * Records one group's log with status "1" for success or "0" for failure, and merges a failed
	 * group into resultMap. The group map must hold a Boolean "success"; a missing value fails
	 * when unboxed.
	 */
	private void handleLogAndRetInfo(List<Map<String, Object>> userList, String taskType, Map<String, Object> resultMap, Map<String, Object> temMap) {
		// task type "2" neither records a log nor merges the result
		if ("2".equals(taskType)) return;
		String status = "0";
		if(((Boolean) temMap.get("success"))){
			status = "1";
			if(((Boolean) resultMap.get("success"))){
				resultMap.put("success", true);
			}
		}else{
			// One failed group is enough to make the whole result fail.
			resultMap.put("success", false);
			resultMap.put("message", "has not success data");
			Object totalData = resultMap.get("data");
			// Merging error data follows these cases. The first failure's data is taken as it is.
			// Later Map data is merged into an existing Map, with later keys winning. A Map
			// arriving when the current data is not a Map is dropped. Non-Map data replaces the
			// current data with the group's whole result map.
			if(temMap.containsKey("data")){
				Object temData = temMap.get("data");
				if(Objects.isNull(totalData)){
					resultMap.put("data", temData);
				}else if(temData instanceof Map){
					if(totalData instanceof Map){
						Map<String, Object> totalMap = (Map) totalData;
						totalMap.putAll((Map)(temData));
						resultMap.put("data", totalMap);
					}
				}else{
					resultMap.put("data", temMap);
				}
			}
		}
		SyncPersonToUserServiceImpl.getInstance().recordLog(userList, temMap, null, "0", status, taskType);
	}

	/**
	 * 更新劳务关系接口
	 */
	@Override
	public Map<String,Object> updateLaborRelRecord(List<Map<String, Object>> updateList){
		// Public entry for the non-quit case. Any exception, including ParseException, is logged
		// and becomes the fixed "invoke fail." result.
		try{
			Map<String, Object> retMap = doUpdateLaborRelRecord(updateList,false);
			LOGGER.info(MessageFormat.format("doUpdateLaborRelRecordResult:{0}", retMap));
			return retMap;
		}catch (Exception esc){
			LOGGER.error(esc);
			return getFail("invoke fail.");
		}
	}

	/**
	 * 更新劳务关系
	 */
	@Override
	public Map<String, Object> doUpdateLaborRelRecord(List<Map<String, Object>> updateList, boolean quitType) throws ParseException {
		// Updates labor relation records keyed by person and org. With quitType false, each row's
		// legal entity changes from its "startdate". With quitType true, the record is closed the
		// day before "startdate". Each row must carry Long "personid" and "orgid" and a Date
		// "startdate"; other types fail on the cast.
		LOGGER.info(MessageFormat.format("doUpdateLaborRelRecordStart:{0}", updateList));
		Map<Long, String> errorMap = new HashMap<>(16);
		if(CollectionUtils.isEmpty(updateList)){
			return getFail("param is empty");
		}
		// Ids are collected as sets, so duplicate rows query each id once.
		Set<Long> personIds = updateList.stream().map(tempMap -> (Long)tempMap.get("personid")).collect(Collectors.toSet());
		Set<Long> orgIds = updateList.stream().map(tempMap -> (Long)tempMap.get("orgid")).collect(Collectors.toSet());
		// In the quit case no org filter is passed, only the person ids.
		if(quitType){
		    orgIds = null;
		}
		DynamicObject[] labRelRecordByPersonIds = HRPIEmployeeRepository.getLabRelRecordByPersonIds(personIds,orgIds);
		if(!HRArrayUtils.isEmpty(labRelRecordByPersonIds)){
			// Records are indexed by "personId-orgId"; for example, person 101 in org 7 gives
			// "101-7". If two records share a key, the first is kept.
			Map<String, DynamicObject> dbRecordMap = Arrays.stream(labRelRecordByPersonIds).collect(Collectors.toMap(this::proKey, tmp -> tmp, (v1, v2) -> v1));
			List<Map<String, Object>> validateSuccessList = validateInfo(updateList, errorMap, dbRecordMap,quitType);
			// When every row fails validation, the per-person errors are returned as data.
			if(CollectionUtils.isEmpty(validateSuccessList)){
				return getResult(false, "validate error",errorMap);
			}
			return doUpdateRecord(labRelRecordByPersonIds, validateSuccessList, errorMap, quitType);
		}
		return getFail("query data is empty");
	}

	/**
	 * Builds a new version of each queried record that a validated row names, then saves them
	 * through doSaveOrUpdate without overriding "bsed". Validation errors still make the result
	 * fail after a successful save, so valid rows are written even when others were rejected.
	 */
	private Map<String, Object> doUpdateRecord(DynamicObject[] labRelRecordByPersonIds, List<Map<String, Object>> validateSuccessList, Map<Long, String> errorMap, boolean quitType) throws ParseException {
		// Same key form as proKey; a later row for the same person and org is ignored.
		Map<String, Map<String, Object>> paramMap = validateSuccessList.stream().collect(Collectors.toMap(tmp -> tmp.get("personid") + "-" + tmp.get("orgid"), tmp -> tmp, (v1, v2) -> v1));
		Map<String, DynamicObjectCollection> saveMap = new HashMap<>(labRelRecordByPersonIds.length);
		HRBaseServiceHelper labServiceHelper = new HRBaseServiceHelper("hrpi_laborrelrecord");
		DynamicObjectCollection oldDys = new DynamicObjectCollection();
		// Only records that a validated input row names are written. The lookup key has the same
		// "person-org" form as paramMap's keys.
		for (DynamicObject oldDy : labRelRecordByPersonIds) {
			String key = proKey(oldDy);
			if(!paramMap.containsKey(key)){
				continue;
			}
			DynamicObject emptyDy = labServiceHelper.generateEmptyDynamicObject();
			if(!quitType){
				createHisRecord(paramMap, oldDy, key, emptyDy);
			}else{
				Map<String, Object> tmpParamMap = paramMap.get(key);
				Date valueDate = (Date) tmpParamMap.get("startdate");
				Date endDbDate = oldDy.getDate("enddate");
				// Quit case: if the record already ends on the start day, nothing is written for
				// it.
				if(HRDateTimeUtils.dayEquals(endDbDate,valueDate)){
					LOGGER.info("labordatequals");
					continue;
				}
				HRDynamicObjectUtils.copy(oldDy,emptyDy);
				emptyDy.set("modifier",RequestContext.get().getCurrUserId());
				emptyDy.set("modifytime",new Date());
				// The new version starts on the start date and ends the day before. A start on day
				// D gives enddate D minus one day and sysenddate D.
				emptyDy.set("bsed",valueDate);
				emptyDy.set("enddate", HRDateTimeUtils.addDay(valueDate,-1L));
				emptyDy.set("sysenddate",valueDate);
			}
			// initstatus is only set on entities that define it.
			if(emptyDy.getDataEntityType().getProperties().containsKey("initstatus")){
				emptyDy.set("initstatus","2");
			}
			oldDys.add(emptyDy);
		}
		// If every matched record was skipped, nothing is saved and the result is success, even
		// with validation errors.
		if(!CollectionUtils.isEmpty(oldDys)){
			saveMap.put("hrpi_laborrelrecord",oldDys);
			// Records whose boid is above 0 get new ids in handleData and so are saved as new
			// versions.
			Map<String, Object> retMap = doSaveOrUpdate(saveMap,false);
			if(!(Boolean)retMap.get("success")){
				return getResult(false, "invoke error",errorMap);
			}
			if(errorMap.size() > 0){
				return getResult(false, "validate error",errorMap);
			}
		}
		return getSuccess(null);
	}

	/**
	 * Copies the old record except legal entity and description. It then applies the row's legal
	 * entity and description, sets the row's start date as "bsed", and keeps the old boid.
	 */
	private void createHisRecord(Map<String, Map<String, Object>> paramMap, DynamicObject oldDy, String key, DynamicObject emptyDy) {
		Set<String> ignoreSet = new HashSet(16);
		ignoreSet.add("lawentity");
		ignoreSet.add("description");
		HRDynamicObjectUtils.copy(oldDy,emptyDy,ignoreSet);
		Map<String, Object> tmpParamMap = paramMap.get(key);
		if(HRMapUtils.isEmpty(tmpParamMap)){
			LOGGER.info("createHisRecordFindNull->{}",key);
			return;
		}
		Long lawEntityId = (Long) tmpParamMap.get("lawentityid");
		Date valueDate = (Date) tmpParamMap.get("startdate");
		emptyDy.set("modifier",RequestContext.get().getCurrUserId());
		emptyDy.set("modifytime",new Date());
		emptyDy.set("bsed",valueDate);
		emptyDy.set("lawentity",lawEntityId);
		// A missing or zero legal entity id is replaced by an empty hbss_lawentity object.
		if(lawEntityId == null || lawEntityId == 0){
			HRBaseServiceHelper lawService = new HRBaseServiceHelper("hbss_lawentity");
			DynamicObject dynamicObject = lawService.generateEmptyDynamicObject();
			emptyDy.set("lawentity",dynamicObject);
		}
		String desc = (String) tmpParamMap.get("description");
		emptyDy.set("description",desc);
		emptyDy.set("boid",oldDy.getLong("boid"));
	}

	/**
	 * Key of a record: its person id and org id joined by "-", matching the key built from input
	 * rows.
	 */
	private String proKey(DynamicObject dy) {
		return dy.get("person.id") + "-" + dy.get("org.id");
	}

	/**
	 * Checks each row against the queried records. Rows without errors pass on unchanged; rows
	 * with errors add one message keyed by person id.
	 */
	private List<Map<String, Object>> validateInfo(List<Map<String, Object>> updateList, Map<Long, String> errorMap, Map<String, DynamicObject> recordMap,boolean quitType) {
		List<Map<String, Object>> successList = new ArrayList<>(updateList.size());
		for (Map<String, Object> updateMap : updateList) {
			StringBuilder errorBuilder = new StringBuilder();
			// Null or empty rows are skipped without an error.
			if(updateMap == null || updateMap.size() == 0) continue;
			Long personId = (Long) updateMap.get("personid");
			Long orgId = (Long) updateMap.get("orgid");
			Long lawEntityId = (Long) updateMap.get("lawentityid");
			Date startDate = (Date) updateMap.get("startdate");
			DynamicObject dbLawEntityDy = recordMap.get(personId + "-" + orgId);
			// Several failures for one row are appended back to back without a separator.
			if(personId == null || personId == 0){
				errorBuilder.append("personId is empty");
			}
			if(orgId == null || orgId == 0){
				errorBuilder.append("orgId is empty");
			}
			if(dbLawEntityDy == null){
				errorBuilder.append("laborrelrecord not exist");
			}
			// Outside the quit case, a row whose legal entity already equals the record's is
			// rejected, since it would change nothing.
			if(!quitType && dbLawEntityDy != null && lawEntityId != null && lawEntityId.equals(dbLawEntityDy.getLong("lawentity.id"))){
				errorBuilder.append("laborrelrecord exist need not update");
			}
			if(startDate == null){
				errorBuilder.append("startdate is empty");
			}
			if(HRStringUtils.isEmpty(errorBuilder.toString())){
				successList.add(updateMap);
			}else{
				// Errors are keyed by person id, so a second failing row for the same person
				// overwrites the first message.
				errorMap.put(personId,errorBuilder.toString());
			}
		}
		return successList;
	}

	public static Map<String, Object> getFail(String message) {
        return getResult(false, message, null);
    }

    public static Map<String, Object> getSuccess(Object data) {
        return getResult(true, null,  data);
    }

    /**
     * The "message" key is always present, possibly null; "data" is added only when not null.
     */
    public static Map<String, Object> getResult(boolean flag, String message,  Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", flag);
        result.put("message", message);
        if (null != data) {
            result.put("data", data);
        }
        return result;
    }

    /**
     * Loads from cache the hrpi_personentityconf entries whose entity is attachName and whose
     * classify is "perattached", keyed by primary key. An empty result means attachName is not a
     * configured attachment entity.
     */
    public static Map<Object,DynamicObject> getPersonEntityConf(String attachName){
		QFilter entityFilter = new QFilter("entity", "=", attachName);
		entityFilter.and(new QFilter("classify","=","perattached"));
        return BusinessDataServiceHelper.loadFromCache("hrpi_personentityconf", "classify",
                new QFilter[]{entityFilter});
    }

}
