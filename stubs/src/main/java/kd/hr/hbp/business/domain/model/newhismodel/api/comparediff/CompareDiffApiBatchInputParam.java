/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.math.*;
import java.util.*;

public class CompareDiffApiBatchInputParam {

    public CompareDiffApiBatchInputParam() {
    }

    public Object getCompareDiffApiInputParamList() {
        throw new UnsupportedOperationException();
    }

    public void setCompareDiffApiInputParamList(List<CompareDiffApiInputParam> arg0) {
        throw new UnsupportedOperationException();
    }
}
