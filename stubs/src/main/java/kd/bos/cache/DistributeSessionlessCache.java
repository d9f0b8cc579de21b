/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.cache;

import java.math.*;
import java.util.*;

public interface DistributeSessionlessCache {

    Object get(String arg0);

    void put(String arg0, String arg1, int arg2, java.util.concurrent.TimeUnit arg3);
}
