package kd.hrmp.hrpi.business.domian.service.reentry;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The person is found through the employee, and each requested entity name becomes a key of the
 * returned map.
 */
public interface IReEntryService {

    /**
     * 根据传进来的雇员查询相应数据
     *
     * @param employeeId 雇员id
     * @param entityNumber 人员信息相关的entity集合
     * @return key为实体,value为key实体对应的数据双层map
     */
    Map<String, List<DynamicObject>> queryPersonDataByEmployeeId(Long employeeId, List<String> entityNumber);

    /**
     * 集成中心初始化 延续续用关系数据
     */
    Map<String, Object> updateReEntryEmpNumberRelate(List<Map<String, Object>> requestMapList);
}
