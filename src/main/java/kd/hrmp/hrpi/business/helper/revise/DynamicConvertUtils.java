/* SKELETON */
package kd.hrmp.hrpi.business.helper.revise;

import java.math.*;
import java.util.*;

public class DynamicConvertUtils {

    public DynamicConvertUtils(List<String> arg0) {
    }

    public List<DynamicConvertUtils.CompareResult> compareAndGetAllDiffCol(kd.bos.dataentity.entity.DynamicObject arg0, kd.bos.dataentity.entity.DynamicObject arg1) {
        throw new UnsupportedOperationException();
    }
    public static class CompareResult {
    public boolean isSame() {
            throw new UnsupportedOperationException();
        }

    public String getPropKey() {
            throw new UnsupportedOperationException();
        }

    public String getPropType() {
            throw new UnsupportedOperationException();
        }
    }

}
