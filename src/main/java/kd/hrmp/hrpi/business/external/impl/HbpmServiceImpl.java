/*
 * Gateway to other HR services through HRMServiceHelper, shared as one static instance from
 * getInstance(). Each method passes its arguments unchanged as an Object array to a named service
 * and method, then casts the reply to the expected shape. On any exception it logs and returns an
 * empty collection, so callers never see a remote failure and cannot tell it from an empty answer.
 * Because the cast sits inside the try, a reply of the wrong type is handled the same way, while a
 * null reply is returned as null.
 */
package kd.hrmp.hrpi.business.external.impl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.hrpi.business.external.IHbpmService;

public class HbpmServiceImpl implements IHbpmService {
    private static final Log LOGGER = LogFactory.getLog(HbpmServiceImpl.class);

    private static final IHbpmService INSTANCE = new HbpmServiceImpl();

    public static IHbpmService getInstance() {
        return INSTANCE;
    }

    /**
     * 根据组织版本id获取下级组织版本信息
     *
     * @param adminOrgBoidList 行政组织版本id集合
     * @param queryTime        查询时间
     * @return 行政组织版本信息
     */
    @Override
    public List<Map<String, Object>> getAdminOrgHisVersion(List<Long> adminOrgBoidList, Date queryTime) {
        try {
            // Unlike the other methods, this one goes through invokeBizService and passes "hrmp"
            // and "haos" as its first two arguments.
            return (List<Map<String, Object>>) HRMServiceHelper.invokeBizService("hrmp", "haos",
                    "IHAOSBatchAdminOrgInfoQueryService",
                    "batchGetAllSubOrg", new Object[]{adminOrgBoidList, queryTime});
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl#getAdminOrgHisVersion error, exception is {}", ex.getMessage(), ex);
            // Collections.emptyList() is immutable, so callers must copy it before adding to it;
            // the EMPTY_MAP returns below behave the same.
            return Collections.emptyList();
        }
    }

    /**
     * 根据组织版本id查询多个组织历史版本
     *
     * @param adminOrgIds 行政组织版本id
     * @param queryTime   查询日期
     * @return 行政组织数据集合
     */
    @Override
    public Map<String, Map<String, Object>> getAdminOrgHis(List<Long> adminOrgIds, Date queryTime) {
        // The caller's list is edited in place, so it must be non-null and modifiable, and the
        // removed ids are also gone from the caller's list afterwards.
        filterEmpty(adminOrgIds);
        if (adminOrgIds.isEmpty()) {
            // With nothing left to query, the remote service is not called; for example, [0, null]
            // returns an empty map at once.
            return new HashMap<>(1);
        }
        try {
            Map<String, Map<String, Object>> adminOrgHisMap =
                    (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                            "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery",
                            new Object[]{adminOrgIds, queryTime});
            LOGGER.info("HbpmServiceImpl.getAdminOrgHis======adminOrgIds|{}" + "adminOrgHisMap|{}", adminOrgIds,
                    adminOrgHisMap);
            return adminOrgHisMap;
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl.getAdminOrgHis======adminOrgId|{}  error..", adminOrgIds, ex);
        }
        // Unlike the other methods, this method's empty result is a new, modifiable HashMap.
        return new HashMap<>(1);
    }

    private void filterEmpty(List<Long> ids) {
        LOGGER.info("before filter ids|{}", ids);
        // Both null and 0 count as "no id"; for example, [5, null, 0, 7] becomes [5, 7].
        ids.removeIf(id -> id == null || id == 0);
        LOGGER.info("after filter ids|{}", ids);
    }

    /**
     * 根据人员岗位履历版本id集合获取人员岗位履历版本数据（用于人员信息快照）
     *
     * @param positionBoidList 人员岗位履历版本id集合
     * @return 人员岗位履历版本信息
     */
    @Override
    public Map<String, Object> getPositionHisVersion(List<Long> positionBoidList, Date startDate, Date endDate) {
        try {
            return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
                    "queryPositionHisVersion", new Object[]{positionBoidList, startDate, endDate});
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl#getPositionHisVersion error, exception is {}", ex.getMessage(), ex);
            return Collections.EMPTY_MAP;
        }
    }

    @Override
    public Map<String, Object> getStandardPositionHisVersion(List<Long> stdPositionBoidList, Date date) {
        try {
            return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionQueryService",
                    "queryStandardPosition", new Object[]{stdPositionBoidList, date});
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl#getStandardPositionHisVersion error, exception is {}", ex.getMessage(), ex);
            return Collections.EMPTY_MAP;
        }
    }

    @Override
    public Map<String, Object> getJobHisVersion(List<Long> jobBoidList, Date date) {
        try {
            return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMHisVerService",
                    "selectJobHisinfo", new Object[]{jobBoidList, date});
        } catch (Exception ex) {
            LOGGER.error("HbpmServiceImpl#getJobHisVersion error, exception is {}", ex.getMessage(), ex);
            return Collections.EMPTY_MAP;
        }
    }
}
