package kd.hrmp.hrpi.business.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * hbpm域跨插件接口
 */
public interface IHbpmService {

    /**
     * 根据组织版本id集合获取下级组织版本信息
     *
     * @param adminOrgBoidList 行政组织版本id集合
     * @param queryTime        查询时间
     * @return 行政组织版本信息
     */
    List<Map<String, Object>> getAdminOrgHisVersion(List<Long> adminOrgBoidList, Date queryTime);


    /**
     * 根据组织版本id查询多个组织历史版本
     *
     * @param adminOrgIds 行政组织版本id
     * @param queryTime   查询日期
     * @return 行政组织数据集合
     */
    Map<String, Map<String, Object>> getAdminOrgHis(List<Long> adminOrgIds, Date queryTime);

    /**
     * 根据id集合获取人员岗位历史版本
     *
     * @param positionBoidList 人员岗位版本id集合
     * @return 人员岗位版本信息
     */
    Map<String, Object> getPositionHisVersion(List<Long> positionBoidList, Date startDate, Date endDate);


    /**
     * 根据boids获取标准岗位
     *
     * @param stdPositionBoidList 标准岗位id集合
     * @return 标准岗位信息
     */
    Map<String, Object> getStandardPositionHisVersion(List<Long> stdPositionBoidList, Date date);

    /**
     * 根据boids获取岗位数据
     *
     * @param jobBoidList job id集合
     * @return job信息
     */
    Map<String, Object> getJobHisVersion(List<Long> jobBoidList, Date date);

}
