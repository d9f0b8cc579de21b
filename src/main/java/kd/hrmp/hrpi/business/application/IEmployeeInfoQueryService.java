package kd.hrmp.hrpi.business.application;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Results are keyed by the caller's input id strings, not by the resolved person ids.
 */
public interface IEmployeeInfoQueryService {

    /**
     * 查询人员信息
     * @param identifyIdType 查询的标识Id类型
     * @param identityId 查询的标识Id
     * @param searchTypeList 查询的人员信息类型
     * @param searchDate 查询的时间
     * @return Map<String, Map<String, Object>> 返回查询的人员信息
     */
    Map<String, Map<String, Object>> queryEmployeeInfo(String identifyIdType, List<String> identityId, Set<String> searchTypeList, Date searchDate);
}
