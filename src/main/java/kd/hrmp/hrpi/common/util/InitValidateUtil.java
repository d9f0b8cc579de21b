/* SKELETON */
package kd.hrmp.hrpi.common.util;

import java.math.*;
import java.util.*;

public class InitValidateUtil {

    public static void addErrorMsgInSameNumber(kd.hr.hbp.common.init.InitOutParam arg0, List<kd.bos.dataentity.entity.DynamicObject> arg1, Map<Long,HashSet<Long>> arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static void addMsg(kd.hr.hbp.common.init.InitOutParam arg0, Long arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void addMsg(kd.hr.hbp.common.init.InitOutParam arg0, Long arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static boolean checkDateStatus(Map<Long,kd.hr.hbp.common.init.InitOutMessage> arg0, Long arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean checkDateStatus(Map<Long,kd.hr.hbp.common.init.InitOutMessage> arg0, Map<Long,HashSet<Long>> arg1, kd.bos.dataentity.entity.DynamicObject arg2) {
        throw new UnsupportedOperationException();
    }

    public static Date getCurrentDay() {
        throw new UnsupportedOperationException();
    }

    public static void validateOtherGroupData(kd.hr.hbp.common.init.InitOutParam arg0, Map<String,List<Map<String,Object>>> arg1, Map<Long,String> arg2) {
        throw new UnsupportedOperationException();
    }

    public static void wrapCommonFieldInit(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }

    public static void wrapCommonFieldProcessed(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }

    public static void wrapPropsFromSourceToDy(String[] arg0, kd.bos.dataentity.entity.DynamicObject arg1, kd.bos.dataentity.entity.DynamicObject arg2) {
        throw new UnsupportedOperationException();
    }
}
