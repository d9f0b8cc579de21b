/*
 * Loads enabled job-level and job-grade records for given scheme ids from hbjm_joblevelhr and
 * hbjm_jobgradehr, each through its own static helper. Both methods return whole objects whose
 * enable field is "1".
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HRPIJobRepository
 *  职级职等仓库
 */
public class HRPIJobRepository {
    protected static final HRBaseServiceHelper jobLevelHelper = new HRBaseServiceHelper("hbjm_joblevelhr");
    protected static final HRBaseServiceHelper jobGradeHelper = new HRBaseServiceHelper("hbjm_jobgradehr");

    public static DynamicObject[] queryEnableJobLevelByScm(Collection<Long> jobLevelScmIds) {
        QFilter scmIdFilter = new QFilter("joblevelscm","in",jobLevelScmIds);
        // Only the enable field restricts the result beyond the scheme ids; no version or status
        // filter applies.
        QFilter enableFilter = new QFilter("enable", "=","1");
        DynamicObject[] jobLevels = jobLevelHelper.loadDynamicObjectArray(new QFilter[]{scmIdFilter,enableFilter});
        return jobLevels;
    }

    public static DynamicObject[]  queryEnableJobGradeByScm(Collection<Long> jobGradeScmIds) {
        QFilter scmIdFilter = new QFilter("jobgradescm","in",jobGradeScmIds);
        QFilter enableFilter = new QFilter("enable", "=","1");
        DynamicObject[] jobGrades = jobGradeHelper.loadDynamicObjectArray(new QFilter[]{scmIdFilter, enableFilter});
        return jobGrades;
    }

}
