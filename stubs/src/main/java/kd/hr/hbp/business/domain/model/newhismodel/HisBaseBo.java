/*
 * Stand-in for the platform: names business objects of a history-versioned entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

/**
 * Names business objects of a history-versioned entity by their business object ids ("boid"),
 * e.g. the objects to delete with all their versions.
 */
public class HisBaseBo {

    private String entityNumber;

    private List<Long> boIdList;

    public HisBaseBo() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getBoIdList() {
        return boIdList;
    }

    public void setBoIdList(List<Long> boIdList) {
        this.boIdList = boIdList;
    }

    @Override
    public String toString() {
        return "HisBaseBo{entityNumber=" + entityNumber + ", boIdList=" + boIdList + "}";
    }
}
