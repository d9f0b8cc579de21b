/*
 * Stand-in for the platform: the hbpm service IWorkRoleService (the reporting lines between work
 * roles), answered from hbpm_workrolerel in the store.
 */
package kd.hr.hbpm.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * A row of hbpm_workrolerel says that a work role ("role") reports to another ("parent") in a
 * kind of report (reporttype, a hbpm_reportcoreltype) from bsed to bsled (a business object of the
 * history model: its version at the date counts).
 */
public class WorkRoleService {

    private static final String RELATION = "hbpm_workrolerel";

    /**
     * The reporting lines above the work roles at the date in the kind of report, all the way up:
     * the lines of the roles, then those of their parents, and so on. The answer has success true
     * and the lines (hbpm_workrolerel objects, each with role and parent) under "data".
     *
     * @param queryDate the date (today when none is given)
     * @param roleIds the work role ids
     * @param reportType the kind of report (a hbpm_reportcoreltype id)
     */
    public Map<String, Object> queryAllParentRelations(Date queryDate, List<Long> roleIds, Long reportType) {
        Date date = queryDate == null ? new Date() : queryDate;
        List<DynamicObject> lines = new ArrayList<>();
        Set<Long> asked = new LinkedHashSet<>();
        Set<Long> next = HisDataHelper.withoutEmpty(roleIds);
        while (!next.isEmpty()) {
            asked.addAll(next);
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("role", "in", next));
            if (reportType != null) {
                filters.add(new QFilter("reporttype", "=", reportType));
            }
            Set<Long> parents = new LinkedHashSet<>();
            for (DynamicObject line : HisDataHelper.rowsAt(RELATION, date, filters.toArray(new QFilter[0]))) {
                lines.add(line);
                long parent = line.getLong("parent_id");
                if (parent != 0L && !asked.contains(parent)) {
                    parents.add(parent);
                }
            }
            next = parents;
        }
        return HisDataHelper.success(lines);
    }
}
