/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.orm.query;

import java.math.*;
import java.util.*;

public class QFilter {

    public QFilter(String arg0, String arg1, Object arg2) {
    }

    public QFilter and(QFilter arg0) {
        throw new UnsupportedOperationException();
    }

    public QFilter and(String arg0, String arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public QFilter or(QFilter arg0) {
        throw new UnsupportedOperationException();
    }

    public QFilter[] toArray() {
        throw new UnsupportedOperationException();
    }
}
