/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.math.*;
import java.util.*;

public class HisCommonService {

    public static HisCommonService getInstance() {
        throw new UnsupportedOperationException();
    }

    public String entityInhRelation(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean equalsValue(Object arg0, Object arg1, boolean arg2, boolean arg3) {
        throw new UnsupportedOperationException();
    }
}
