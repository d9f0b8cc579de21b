/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.orm.query;

import java.math.*;
import java.util.*;

public class QCP {

    public static final String equals = null;

    public static final String in = null;

    public static final String large_equals = null;

    public static final String less_equals = null;
}
