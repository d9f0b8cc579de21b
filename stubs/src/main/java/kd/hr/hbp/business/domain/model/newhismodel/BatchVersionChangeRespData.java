/*
 * Stand-in for the platform: the result of a batch history-version change.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

/**
 * The result of a batch history-version change: the event the change was made under and one
 * {@link VersionChangeRespData} per entity of the batch.
 */
public class BatchVersionChangeRespData {

    private Long eventId;

    private List<VersionChangeRespData> versionChangeRespDataList;

    public BatchVersionChangeRespData() {
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        return versionChangeRespDataList;
    }

    public void setVersionChangeRespDataList(List<VersionChangeRespData> versionChangeRespDataList) {
        this.versionChangeRespDataList = versionChangeRespDataList;
    }

    @Override
    public String toString() {
        return "BatchVersionChangeRespData{eventId=" + eventId + ", versionChangeRespDataList=" + versionChangeRespDataList + "}";
    }
}
