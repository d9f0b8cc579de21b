/* SKELETON */
package kd.hrmp.hrpi.common.generic.context;

import java.math.*;
import java.util.*;

public class PersonGenericContext<T extends kd.hrmp.hrpi.common.generic.entity.IPersonGenericEntity> implements IPersonGenericContext<T> {

    public PersonGenericContext() {
    }

    public T getPersonGenericEntity() {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> getResultData() {
        throw new UnsupportedOperationException();
    }

    public boolean hasFailData() {
        throw new UnsupportedOperationException();
    }

    public void putCustomerParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean isUseThread() {
        throw new UnsupportedOperationException();
    }

    public void init(T arg0, boolean arg1, kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums arg2) {
        throw new UnsupportedOperationException();
    }

    public Set<String> getRedundancyFields(String arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums getOperateTypeEnums() {
        throw new UnsupportedOperationException();
    }

    public String getErrorKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> getErrorInfos() {
        throw new UnsupportedOperationException();
    }

    public Set<Object> getErrorIds(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Set<Long> getCustomerParam(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void addResponse(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public void addRedundancyField(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void addExceptionMessage(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void addErrorResponse(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public void addErrorMsg(String arg0, Object arg1, String arg2) {
        throw new UnsupportedOperationException();
    }
}
