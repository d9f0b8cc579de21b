/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.math.*;
import java.util.*;

public class HisVersionParamBo {

    public HisVersionParamBo() {
    }

    public kd.bos.dataentity.entity.DynamicObject[] getHisDyns() {
        throw new UnsupportedOperationException();
    }

    public void setEffImmediately(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEntityNumber(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setHisDyns(kd.bos.dataentity.entity.DynamicObject[] arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMapHisAttachmentBos(Map<Long,List<kd.hr.hbp.common.model.hismodel.HisAttachmentBo>> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setOperateType(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
