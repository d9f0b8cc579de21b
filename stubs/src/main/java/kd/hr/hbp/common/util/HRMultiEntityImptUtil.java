/*
 * Stand-in for the platform: tells which fields an import may fill.
 */
package kd.hr.hbp.common.util;

import kd.bos.metadata.entity.commonfield.Field;

public class HRMultiEntityImptUtil {

    private HRMultiEntityImptUtil() {
    }

    /**
     * A field that keeps a column can be imported.
     */
    public static boolean isValid(Field field) {
        return !field.isDbIgnore();
    }
}
