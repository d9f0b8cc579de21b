package kd.hrmp.hrpi.business.application;

import java.util.List;
import java.util.Map;

public interface IApplyApplication {
    /**
     * Resolves through ServiceFactory by the simple name "IApplyApplication", so the
     * implementation is whatever class that key maps to. Renaming or moving this interface to
     * another simple name breaks the lookup with a RuntimeException unless the ServiceFactory
     * table is changed to match.
     */
    static IApplyApplication getInstance() {
        return ServiceFactory.getService(IApplyApplication.class);
    }

    /**
     * description: 添加雇员信息
     *
     * @param afterModifyMap
     * @return Map<String, Object>
     */
    Map<String, Object> addEmployee(List<Map<String, Object>> afterModifyMap);

    /**
     * description: 添加雇员信息
     *
     * @param afterModifyMap
     * @return Map<String, Object>
     */
    Map<String, Object> addEmployee(List<Map<String, Object>> afterModifyMap, String bizType);

    /**
     * description: 保存雇员任职信息
     *
     * @param afterModifyMap
     * @return Map<String, Object>
     */
    Map<String, Object> saveEmpOrgrels(List<Map<String, Object>> afterModifyMap);

    /**
     * description: 保存雇员任职信息
     *
     * @param afterModifyMap
     * @return Map<String, Object>
     */
    Map<String, Object> saveEmpOrgrels(List<Map<String, Object>> afterModifyMap, String bizType);

    /**
     * description: 保存劳动关系信息
     *
     * @param afterModifyMap
     * @return Map<String, Object>
     */
    Map<String, Object> saveEmpentrels(List<Map<String, Object>> afterModifyMap);

    /**
     * description: 保存劳动关系信息
     *
     * @param afterModifyMap
     * @return Map<String, Object>
     */
    Map<String, Object> saveEmpentrels(List<Map<String, Object>> afterModifyMap, String bizType);

    /**
     * description: 保存人员相关信息
     *
     * @param afterModifyMaps
     * @return Map<String, Object>
     */
    Map<String, Object> savePersonInfo(List<Map<String, Object>> afterModifyMaps);

    /**
     * description: 保存人员相关信息
     *
     * @param afterModifyMaps
     * @return Map<String, Object>
     */
    Map<String, Object> savePersonInfo(List<Map<String, Object>> afterModifyMaps, String bizType);



    Map<String, Object> discardEmpExp(Map<String, Object> personMap);

}
