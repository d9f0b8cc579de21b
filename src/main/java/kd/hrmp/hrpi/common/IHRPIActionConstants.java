package kd.hrmp.hrpi.common;

/**
 * Ids of the change actions with which the generic person service tells the integration platform
 * what happened to the data it sends.
 */
public interface IHRPIActionConstants {

    /**
     * Records were added or updated by a batch save.
     */
    String ADD_UPDATE = "1010";

    /**
     * Business objects were deleted by a batch delete.
     */
    String DELETE = "1020";
}
