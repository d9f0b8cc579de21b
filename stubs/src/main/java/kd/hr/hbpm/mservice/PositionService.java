/*
 * Stand-in for the platform: the hbpm service IPositionService (positions, their versions and
 * the leader positions of organisations), answered from hbpm_positionhr in the store.
 */
package kd.hr.hbpm.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * Positions are asked for by their id (boid). A position is described by every field of its row
 * (see {@link HisDataHelper#toMap}: references as ids with their ".number" and ".name"), with
 * "boid" its id. Every answer has code 200.
 */
public class PositionService {

    /**
     * The positions as they stand now (their current rows), under "data" as a list.
     *
     * @param positionIds the position ids
     */
    public Map<String, Object> queryPosition(List<Long> positionIds) {
        List<Map<String, Object>> positions = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> entry : HisDataHelper.currentRows(DarkPositions.POSITION, positionIds).entrySet()) {
            Map<String, Object> position = HisDataHelper.toMap(entry.getValue());
            position.put("boid", entry.getKey());
            positions.add(position);
        }
        return HisDataHelper.success(positions);
    }

    /**
     * Each position's version at the date: "data" is a map whose "hisdata" lists them, each with
     * "id" the version id and "boid" the position id. Positions without a version at that date
     * are left out.
     *
     * @param positionIds the position ids
     * @param queryDate the date (today when none is given)
     */
    public Map<String, Object> queryPositionHis(List<Long> positionIds, Date queryDate) {
        List<HashMap<String, Object>> versions = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> entry : HisDataHelper.versionsAt(DarkPositions.POSITION, positionIds, queryDate).entrySet()) {
            HashMap<String, Object> version = new HashMap<>(HisDataHelper.toMap(entry.getValue()));
            version.put("boid", entry.getKey());
            versions.add(version);
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("hisdata", versions);
        return HisDataHelper.success(data);
    }

    /**
     * The versions of each position that hold at some day from startDate to endDate, earliest
     * first: "data" maps each position id (a Long) to its versions, each with "id" the version id
     * and "boid" the position id.
     *
     * @param positionIds the position ids
     * @param startDate the first day (none: from any day)
     * @param endDate the last day (none: to any day)
     */
    public Map<String, Object> queryPositionHisVersion(List<Long> positionIds, Date startDate, Date endDate) {
        Map<Long, List<Map<String, Object>>> data = new HashMap<>();
        for (Map.Entry<Long, List<DynamicObject>> entry
                : HisDataHelper.versionsBetween(DarkPositions.POSITION, positionIds, startDate, endDate).entrySet()) {
            List<Map<String, Object>> versions = new ArrayList<>();
            for (DynamicObject row : entry.getValue()) {
                Map<String, Object> version = HisDataHelper.toMap(row);
                version.put("boid", entry.getKey());
                versions.add(version);
            }
            data.put(entry.getKey(), versions);
        }
        return HisDataHelper.success(data);
    }

    /**
     * The enabled leader positions that lead the organisations today, under "data" as a list: a
     * position leads the organisation named by its "leaderorg", or its own organisation when it
     * names none.
     *
     * @param adminOrgIds the organisation ids
     */
    public Map<String, Object> queryOrgLeaderPosition(List<Long> adminOrgIds) {
        List<Map<String, Object>> positions = new ArrayList<>();
        Set<Long> orgIds = HisDataHelper.withoutEmpty(adminOrgIds);
        if (!orgIds.isEmpty()) {
            Date today = new Date();
            for (DynamicObject position : new HRBaseServiceHelper(DarkPositions.POSITION).loadDynamicObjectArray(
                    new QFilter[]{new QFilter("isleader", "=", "1"), new QFilter("iscurrentversion", "=", Boolean.TRUE)})) {
                long leaderOrg = position.getLong("leaderorg_id");
                long ledOrg = leaderOrg != 0L ? leaderOrg : position.getLong("adminorg_id");
                if (orgIds.contains(ledOrg) && !"0".equals(position.getString("enable"))
                        && HisDataHelper.holds(position, today, today)) {
                    Map<String, Object> map = HisDataHelper.toMap(position);
                    map.put("boid", position.getLong("id"));
                    positions.add(map);
                }
            }
        }
        return HisDataHelper.success(positions);
    }
}
