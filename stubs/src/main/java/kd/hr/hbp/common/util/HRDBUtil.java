/*
 * Stand-in for the platform: the HR form of running SQL on the store.
 */
package kd.hr.hbp.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class HRDBUtil {

    private HRDBUtil() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] parameters, ResultSetHandler<T> handler) {
        return DB.query(route, sql, parameters, handler);
    }
}
