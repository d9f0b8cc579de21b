/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.util.*;

public class HRDBUtil {

    public static <T> T query(kd.bos.db.DBRoute arg0, String arg1, Object[] arg2, kd.bos.db.ResultSetHandler<T> arg3) {
        throw new UnsupportedOperationException();
    }
}
