/*
 * Resolves an employee id to the id of one hspm_ermanfile record matching a fixed filetype, the
 * current version and the data-status filter, returning 0 when there is none.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * HRPIHspmErmanfileRepository
 *
 */
public class HRPIHspmErmanFileRepository {
    private static final Log LOGGER = LogFactory.getLog(HRPIHspmErmanFileRepository.class);
    protected static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hspm_ermanfile");

    public static Long getErmanfileId(Long employId) {
        // Null or non-positive ids skip the query and fall through to 0.
        if (employId != null && employId > 0) {
            QFilter qFilter = new QFilter("employee", "=", employId);
            qFilter.and(new QFilter("filetype", "=", 1050L));
            qFilter.and(new QFilter("iscurrentversion", "=", "1"));
            qFilter.and(QFilterUtil.getDataStatusFilter());
            DynamicObject[] query = hrBaseServiceHelper.query(qFilter.toArray());
            if (query.length > 0) {
                // When several records match, their ids are logged as an error and the first row
                // is used; e.g. ids 5 and 8 log "5,8" and return 5.
                if (query.length > 1) {
                    LOGGER.error("employee.to.multi.ermanId={}", Arrays.stream(query)
                            .map(o -> String.valueOf(o.getLong("id"))).collect(Collectors.joining(",")));
                }
                return query[0].getLong("id");
            }
        }
        return 0L;
    }

}
