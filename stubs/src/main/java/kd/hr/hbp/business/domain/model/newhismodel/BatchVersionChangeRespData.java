/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.math.*;
import java.util.*;

public class BatchVersionChangeRespData {

    public Long getEventId() {
        throw new UnsupportedOperationException();
    }

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        throw new UnsupportedOperationException();
    }
}
