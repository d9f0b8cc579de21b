/*
 * Declares pushing performance results to sys and reading stored results for a list of employees.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 绩效服务结果服务
 */
public interface IPerfResultService {

    /**
     * 把绩效结果同步到sys
     *
     * @return
     */
    boolean sysPerfResult(List<Map<String,Object>> perfResParam);

    List<DynamicObject> queryPerfResultByEmployee(List<Long> employeeIds, Boolean isNoSyncPerfResult);
}
