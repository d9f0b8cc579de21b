package kd.hrmp.hrpi.common;

/**
 * Field values the person module compares stored data with.
 */
public interface HRPIFieldConstants {

    /**
     * Id of the preset post type (hbss_postype) of part-time assignments. Assignments of this post
     * type have no labour relation record of their own, so the labour relation record rules leave
     * them out.
     */
    Long PSOTYPR_VALUE = 1020L;
}
