/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel.api;

import java.math.*;
import java.util.*;

public class HisDiscardApiBo {

    public HisDiscardApiBo() {
    }

    public void setBoIdSet(Collection<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEntityNumber(String arg0) {
        throw new UnsupportedOperationException();
    }
}
