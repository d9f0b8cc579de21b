/*
 * Stand-in for the platform: asks to discard business objects of several entities under one event.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api;

import java.util.List;

/**
 * Asks to discard business objects of several history-versioned entities in one go: one
 * {@link HisDiscardApiBo} per entity and the event the discard belongs to.
 */
public class HisBatchDiscardApiBo {

    private Long eventId;

    private List<HisDiscardApiBo> hisDiscardApiBoList;

    public HisBatchDiscardApiBo() {
    }

    /**
     * The event the discard belongs to; null when the caller gave none.
     */
    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public List<HisDiscardApiBo> getHisDiscardApiBoList() {
        return hisDiscardApiBoList;
    }

    public void setHisDiscardApiBoList(List<HisDiscardApiBo> hisDiscardApiBoList) {
        this.hisDiscardApiBoList = hisDiscardApiBoList;
    }

    @Override
    public String toString() {
        return "HisBatchDiscardApiBo{eventId=" + eventId + ", hisDiscardApiBoList=" + hisDiscardApiBoList + "}";
    }
}
