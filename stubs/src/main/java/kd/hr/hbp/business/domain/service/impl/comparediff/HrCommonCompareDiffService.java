/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.service.impl.comparediff;

import java.math.*;
import java.util.*;

public class HrCommonCompareDiffService {

    public static HrCommonCompareDiffService getInstance() {
        throw new UnsupportedOperationException();
    }

    public kd.hr.hbp.common.api.HrApiResponse<List<kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam>> isNewDataBatch(kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam arg0) {
        throw new UnsupportedOperationException();
    }
}
