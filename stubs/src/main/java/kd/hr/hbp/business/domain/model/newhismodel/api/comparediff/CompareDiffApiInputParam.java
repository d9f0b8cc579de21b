/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.math.*;
import java.util.*;

public class CompareDiffApiInputParam {

    public CompareDiffApiInputParam() {
    }

    public void setDynamicObjects(kd.bos.dataentity.entity.DynamicObject[] arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEntityNumber(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setKeyField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setStringNullEqualsEmpty(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
