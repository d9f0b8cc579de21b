/*
 * Stand-in for the platform: the hbpm service IDarkPostionService (marks positions as leader
 * positions of organisations, or unmarks them), working on hbpm_positionhr in the store.
 */
package kd.hr.hbpm.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * A position marked as a leader position (isleader) leads its own organisation, or the
 * organisation its "leaderorg" names. The mark is set on the position's current row and on each
 * of its versions that still holds on or after the date it takes effect. Every answer has code 200
 * and the ids of the positions changed under "data".
 */
public class DarkPostionService {

    private static final Log LOGGER = LogFactory.getLog(DarkPostionService.class);

    /**
     * Marks (or unmarks) each position as the leader position of its own organisation from the
     * date given for it on. The caller unmarks the positions whose charge persons it removes and
     * marks those of the charge persons it adds.
     *
     * @param positionEffectDates the date each position's mark takes effect, by position id
     * @param isRemove whether the positions stop being leader positions (else they become ones)
     */
    public Map<String, Object> handlePositionIsLeader(Map<Long, Date> positionEffectDates, Boolean isRemove) {
        return HisDataHelper.success(mark(positionEffectDates, !Boolean.TRUE.equals(isRemove), null));
    }

    /**
     * Marks (or unmarks) each position as the leader position of the range organisation, which
     * need not be the position's own, from the date given for it on.
     *
     * @param positionEffectDates the date each position's mark takes effect, by position id
     * @param isRemove whether the positions stop being leader positions (else they become ones)
     * @param rangeOrgId the organisation the positions lead
     */
    public Map<String, Object> handlePositionIsLeaderV2(Map<Long, Date> positionEffectDates, Boolean isRemove,
                                                        Long rangeOrgId) {
        if (rangeOrgId == null || rangeOrgId == 0L) {
            return HisDataHelper.fail("The organisation the positions lead is missing.");
        }
        return HisDataHelper.success(mark(positionEffectDates, !Boolean.TRUE.equals(isRemove), rangeOrgId));
    }

    private static List<Long> mark(Map<Long, Date> positionEffectDates, boolean isLeader, Long leaderOrg) {
        List<Long> changed = new ArrayList<>();
        if (positionEffectDates == null) {
            return changed;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(DarkPositions.POSITION);
        for (Map.Entry<?, ?> entry : positionEffectDates.entrySet()) {
            Long positionId = ObjectConverter.toLong(entry.getKey());
            Date effectDate = ObjectConverter.toDate(entry.getValue());
            if (positionId == null) {
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : HisDataHelper.allRowsOf(DarkPositions.POSITION, positionId)) {
                boolean current = row.getLong("id") == positionId;
                if (current || effectDate == null || HisDataHelper.holds(row, effectDate, null)) {
                    row.set("isleader", isLeader ? "1" : "0");
                    row.set("leaderorg", isLeader ? leaderOrg : null);
                    rows.add(row);
                }
            }
            if (rows.isEmpty()) {
                LOGGER.warn("position {} does not exist", positionId);
                continue;
            }
            helper.save(rows.toArray(new DynamicObject[0]));
            changed.add(positionId);
        }
        return changed;
    }
}
