/*
 * Queries the hrpi_empentrel entity by employee, person or number through one helper owned by a
 * lazily created shared instance. The lookups differ in which QFilterUtil filters they apply, so
 * the same people can yield different rows from different methods.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 任职经历仓库
 *
 */
public class HRPIEmpEntrelRepository {
    private static final Log LOGGER = LogFactory.getLog(HRPIEmployeeRepository.class);

    private HRBaseServiceHelper empentrelServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");

    private static class Instance {
        private static HRPIEmpEntrelRepository INSTANCE = new HRPIEmpEntrelRepository();
    }

    public static HRPIEmpEntrelRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 根据员工id查询
     *
     * @param employeeList 员工id列表
     * @return 任职经历列表
     */
    public DynamicObject[] listDynByEmployeeId(List<Long> employeeList) {
        QFilter employeeFilter = new QFilter("employee", "in", employeeList);
        // Only the init-status filter applies here, unlike the person and number lookups, and the
        // field list is fixed.
        return empentrelServiceHelper.query("id, employee, empnumber, oldempnumber",
                new QFilter[]{employeeFilter, QFilterUtil.getInitStatusFinish()});
    }

    public DynamicObject[] listDynByPersonId(String selProp, List<Long> personIds) {
        QFilter employeeFilter = new QFilter("person", "in", personIds);
        // With an empty selProp, whole objects are loaded using the person filter alone; otherwise
        // the named fields are queried with the data-status and current filters as well.
        if (HRStringUtils.isEmpty(selProp)) {
            return empentrelServiceHelper.loadDynamicObjectArray(
                    new QFilter[]{employeeFilter});
        } else {
            return empentrelServiceHelper.query(selProp,
                    new QFilter[]{employeeFilter, QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf()});
        }
    }

    public DynamicObject[] listDynByNumbers(List<String> numbers) {
        QFilter employeeFilter = new QFilter("number", "in", numbers);
        return empentrelServiceHelper.query("id, number, employee, empnumber, oldempnumber",
                new QFilter[]{employeeFilter, QFilterUtil.getDataStatusFilter(),QFilterUtil.getCurrentQf()});
    }

}
