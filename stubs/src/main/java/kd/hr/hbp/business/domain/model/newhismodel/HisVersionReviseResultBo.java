/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.math.*;
import java.util.*;

public class HisVersionReviseResultBo {

    public HisVersionReviseReturnDataBo getReturnDataBo() {
        throw new UnsupportedOperationException();
    }
}
