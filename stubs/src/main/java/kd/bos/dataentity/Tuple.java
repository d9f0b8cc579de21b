/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity;

import java.math.*;
import java.util.*;

public class Tuple<T,U> {

    public T item1;

    public U item2;

    public Tuple(T arg0, U arg1) {
    }

    public static Tuple<Date,kd.bos.dataentity.entity.DynamicObject> create(Date arg0, kd.bos.dataentity.entity.DynamicObject arg1) {
        throw new UnsupportedOperationException();
    }
}
