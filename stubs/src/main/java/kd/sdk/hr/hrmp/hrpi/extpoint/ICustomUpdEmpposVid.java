/*
 * Stand-in for the platform: SDK extension point that takes over setting the version ids of assignments.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Extension point "kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid": lets an extension set the
 * business-object ids and version ids (boid, adminorgvid, positionvid, ...) of assignment
 * (hrpi_empposorgrel) rows itself. Each method returns whether the extension did the work; when it
 * returns false the module does it the standard way. The defaults do nothing and return false.
 */
public interface ICustomUpdEmpposVid {

    /**
     * Sets the boid and version ids of the assignment rows about to be saved.
     *
     * @return true when the rows are done and the standard handling must be skipped
     */
    default boolean executeBoidAndVid(DynamicObjectCollection assignmentRows) {
        return false;
    }

    /**
     * Repairs the version ids of the stored assignment rows (the scheduled repair task).
     *
     * @return true when the repair is done and the standard batch repair must be skipped
     */
    default boolean updVidByTask() {
        return false;
    }
}
