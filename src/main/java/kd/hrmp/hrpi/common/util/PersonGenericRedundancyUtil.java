/* SKELETON */
package kd.hrmp.hrpi.common.util;

import java.math.*;
import java.util.*;

public class PersonGenericRedundancyUtil {

    public static List<kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate> getRedundancyRelateMap(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static List<kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate> getSourceRedundancyRelateMap(String arg0) {
        throw new UnsupportedOperationException();
    }
}
