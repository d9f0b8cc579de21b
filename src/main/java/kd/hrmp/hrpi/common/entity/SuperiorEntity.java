/* SKELETON */
package kd.hrmp.hrpi.common.entity;

import java.math.*;
import java.util.*;

public class SuperiorEntity {

    public kd.bos.dataentity.entity.DynamicObjectCollection getDelDys() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection getExpireDys() {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> getFailMap() {
        throw new UnsupportedOperationException();
    }

    public String getMethodType() {
        throw new UnsupportedOperationException();
    }

    public Set<Long> getPersonIds() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection getSaveDys() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection getSpecialUpdateDys() {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> getSuperiorList() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection getUpdateDys() {
        throw new UnsupportedOperationException();
    }

    public void setDbSuperiorDys(kd.bos.dataentity.entity.DynamicObject[] arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDepEmpDys(kd.bos.dataentity.entity.DynamicObject[] arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<Long, kd.bos.dataentity.entity.DynamicObject> transferDemEmpToMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String, List<kd.bos.dataentity.entity.DynamicObject>> transferEffectSuperThreeLatMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String, List<kd.bos.dataentity.entity.DynamicObject>> transferEffectSuperToLatMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String, List<kd.bos.dataentity.entity.DynamicObject>> transferSuperToLatMap() {
        throw new UnsupportedOperationException();
    }
}
