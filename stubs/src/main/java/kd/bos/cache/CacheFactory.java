/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.cache;

import java.math.*;
import java.util.*;

public class CacheFactory {

    public static CommonCacheFactory getCommonCacheFactory() {
        throw new UnsupportedOperationException();
    }
}
