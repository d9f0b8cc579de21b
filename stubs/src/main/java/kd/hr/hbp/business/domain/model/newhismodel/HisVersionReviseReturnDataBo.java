/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.math.*;
import java.util.*;

public class HisVersionReviseReturnDataBo {

    public String getEntityNumber() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject[] getReturnData() {
        throw new UnsupportedOperationException();
    }
}
