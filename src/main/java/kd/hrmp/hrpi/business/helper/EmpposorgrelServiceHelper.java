/*
 * Fills version-id fields on employment-relation records in place. setEmpposorgrelHisInfo walks
 * each record and sets adminorgvid and, depending on apositiontype, one of positionvid,
 * stdpositionvid or jobvid. When businessstatus is "2", it asks HbpmServiceImpl for the version
 * valid at the record's enddate instead of copying the base id. The position, standard-position
 * and job lookups share checkRequestResult to test the response code, and each falls back to the
 * base id when no version comes back. Where a target field is a BasedataProp, its matching _id
 * field is refreshed right after the object value is set.
 */
package kd.hrmp.hrpi.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hrmp.hrpi.business.external.impl.HbpmServiceImpl;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

public class EmpposorgrelServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(EmpposorgrelServiceHelper.class);

    /**
     * Keys and the success value read from HbpmServiceImpl responses; a response counts as
     * successful only when its code entry equals 200.
     */
    private static final String RESPONSE_CODE = "code";
    private static final int SUCCESS_CODE = 200;
    private static final String RESPONSE_DATA = "data";
    private static final String RESPONSE_ERRMSG = "ErrMsg";

    /**
     * 回传获取历史版本ID
     *
     * @param empposorgrels empposorgrels
     */
    public static void setEmpposorgrelHisInfo(List<DynamicObject> empposorgrels) {
        // A null or empty list only logs a warning, and no record is touched.
        if (Objects.isNull(empposorgrels) || empposorgrels.size() == 0) {
            LOGGER.warn("EmpposorgrelServiceHelper#setEmpposorgrelHisInfo empposorgrels is empty");
            return;
        }
        empposorgrels.forEach(empposorgrel -> {
            // Read once per record so that each BasedataProp check below tests that record's own
            // metadata.
            DataEntityPropertyCollection properties = empposorgrel.getDataEntityType().getProperties();
            // 业务状态为2时取历史版本id
            String businessstatus = empposorgrel.getString("businessstatus");
            // 行政组织为历史版本
            empposorgrel.set("adminorgvid",
                "2".equals(businessstatus) ? getAdminorgHisVersionId(empposorgrel) : empposorgrel.get("adminorg"));
            // The _id companion is written only for base-data properties, and only after the
            // object value above has been set, because getBasicDataValue reads that new value
            // back.
            if (properties.get("adminorgvid") instanceof BasedataProp) {
                empposorgrel.set("adminorgvid_id",
                    HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "adminorgvid"));
            }
            // 按岗位类型设置对应的版本id
            String positionType = empposorgrel.getString("apositiontype");
            // apositiontype must not be null, since a switch on a null String throws
            // NullPointerException. Example: businessstatus "2" with type "0" gives adminorgvid
            // and stdpositionvid from history lookups, while positionvid is then copied from
            // position below.
            switch (positionType) {
                case "1":
                    empposorgrel.set("positionvid",
                        "2".equals(businessstatus) ? getPositionHisVersionId(empposorgrel) : empposorgrel.get("position"));
                    if (properties.get("positionvid") instanceof BasedataProp) {
                        empposorgrel.set("positionvid_id",
                            HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "positionvid"));
                    }
                    break;
                case "0":
                    empposorgrel.set("stdpositionvid",
                        "2".equals(businessstatus) ? getStandardPositionHisVersionId(empposorgrel) : empposorgrel.get("stdposition"));
                    if (properties.get("stdpositionvid") instanceof BasedataProp) {
                        empposorgrel.set("stdpositionvid_id",
                            HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "stdpositionvid"));
                    }
                    break;
                case "2":
                    empposorgrel.set("jobvid",
                        "2".equals(businessstatus) ? getJobHisVersionId(empposorgrel) : empposorgrel.get("job"));
                    if (properties.get("jobvid") instanceof BasedataProp) {
                        empposorgrel.set("jobvid_id",
                            HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "jobvid"));
                    }
                    break;
                // An unknown type sets no type-specific field but still reaches the positionvid
                // copy below.
                default:
                    LOGGER.warn("EmpposorgrelServiceHelper#setEmpposorgrelHisInfo positionType error {}", positionType);
                    break;
            }
            // 岗位类型不等于1，岗位vid直接赋值岗位boid
            if (!"1".equals(positionType)) {
                // For every type other than "1", including the default case, positionvid mirrors
                // position and is never a history version.
                empposorgrel.set("positionvid", empposorgrel.get("position"));
                if (properties.get("positionvid") instanceof BasedataProp) {
                    empposorgrel.set("positionvid_id",
                        HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "positionvid"));
                }
            }
        });
    }

    /**
     * 根据行政组织boid及业务日期获取行政组织历史版本id
     *
     * @param empposorgrel 就职关系数据
     * @return 行政组织历史版本id
     */
    private static long getAdminorgHisVersionId(DynamicObject empposorgrel) {
        // A zero id means there is no admin org, so 0 is returned without a remote call.
        long adminOrgId = HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "adminorg");
        if (adminOrgId == 0) {
            return adminOrgId;
        }
        List<Long> adminOrgIdList = new ArrayList<>(4);
        adminOrgIdList.add(adminOrgId);
        Date endDate = empposorgrel.getDate("enddate");
        // The lookup uses enddate, and the response maps each id, written as a String, to its
        // version data.
        Map<String, Map<String, Object>> result = HbpmServiceImpl.getInstance().getAdminOrgHis(adminOrgIdList, endDate);
        // Both an empty response and a missing entry for this id fall back to the base id, so
        // adminorgvid then equals adminorg.
        if (CollectionUtils.isEmpty(result)) {
            LOGGER.error("EmpposorgrelServiceHelper#getAdminorgHisVersionId error, result is empty");
            return adminOrgId;
        }
        Map<String, Object> resMap = result.get(String.valueOf(adminOrgId));
        if (CollectionUtils.isEmpty(resMap)) {
            LOGGER.error("EmpposorgrelServiceHelper#getAdminorgHisVersionId result error, result is empty");
            return adminOrgId;
        }
        // The vid entry is converted to Long and unboxed into the long return value.
        Long vid = HRJSONUtils.getLongValOfCustomParam(resMap.get("vid"));
        LOGGER.info("EmpposorgrelServiceHelper#getAdminorgHisVersionId, boid is {}, vid is {}", adminOrgId, vid);
        return vid;
    }

    /**
     * 根据岗位boid及业务日期获取岗位历史版本id
     *
     * @param empposorgrel 就职关系数据
     * @return 岗位历史版本id
     */
    private static Long getPositionHisVersionId(DynamicObject empposorgrel) {
        // 岗位boid
        Long positionId = HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "position");
        // 若无岗位boid数据，不进行查询
        if (Objects.isNull(positionId) || 0L == positionId) {
            // Returns 0 rather than a base id when the record has no position.
            return 0L;
        }
        // 请求参数赋值
        Date enddate = empposorgrel.getDate("enddate");
        // 请求接口
        Map<String, Object> result = HbpmServiceImpl.getInstance()
            .getPositionHisVersion(Collections.singletonList(positionId), enddate, enddate);
        // 结果校验
        if (checkRequestResult(result, "1")) {
            // Position data is keyed by the Long boid, and each key maps to a list; only the first
            // entry's id is used. The query above passes enddate for both date arguments.
            Map<Long, List<Map<String, Object>>> data = (Map<Long, List<Map<String, Object>>>)result.get(RESPONSE_DATA);
            if (Objects.nonNull(data) && Objects.nonNull(data.get(positionId)) && data.get(positionId).size() > 0) {
                Long vid = (Long)data.get(positionId).get(0).get("id");
                LOGGER.info("EmpposorgrelServiceHelper#getPositionHisVersionId, boid is {}, vid is {}", positionId, vid);
                return vid;
            }
        }
        // Reached on a failed check, null data or an empty list; the return value is read again
        // from position, so it equals the boid.
        LOGGER.warn("EmpposorgrelServiceHelper#getPositionHisVersionId get vid fail, boid is {}", positionId);
        // 未获取到历史版本ID则返回岗位boid
        return HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "position");
    }

    /**
     * 根据职务boid及业务日期获取职务历史版本id
     *
     * @param empposorgrel 就职关系数据
     * @return 职务历史版本id
     */
    private static Long getStandardPositionHisVersionId(DynamicObject empposorgrel) {
        // 职务boid
        Long stdPositionId = HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "stdposition");
        // 若无职务boid数据，不进行查询
        if (Objects.isNull(stdPositionId) || 0L == stdPositionId) {
            return 0L;
        }
        // 请求参数赋值
        Date enddate = empposorgrel.getDate("enddate");
        // 请求接口
        Map<String, Object> result = HbpmServiceImpl.getInstance()
            .getStandardPositionHisVersion(Collections.singletonList(stdPositionId), enddate);
        // 结果校验
        if (checkRequestResult(result, "0")) {
            // Unlike the position lookup, standard-position data is a flat list, and the first
            // element's id is taken as the vid.
            List<Map<String, Object>> data = (List<Map<String, Object>>)result.get(RESPONSE_DATA);
            if (Objects.nonNull(data) && data.size() > 0) {
                Long vid = (Long)data.get(0).get("id");
                LOGGER.info("EmpposorgrelServiceHelper#getStandardPositionHisVersionId, boid is {}, vid is {}", stdPositionId,
                    vid);
                return vid;
            }
        }
        // Reached on a failed check or an empty list; the stdposition boid is returned in place of
        // a version id.
        LOGGER.warn("EmpposorgrelServiceHelper#getStandardPositionHisVersionId get vid fail, boid is {}", stdPositionId);
        // 未获取到历史版本ID则返回职务boid
        return HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "stdposition");
    }

    // 根据职位boid及业务日期获取职位历史版本id
    private static Long getJobHisVersionId(DynamicObject empposorgrel) {
        // 职位boid
        Long jobId = HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "job");
        // 若无职位boid数据，不进行查询
        if (Objects.isNull(jobId) || 0L == jobId) {
            return 0L;
        }
        // 请求参数赋值
        Date enddate = empposorgrel.getDate("enddate");
        // 请求接口
        Map<String, Object> result = HbpmServiceImpl.getInstance()
            .getJobHisVersion(Collections.singletonList(jobId), enddate);
        // 结果校验
        if (checkRequestResult(result, "0")) {
            // Job data is a flat list as well, and only the first element's id is used.
            List<Map<String, Object>> data = (List<Map<String, Object>>)result.get(RESPONSE_DATA);
            if (Objects.nonNull(data) && data.size() > 0) {
                Long vid = (Long)data.get(0).get("id");
                LOGGER.info("EmpposorgrelServiceHelper#getJobHisVersionId, boid is {}, vid is {}", jobId, vid);
                return vid;
            }
        }
        // Any failure path ends here and returns the job boid unchanged.
        LOGGER.warn("EmpposorgrelServiceHelper#getJobHisVersionId get vid fail, boid is {}", jobId);
        // 未获取到历史版本ID则返回职位boid
        return HRPIDynamicObjectUtil.getBasicDataValue(empposorgrel, "job");
    }

    /**
     * 结果校验
     *
     * @param result       接口查询结果
     * @param positionType 布置类型 1：岗位；0：职务
     * @return true|false
     */
    @SuppressWarnings("ConstantConditions")
    private static boolean checkRequestResult(Map<String, Object> result, String positionType) {
        // 请求结果为空
        if (Objects.isNull(result) || result.isEmpty()) {
            // positionType only labels the log lines; it does not change the check.
            LOGGER.error("EmpposorgrelServiceHelper#checkRequestResult error, result is empty, positionType is {}", positionType);
            return false;
        }
        // 请求异常
        int code = (int)result.get(RESPONSE_CODE);
        // The cast above requires the code entry to be present as an Integer, and a missing entry
        // throws while unboxing. Any value other than 200 logs ErrMsg and reports failure.
        if (code != SUCCESS_CODE) {
            LOGGER.error("EmpposorgrelServiceHelper#checkRequestResult error {}, positionType is {}", result.get(RESPONSE_ERRMSG), positionType);
            return false;
        }
        return true;
    }

}
