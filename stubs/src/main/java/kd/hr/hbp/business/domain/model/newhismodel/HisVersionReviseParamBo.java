/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.math.*;
import java.util.*;

public class HisVersionReviseParamBo {

    public HisVersionReviseParamBo() {
    }

    public void setEntityNumber(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setReviseDys(kd.bos.dataentity.entity.DynamicObject[] arg0) {
        throw new UnsupportedOperationException();
    }
}
