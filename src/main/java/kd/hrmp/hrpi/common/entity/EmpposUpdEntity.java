package kd.hrmp.hrpi.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids collected from one batch of employee-position relations whose version ids (adminorgvid,
 * positionvid, stdpositionvid, jobvid) are to be filled: the administrative organisations,
 * positions, standard positions and jobs whose versions must be looked up.
 * <p>
 * Each getter returns the list itself, so callers add the ids they collect to it.
 */
public class EmpposUpdEntity {

    private final List<Long> adminOrgIds = new ArrayList<>();

    private final List<Long> positionIds = new ArrayList<>();

    private final List<Long> stdPositionIds = new ArrayList<>();

    private final List<Long> jobIds = new ArrayList<>();

    public List<Long> getAdminOrgIds() {
        return adminOrgIds;
    }

    public List<Long> getPositionIds() {
        return positionIds;
    }

    public List<Long> getStdPositionIds() {
        return stdPositionIds;
    }

    public List<Long> getJobIds() {
        return jobIds;
    }
}
