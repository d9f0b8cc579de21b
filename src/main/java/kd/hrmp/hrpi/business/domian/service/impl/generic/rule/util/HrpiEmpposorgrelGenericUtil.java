/*
 * Turns one employment record into parameters for creating a dark position when its position id
 * equals DEFAULT_POSITION_ID, and sorts them into the standard-position list or the job list by
 * position type. addDarkPosMap is shared across calls and drops repeats with the same
 * organization, standard position or job, person and dates.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule.util;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * 广义更新工具类
 */
public class HrpiEmpposorgrelGenericUtil {

    private static final Log LOGGER = LogFactory.getLog(HrpiEmpposorgrelGenericUtil.class);

    /**
     * Only records whose position id equals this value lead to dark-position parameters.
     */
    public static final long DEFAULT_POSITION_ID = 1L;


    /**
     * 暗岗参数处理
     *
     * @param dynamicObject       用工记录数据
     * @param addDarkPosMap       新增暗岗map 以 行政组织+标准岗位或职位+人员+开始日期+结束日期为key 存数据
     * @param addDarkPosParam       按标准岗位新增暗岗参数
     * @param addDarkPosByJobParam     按职位新增暗岗参数
     */
    public static void doPositionParam(DynamicObject dynamicObject, Map<String, DynamicObject> addDarkPosMap,
                                       List<Map<String, Object>> addDarkPosParam, List<Map<String, Object>> addDarkPosByJobParam) {
        // 职位类型
        String apositiontype = dynamicObject.getString("apositiontype");
        LOGGER.info("PersonGenericService ==> HrpiEmpposorgrelGenericUtil#doPositionParam apositiontype: {}", apositiontype);
        // Records of position type "1" add nothing to any of the three collections.
        if (HRStringUtils.equals("1", apositiontype)) {
            return;
        }
        long adminOrgId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject,"adminorg");
        // 标准岗位
        long stdPositionId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject,"stdposition");
        // 岗位
        long positionId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject,"position");
        // 职位
        long jobId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject,"job");
        Date startDate = dynamicObject.getDate("startdate");
        Date endDate = dynamicObject.getDate("enddate");
        // 任职人员
        long personId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject,"person");
        // 暗岗去重key
        String darkPosKey = String.join("_", String.valueOf(adminOrgId), stdPositionId != 0 ? String.valueOf(stdPositionId) : String.valueOf(jobId),  String.valueOf(personId), HRDateTimeUtils.formatDate(startDate), HRDateTimeUtils.formatDate(endDate));
        // The key joins organization, standard position (or job when the standard position id is
        // 0), person and the two formatted dates with underscores. For example, org 100, standard
        // position 0, job 7 and person 55 give "100_7_55_" followed by the dates, and a key
        // already in the map skips this record.
        if (positionId == DEFAULT_POSITION_ID && !addDarkPosMap.containsKey(darkPosKey)) {
            // The map goes to at most one list, and only when type and id match. Type "0" with no
            // standard position, or type "2" with no job, adds it to neither list.
            Map<String, Object> posParam = Maps.newHashMapWithExpectedSize(4);
            // 行政组织
            posParam.put("org", adminOrgId);
            posParam.put("effect", startDate);
            posParam.put("bsled", endDate);
            // 任职人员
            posParam.put("user", personId);
            // 标准岗位类新增暗岗
            if (stdPositionId != 0 && HRStringUtils.equals("0", apositiontype)) {
                posParam.put("standardposition", stdPositionId);
                addDarkPosParam.add(posParam);
            }
            // 职位类新增暗岗
            if (jobId != 0 && HRStringUtils.equals("2", apositiontype)) {
                posParam.put("job", jobId);
                addDarkPosByJobParam.add(posParam);
            }

            // The key is recorded even when neither list received the map, so later records with
            // the same key are skipped too.
            addDarkPosMap.put(darkPosKey, dynamicObject);
        }

    }

}
