/* SKELETON */
package kd.hrmp.hrpi.common.generic.entity.reentry;

import java.math.*;
import java.util.*;

public class EmpnumberAndStartDateEntity {

    public static EmpnumberAndStartDateEntity buildEmp(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }

    public static EmpnumberAndStartDateEntity buildOldEmp(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }

    public static kd.bos.orm.query.QFilter getEmpQfilter(Set<EmpnumberAndStartDateEntity> arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object getKey(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }

    public String getEmpnumber() {
        throw new UnsupportedOperationException();
    }
}
