/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.math.*;
import java.util.*;

public class HisEffDateCommonService {

    public static HisEffDateCommonService getInstance() {
        throw new UnsupportedOperationException();
    }

    public Date getDate2999(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
