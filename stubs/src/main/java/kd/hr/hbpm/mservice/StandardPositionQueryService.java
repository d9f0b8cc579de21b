/*
 * Stand-in for the platform: the hbpm service IStandardPositionQueryService (standard positions
 * and their versions), answered from hbpm_stposition in the store.
 */
package kd.hr.hbpm.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * Standard positions are asked for by their id (boid) and described by every field of their row
 * (see {@link HisDataHelper#toMap}: references, e.g. "job", as ids with their ".number" and
 * ".name"), with "boid" their id. Every answer has code 200 and a list under "data".
 */
public class StandardPositionQueryService {

    /**
     * The standard positions as they stand now (their current rows).
     *
     * @param stdPositionIds the standard position ids
     */
    public Map<String, Object> queryStandardPosition(List<Long> stdPositionIds) {
        List<Map<String, Object>> positions = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> entry
                : HisDataHelper.currentRows(DarkPositions.STD_POSITION, stdPositionIds).entrySet()) {
            Map<String, Object> position = HisDataHelper.toMap(entry.getValue());
            position.put("boid", entry.getKey());
            positions.add(position);
        }
        return HisDataHelper.success(positions);
    }

    /**
     * Each standard position's version at the date, with "id" the version id and "boid" the
     * standard position id; those without a version at that date are left out.
     *
     * @param stdPositionIds the standard position ids
     * @param queryDate the date (today when none is given)
     */
    public Map<String, Object> queryStandardPosition(List<Long> stdPositionIds, Date queryDate) {
        List<Map<String, Object>> versions = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> entry
                : HisDataHelper.versionsAt(DarkPositions.STD_POSITION, stdPositionIds, queryDate).entrySet()) {
            Map<String, Object> version = HisDataHelper.toMap(entry.getValue());
            version.put("boid", entry.getKey());
            versions.add(version);
        }
        return HisDataHelper.success(versions);
    }
}
