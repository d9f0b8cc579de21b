/*
 * Reads and saves hrpi_empposorgrel records through one static helper. The batch methods page by
 * id: each call returns rows with id greater than the given id, sorted by id and capped at
 * batchCount, so passing the last id of one batch into the next call walks the table in id order.
 * getVidByBoId instead goes through RepositoryUtil for any named entity and groups the rows by
 * boid.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * HRPIEmpposRepository
 *  任职经历仓库
 *
 *
 */
public class HRPIEmpposRepository {
    private static final Log LOGGER = LogFactory.getLog(HRPIEmpposRepository.class);

    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_empposorgrel");
    private static final String selProp = "id,name,adminorg.id,adminorgvid.id,position,positionvid.id,stdposition.id,stdpositionvid.id,job.id,jobvid.id,businessstatus,startdate,enddate,apositiontype";

    public static DynamicObject[] batchQueryEmppos(long id, int batchCount) {
        // Restricts the batch to rows whose adminorgvid.id is 0; e.g. id 0 and batchCount 500
        // return the first 500 such rows by id.
        QFilter filter = new QFilter("adminorgvid.id", "=", 0L);
        QFilter[] qFilters = {new QFilter("id", ">", id), filter};
        return helper.query(selProp, qFilters, "id", batchCount);
    }


    /**
     * 批量查询所有任职经历
     * @param filter 查询条件
     * @param id id
     * @param batchCount 批量数量
     * @return DynamicObject[]
     */
    public static DynamicObject[] batchQueryAllEmpPos(QFilter filter, Long id, Integer batchCount) {
        // and() extends the caller's filter object itself, as the unassigned calls here rely on,
        // so give each call a new filter.
        filter.and(new QFilter("id", ">", id));
        filter.and(QFilterUtil.getInitStatusFinish()).and(QFilterUtil.getDataStatusFilter())
                .and(QFilterUtil.getCurrentQf());
        return helper.query("id, job, position, person",
                new QFilter[]{filter}, "id", batchCount);
    }

    /**
     * 批量查询任职经历
     *
     * @param empNumberList 工号列表
     * @return 任职经历列表
     */
    public static DynamicObject[] batchQueryEmpPosByNumber(List<String> empNumberList) {
        QFilter filter = new QFilter("employee.empnumber", "in", empNumberList);
        filter.and(QFilterUtil.getInitStatusFinish()).and(QFilterUtil.getDataStatusFilter())
                .and(QFilterUtil.getCurrentQf());
        String selectField = "id, person, depemp, employee, adminorg, apositiontype, position, job, stdposition, startdate, enddate";
        return helper.query(selectField, new QFilter[]{filter});
    }

    public static Map<Long, List<DynamicObject>> getVidByBoId(String entityName, String selProp,
                                                              List<Long> boids, List<QFilter> filters) {
        // Empty boids return an empty map without running a query.
        if (CollectionUtils.isEmpty(boids)) {
            return new HashMap<>();
        }
        List<QFilter> allFilter = new ArrayList<>();
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        // These status and version conditions are spelled out here rather than taken from
        // QFilterUtil, and are joined to the boid match.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter boidFilter = new QFilter("boid", "in", boids).and(initStatusFilter).and(currentVersionFilter);
        allFilter.add(boidFilter);
        // filters must not be null, since addAll on null throws a NullPointerException; an empty
        // list adds nothing.
        allFilter.addAll(filters);
        DynamicObject[] dys = RepositoryUtil.getDynamicObjectCollection(selProp, entityName,
                allFilter.toArray(new QFilter[0]));
        if (dys != null && dys.length > 0) {
            // selProp needs to include boid because grouping reads it from each row; e.g. rows
            // with boid 7, 7 and 9 give {7=[two rows], 9=[one row]}.
            return Arrays.stream(dys).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        }
        return  new HashMap<>();
    }

    public static void saveEmppos(List<DynamicObject> dys) {
        helper.save(dys.toArray(new DynamicObject[0]));
    }

    public static DynamicObject[] batchQueryAllEmpPosByDepEmp(List<Long> depEmpIdList, String selectProperties) {
        QFilter depEmpFilter = new QFilter("depemp", "in", depEmpIdList);
        depEmpFilter.and(QFilterUtil.getInitStatusFinish()).and(QFilterUtil.getDataStatusFilter())
                .and(QFilterUtil.getCurrentQf());
        return helper.query(selectProperties, new QFilter[]{depEmpFilter});
    }
}
