/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.algo.util;

import java.math.*;
import java.util.*;

public class Tuple2<T,U> {

    public T t1;

    public U t2;

    public Tuple2(T arg0, U arg1) {
    }
}
