/*
 * Saves person history records through the history-version controller inside one new transaction.
 * buildDataAndOperate first asks the compare-diff service which records repeat stored data and
 * removes them from the entity's collections. It then packs the remaining collections into one
 * batch version-change request and sends it. The response, or an exception turned into a code and
 * message, is converted into maps and added to the context. The shared instance holds no per-call
 * state, so every call works only on the context it is given.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.dataoperate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.business.domain.service.impl.comparediff.HrCommonCompareDiffService;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.generic.dataoperate.IPersonGenericDataOperateService;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

import org.apache.commons.lang.time.StopWatch;

public class PersonGenericDataOperateSaveServiceImpl	implements IPersonGenericDataOperateService {

	private static final Log LOGGER = LogFactory.getLog(PersonGenericDataOperateSaveServiceImpl.class);

	/**
	 * Returns the single shared instance, which the holder class creates lazily on first use.
	 */
	public static PersonGenericDataOperateSaveServiceImpl getInstance() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final PersonGenericDataOperateSaveServiceImpl INSTANCE = new PersonGenericDataOperateSaveServiceImpl();
	}

	@Override
	public boolean buildDataAndOperate(IPersonGenericContext<?> personGenericContext) {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
		// No history collections at all counts as a failure; the method returns before any
		// transaction is opened.
		if (CollectionUtils.isEmpty(personGenericEntity.getHisDyns())) {
			return false;
		}
		// 删除重复的历史信息
		removeRepeatHisData(personGenericEntity);
		List<DynamicObjectCollection> dyCollList = personGenericEntity.getHisDyns();
		// The list is read again after repeat removal; if nothing is left, every record was a
		// repeat, so there is nothing to save and the call still counts as success.
		if (CollectionUtils.isEmpty(dyCollList)) {
			return true;
		}
		Long eventId = personGenericEntity.getEventId();
		// A new transaction, separate from any caller's; it is marked for rollback only in the
		// catch block and is closed in finally on both paths.
		TXHandle txHandle = TX.requiresNew();
		try {
			HisVersionParamListBo params = createParams(dyCollList, eventId);
			// Diagnostic logging runs in its own try so that a failure while printing records
			// cannot abort the save.
			try {
				List<HisVersionParamBo> listHisVersionParamBo = params.getListHisVersionParamBo();
				listHisVersionParamBo.stream().map(HisVersionParamBo::getHisDyns).forEach(this::printBsedAndBsled);
			}catch (Exception ex) {
				LOGGER.error("println error");
			}
			LOGGER.info("PersonGenericService ==> params :{}", params);
			// Apache StopWatch split times are measured from start, so each logged time is
			// cumulative rather than the length of one step.
			stopWatch.split();
			LOGGER.info("PersonGenericService ==> PersonGenericDataOperateSaveServiceImpl#buildDataAndOperate createParams time is: {} ms.", stopWatch.getSplitTime());
			HisResponse<BatchVersionChangeRespData> response = HisModelController.getInstance().batchHisVersionChange(params);
			stopWatch.split();
			LOGGER.info("PersonGenericService ==> PersonGenericDataOperateSaveServiceImpl#buildDataAndOperate response, use time is: {} ms.", stopWatch.getSplitTime());
			// Only code "200" is logged as success, but a non-200 response is still passed to
			// addResponse, not addErrorResponse, and the method returns true.
			if (HRStringUtils.equals(response.getCode(), "200")) {
				LOGGER.info("PersonGenericService ==> request success: {}", response.getData().getEventId());
			}else {
				LOGGER.info("PersonGenericService ==> request fail: {}", response.getErrorMessage());
			}
			personGenericContext.addResponse(parseResponse(response));
			stopWatch.split();
			LOGGER.info("PersonGenericService ==> PersonGenericDataOperateSaveServiceImpl#buildDataAndOperate addResponse, use time is: {} ms.", stopWatch.getSplitTime());
		}catch (Exception exp) {
			LOGGER.error("PersonGenericService ==> request error.", exp);
			HisResponse<BatchVersionChangeRespData> response = new HisResponse<>();
			// A KDBizException keeps its own error code and message; any other exception becomes
			// code "500" with the message prefixed by "request error. ".
			if (exp instanceof KDBizException) {
				ErrorCode errorCode = ((KDBizException) exp).getErrorCode();
				response.setCode(errorCode.getCode());
				response.setErrorMessage(errorCode.getMessage());
			}else {
				response.setCode("500");
				response.setErrorMessage(String.format("request error. %s", exp.getMessage()));
			}
			// The synthetic response has no data, so parseResponse puts null under "data".
			personGenericContext.addErrorResponse(parseResponse(response));
			txHandle.markRollback();
			return false;
		}finally {
			txHandle.close();
			stopWatch.stop();
			LOGGER.info("PersonGenericService ==> PersonGenericDataOperateSaveServiceImpl#buildDataAndOperate time is: {} ms.", stopWatch.getTime());
		}
		return true;
	}

	/**
	 * Logging only: it checks just the first record for the job, bsed and bsled properties and
	 * assumes the rest of the array has the same fields.
	 */
	private void printBsedAndBsled(DynamicObject[] dyArr) {
		if (null == dyArr || dyArr.length < 1){
			return;
		}
		if (dyArr[0].containsProperty("job")){
			Arrays.stream(dyArr).forEach( dy ->
				LOGGER.info("buildDataAndOperate id is {}, boid is {}, job is {}",dy.getLong("id"),dy.getLong("boid"),dy.get("job"))
			);
		}
		if (dyArr[0].containsProperty("bsed") && dyArr[0].containsProperty("bsled")){
			Arrays.stream(dyArr).forEach( dy ->{
				LOGGER.info("printBsedAndBseld==> entityNumber :{}, boid : {}, bsed:{}, bsled:{}",
						dy.getDataEntityType(), dy.getLong("boid"),dy.getDate("bsed"),dy.getDate("bsled"));
				LOGGER.info("printBsedAndBseld==> dynamicObject: {}", dy);
			});
		}
	}

	/**
	 * @Description: 删除重复的历史信息
	 * @param personGenericEntity
	 */
	private void removeRepeatHisData(PersonGenericSaveEntity personGenericEntity) {
		// Any exception from building or running the comparison is logged and swallowed;
		// repeatCollection then stays null and no records are removed, so the save goes ahead with
		// all data.
		Map<String, DynamicObjectCollection> hisDynsMap = personGenericEntity.getHisDynsMap();
		List<CompareDiffApiOutPutParam> repeatCollection = null;
		try {
			CompareDiffApiBatchInputParam compareDiffApiBatchInputParam = this.createCompareDiffParam(hisDynsMap);
			if (CollectionUtils.isEmpty(compareDiffApiBatchInputParam.getCompareDiffApiInputParamList())) {
				return;
			}
			// 调用HrCommonCompareDiffService，比较实体字段信息，得到重复集合
			HrApiResponse<List<CompareDiffApiOutPutParam>> response = HrCommonCompareDiffService.getInstance().isNewDataBatch(compareDiffApiBatchInputParam);
			// 无重复集合则直接返回
			if (null == response || !EnumResponseCode.FAIL.getCode().equals(response.getCode())){
				LOGGER.info("PersonGenericService ==> PersonGenericDataOperateSaveServiceImpl#removeRepeatHisData compareHisData finish, the response is :{}", response);
				return;
			}
			repeatCollection = response.getData();
		}catch (Exception ex) {
			LOGGER.error("PersonGenericService ==> PersonGenericDataOperateSaveServiceImpl#removeRepeatHisData compareHisData exception:", ex);
		}
		// 若存在重复集合，则过滤掉原有重复数据
		if (null != repeatCollection && !repeatCollection.isEmpty()) {
			// Repeats are grouped by entity number and matched by record id. For example, if
			// entity A reports repeats whose original records have ids 5 and 7, the records with
			// ids 5 and 7 are removed from A's collection and the rest stay.
			Map<String, List<CompareDiffApiOutPutParam>> repeatMap = repeatCollection.stream().collect(Collectors.groupingBy(CompareDiffApiOutPutParam::getEntityNumber));
			for (Map.Entry<String, List<CompareDiffApiOutPutParam>> entry : repeatMap.entrySet()) {
				DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entry.getKey());
				for (CompareDiffApiOutPutParam cp : entry.getValue()) {
					dyColl.removeIf(dy -> cp.getDyOriginal().getLong("id") == dy.getLong("id"));
				}
			}
		}
	}

	/**
	 * Builds one compare input per entity that still has records after filtering; entities with a
	 * null or empty collection add nothing, so the list can be empty and the caller then skips the
	 * service call.
	 */
	private CompareDiffApiBatchInputParam createCompareDiffParam(Map<String, DynamicObjectCollection> hisDynsMap) {
		CompareDiffApiBatchInputParam compareDiffApiBatchInputParam = new CompareDiffApiBatchInputParam();
		List<CompareDiffApiInputParam> params = new ArrayList<>(hisDynsMap.size());
		compareDiffApiBatchInputParam.setCompareDiffApiInputParamList(params);
		for (Map.Entry<String, DynamicObjectCollection> entry : hisDynsMap.entrySet()) {
			if (null == entry.getValue() || entry.getValue().size() == 0){
				continue;
			}
			// Filtering works on a copy, so records removed here stay in the entity's own
			// collection.
			List<DynamicObject> collect = new ArrayList<>(entry.getValue());
			// Records whose boid is 0 are never sent for comparison, so they are never reported as
			// repeats and are always kept for saving.
			collect.removeIf(item -> item.containsProperty("boid") && 0L == (item.getLong("boid")));
			if (CollectionUtils.isEmpty(collect)){
				continue;
			}
			CompareDiffApiInputParam compareDiffApiInputParam = new CompareDiffApiInputParam();
			compareDiffApiInputParam.setEntityNumber(entry.getKey());
			compareDiffApiInputParam.setDynamicObjects(collect.toArray(new DynamicObject[0]));
			DataEntityPropertyCollection properties = HRPIDynamicObjectUtil.getProperties(entry.getValue());
			// Records are matched on boid when the collection's properties include it, otherwise
			// on id.
			if (properties.containsKey("boid")) {
				compareDiffApiInputParam.setKeyField("boid");
			}else {
				compareDiffApiInputParam.setKeyField("id");
			}
			compareDiffApiInputParam.setStringNullEqualsEmpty(true);
			params.add(compareDiffApiInputParam);
		}
		return compareDiffApiBatchInputParam;
	}

	/**
	 * description: 创建 batchHisVersionChange 方法入参 <br/>
	 * @param dyCollList 实体信息
	 * @param eventId 历史信息提交关联 eventId
	 */
	private HisVersionParamListBo createParams(List<DynamicObjectCollection> dyCollList, Long eventId) {
		// The batch takes effect immediately and is atomic; an event id is attached only when it
		// is non-null and positive.
		HisVersionParamListBo listBo = new HisVersionParamListBo();
		listBo.setEffImmediately(Boolean.TRUE);
		listBo.setAtomicTrans(Boolean.TRUE);
		if (null != eventId && eventId > 0L) {
			listBo.setEventId(eventId);
		}
		// The main entity is taken from the first collection, which the caller guarantees exists,
		// and it gets a newly generated id on each call.
		setMainBo(listBo, HRPIDynamicObjectUtil.getEntityNumber(dyCollList.get(0)));
		setListHisVersionParamBo(dyCollList, listBo);
		return listBo;
	}

	private void setMainBo(HisVersionParamListBo listBo, String entityNumber) {
		listBo.setMainBoId(ORM.create().genLongId(entityNumber));
		listBo.setMainEntityNumber(entityNumber);
	}

	private void setListHisVersionParamBo(List<DynamicObjectCollection> dyCollList, HisVersionParamListBo listBo) {
		// One parameter per collection, in the list's order, each carrying that collection's
		// records as an array.
		List<HisVersionParamBo> paramBoList = new ArrayList<>(dyCollList.size());
		for (DynamicObjectCollection dyCollection : dyCollList) {
			String entityNumber = HRPIDynamicObjectUtil.getEntityNumber(dyCollection);
			HisVersionParamBo paramBo = new HisVersionParamBo();
			paramBo.setEntityNumber(entityNumber);
			paramBo.setHisDyns(dyCollection.toArray(new DynamicObject[0]));
			paramBoList.add(paramBo);
		}
		listBo.setListHisVersionParamBo(paramBoList);
	}

	/**
	 * description: 封装返回结果 <br/>
	 * @return java.util.Map<java.lang.String,java.lang.Object>
	 */
	protected Map<String, Object> parseResponse(HisResponse<BatchVersionChangeRespData> response) {
		// Keys "code", "errorMessage" and "data" are always present; "data" may hold null.
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("code", response.getCode());
		resultMap.put("errorMessage", response.getErrorMessage());
		resultMap.put("data", parseData(response.getData()));
		return resultMap;
	}

	/**
	 * description: 封装 data 返回结果 <br/>
	 * @param data 操作结果
	 * @return java.util.Map<java.lang.String,java.lang.Object>
	 */
	private Map<String, Object> parseData(BatchVersionChangeRespData data) {
		// Returns null when there is no data, so error responses carry no data map.
		if (HRObjectUtils.isEmpty(data)) {
			return null;
		}
		Map<String, Object> dataMap = new HashMap<>(16);
		dataMap.put("eventid", data.getEventId());
		List<Map<String, Object>> list = this.parseVersionChangeRespDataList(data);
		dataMap.put("versionChangeRespDataList", list);
		return dataMap;
	}

	/**
	 * description: 转换、封装 VersionChangeRespDataList<br/>
	 * @param data 操作结果
	 * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
	 */
	private List<Map<String, Object>> parseVersionChangeRespDataList(BatchVersionChangeRespData data) {
		// Each version change becomes a map with "eventid", "entitynumber" and
		// "newDynamicObjects", in the same order as the service returned them.
		List<VersionChangeRespData> versionChangeRespDataList = data.getVersionChangeRespDataList();
		List<Map<String, Object>> list = new ArrayList<>(versionChangeRespDataList.size());
		for (VersionChangeRespData versionChangeRespData : versionChangeRespDataList) {
			Map<String, Object> mapResult = new HashMap<>(16);
			mapResult.put("eventid", versionChangeRespData.getEventId());
			mapResult.put("entitynumber", versionChangeRespData.getEntityNumber());
			mapResult.put("newDynamicObjects", versionChangeRespData.getNewDynamicObjects());
			list.add(mapResult);
		}
		return list;
	}

}
