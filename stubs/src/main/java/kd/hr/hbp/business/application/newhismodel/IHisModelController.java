/*
 * Stand-in for the platform: the history-version service.
 */
package kd.hr.hbp.business.application.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

public interface IHisModelController {

    /**
     * Saves versions of an entity whose versions don't follow each other in time.
     */
    HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo param);
}
