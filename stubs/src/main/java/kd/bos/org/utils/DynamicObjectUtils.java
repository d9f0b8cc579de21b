/*
 * Stand-in for the platform: copies entity objects.
 */
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * Copies every property the target shares with the source.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        HRDynamicObjectUtils.copy(source, target);
    }
}
