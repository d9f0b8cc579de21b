/*
 * Declares the write steps for building and changing person, employment, depemp and company
 * records. The create methods take a needSaveDyns map of entity collections plus a parameter map.
 * The update methods take parameter lists and hand back maps of collections.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IApplyService {

    void createPersonDys(Map<String,DynamicObjectCollection> needSaveDyns, Map<String,Object> params);

    /**
     * 更新员工及联系信息
     * @param params 人员基本信息，如：PERSON_ID、LASTNAME 等信息
     * */
    Map<String,DynamicObjectCollection> updatePersonDys(List<Map<String,Object>> params);

    /**
     * Returns a primitive long, so an implementation cannot use null to signal that nothing was
     * created.
     */
    long createPersonAttachDys(String type, Map<String,DynamicObjectCollection> needSaveDyns, Map<String,Object> params);

    /**
     * pid and execId are primitive longs, so a caller passing a null Long gets a
     * NullPointerException at the call site from unboxing.
     */
    Map<String,Long> createDepempDys(Map<String,DynamicObjectCollection> needSaveDyns, long pid, long execId, Map<String,Object> params);

    /**
     * 更新主任职关系记录和其他任职关系记录
     * @param mainDepempIds 需要进行更新的主任职关系 ID 的集合
     * @param otherDepempIds 需要进行更新的其他任职关系 ID 的集合
     * @param empIdMap 需要进行更新的员工信息，key 为 FID，value 为 FEMPID
     * @param updateParams 需要进行更新的值，一般为离职日期
     */
    Map<String,DynamicObjectCollection> updateAndAddDepempDys(List<Long> mainDepempIds, List<Long> otherDepempIds,
            Map<String, Map<String,Long>> empIdMap, List<Map<String,Object>> updateParams,
            List<Map<String,Object>> hrPermOrgs);

    Map<String,Long> createEmployeeDys(Map<String,DynamicObjectCollection> needSaveDyns, Map<String,Object> params);

    Map<String,Long> createCmpDys(Map<String,DynamicObjectCollection> needSaveDyns, Map<String,Object> params);

    Map<String,DynamicObjectCollection> updateEmployeeDys(List<Map<String,Object>> params);

    //废弃掉的业务组织
    Map<String,Object> discardDeps(List<Long> abandonedEmpId);

    /**
     * 创建离职档案
     * @param quitDys
     * @param quitParam
     */
    void createQuitErManFile(Map<String,DynamicObjectCollection> quitDys, Map<String,Object> quitParam, DynamicObject person);

    /**
     * Takes the failed ids as a Set, so an id that appears twice in the caller's data reaches the
     * implementation only once.
     */
    Map<String,DynamicObjectCollection> updateEmpNumberWhenPreOnboard(Set<Long> empentrelIdFailed, Map<Long,String> newEmpNumberMap);

}
