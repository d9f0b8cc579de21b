/*
 * Finds superiors directly from employee role relations. It takes either person ids or depemp ids,
 * preferring person ids, and returns null for a missing or empty list. Otherwise it passes the
 * ids, the query key from getQueryKey for the chosen type and the query date to
 * HRPIPersonRolerelRepository.getPerSuperior and returns that map as is. searchLevel is only
 * logged.
 */
package kd.hrmp.hrpi.business.domian.service.superior.rule.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;
import kd.hrmp.hrpi.business.domian.service.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domian.service.superior.util.PersonSuperiorFetchUtil;

/**
 * 从员工角色直接获取上级
 *
 */
public class EmpsuprelSuperiorFetchRuleServiceImpl extends IHRPIPersonSuperiorFetchRuleService {

    private static final Log LOGGER = LogFactory.getLog(EmpsuprelSuperiorFetchRuleServiceImpl.class);

    /**
     *
     * @param paramMap key 为固定常量 depemp或person, key的value是List<Long>,是兼职员工的主键id或员工id
     * @param queryDate 查询日期
     * @param searchLevel 未使用
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel) {
        LOGGER.info("EmpsuprelSuperiorFetchRuleServiceImpl#getSuperior paramMap:{},queryDate:{},searchLevel{}", paramMap, queryDate, searchLevel);
        List<Long> ids;
        String queryType;
        // When both keys hold lists, the depemp list is ignored.
        if (paramMap.get("person") instanceof List) {
            ids = (List<Long>)paramMap.get("person");
            queryType = "person";
        } else if (paramMap.get("depemp") instanceof List) {
            ids = (List<Long>)paramMap.get("depemp");
            queryType = "depemp";
        } else {
            LOGGER.error("param type not suported or param is empty");
            return null;
        }
        // An empty list is logged as an error and gives the same null as a missing key, so callers
        // cannot tell the two apart.
        if (ids.isEmpty()) {
            LOGGER.error("ids is empty");
            return null;
        }
        // 根据兼职员工id或者员工id 批量查询员工角色及上级信息
        return HRPIPersonRolerelRepository.getPerSuperior(PersonSuperiorFetchUtil.getQueryKey(queryType), ids, queryDate);
    }
}
