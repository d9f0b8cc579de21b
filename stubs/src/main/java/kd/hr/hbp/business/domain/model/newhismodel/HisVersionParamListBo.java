/*
 * Stand-in for the platform: asks for one history-version change over several entities.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

/**
 * Asks for one history-version change over several entities: one {@link HisVersionParamBo} per
 * entity, the main business object the change is filed under (its id and entity), the event the
 * change belongs to, whether the new versions take effect at once, and whether the whole change
 * must succeed or fail as one ({@code atomicTrans}).
 */
public class HisVersionParamListBo {

    private List<HisVersionParamBo> listHisVersionParamBo;

    private Long mainBoId;

    private String mainEntityNumber;

    private Long eventId;

    private Boolean effImmediately;

    private Boolean atomicTrans;

    public HisVersionParamListBo() {
    }

    public List<HisVersionParamBo> getListHisVersionParamBo() {
        return listHisVersionParamBo;
    }

    public void setListHisVersionParamBo(List<HisVersionParamBo> listHisVersionParamBo) {
        this.listHisVersionParamBo = listHisVersionParamBo;
    }

    /**
     * The id of the main business object; null until set.
     */
    public Long getMainBoId() {
        return mainBoId;
    }

    public void setMainBoId(Long mainBoId) {
        this.mainBoId = mainBoId;
    }

    /**
     * The entity of the main business object; null until set.
     */
    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    /**
     * The event the change belongs to; null when the caller gave none.
     */
    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Whether the new versions take effect at once; null when not given.
     */
    public Boolean getEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(Boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    /**
     * Whether the change over all entities must succeed or fail as one; null when not given.
     */
    public Boolean getAtomicTrans() {
        return atomicTrans;
    }

    public void setAtomicTrans(Boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    @Override
    public String toString() {
        return "HisVersionParamListBo{mainEntityNumber=" + mainEntityNumber + ", mainBoId=" + mainBoId + ", eventId=" + eventId
                + ", effImmediately=" + effImmediately + ", atomicTrans=" + atomicTrans
                + ", listHisVersionParamBo=" + listHisVersionParamBo + "}";
    }
}
