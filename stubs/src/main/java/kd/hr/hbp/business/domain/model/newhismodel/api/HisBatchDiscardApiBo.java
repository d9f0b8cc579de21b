/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel.api;

import java.math.*;
import java.util.*;

public class HisBatchDiscardApiBo {

    public HisBatchDiscardApiBo() {
    }

    public void setEventId(Long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setHisDiscardApiBoList(List<HisDiscardApiBo> arg0) {
        throw new UnsupportedOperationException();
    }
}
