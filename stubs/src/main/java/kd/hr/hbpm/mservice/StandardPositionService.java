/*
 * Stand-in for the platform: the hbpm service IStandardPositionService (dark positions: check,
 * make and disable), working on hbpm_positionhr and hbpm_workroleshr in the store.
 */
package kd.hr.hbpm.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectConverter;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * See {@link DarkPositions} for the requests and the answers. Every answer has code 200 and the
 * answers to the requests, one each, under "data"; a request that fails its checks is answered
 * with isSuccess false and its errorMsg, and makes nothing.
 */
public class StandardPositionService {

    /**
     * Makes a dark position for each request naming a standard position.
     */
    public Map<String, Object> addDarkPosition(List<Map<String, Object>> requests) {
        return HisDataHelper.success(DarkPositions.add(requests, false));
    }

    /**
     * Makes a dark position for each request naming a job.
     */
    public Map<String, Object> addDarkPositionByJob(List<Map<String, Object>> requests) {
        return HisDataHelper.success(DarkPositions.add(requests, true));
    }

    /**
     * Checks, without making anything, each request naming a standard position.
     */
    public Map<String, Object> validateAddDarkPosition(List<Map<String, Object>> requests) {
        return HisDataHelper.success(DarkPositions.validate(requests, false));
    }

    /**
     * Checks, without making anything, each request naming a job.
     */
    public Map<String, Object> validateAddDarkPositionByJob(List<Map<String, Object>> requests) {
        return HisDataHelper.success(DarkPositions.validate(requests, true));
    }

    /**
     * Disables the dark positions named by the requests' "position" (and their work roles);
     * "data" holds the ids disabled. Positions that are not dark positions stay as they are.
     *
     * @param requests one map per position, with its id under "position"
     */
    public Map<String, Object> disableDarkPosition(List<Map<String, Object>> requests) {
        List<Long> positionIds = new ArrayList<>();
        if (requests != null) {
            for (Map<String, Object> request : requests) {
                Long positionId = ObjectConverter.toLong(request.get("position"));
                if (positionId != null && positionId != 0L) {
                    positionIds.add(positionId);
                }
            }
        }
        return HisDataHelper.success(DarkPositions.disable(positionIds));
    }
}
