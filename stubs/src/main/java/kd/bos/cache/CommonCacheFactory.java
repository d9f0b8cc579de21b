/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.cache;

import java.math.*;
import java.util.*;

public class CommonCacheFactory {

    public DistributeSessionlessCache getDistributeSessionlessCache(String arg0, boolean arg1) {
        throw new UnsupportedOperationException();
    }
}
