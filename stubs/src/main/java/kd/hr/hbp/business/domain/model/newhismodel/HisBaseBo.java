/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.math.*;
import java.util.*;

public class HisBaseBo {

    public HisBaseBo() {
    }

    public void setBoIdList(List<Long> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEntityNumber(String arg0) {
        throw new UnsupportedOperationException();
    }
}
