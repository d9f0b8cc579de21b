package kd.hrmp.hrpi.common.generic.entity;

import java.util.List;

/**
 * The request of one call of the generic person service: the data sets it works on, one per
 * entity, and the options of the call.
 */
public interface IPersonGenericEntity {

    /**
     * The entity numbers of the data sets, in request order; an entity sent in two data sets is
     * listed twice.
     */
    List<String> getEntityNumberList();

    /**
     * The number of rows (or ids) in all data sets together.
     */
    long getTotalDataSize();

    /**
     * Whether nothing may be written when any row fails.
     */
    boolean isMustAllSuccess();
}
