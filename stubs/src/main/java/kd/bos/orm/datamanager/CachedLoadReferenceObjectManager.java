/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.orm.datamanager;

import java.math.*;
import java.util.*;

public class CachedLoadReferenceObjectManager {

    public static void disableRefBasedataCache(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
