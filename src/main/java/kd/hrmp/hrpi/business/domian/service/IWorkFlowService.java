/*
 * Declares one workflow lookup returning Long ids for given persons, a business key, an entity,
 * extra params and a RelationType.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

import kd.hrmp.hrpi.common.enums.RelationType;

public interface IWorkFlowService {
    List<Long> getEmpsuprel(List<Long> personIds, String businessKey, String entityName, Map<String, Object> params,
            RelationType relationType);
}
