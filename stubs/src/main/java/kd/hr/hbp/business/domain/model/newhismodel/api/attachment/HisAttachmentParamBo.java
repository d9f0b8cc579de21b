/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.attachment;

import java.math.*;
import java.util.*;

public class HisAttachmentParamBo {

    public HisAttachmentParamBo() {
    }

    public void setEntityNumber(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setIdSet(Set<Long> arg0) {
        throw new UnsupportedOperationException();
    }
}
