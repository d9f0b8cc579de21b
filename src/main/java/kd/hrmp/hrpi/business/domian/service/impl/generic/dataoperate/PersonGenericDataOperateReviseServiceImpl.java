/*
 * Revises history-versioned person records and writes the results back. buildDataAndOperate first
 * drops records that the compare-diff service reports as repeats, then opens a new transaction and
 * sends each data entity's remaining records down one of two paths. Entity types without a "bsed"
 * property go through a batch version change. Entity types that have one go through a version
 * revision, and the returned objects are written back through the entity's DAO. Each call's
 * outcome becomes a code/errorMessage/data map added to the context, and any exception rolls the
 * transaction back and records an error map instead.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.dataoperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseReturnDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.business.domain.service.impl.comparediff.HrCommonCompareDiffService;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.generic.dataoperate.IPersonGenericDataOperateService;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

import org.apache.commons.lang.time.StopWatch;

/**
 * 通用领域保存数据操作service
 * 修订实现
 */
public class PersonGenericDataOperateReviseServiceImpl implements IPersonGenericDataOperateService {

    private static final Log LOGGER = LogFactory.getLog(PersonGenericDataOperateReviseServiceImpl.class);

    /**
     * Returns the single shared instance held by Holder, so the service itself keeps no per-call
     * state; everything per call lives in the context and in locals.
     */
    public static PersonGenericDataOperateReviseServiceImpl getInstance() {
        return PersonGenericDataOperateReviseServiceImpl.Holder.INSTANCE;
    }

    /**
     * The JVM initialises this nested class only on the first getInstance call, and only once, so
     * the instance is created lazily without explicit locking.
     */
    private static class Holder {
        static final PersonGenericDataOperateReviseServiceImpl INSTANCE = new PersonGenericDataOperateReviseServiceImpl();
    }

    /**
     * Returns false when there are no history records at all or when any step throws; otherwise
     * true. A failed batch version change does not make it return false, because nontimeChange
     * only records the failure, while a failed revision throws and therefore does.
     */
    @Override
    public boolean buildDataAndOperate(IPersonGenericContext<?> personGenericContext) {
        // One stopwatch is shared with both helpers, which log split times; the finally block logs
        // the total for the whole call.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity)personGenericContext.getPersonGenericEntity();
        // Checked before deduplication, so an entity whose records are all removed as repeats
        // still passes this test and later returns true.
        if (CollectionUtils.isEmpty(personGenericEntity.getHisDyns())) {
            return false;
        }
        // Runs before the loop and removes repeats from the collections that
        // getHisDyns(entityNumber) returns, so repeats are dropped before any version call is
        // made.
        this.removeRepeatHisData(personGenericEntity);
        List<PersonGenericSaveDataEntity> dyCollList = personGenericEntity.getData();
        if (CollectionUtils.isEmpty(dyCollList)) {
            return true;
        }

        Long eventId = personGenericEntity.getEventId();
        // A new transaction, independent of any the caller holds, spans every entity in the loop;
        // it is closed in finally and marked for rollback in catch.
        TXHandle txHandle = TX.requiresNew();
        try {

            for (PersonGenericSaveDataEntity personGenericSaveDataEntity : dyCollList) {

                // Skips entities left with no records, for example after every record was removed
                // as a repeat.
                if (personGenericSaveDataEntity.getHisDyns().isEmpty()) {
                    continue;
                }
                DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(personGenericSaveDataEntity.getEntityNumber());
                // The presence of "bsed" on the entity metadata decides the path: absent means
                // batch version change, present means revision.
                if (!entityType.getProperties().containsKey("bsed")) {
                   this.nontimeChange(personGenericContext, personGenericSaveDataEntity, eventId,
                            dyCollList, entityType, stopWatch);
                    continue;
                }

                this.revise(personGenericContext,personGenericSaveDataEntity,stopWatch);
            }

            return true;
        } catch (Exception exp) {
            // A KDBizException keeps its own error code and message, so a revision that fails with
            // a code such as "400" reports "400"; any other exception is reported as "500" with
            // the exception's message.
            LOGGER.error("PersonGenericService ==> request error.", exp);
            HrApiResponse<HisVersionReviseResultBo> response = new HrApiResponse<>();
            if (exp instanceof KDBizException) {
                ErrorCode errorCode = ((KDBizException)exp).getErrorCode();
                response.setCode(errorCode.getCode());
                response.setErrorMessage(errorCode.getMessage());
            } else {
                response.setCode("500");
                response.setErrorMessage(String.format("request error. %s", exp.getMessage()));
            }
            personGenericContext.addErrorResponse(this.parseResponse(response));
            // The whole new transaction is marked for rollback, so work done for earlier entities
            // in this loop is not committed either.
            txHandle.markRollback();
            return false;
        } finally {
            txHandle.close();
            stopWatch.stop();
            LOGGER.info("PersonGenericService ==> PersonGenericDataOperateReviseServiceImpl#buildDataAndOperate time is: {} ms.", stopWatch.getTime());
        }
    }

    /**
     * Builds one batch request holding a single parameter object for this entity, marked to take
     * effect immediately and to run atomically. A non-200 response is only logged and passed to
     * addResponse; it is not thrown, so the loop continues and nothing is rolled back.
     */
    private void nontimeChange(IPersonGenericContext<?> personGenericContext, PersonGenericSaveDataEntity personGenericSaveDataEntity, Long eventId,
                               List<PersonGenericSaveDataEntity> dyCollList, DynamicObjectType entityType, StopWatch stopWatch) {
        HisVersionParamListBo listBo = new HisVersionParamListBo();
        listBo.setEffImmediately(Boolean.TRUE);
        listBo.setAtomicTrans(Boolean.TRUE);
        // An event id that is null, zero or negative is left unset on the request.
        if (null != eventId && eventId > 0L) {
            listBo.setEventId(eventId);
        }
        // A newly generated id for the entity number serves as the main business-object id of the
        // request.
        listBo.setMainBoId(ORM.create().genLongId(personGenericSaveDataEntity.getEntityNumber()));
        listBo.setMainEntityNumber(personGenericSaveDataEntity.getEntityNumber());
        List<HisVersionParamBo> paramBoList = new ArrayList<>(dyCollList.size());
        HisVersionParamBo paramBo = new HisVersionParamBo();
        paramBo.setEntityNumber(personGenericSaveDataEntity.getEntityNumber());
        List<DynamicObject> hisDyns = new ArrayList<>();
        for (DynamicObject hisDyn : personGenericSaveDataEntity.getHisDyns()) {
            // Each record is copied into a fresh instance of the entity type, so the request
            // carries copies rather than the caller's objects.
            DynamicObject dy = (DynamicObject)entityType.createInstance();
            HRDynamicObjectUtils.copy(hisDyn, dy);
            hisDyns.add(dy);
        }
        paramBo.setHisDyns(hisDyns.toArray(new DynamicObject[0]));
        paramBoList.add(paramBo);
        listBo.setListHisVersionParamBo(paramBoList);
        LOGGER.info("PersonGenericService ==> params :{}", listBo);
        // Commons-lang split time is measured from start, so the logged values are cumulative: a
        // split at 30 ms and then at 250 ms logs 30 and 250, not 30 and 220.
        stopWatch.split();
        LOGGER.info("PersonGenericService ==> PersonGenericDataOperateReviseServiceImpl#buildDataAndOperate createParams time is: {} ms.",
                stopWatch.getSplitTime());
        HisResponse<BatchVersionChangeRespData> response = HisModelController.getInstance().batchHisVersionChange(listBo);
        stopWatch.split();
        LOGGER.info(
                "PersonGenericService ==> PersonGenericDataOperateReviseServiceImpl#buildDataAndOperate response, use time is: {} ms.",
                stopWatch.getSplitTime());
        // The response data is read only when the code is "200".
        if (HRStringUtils.equals(response.getCode(), "200")) {
            LOGGER.info("PersonGenericService ==> request success: {}", response.getData().getEventId());
        } else {
            LOGGER.info("PersonGenericService ==> request fail: {}", response.getErrorMessage());
        }
        personGenericContext.addResponse(this.parseResponse(response));
        stopWatch.split();
        LOGGER.info("PersonGenericService ==> PersonGenericDataOperateReviseServiceImpl#buildDataAndOperate addResponse, use time is: {} ms.",
                stopWatch.getSplitTime());
    }

    /**
     * Sends the entity's records to reviseVersion. On "200" it writes the returned objects back
     * with a DAO update and adds the response to the context; any other code is thrown as a
     * KDBizException, which buildDataAndOperate turns into an error response and a rollback.
     */
    private void revise(IPersonGenericContext<?> personGenericContext, PersonGenericSaveDataEntity personGenericSaveDataEntity, StopWatch stopWatch) {
        HisVersionReviseParamBo params = new HisVersionReviseParamBo();
        params.setEntityNumber(personGenericSaveDataEntity.getEntityNumber());
        if ("hrpi_personrolerel".equals(personGenericSaveDataEntity.getEntityNumber())) {
            //角色信息角色版本化的是角色，但在存储时候存的是roleid
            personGenericSaveDataEntity.getHisDyns().stream().forEach((dyn) -> {
                // Copies the value into role_id only when role holds a raw Long; any other value
                // type is left untouched.
                if (dyn.get("role") instanceof Long) {
                    dyn.set("role_id", dyn.getLong("role"));
                }
            });
        }
        if ("hrpi_depemp".equals(personGenericSaveDataEntity.getEntityNumber())) {
            //岗位以id形式传入时，存储到position_id
            personGenericSaveDataEntity.getHisDyns().stream().forEach((dyn) -> {
                // Same rule as for roles: position_id is filled only when position holds a raw
                // Long.
                if (dyn.get("position") instanceof Long) {
                    dyn.set("position_id", dyn.getLong("position"));
                }
            });
        }
        // Unlike nontimeChange, this sends the caller's own record objects, including the id
        // fields set just above.
        params.setReviseDys(personGenericSaveDataEntity.getHisDyns().toArray(new DynamicObject[]{}));
        LOGGER.info("PersonGenericService ==> params :{}", params);
        stopWatch.split();
        LOGGER.info("PersonGenericService ==> PersonGenericDataOperateReviseServiceImpl#buildDataAndOperate createParams time is: {} ms.",
                stopWatch.getSplitTime());
        HrApiResponse
                <HisVersionReviseResultBo> hisVersionReviseResultBoHrApiResponse
                = HisModelController.getInstance().reviseVersion(params);
        stopWatch.split();
        LOGGER.info(
                "PersonGenericService ==> PersonGenericDataOperateReviseServiceImpl#buildDataAndOperate response, use time is: {} ms.",
                stopWatch.getSplitTime());
        if (HRStringUtils.equals(hisVersionReviseResultBoHrApiResponse.getCode(), "200")) {
            LOGGER.info("PersonGenericService ==> request success: {}", hisVersionReviseResultBoHrApiResponse.getData());
            DynamicObject[] returnData=hisVersionReviseResultBoHrApiResponse.getData().getReturnDataBo()
                .getReturnData();
            // If this update throws, no response is added for this entity and the exception leads
            // to a rollback.
            HRBaseDaoFactory.getInstance(personGenericSaveDataEntity.getEntityNumber()).update(returnData);
        } else {
            LOGGER.info("PersonGenericService ==> request fail,error is {}", hisVersionReviseResultBoHrApiResponse.getErrorMessage());
            throw new KDBizException(new ErrorCode(hisVersionReviseResultBoHrApiResponse.getCode(),
                hisVersionReviseResultBoHrApiResponse.getErrorMessage()),hisVersionReviseResultBoHrApiResponse.getData());
        }
        // Reached only on success, because every other code throws above.
        personGenericContext.addResponse(this.parseResponse(hisVersionReviseResultBoHrApiResponse));
        stopWatch.split();
        LOGGER.info("PersonGenericService ==> PersonGenericDataOperateReviseServiceImpl#buildDataAndOperate addResponse, use time is: {} ms.",
                stopWatch.getSplitTime());
    }

    /**
     * Flattens a revision response into a map with code, errorMessage and data; data is null when
     * the response carries no result.
     */
    protected Map<String, Object> parseResponse(HrApiResponse<HisVersionReviseResultBo> response) {
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("code", response.getCode());
        resultMap.put("errorMessage", response.getErrorMessage());
        resultMap.put("data", this.parseData(response.getData()));
        return resultMap;
    }

    /**
     * Same shape as the revision overload, but the data part holds the batch event id and one map
     * per changed entity.
     */
    protected Map<String, Object> parseResponse(HisResponse<BatchVersionChangeRespData> response) {
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("code", response.getCode());
        resultMap.put("errorMessage", response.getErrorMessage());
        resultMap.put("data", this.parseData(response.getData()));
        return resultMap;
    }

    // 数据处理
    private Map<String, Object> parseData(HisVersionReviseResultBo data) {

        // An empty result maps to null rather than to an empty map.
        if (HRObjectUtils.isEmpty(data)) {
            return null;
        } else {
            Map<String, Object> dataMap = new HashMap<>(16);
            // Expects a non-empty result to carry a return-data object, whose entity number and
            // returned objects are exposed under fixed keys.
            HisVersionReviseReturnDataBo hisVersionReviseReturnDataBo = data.getReturnDataBo();
            dataMap.put("entitynumber", hisVersionReviseReturnDataBo.getEntityNumber());
            dataMap.put("hisVersionReviseDyns", hisVersionReviseReturnDataBo.getReturnData());
            return dataMap;
        }
    }

    // 多实体批量数据处理
    private Map<String, Object> parseData(BatchVersionChangeRespData data) {

        // An empty batch result maps to null.
        if (HRObjectUtils.isEmpty(data)) {
            return null;
        } else {
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("eventid", data.getEventId());
            List<Map<String, Object>> list = this.parseVersionChangeRespDataList(data);
            dataMap.put("versionChangeRespDataList", list);
            return dataMap;
        }
    }

    // 处理多实体批量返回参数
    private List<Map<String, Object>> parseVersionChangeRespDataList(BatchVersionChangeRespData data) {
        // Turns each entity's change result into a map with eventid, entitynumber and
        // newDynamicObjects, keeping the order of the response list.
        List<VersionChangeRespData> versionChangeRespDataList = data.getVersionChangeRespDataList();
        List<Map<String, Object>> list = new ArrayList<>(versionChangeRespDataList.size());

        for (VersionChangeRespData versionChangeRespData : versionChangeRespDataList) {
            Map<String, Object> mapResult = new HashMap<>(16);
            mapResult.put("eventid", versionChangeRespData.getEventId());
            mapResult.put("entitynumber", versionChangeRespData.getEntityNumber());
            mapResult.put("newDynamicObjects", versionChangeRespData.getNewDynamicObjects());;
            list.add(mapResult);
        }
        return list;
    }

    /**
     * Deduplication is best effort: if building the request or the comparison call throws, the
     * error is logged and nothing is removed.
     */
    private void removeRepeatHisData(PersonGenericSaveEntity personGenericEntity) {
        Map<String, DynamicObjectCollection> hisDynsMap  = personGenericEntity.getHisDynsMap();
        List<CompareDiffApiOutPutParam> repeatCollection = null;
        try {
            // 构建判重参数
            CompareDiffApiBatchInputParam compareDiffApiBatchInputParam = this.createCompareDiffParam(hisDynsMap);
            // Nothing to compare when every collection is empty or holds only records whose boid
            // is 0.
            if (CollectionUtils.isEmpty(compareDiffApiBatchInputParam.getCompareDiffApiInputParamList())){
                return;
            }
            // 判重
            HrApiResponse<List<CompareDiffApiOutPutParam>> response = HrCommonCompareDiffService.getInstance()
                    .isNewDataBatch(compareDiffApiBatchInputParam);
            // The response data is treated as the list of repeats only when the code equals the
            // FAIL code; any other code, or a null response, removes nothing.
            if (null != response && EnumResponseCode.FAIL.getCode().equals(response.getCode())) {
                repeatCollection = response.getData();
            }else{
                LOGGER.info("PersonGenericService ==> PersonGenericDataOperateReviseServiceImpl#removeRepeatHisData compareHisData finish, the response is :{}",response);
            }
        } catch (Exception ex) {
            // 判重失败不阻断主流程，记录原始日志
            LOGGER.error("PersonGenericService ==> PersonGenericDataOperateReviseServiceImpl#removeRepeatHisData compareHisData exception:", ex);
        }

        // Groups repeats by entity number so each entity's collection is looked up once.
        if (null != repeatCollection && !repeatCollection.isEmpty()) {
            // 过滤主实体相同的比对数据对象
            Map<String, List<CompareDiffApiOutPutParam>> repeatMap = repeatCollection.stream()
                    .collect(Collectors.groupingBy(CompareDiffApiOutPutParam::getEntityNumber));
            for (Map.Entry<String, List<CompareDiffApiOutPutParam>> entry : repeatMap.entrySet()) {
                DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entry.getKey());
                for (CompareDiffApiOutPutParam cp : entry.getValue()) {
                    // Removes every record whose id equals the id of the original object in the
                    // comparison output.
                    dyColl.removeIf(dy -> cp.getDyOriginal().getLong("id") == dy.getLong("id"));
                }
            }
        }
    }

    /**
     * Builds one comparison input per entity number that has records. If a collection has three
     * records and one has boid 0, two are sent; if all three have boid 0, the entity is skipped.
     */
    private CompareDiffApiBatchInputParam createCompareDiffParam(Map<String, DynamicObjectCollection> hisDynsMap) {
        CompareDiffApiBatchInputParam compareDiffApiBatchInputParam = new CompareDiffApiBatchInputParam();
        List<CompareDiffApiInputParam> params = new ArrayList<>(hisDynsMap.size());
        compareDiffApiBatchInputParam.setCompareDiffApiInputParamList(params);
        List<DynamicObject> collect;
        for (Map.Entry<String, DynamicObjectCollection> entry : hisDynsMap.entrySet()) {
            if (null == entry.getValue() || entry.getValue().size() == 0)
                continue;
            // Filters a copy, so the records with boid 0 stay in the entity's original collection.
            collect = new ArrayList<>(entry.getValue());
            collect.removeIf(item->(item.containsProperty("boid") && 0L == item.getLong("boid")));
            // 过滤掉没有boid的数据
            if(CollectionUtils.isEmpty(collect)) continue;
            CompareDiffApiInputParam compareDiffApiInputParam = new CompareDiffApiInputParam();
            compareDiffApiInputParam.setEntityNumber(entry.getKey());
            compareDiffApiInputParam.setDynamicObjects(collect.toArray(new DynamicObject[0]));
            // The key field is boid when the collection's properties contain it; otherwise id.
            DataEntityPropertyCollection properties = HRPIDynamicObjectUtil.getProperties(entry.getValue());
            if (properties.containsKey("boid")) {
                compareDiffApiInputParam.setKeyField("boid");
            } else {
                compareDiffApiInputParam.setKeyField("id");
            }
            params.add(compareDiffApiInputParam);
        }
        return compareDiffApiBatchInputParam;
    }

}
