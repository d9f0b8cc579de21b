/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.math.*;
import java.util.*;

public class CompareDiffApiOutPutParam {

    public kd.bos.dataentity.entity.DynamicObject getDyOriginal() {
        throw new UnsupportedOperationException();
    }

    public String getEntityNumber() {
        throw new UnsupportedOperationException();
    }
}
