/*
 * Stand-in for the platform: the hbjm service IHBJMHisVerService (versions of jobs), answered
 * from hbjm_jobhr in the store.
 */
package kd.hr.hbjm.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * Jobs are asked for by their id (boid).
 */
public class HBJMHisVerService {

    private static final String JOB = "hbjm_jobhr";

    /**
     * Each job's version at the date, with every field of the version (see
     * {@link HisDataHelper#toMap}), "id" the version id and "boid" the job id; jobs without a
     * version at that date are left out. The answer has code 200 and the list under "data".
     *
     * @param jobIds the job ids
     * @param queryDate the date (today when none is given)
     */
    public Map<String, Object> selectJobHisinfo(List<Long> jobIds, Date queryDate) {
        List<Map<String, Object>> versions = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> entry : HisDataHelper.versionsAt(JOB, jobIds, queryDate).entrySet()) {
            Map<String, Object> version = HisDataHelper.toMap(entry.getValue());
            version.put("boid", entry.getKey());
            versions.add(version);
        }
        return HisDataHelper.success(versions);
    }
}
