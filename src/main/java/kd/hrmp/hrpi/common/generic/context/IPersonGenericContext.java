/* SKELETON */
package kd.hrmp.hrpi.common.generic.context;

import java.math.*;
import java.util.*;

public interface IPersonGenericContext<T extends kd.hrmp.hrpi.common.generic.entity.IPersonGenericEntity> {

    void addErrorMsg(String arg0, Object arg1, String arg2);

    void addErrorResponse(Map<String,Object> arg0);

    void addExceptionMessage(String arg0, String arg1);

    void addRedundancyField(String arg0, String arg1);

    void addResponse(Map<String,Object> arg0);

    Set<Long> getCustomerParam(String arg0);

    Set<Object> getErrorIds(String arg0);

    List<Map<String, Object>> getErrorInfos();

    String getErrorKey(String arg0);

    kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums getOperateTypeEnums();

    T getPersonGenericEntity();

    Set<String> getRedundancyFields(String arg0);

    List<Map<String, Object>> getResultData();

    boolean hasFailData();

    void init(T arg0, boolean arg1, kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums arg2);

    boolean isUseThread();

    void putCustomerParam(String arg0, Object arg1);
}
