/*
 * Declares queries that resolve people by organization, org team, position, duty work role or
 * project team. The getAllUsersOf methods take a scene string and return sets of Long ids keyed by
 * Long. The Date-taking methods return lists of field maps, and the two single-id active queries
 * return one map.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IQueryByOrgService {
    Map<Long, Set<Long>> getAllUsersOfOrg(String scene, List<Long> orgIds, boolean includeSub);

    Map<Long, Set<Long>> getAllUsersOfOrgteam(String scene, List<Long> orgteamIds, boolean includeSub);

    Map<Long, Set<Long>> getAllUsersOfPosition(String scene, List<Long> positionIds);

    Map<Long, Set<Long>> getAllUsersOfDutyworkroles(String scene, List<Long> dutyworkroleIds);

    List<Map<String, Object>> getPersonByOrgs(List<Long> orgIds, Date date);

    List<Map<String, Object>> getPersonByOrgteams(List<Long> orgteamIds, Date date);

    Map<String, Object> getActivePersonByOrg(Long orgId);

    Map<String, Object> getActivePersonByOrgteam(Long orgteamId);

    List<Map<String, Object>> getPersonCountAndChargeInfo(List<Long> orgIds, Date date);

    List<Map<String, Object>> getPersonChargeInfo(List<Long> orgIds, Date date);

    List<Map<String, Object>> listPersonInfoFromProjteam(Long projteamId);

}
