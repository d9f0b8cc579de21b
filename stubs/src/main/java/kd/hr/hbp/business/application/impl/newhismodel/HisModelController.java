/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.math.*;
import java.util.*;

public class HisModelController implements kd.hr.hbp.business.application.newhismodel.IHisModelController {

    public HisModelController() {
    }

    public static HisModelController getInstance() {
        throw new UnsupportedOperationException();
    }

    public void batchDiscardBoData(kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.hr.hbp.business.domain.model.newhismodel.HisResponse<kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData> batchHisVersionChange(kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo arg0) {
        throw new UnsupportedOperationException();
    }

    public void deleteBo(kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo arg0) {
        throw new UnsupportedOperationException();
    }

    public void discardBoData(kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.hr.hbp.business.domain.model.newhismodel.HisResponse<kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData> hisVersionChange(kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.hr.hbp.common.api.HrApiResponse<kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo> reviseVersion(kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.hr.hbp.business.domain.model.newhismodel.HisResponse<kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData> noLineTimeHisVersionChange(kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo arg0) {
        throw new UnsupportedOperationException();
    }
}
