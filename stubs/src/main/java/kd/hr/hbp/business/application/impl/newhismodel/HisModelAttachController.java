/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.math.*;
import java.util.*;

public class HisModelAttachController {

    public static HisModelAttachController getInstance() {
        throw new UnsupportedOperationException();
    }

    public kd.hr.hbp.business.domain.model.newhismodel.HisResponse<kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo> generateAttachmentMap(kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo arg0) {
        throw new UnsupportedOperationException();
    }

    public void uploadAttachmentMap(kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo arg0) {
        throw new UnsupportedOperationException();
    }
}
