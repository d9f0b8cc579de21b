/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.application.newhismodel;

import java.math.*;
import java.util.*;

public interface IHisModelController {

    kd.hr.hbp.business.domain.model.newhismodel.HisResponse<kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData> noLineTimeHisVersionChange(kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo arg0);
}
