/*
 * Wraps remote calls to another HR module's position services: adding and validating dark
 * positions by standard position or by job, including init-batch variants, disabling dark
 * positions, rolling back an init batch and refreshing its init status. Every method invokes a
 * named remote service method and checks only the response "code". Any value other than the
 * Integer 200 is logged as JSON and turned into a KDBizException. The add and validate methods
 * then index each returned row by a composite string key built from its fields. The shared
 * instance comes from the lazily created singleton in getInstance, and the methods keep no state
 * between calls.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.service.IHRPositionService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 操作组织中心标准岗位的服务实现
 */
public class HRPositionServiceImpl implements IHRPositionService {

    private static final Log LOG = LogFactory.getLog(HRPositionServiceImpl.class);

    /**
     * Marked volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile IHRPositionService HRPOSITIONSERVICE;

    /**
     * Uses double-checked locking to build the instance once. If the constructor throws, the error
     * is logged and null is returned, and the next call tries again because the field is still
     * null.
     */
    public static IHRPositionService getInstance() {
        try {
            if (null == HRPOSITIONSERVICE) {
                synchronized (HRPositionServiceImpl.class) {
                    // The second check inside the lock stops two threads that both passed the
                    // first check from each creating an instance.
                    if (null == HRPOSITIONSERVICE) {
                        try {
                            HRPOSITIONSERVICE = new HRPositionServiceImpl();
                            LOG.info("HRPIServiceFactory-dependency-check,new-HRPositionServiceImpl()-success");
                        } catch (Throwable t) {
                            LOG.error("HRPIServiceFactory-dependency-check,new-HRPositionServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOG.error("HRPIServiceFactory-dependency-check,HRPositionServiceImpl-getInstance()-fail", t);
        }
        return HRPOSITIONSERVICE;
    }

    /**
     * Compared with equals, so the remote "code" must be an Integer 200 to count as success. A
     * Long 200, the String "200" or a missing code all fail the check.
     */
    private static final Integer success = 200;

    @Override
    public Map<String, Map<String, Object>> addDarkPosByStdPos(List<Map<String, Object>> param) {
        // param.size() is read before the emptiness check, so param must not be null or a
        // NullPointerException is thrown here.
        Map<String, Map<String, Object>> darkPosMap = Maps.newHashMapWithExpectedSize(param.size());
        // An empty list returns an empty map without making any remote call.
        if (CollectionUtils.isNotEmpty(param)) {
            // The whole list is passed as the single argument of addDarkPosition, so all rows go
            // to the remote side in one call.
            Map<String, Object> darkPosResult = (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionService", "addDarkPosition", new Object[]{param});
            LOG.info("addDarkPosByStdPos#param:{},darkPosResult={}", param, darkPosResult);
            if (!success.equals(darkPosResult.get("code"))) {
                LOG.error("调用IStandardPositionService.addDarkPosition异常:{}", JSONObject.toJSONString(darkPosResult));
                throw new KDBizException(ResManager.loadKDString("调用“IStandardPositionService.addDarkPosition”异常。", "HRPositionServiceImpl_0", "hrmp-hrpi-business"));
            }
            // The "data" entry is cast to a list of row maps. Each row must carry org,
            // standardposition and user as Long and effect and bsled as Date, or the casts below
            // throw ClassCastException.
            List<Map<String, Object>> darkPosList = (List) darkPosResult.get("data");
            darkPosList.forEach(item -> {
                Long org = (Long) item.get("org");
                Long stdPos = (Long) item.get("standardposition");
                Long user = (Long) item.get("user");
                Date effect = (Date) item.get("effect");
                Date bsled = (Date) item.get("bsled");
                // Example: org 1001, standard position 2002 and user 3003 give the key
                // "1001_2002_3003_" followed by the formatted effect and bsled dates. A null id
                // becomes the text "null" through String.valueOf.
                String key = String.join("_", String.valueOf(org), String.valueOf(stdPos), String.valueOf(user), HRDateTimeUtils.formatDate(effect), HRDateTimeUtils.formatDate(bsled));
                // Rows with the same five key parts overwrite each other, so only the last such
                // row in "data" is kept.
                darkPosMap.put(key, item);
            });
        }
        return darkPosMap;
    }

    @Override
    public Map<String, Map<String, Object>> addDarkPosByJob(List<Map<String, Object>> param) {
        Map<String, Map<String, Object>> darkPosMap = Maps.newHashMapWithExpectedSize(param.size());
        if (CollectionUtils.isNotEmpty(param)) {
            // Works like addDarkPosByStdPos, but the second key part is the row's job id. Callers
            // must look rows up by job rather than by standard position.
            Map<String, Object> darkPosResult = (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionService", "addDarkPositionByJob", new Object[]{param});
            LOG.info("addDarkPosByJob#param:{},darkPosResult={}", param, darkPosResult);
            if (!success.equals(darkPosResult.get("code"))) {
                LOG.error("调用IStandardPositionService.addDarkPositionByJob异常:{}", JSONObject.toJSONString(darkPosResult));
                throw new KDBizException(ResManager.loadKDString("调用“IStandardPositionService.addDarkPositionByJob”异常。", "HRPositionServiceImpl_1", "hrmp-hrpi-business"));
            }
            List<Map<String, Object>> darkPosList = (List) darkPosResult.get("data");
            darkPosList.forEach(item -> {
                Long org = (Long) item.get("org");
                Long job = (Long) item.get("job");
                Long user = (Long) item.get("user");
                Date effect = (Date) item.get("effect");
                Date bsled = (Date) item.get("bsled");
                // Key layout is org_job_user_effect_bsled, with the dates formatted by
                // HRDateTimeUtils.formatDate. Duplicate keys keep the last row.
                darkPosMap.put(String.join("_", String.valueOf(org), String.valueOf(job),
                        String.valueOf(user), HRDateTimeUtils.formatDate(effect), HRDateTimeUtils.formatDate(bsled)), item);
            });
        }
        return darkPosMap;
    }

    @Override
    public Map<String, Map<String, Object>> validateDarkPosByStdPos(List<Map<String, Object>> param) {
        Map<String, Map<String, Object>> darkPosMap = Maps.newHashMapWithExpectedSize(param.size());
        if (CollectionUtils.isNotEmpty(param)) {
            // Calls the remote validation method instead of the add method. The result is keyed
            // exactly as in addDarkPosByStdPos, so rows from both can be matched with the same
            // key.
            Map<String, Object> darkPosResult = (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionService", "validateAddDarkPosition", new Object[]{param});
            LOG.info("addDarkPosByStdPos#param:{},darkPosResult={}", param, darkPosResult);
            if (!success.equals(darkPosResult.get("code"))) {
                LOG.error("调用IStandardPositionService.addDarkPosition异常:{}", JSONObject.toJSONString(darkPosResult));
                // The thrown message uses its own resource key (HRPositionServiceImpl_7), which
                // differs from the one used by the add method.
                throw new KDBizException(ResManager.loadKDString("调用“IStandardPositionService.validateDarkPosByStdPos”异常。", "HRPositionServiceImpl_7", "hrmp-hrpi-business"));
            }
            List<Map<String, Object>> darkPosList = (List) darkPosResult.get("data");
            darkPosList.forEach(item -> {
                Long org = (Long) item.get("org");
                Long stdPos = (Long) item.get("standardposition");
                Long user = (Long) item.get("user");
                Date effect = (Date) item.get("effect");
                Date bsled = (Date) item.get("bsled");
                // Same org_standardposition_user_effect_bsled key as addDarkPosByStdPos.
                String key = String.join("_", String.valueOf(org), String.valueOf(stdPos), String.valueOf(user), HRDateTimeUtils.formatDate(effect), HRDateTimeUtils.formatDate(bsled));
                darkPosMap.put(key, item);
            });
        }
        return darkPosMap;
    }

    @Override
    public Map<String, Map<String, Object>> validateDarkPosByJob(List<Map<String, Object>> param) {
        Map<String, Map<String, Object>> darkPosMap = Maps.newHashMapWithExpectedSize(param.size());
        if (CollectionUtils.isNotEmpty(param)) {
            // Job-based validation call. Its key layout matches addDarkPosByJob.
            Map<String, Object> darkPosResult = (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionService", "validateAddDarkPositionByJob", new Object[]{param});
            LOG.info("addDarkPosByJob#param:{},darkPosResult={}", param, darkPosResult);
            if (!success.equals(darkPosResult.get("code"))) {
                LOG.error("调用IStandardPositionService.addDarkPositionByJob异常:{}", JSONObject.toJSONString(darkPosResult));
                throw new KDBizException(ResManager.loadKDString("调用“IStandardPositionService.validateDarkPosByJob”异常。", "HRPositionServiceImpl_8", "hrmp-hrpi-business"));
            }
            List<Map<String, Object>> darkPosList = (List) darkPosResult.get("data");
            darkPosList.forEach(item -> {
                Long org = (Long) item.get("org");
                Long job = (Long) item.get("job");
                Long user = (Long) item.get("user");
                Date effect = (Date) item.get("effect");
                Date bsled = (Date) item.get("bsled");
                // Key is org_job_user_effect_bsled. A later row with the same key replaces an
                // earlier one.
                darkPosMap.put(String.join("_", String.valueOf(org), String.valueOf(job),
                        String.valueOf(user), HRDateTimeUtils.formatDate(effect), HRDateTimeUtils.formatDate(bsled)), item);
            });
        }
        return darkPosMap;
    }

    @Override
    public Map<String, Map<String, Object>> addDarkPositionForInit(List<Map<String, Object>> param) {
        Map<String, Map<String, Object>> darkPosMap = Maps.newHashMapWithExpectedSize(param.size());
        if (CollectionUtils.isNotEmpty(param)) {
            // The init variant goes to IInitPositionAndJobService rather than
            // IStandardPositionService, but builds its result map the same way as
            // addDarkPosByStdPos.
            Map<String, Object> darkPosResult = (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IInitPositionAndJobService", "initAddDarkPosition", new Object[]{param});
            LOG.info("addDarkPosByJob#param:{},darkPosResult={}", param, darkPosResult);
            if (!success.equals(darkPosResult.get("code"))) {
                LOG.error("调用IInitPositionAndJobService.initAddDarkPosition异常:{}", JSONObject.toJSONString(darkPosResult));
                throw new KDBizException(ResManager.loadKDString("调用“IInitPositionAndJobService.initAddDarkPosition”异常。", "HRPositionServiceImpl_3", "hrmp-hrpi-business"));
            }
            List<Map<String, Object>> darkPosList = (List) darkPosResult.get("data");
            darkPosList.forEach(item -> {
                Long org = (Long) item.get("org");
                Long stdPos = (Long) item.get("standardposition");
                Long user = (Long) item.get("user");
                Date effect = (Date) item.get("effect");
                Date bsled = (Date) item.get("bsled");
                // Keyed by standard position, in the same layout as addDarkPosByStdPos.
                String key = String.join("_", String.valueOf(org), String.valueOf(stdPos), String.valueOf(user), HRDateTimeUtils.formatDate(effect), HRDateTimeUtils.formatDate(bsled));
                darkPosMap.put(key, item);
            });
        }
        return darkPosMap;
    }

    @Override
    public Map<String, Map<String, Object>> addDarkPosByJobForInit(List<Map<String, Object>> param) {
        Map<String, Map<String, Object>> darkPosMap = Maps.newHashMapWithExpectedSize(param.size());
        if (CollectionUtils.isNotEmpty(param)) {
            // Job-based init variant on IInitPositionAndJobService. Its keys put the job id in the
            // second part.
            Map<String, Object> darkPosResult = (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IInitPositionAndJobService", "initAddDarkPositionByJob", new Object[]{param});
            LOG.info("addDarkPosByJob#param:{},darkPosResult={}", param, darkPosResult);
            if (!success.equals(darkPosResult.get("code"))) {
                LOG.error("调用IInitPositionAndJobService.initAddDarkPositionByJob异常:{}", JSONObject.toJSONString(darkPosResult));
                throw new KDBizException(ResManager.loadKDString("调用“IInitPositionAndJobService.initAddDarkPositionByJob”异常。", "HRPositionServiceImpl_4", "hrmp-hrpi-business"));
            }
            List<Map<String, Object>> darkPosList = (List) darkPosResult.get("data");
            darkPosList.forEach(item -> {
                Long org = (Long) item.get("org");
                Long job = (Long) item.get("job");
                Long user = (Long) item.get("user");
                Date effect = (Date) item.get("effect");
                Date bsled = (Date) item.get("bsled");
                // Example: org 1, job 5 and user 9 give "1_5_9_" followed by the two formatted
                // dates.
                String key = String.join("_", String.valueOf(org), String.valueOf(job), String.valueOf(user), HRDateTimeUtils.formatDate(effect), HRDateTimeUtils.formatDate(bsled));
                darkPosMap.put(key, item);
            });
        }

        return darkPosMap;
    }

    @Override
    public void disableDarkPosition(Object[] positionIds) {
        // A null or empty array is a no-op: no remote call is made and nothing is thrown.
        if (positionIds != null && positionIds.length > 0) {
            List<Map<String, Object>> params = Lists.newArrayListWithExpectedSize(positionIds.length);
            // Each id is wrapped in its own single-entry map under "position", giving one request
            // row per id in array order. Duplicate ids produce duplicate rows.
            for (int i = 0; i < positionIds.length; i++) {
                Map<String, Object> param = new HashMap<>();
                param.put("position", positionIds[i]);
                params.add(param);
            }
            // Unlike the add methods, this goes through DispatchServiceHelper with the "hrmp"
            // cloud named explicitly. Only the code is checked, and the response data is ignored.
            Map<String, Object> result = (Map) DispatchServiceHelper.invokeBizService("hrmp", "hbpm", "IStandardPositionService", "disableDarkPosition", new Object[]{params});
            if (!success.equals(result.get("code"))) {
                LOG.error("调用IStandardPositionService.disableDarkPosition异常:{}", JSONObject.toJSONString(result));
                throw new KDBizException(ResManager.loadKDString("调用“IStandardPositionService.disableDarkPosition”异常。", "HRPositionServiceImpl_2", "hrmp-hrpi-business"));
            }
        }
    }

    @Override
    public void rollbackPosition(Long initBatch) {
        // initBatch is forwarded as-is, with no null check. Success returns nothing, and any code
        // other than 200 throws.
        Map<String, Object> result = (Map) DispatchServiceHelper.invokeBizService("hrmp", "hbpm", "IInitPositionAndJobService", "rollbackPosition", new Object[]{initBatch});
        if (!success.equals(result.get("code"))) {
            LOG.error("调用IInitPositionAndJobService.rollbackPosition异常:{}", JSONObject.toJSONString(result));
            throw new KDBizException(ResManager.loadKDString("调用“IInitPositionAndJobService.rollbackPosition”异常。", "HRPositionServiceImpl_5", "hrmp-hrpi-business"));
        }
    }

    @Override
    public void changePositionInitStatus(Long initBatch, String initStatus) {
        // Both values travel in one map under the keys "initbatch" and "initstatus", which the
        // remote refreshPositionInitStatus reads.
        Map<String, Object> param = new HashMap<>();
        param.put("initbatch", initBatch);
        param.put("initstatus", initStatus);
        Map<String, Object> result = (Map) DispatchServiceHelper.invokeBizService("hrmp", "hbpm", "IInitPositionAndJobService", "refreshPositionInitStatus", new Object[]{param});
        if (!success.equals(result.get("code"))) {
            LOG.error("调用IInitPositionAndJobService.refreshPositionInitStatus异常:{}", JSONObject.toJSONString(result));
            throw new KDBizException(ResManager.loadKDString("调用“IInitPositionAndJobService.refreshPositionInitStatus”异常。", "HRPositionServiceImpl_6", "hrmp-hrpi-business"));
        }
    }

}
