/*
 * Stand-in for the platform: asks to discard business objects of one history-versioned entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api;

import java.util.Set;

/**
 * Asks to discard business objects of one history-versioned entity, named by their ids.
 */
public class HisDiscardApiBo {

    private String entityNumber;

    private Set<Long> boIdSet;

    public HisDiscardApiBo() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The ids of the business objects to discard.
     */
    public Set<Long> getBoIdSet() {
        return boIdSet;
    }

    public void setBoIdSet(Set<Long> boIdSet) {
        this.boIdSet = boIdSet;
    }

    @Override
    public String toString() {
        return "HisDiscardApiBo{entityNumber=" + entityNumber + ", boIdSet=" + boIdSet + "}";
    }
}
