/*
 * Stand-in for the platform: the comparison operators of query filters.
 */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";

    public static final String in = "in";

    public static final String large_equals = ">=";

    public static final String less_equals = "<=";

    private QCP() {
    }
}
