/* SKELETON */
package kd.hrmp.hrpi.common.entity;

import java.math.*;
import java.util.*;

public class SuperiorValidateEntity {

    public SuperiorValidateEntity(Map<String,Object> arg0, Map<Long,kd.bos.dataentity.entity.DynamicObject> arg1, Map<String,Object> arg2, List<kd.bos.dataentity.entity.DynamicObject> arg3, String arg4, Map<Long,kd.bos.dataentity.entity.DynamicObject> arg5, Map<String,List<Map<String,Object>>> arg6, String arg7) {
    }

    public Map<Long, kd.bos.dataentity.entity.DynamicObject> getDbDepMap() {
        throw new UnsupportedOperationException();
    }

    public List<kd.bos.dataentity.entity.DynamicObject> getEffectDys() {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> getFailMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> getNextMap() {
        throw new UnsupportedOperationException();
    }

    public Map<Long,kd.bos.dataentity.entity.DynamicObject> getRepTypeMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String, List<Map<String, Object>>> getRepeatMap() {
        throw new UnsupportedOperationException();
    }

    public Object getTip() {
        throw new UnsupportedOperationException();
    }
}
