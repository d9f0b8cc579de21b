/*
 * Declares person lookups and checks, generic over T, the record type returned by the empposorgrel
 * and attachment queries. Many other results come back as maps of field names to values.
 * Single-person calls take a Long personId and batch calls take id lists. The attachment queries
 * also take a QFilter and an entity name, and two variants also take a properties string.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;

public interface IPersonService<T> {
    Map<String, Object> getPersonBaseInfo(Long personId);

    Map<String, Object> getPersonInfo(Long personId);

    List<Map<String, Object>> listPersonInfos(List<Long> personIds);

    Long getPersonMainOrgId(Long personId);

    List<Long> listPersonOrgIds(Long personId);

    T getPrimaryEmpposorgrel(Long personId);

    List<T> listEmpposorgrels(Long personId);

    /**
     * Unlike the T-typed overload above, this one takes a fields string and many person ids and
     * returns plain field maps.
     */
    List<Map<String, Object>> listEmpposorgrels(String fields, List<Long> personIds);

    @Deprecated
    List<Map<String, Long>> listPersonModelIds(Long personId, Boolean flag);

    boolean isBelongOrg(Long personId, Long orgId, boolean includeSub);

    boolean isBelongPosition(Long personId, Long positionId);

    List<T> listPersonAttachs(Long personId, String entityName);

    List<T> listBatchPersonAttachs(List<Long> personIds, QFilter filter, String entityName);

    /**
     * The properties variants choose which fields to load; the His variant takes the same
     * arguments as the one above.
     */
    List<T> listBatchPropPersonAttachs(List<Long> personIds, String properties, QFilter filter, String entityName);

    List<T> listBatchPropHisPersonAttachs(List<Long> personIds, String properties, QFilter filter, String entityName);

    Map<String, Object> queryPersonInfoByUserIds(List<Long> userIds);

    Map<String, Object> getPersonModelIdByUserId(Long userId);

    Map<String, Object> getPersonModelId();

    Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> personInfo);

    List<Map<String, Object>> checkPerson(List<Map<String, Object>> params);

    List<Map<String, Object>> checkPersonByOpt(List<Map<String, Object>> params, String operation);

    Map<String, Object> getPersonInfoByCert(Map<String, Object> params);

    Map<String, Object> getPersonInfoFuzzy(Map<String, Object> params);

    Map<String, Object> queryPersonInfoByPage(Integer pageIndex, Integer pageSize);

    Map<String, Object> updatePersonHeadSculpture(String personNumber, String headSculpture);

    void doCheckPerson(List<Map<String, Object>> params, boolean checkFirst, boolean checkSecond, String operation);

    HrApiResponse<Map<Long, Object>> personInfoByPersonId(Map<String, Object> personInfo);

    HrApiResponse<Set<Long>> getPersonIdByOrgIds(Map<String, Object> orgInfo);

}
