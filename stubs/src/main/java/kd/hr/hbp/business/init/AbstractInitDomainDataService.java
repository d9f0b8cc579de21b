/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.init;

import java.math.*;
import java.util.*;

public abstract class AbstractInitDomainDataService {

    protected void changeStatus() {
        throw new UnsupportedOperationException();
    }

    public void changeSuccessStatus() {
        throw new UnsupportedOperationException();
    }

    public void discard() {
        throw new UnsupportedOperationException();
    }

    public Map<String,Object> getInfoWithDynamicObject() {
        throw new UnsupportedOperationException();
    }

    public Map<String,Object> getInfoWithMap() {
        throw new UnsupportedOperationException();
    }

    public kd.hr.hbp.common.init.InitInParam getInitInParam() {
        throw new UnsupportedOperationException();
    }

    public kd.hr.hbp.common.init.InitOutParam getInitOutParam() {
        throw new UnsupportedOperationException();
    }

    public Object getSourceStatus() {
        throw new UnsupportedOperationException();
    }

    public String getTargetStatus() {
        throw new UnsupportedOperationException();
    }

    protected void rollbackAll() {
        throw new UnsupportedOperationException();
    }

    public abstract void save();

    public abstract void validate();
}
