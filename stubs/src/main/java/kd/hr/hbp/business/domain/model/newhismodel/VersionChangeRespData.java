/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.math.*;
import java.util.*;

public class VersionChangeRespData {

    public String getEntityNumber() {
        throw new UnsupportedOperationException();
    }

    public Long getEventId() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject[] getNewDynamicObjects() {
        throw new UnsupportedOperationException();
    }
}
