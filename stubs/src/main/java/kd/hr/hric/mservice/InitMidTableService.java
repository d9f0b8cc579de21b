/*
 * Stand-in for the platform: the hric service IInitMidTableService (the rows the init center
 * holds for an exec task), answered from the init center's rows (initcenter_row) in the store.
 */
package kd.hr.hric.mservice;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The init center keeps each imported row of an exec task as a row of initcenter_row.
 */
public class InitMidTableService {

    private static final String ROW = "initcenter_row";

    /**
     * The number of rows the exec task holds, over all its batches.
     *
     * @param execTaskId the exec task
     */
    public Long getCurrentBatchTotalCount(Long execTaskId) {
        if (execTaskId == null) {
            return 0L;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ROW);
        return (long) helper.count(ROW, new QFilter[]{new QFilter("exectaskid", "=", execTaskId)});
    }
}
