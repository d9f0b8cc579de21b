/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.metadata.dao;

import java.math.*;
import java.util.*;

public class MetadataDao {

    public static Object getIdByNumber(String arg0, MetaCategory arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object readRuntimeMeta(Object arg0, MetaCategory arg1) {
        throw new UnsupportedOperationException();
    }
}
