/*
 * Stand-in for the platform: the haos service IHAOSOrgTeamService (the organisations that
 * cooperate with others), answered from haos_orgteamcooprel in the store.
 */
package kd.hr.haos.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * A row of haos_orgteamcooprel says that an organisation (orgteam) is served by a cooperating
 * organisation (cooporgteam) in a kind of cooperation (cooptype, an id) from bsed to bsled (a
 * business object of the history model: its version at the date counts).
 */
public class HAOSOrgTeamService {

    private static final String COOPERATION = "haos_orgteamcooprel";

    /**
     * The cooperating organisation of each given organisation at the date in the kind of
     * cooperation: one map per relation with orgTeamId, coopOrgTeamId and coopType.
     *
     * @param orgTeamIds the organisation ids
     * @param queryDate the date (today when none is given)
     * @param coopType the kind of cooperation
     */
    public List<Map<String, Object>> batchGetSupOrgTeamInfo(List<Long> orgTeamIds, Date queryDate, Long coopType) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<Long> ids = HisDataHelper.withoutEmpty(orgTeamIds);
        if (ids.isEmpty()) {
            return result;
        }
        Date date = queryDate == null ? new Date() : queryDate;
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orgteam", "in", ids));
        if (coopType != null) {
            filters.add(new QFilter("cooptype", "=", coopType));
        }
        for (DynamicObject row : HisDataHelper.rowsAt(COOPERATION, date, filters.toArray(new QFilter[0]))) {
            Map<String, Object> relation = new HashMap<>();
            relation.put("orgTeamId", row.getLong("orgteam_id"));
            relation.put("coopOrgTeamId", row.getLong("cooporgteam_id"));
            relation.put("coopType", row.getLong("cooptype"));
            result.add(relation);
        }
        return result;
    }
}
