/*
 * Builds and saves blacklist operation log records from a loosely typed parameter map, and reports
 * the outcome in a result map instead of throwing. A caller gets the shared instance from
 * getInstance and calls saveBlackListLog. That method checks the operation, has getBlackListLog
 * fill the header record and, for updates only, has addEntryEntity append one change row per field
 * before the repository saves it.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hrmp.hrpi.business.domian.repository.HRPIBlackListLogRepository;
import kd.hrmp.hrpi.business.domian.service.IBlackListLogService;
import kd.hrmp.hrpi.common.enums.BlackListLogEnum;

/**
 * 黑名单日志服务
 */
public class BlackListLogServiceImpl implements IBlackListLogService {

    private static final Log LOGGER = LogFactory.getLog(BlackListLogServiceImpl.class);

    /**
     * Shared instance created lazily by getInstance; it is volatile so that double-checked locking
     * never exposes a half-built object.
     */
    private static volatile IBlackListLogService BLACKLISTLOGSERVICE;
    /**
     * Creates the instance at most once under the class lock. If construction throws, the error is
     * only logged, the field stays null and null is returned, so a later call tries again.
     */
    public static IBlackListLogService getInstance() {
        try {
            if (null == BLACKLISTLOGSERVICE) {
                synchronized (BlackListLogServiceImpl.class) {
                    if (null == BLACKLISTLOGSERVICE) {
                        try {

                            BLACKLISTLOGSERVICE = new BlackListLogServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-BlackListLogServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-BlackListLogServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,BlackListLogServiceImpl-getInstance()-fail", t);
        }
        return BLACKLISTLOGSERVICE;
    }

    @Override
    public Map<String, Object> saveBlackListLog(Map<String, Object> params) {
        // The result starts as a failure. Every early return and the catch path hand it back
        // unchanged, and only a completed save turns it into success.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        result.put("success", Boolean.FALSE);
        result.put("ErrMsg", "saveBlackListLog is fail !!!");
        result.put("data", null);

        if (params == null) {
            return result;
        }
        try {
            String operation = (String) params.get("operation");
            // A null or unknown operation is not in this set, so it gets the failure result
            // without touching the repository.
            Set<String> operationSet = Sets.newHashSet(BlackListLogEnum.ADD.getValue(),
                    BlackListLogEnum.REMOVE.getValue(), BlackListLogEnum.UPDATE.getValue());
            if (!operationSet.contains(operation)) {
                return result;
            }
            DynamicObject dynamicObject = getBlackListLog(params, operation);
            // Only update logs carry field-level rows. A missing entry list throws an unchecked
            // exception, which the catch below turns into the failure result.
            if (BlackListLogEnum.UPDATE.getValue().equals(operation)) {
                addEntryEntity(params, dynamicObject);
            }
            HRPIBlackListLogRepository.saveBlackListLog(dynamicObject);
            result.put("success", Boolean.TRUE);
            result.put("ErrMsg", null);
            result.put("data", null);
        } catch (Exception e) {
            LOGGER.error("handleSaveInfoSyncError", e);
        }
        return result;
    }

    private DynamicObject getBlackListLog(Map<String, Object> params, String operation) {
        DynamicObject dynamicObject = new DynamicObject(
                MetadataServiceHelper.getDataEntityType("hrpi_blacklistlog"));
        SecureRandom random = new SecureRandom();
        // The number is the current time as 17 digits (year down to milliseconds, in the JVM
        // default time zone) followed by nextInt(900) + 100, which lies between 100 and 999. A
        // stamp ending in ...123 plus a draw of 356 ends in ...123356, 20 characters in all.
        String number = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Instant.now().toEpochMilli()) + (random.nextInt(900) + 100);
        dynamicObject.set("number", number);
        dynamicObject.set("operation", operation);
        dynamicObject.set("creator", params.get("creator"));
        dynamicObject.set("personname", params.get("personname"));
        dynamicObject.set("issysperson", params.get("issysperson"));
        dynamicObject.set("empnumber", params.get("empnumber"));
        // createtime is set only when supplied; otherwise the new object keeps whatever value it
        // already holds.
        if (params.get("createtime") != null) {
            dynamicObject.set("createtime", params.get("createtime"));
        }
        dynamicObject.set("personnumber", params.get("personnumber"));
        dynamicObject.set("description", params.get("description"));
        dynamicObject.set("operationreason", params.get("operationreason"));
        dynamicObject.set("source", params.get("source"));
        return dynamicObject;
    }

    /**
     * Expects a list of string maps under entryentity. Each map becomes one entry row with its
     * field name, before value and after value, all marked as update rows. An empty list adds no
     * rows, and the header is still saved.
     */
    private void addEntryEntity(Map<String, Object> params, DynamicObject dynamicObject) {
        if (params.get("entryentity") == null) {
            throw new KDBizException(ResManager.loadKDString("黑名单日志分录参数为空。",
                    "BlackListLogServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
        }
        // The cast only checks for a List; the element types are checked when each map is read in
        // the loop.
        List<Map<String, String>> list = (List<Map<String, String>>) params.get("entryentity");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        for (Map<String, String> map : list) {
            DynamicObject tmpDynamicObject = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
            tmpDynamicObject.set("fieldname", map.get("fieldname"));
            tmpDynamicObject.set("updatebefore", map.get("updatebefore"));
            tmpDynamicObject.set("updateafter", map.get("updateafter"));
            tmpDynamicObject.set("operationname", BlackListLogEnum.UPDATE.getValue());
            dynamicObjectCollection.add(tmpDynamicObject);
        }
    }
}
