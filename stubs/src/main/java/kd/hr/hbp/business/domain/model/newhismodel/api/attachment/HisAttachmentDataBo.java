/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.attachment;

import java.math.*;
import java.util.*;

public class HisAttachmentDataBo {

    public Map<Long,List<kd.hr.hbp.common.model.hismodel.HisAttachmentBo>> getMapHisAttachmentBos() {
        throw new UnsupportedOperationException();
    }
}
