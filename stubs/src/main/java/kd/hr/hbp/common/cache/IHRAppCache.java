/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.cache;

import java.math.*;
import java.util.*;

public interface IHRAppCache {

    Object get(String arg0, Class<?> arg1);

    void put(String arg0, Object arg1);

    void remove(String arg0);
}
