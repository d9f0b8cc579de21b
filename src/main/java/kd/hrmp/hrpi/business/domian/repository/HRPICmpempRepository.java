/*
 * Reads records of two entities, hrpi_cmpemp and hrpi_managingscope, through two static helpers
 * shared by all callers; every method is static, so no instance is needed. Most lookups add
 * QFilterUtil's current, data-status and init-status filters to the key match, but the combination
 * differs per method.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * HRPICmpempRepository
 * 代管岗位分配点人员仓库
 *
 */
public class HRPICmpempRepository {
    protected static final HRBaseServiceHelper cmpempServiceHelper = new HRBaseServiceHelper("hrpi_cmpemp");
    protected static final HRBaseServiceHelper scopeServiceHelper = new HRBaseServiceHelper("hrpi_managingscope");


    public static DynamicObject getCmpemp(Long cmpempId) {
        QFilter qf = new QFilter("id", "=", cmpempId);
        // Builds the select string from the entity's own name, so the result carries the property
        // set DynamicTransformUtil derives for hrpi_cmpemp rather than a hand-picked list.
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(cmpempServiceHelper.getEntityName());
        DynamicObject dynamicObject = cmpempServiceHelper
                .queryOne(dynamicPropString,
                        new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),
                                QFilterUtil.getInitStatusFinish()});
        return dynamicObject;
    }

    public static DynamicObject getManagingScope(Long cmpempId) {
        QFilter qf = new QFilter("cmpemp.id", "=", cmpempId);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(scopeServiceHelper.getEntityName());
        // Keyed by the cmpemp.id reference, and adds QFilterUtil.getStatusFilters on top of the
        // filters getCmpemp uses.
        DynamicObject dynamicObject = scopeServiceHelper.queryOne(dynamicPropString,
                new QFilter[]{qf, QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
        return dynamicObject;
    }

    /**
     * 根据员工id集合查询代管岗位
     */
    public static DynamicObject[] getCmpEmpByEmployeeId(String selectProperties, Collection<Long> employeeIds) {
        QFilter employeeFilter = new QFilter("employee_id", "in", employeeIds);
        // Returns only selectProperties and omits the init-status filter that the empnumber lookup
        // applies.
        return cmpempServiceHelper.query(selectProperties,
                new QFilter[]{employeeFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()});
    }

    public static DynamicObject[] getCmpEmpByEmployeeId(Collection<Long> employeeIds) {
        QFilter employeeFilter = new QFilter("employee_id", "in", employeeIds);
        // Unlike the overload above with the same name, this one loads whole hrpi_managingscope
        // objects rather than hrpi_cmpemp rows.
        return scopeServiceHelper.loadDynamicObjectArray(
                new QFilter[]{employeeFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()});
    }

    /**
     * 根据员工工号查询代管岗位
     */
    public static DynamicObject[] getCmpEmpByEmpNumber(String selectProperties, Collection<String> empNumbers) {
        QFilter employeeFilter = new QFilter("employee.empnumber", "in", empNumbers);
        return cmpempServiceHelper.query(selectProperties,
                new QFilter[]{employeeFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }

    public static boolean existByInitBatch(Long batchNumber) {
        // Checks hrpi_managingscope only, with no status or version filters.
        return scopeServiceHelper.isExists(new QFilter("initbatch", "=", batchNumber));
    }

}
