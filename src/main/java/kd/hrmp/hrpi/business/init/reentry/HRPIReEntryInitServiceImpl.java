/*
 * Initializes re-entry relations by copying the six REENTRY_PROPS of each imported row into
 * hrpi_reentryrelate_init objects. Validation sends every row to personGenericService.validate. On
 * success each row gets an empty message. Otherwise each row gets the service's shared exception
 * message plus any row-specific error, matched by an employee-number-and-start-date key. Saving
 * rebuilds objects only for rows that checkDateStatus accepts and stores them with one
 * saveBatchStandard call. rollback and changeStatus only log.
 */
package kd.hrmp.hrpi.business.init.reentry;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.generic.entity.reentry.EmpnumberAndStartDateEntity;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * @description: 再入职关系初始化实现
 */
public class HRPIReEntryInitServiceImpl extends HRPICommonInitService {
    private static final Log LOGGER = LogFactory.getLog(HRPIReEntryInitServiceImpl.class);
    /**
     * The same field list is used in validation and save, so the service validates exactly the
     * fields that are later stored.
     */
    private static String[] REENTRY_PROPS = {"empnumber", "oldempnumber","serviceagescheme","inheritnumber","startdate","oldstartdate"};
    @Override
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long,HashSet<Long>> midIdMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        DynamicObjectType reentryrelateType = EntityMetadataCache.getDataEntityType("hrpi_reentryrelate_init");
        DynamicObjectCollection reentryrelateCollection = new DynamicObjectCollection(reentryrelateType, null);
        // Validation converts every row; there is no status filtering here, unlike businessSave.
        for (DynamicObject item : data) {
            // 创建一个再入职关系中间对象
            DynamicObject newRewardDy = CommonServiceUtil.buildDy(reentryrelateType, item, REENTRY_PROPS);
            reentryrelateCollection.add(newRewardDy);
        }
        // With no rows, nothing is validated and no row message is recorded.
        if (CollectionUtils.isEmpty(reentryrelateCollection)) {
            LOGGER.info("HRPIReEntryInitServiceImpl#businessValidate reentryrelateCollection is empty.");
            return;
        }
        Map<String, Object> paramMap = this.buildDatasByCollection(reentryrelateCollection);
        Map<String, Object> result = personGenericService.validate(paramMap);
        boolean success = (Boolean) result.get("success");
        // On success every row gets an empty message, keyed by the first mid id mapped to its row
        // id.
        if (success) {
            LOGGER.info("HRPIReEntryInitServiceImpl#businessValidate validate success.");
            for (DynamicObject item : data) {
                long id = item.getLong("id");
                Long midId=midIdMap.get(id).iterator().next();
                InitValidateUtil.addMsg(this.getInitOutParam(),midId,String.valueOf(id),"");
            }
            return;
        }
        List<Map<String, Object>> errInfoMapList = (List<Map<String,Object>>)result.get("errInfos");
        LOGGER.info("HRPIReEntryInitServiceImpl#businessValidate errInfoMapList:{}", errInfoMapList);
        // Only the first errInfos entry is read; any further entries are ignored.
        Map<String, Object> errInfoMap = errInfoMapList.get(0);
        String exceptionMessage = (String)errInfoMap.get("exceptionMessage");
        List<Map<String, Object>> errorDataList = (List<Map<String,Object>>)errInfoMap.get("errorDatas");
        // Each error's "id" is JSON for the employee-number-and-start-date key and maps to its
        // "errMsg". Two entries that deserialize to equal keys make Collectors.toMap throw
        // IllegalStateException.
        Map<EmpnumberAndStartDateEntity, String> errorDataMap = errorDataList.stream().collect(Collectors.toMap(errorData -> {
            String errorEmpnumberEntityStr = (String)errorData.get("id");
            // 根据错误映射关系确定哪条是错误数据
            return SerializationUtils.fromJsonString(errorEmpnumberEntityStr, EmpnumberAndStartDateEntity.class);
        }, errorData -> (String)errorData.get("errMsg")));
        LOGGER.info("HRPIReEntryInitServiceImpl#businessValidate errorDataMap:{}", errorDataMap);
        // Example with rows A, B and C, a non-empty exceptionMessage X and one error for B: A gets
        // X, B gets X plus B's errMsg, and C gets X. If X is empty, A and C get empty messages.
        for (DynamicObject item : data) {
            StringBuilder msg=new StringBuilder();
            if (HRStringUtils.isNotEmpty(exceptionMessage)){
                CommonServiceUtil.addErrorMsg(msg,exceptionMessage);
            }
            EmpnumberAndStartDateEntity empnumberAndStartDateEntity = EmpnumberAndStartDateEntity.buildEmp(item);
            LOGGER.info("HRPIReEntryInitServiceImpl#businessValidate empnumberAndStartDateEntity:{}", empnumberAndStartDateEntity);
            // A row's own error is found only when buildEmp(item) equals the key deserialized from
            // the service's error data.
            String errMsg = errorDataMap.get(empnumberAndStartDateEntity);
            LOGGER.info("HRPIReEntryInitServiceImpl#businessValidate errMsg:{}", errMsg);
            if (HRStringUtils.isNotEmpty(errMsg)) {
                CommonServiceUtil.addErrorMsg(msg,errMsg);
            }
            long id = item.getLong("id");
            Long midId=midIdMap.get(id).iterator().next();
            InitValidateUtil.addMsg(this.getInitOutParam(),midId,String.valueOf(id),msg.toString());
        }
    }

    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        DynamicObjectType reentryrelateType = EntityMetadataCache.getDataEntityType("hrpi_reentryrelate_init");
        DynamicObjectCollection reentryrelateCollection = new DynamicObjectCollection(reentryrelateType, null);
        Map<Long,InitOutMessage> outMessageMap = this.getInitOutParam().getData();
        for (DynamicObject item : data) {
            // Rows rejected during validation are skipped here, so only accepted rows are saved.
            if (!InitValidateUtil.checkDateStatus(outMessageMap,idmapping,item)){
                continue;
            }
            // 创建一个再入职关系中间对象
            DynamicObject newRewardDy = CommonServiceUtil.buildDy(reentryrelateType,item,REENTRY_PROPS);
            reentryrelateCollection.add(newRewardDy);
        }
        // With nothing to save, no service call is made and success is reported.
        if (!CollectionUtils.isEmpty(reentryrelateCollection)) {
            Map<String,Object> paramMap = this.buildDatasByCollection(reentryrelateCollection);
            Map<String,Object> result = personGenericService.saveBatchStandard(paramMap);
            return (Boolean) result.get("success");
        }
        return true;
    }

    /**
     * Only logs; nothing saved by businessSave is undone here.
     */
    public void rollback() {
        LOGGER.info("HRPIReEntryInitServiceImpl#rollback");
    }

    @Override
    public void changeStatus() {
        LOGGER.info("HRPIReEntryInitServiceImpl#changeStatus");
    }
}
