/*
 * Declares the contract for looking up and maintaining superior relationships. Lookups take lists
 * of person, depemp, org or role ids, some with a Date. Several return a map from Long ids to
 * lists of field maps, and others return a flat list of field maps. The four write operations take
 * lists of parameter maps and report through an HrApiResponse.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.api.HrApiResponse;

public interface IPersonRoleService {
    Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds);

    Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds);

    Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds, Date date);

    Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds, Date date);

    Map<Long, List<Map<String, Object>>> listSuperior(List<Map<String, Object>> params);

    List<Map<String, Object>> getSuperiorByOrg(List<Long> orgIds);

    Map<Long, List<Map<String, Object>>> listSuperiorByOrg(List<Long> orgIds);

    List<Map<String, Object>> getSuperiorByRole(List<Long> roleIds);

    List<Map<String, Object>> getMainChargeByOrg(List<Long> orgIds);

    List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> orgIds, Date date);

    HrApiResponse<Map<String, Object>> addSuperior(List<Map<String, Object>> params);

    HrApiResponse<Map<String, Object>> updateSuperior(List<Map<String, Object>> params);

    HrApiResponse<Map<String, Object>> expireSuperior(List<Map<String, Object>> params);

    HrApiResponse<Map<String, Object>> delSuperior(List<Map<String, Object>> params);
}
