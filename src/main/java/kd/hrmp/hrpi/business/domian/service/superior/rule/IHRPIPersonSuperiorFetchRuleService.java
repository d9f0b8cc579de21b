package kd.hrmp.hrpi.business.domian.service.superior.rule;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 上级取值规则
 *
 */
public abstract class IHRPIPersonSuperiorFetchRuleService {

    /**
     * 根据获取规则查询下级的直接上级id
     * @param paramMap key为取值规则 value为相应取值的ids值
     * @param queryDate 查询日期
     * @param searchLevel 向上取几级上级
     */
    public abstract Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel);

}
