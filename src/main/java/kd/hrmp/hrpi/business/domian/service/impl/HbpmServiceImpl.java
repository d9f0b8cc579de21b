/*
 * Maps ids of admin orgs, standard positions, positions and jobs to the ids of their version
 * records valid at a date, using query services in other HR modules. The single-id and date-less
 * overloads all end in the list-plus-date overloads, with the current time as the default date.
 * Those list methods remove empty ids from the caller's list in place and return an empty map when
 * none remain. Any exception from the remote call or from parsing its response is logged and
 * swallowed, so callers see missing keys rather than errors. Single-id lookups turn a missing
 * entry into 0L.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.business.domian.service.IHbpmService;

/**
 * @Description: 用于获取组织、岗位、职位的版本ID实现类
 */
public class HbpmServiceImpl implements IHbpmService {
    
    private static final Log LOGGER = LogFactory.getLog(HbpmServiceImpl.class);
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final HbpmServiceImpl hbpmService = new HbpmServiceImpl();

    public static HbpmServiceImpl getInstance() {
        return hbpmService;
    }

    @Override
    public Map<Long, Long> getAdminOrgHis(List<Long> adminOrgIds) {
        // Uses the moment of the call as the lookup date.
        return getAdminOrgHis(adminOrgIds, new Date());
    }

    @Override
    public Map<Long, Long> getStdPosHis(List<Long> stdPositionIds) {
        return getStdPosHis(stdPositionIds, new Date());
    }

    @Override
    public Map<Long, Long> getPosHis(List<Long> positionIds) {
        return getPosHis(positionIds, new Date());
    }

    @Override
    public Map<Long, Long> getJobHis(List<Long> jobIds) {
        return getJobHis(jobIds, new Date());
    }

    @Override
    public Long getAdminOrgHis(Long adminOrgId) {
        // Lists.newArrayList gives a modifiable list, which filterEmpty needs for removeIf. If the
        // id is null, it is filtered out, get(null) finds nothing, and the method returns 0L.
        Map<Long, Long> result = this.getAdminOrgHis(Lists.newArrayList(adminOrgId));
        return Optional.ofNullable(result.get(adminOrgId)).orElse(0L);
    }

    @Override
    public Long getPosHis(Long positionId) {
        Map<Long, Long> posHisMap = this.getPosHis(Lists.newArrayList(positionId));
        // A position with no version row at the date yields 0L, not null.
        return Optional.ofNullable(posHisMap.get(positionId)).orElse(0L);
    }

    @Override
    public Long getStdPosHis(Long stdPositionId) {
        Map<Long, Long> result = this.getStdPosHis(Lists.newArrayList(stdPositionId));
        return Optional.ofNullable(result.get(stdPositionId)).orElse(0L);
    }

    @Override
    public Long getJobHis(Long jobId) {
        Map<Long, Long> jobHisMap = this.getJobHis(Lists.newArrayList(jobId));
        return Optional.ofNullable(jobHisMap.get(jobId)).orElse(0L);
    }

    /**
     * Copies each row's "boid" (the current id) as the key and its "id" (the version id) as the
     * value, skipping rows where either is null. Both must be Long, or the cast throws and the
     * caller's catch keeps only the entries already put.
     */
    private void setHisPosCurIdHisId(Map<Long, Long> currIdHisIdMap, List<HashMap<String, Object>> list) {
        if (!CollectionUtils.isEmpty(list)) {
            for (HashMap<String, Object> map : list) {
                Object vid = map.get("id");
                Object id = map.get("boid");
                if (null != vid && null != id ) {
                    currIdHisIdMap.put((Long) id, (Long) vid);
                }
            }
        }
    }

    /**
     * 过滤空的Id
     */
    private void filterEmpty(List<Long> ids) {
        LOGGER.info("before filter ids|{}", JSON.toJSONString(ids));
        // Mutates the caller's list and runs before the callers' try blocks, so an unmodifiable or
        // null list throws straight to the caller.
        ids.removeIf(HRObjectUtils::isEmpty);
        LOGGER.info("after filter ids|{}", JSON.toJSONString(ids));
    }

    @Override
    public Map<Long, Long> getAdminOrgHis(List<Long> adminOrgIds, Date date) {
        filterEmpty(adminOrgIds);
        Map<Long, Long> result = new LinkedHashMap<>(adminOrgIds.size());
        if (adminOrgIds.isEmpty()) {
            return result;
        }
        try {
            // The response is expected to be a map from id strings to info maps, each holding the
            // version id under "vid".
            Map<String, Map<String, Object>> adminOrgHisMap = (Map) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService",
              "adminOrgInfoQuery", new Object[]{adminOrgIds, date});
            LOGGER.info("HbpmServiceImpl.getAdminOrgHis======adminOrgIds|{}adminOrgHisMap|{}", JSON.toJSONString(adminOrgIds), JSON.toJSONString(adminOrgHisMap));
            if (CollectionUtils.isEmpty(adminOrgHisMap)) {
                return result;
            }
            // Long.parseLong on a non-numeric key throws NumberFormatException. This is caught
            // below, and only the entries added before it remain.
            adminOrgHisMap.forEach((key, adminOrgHisInfo) ->
                    result.put(Long.parseLong(key), HRJSONUtils.getLongValOfCustomParam(adminOrgHisInfo.get("vid"))));
            LOGGER.info("getAdminOrgHis result|{}", JSON.toJSONString(result));
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl.getAdminOrgHis======adminOrgId|{}  error..", adminOrgIds, ex);
        }
        return result;
    }

    @Override
    public Map<Long, Long> getStdPosHis(List<Long> stdPositionIds, Date date) {
        filterEmpty(stdPositionIds);
        Map<Long, Long> result = new LinkedHashMap<>(stdPositionIds.size());
        if (stdPositionIds.isEmpty()) {
            return result;
        }
        try {
            // Only the "data" list is read, and the response code is not checked. A null response
            // causes a NullPointerException, which the catch turns into an empty result.
            Map<String, Object> personInfoMap = (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionQueryService", "queryStandardPosition", new Object[]{stdPositionIds, date});
            LOGGER.info("HbpmServiceImpl.getStdPos======stdPositionId|{}getStdPos|{}", JSON.toJSONString(stdPositionIds), JSON.toJSONString(personInfoMap));
            List<Map<String, Object>> dataMap=(List)personInfoMap.get("data");
            if (CollectionUtils.isEmpty(dataMap)) {
                return result;
            }
            // Each row maps its "boid" to its "id", both converted with
            // HRJSONUtils.getLongValOfCustomParam. A later row with the same boid overwrites the
            // earlier one.
            dataMap.forEach(data -> result.put(HRJSONUtils.getLongValOfCustomParam(data.get("boid")), HRJSONUtils.getLongValOfCustomParam(data.get("id"))));
            LOGGER.info("getHisStdPos result|{}", JSON.toJSONString(result));
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl.getStdPos======stdPositionId|{}  error..", JSON.toJSONString(stdPositionIds), ex);
        }
        return result;
    }

    @Override
    public Map<Long, Long> getPosHis(List<Long> positionIds, Date date) {
        filterEmpty(positionIds);
        Map<Long, Long> currIdHisIdMap = new LinkedHashMap<>(positionIds.size());
        if (positionIds.isEmpty()) {
            return currIdHisIdMap;
        }
        try {
            Map<String, Object> personInfoMap = (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService", "queryPositionHis", new Object[]{positionIds, date});
            LOGGER.info("IPositionService queryPositionHis param|{} response|{}", JSON.toJSONString(positionIds), JSON.toJSONString(personInfoMap));
            // Here "data" is a map, not a list, with the version rows nested under "hisdata". The
            // cast requires a HashMap.
            HashMap<String, Object> dataMap=(HashMap<String, Object>)personInfoMap.get("data");
            if (CollectionUtils.isEmpty(dataMap)) {
                return currIdHisIdMap;
            }
            List<HashMap<String, Object>> list = (List) dataMap.get("hisdata");
            // 组装数据
            this.setHisPosCurIdHisId(currIdHisIdMap, list);
            LOGGER.info("getPosHis result|{}", JSON.toJSONString(personInfoMap));

        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl.getHisPos======positionId|{}  error..", positionIds, ex);
        }
        return currIdHisIdMap;
    }

    @Override
    public Map<Long, Long> getJobHis(List<Long> jobIds, Date date) {
        filterEmpty(jobIds);
        // A plain HashMap, so unlike the other list methods the result does not keep the response
        // order.
        Map<Long, Long> currIdHisIdMap = new HashMap<>(jobIds.size());
        if (jobIds.isEmpty()) {
            return currIdHisIdMap;
        }
        try {
            Map<String, Object> jobHisMap = (Map) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMHisVerService", "selectJobHisinfo", new Object[]{jobIds, date});
            LOGGER.info("IHBJMHisVerService selectJobHisinfo param|{} response|{}", JSON.toJSONString(jobIds), JSON.toJSONString(jobHisMap));
            // The outer response is checked for empty before "data" is read, so a null response
            // returns an empty map without an exception.
            if (CollectionUtils.isEmpty(jobHisMap)) {
                return currIdHisIdMap;
            }
            List<Map<String, Object>> dataMap=(List)jobHisMap.get("data");
            if (CollectionUtils.isEmpty(dataMap)) {
                return currIdHisIdMap;
            }
            for (Map<String, Object> map : dataMap) {
                Object vid = map.get("id");
                Object id = map.get("boid");
                if (null != vid && null != id) {
                    // The key must already be a Long, while the version id is parsed from its
                    // string form, so any numeric type or numeric string is accepted for "id".
                    currIdHisIdMap.put((Long) id, Long.valueOf(vid.toString()));
                }
            }
            LOGGER.info("getJobHis result|{}", JSON.toJSONString(currIdHisIdMap));
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl.getJobHis======jobBoid error..", ex);
        }
        return currIdHisIdMap;
    }

}
