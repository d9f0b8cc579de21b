/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.math.*;
import java.util.*;

public class HisVersionParamListBo {

    public HisVersionParamListBo() {
    }

    public List<HisVersionParamBo> getListHisVersionParamBo() {
        throw new UnsupportedOperationException();
    }

    public Object getMainBoId() {
        throw new UnsupportedOperationException();
    }

    public String getMainEntityNumber() {
        throw new UnsupportedOperationException();
    }

    public void setAtomicTrans(Boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEffImmediately(Boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEventId(Long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setListHisVersionParamBo(List<HisVersionParamBo> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMainBoId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMainEntityNumber(String arg0) {
        throw new UnsupportedOperationException();
    }
}
