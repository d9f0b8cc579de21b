/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.servicehelper;

import java.math.*;
import java.util.*;

public class MetadataServiceHelper {

    public static kd.bos.entity.MainEntityType getDataEntityType(String arg0) {
        throw new UnsupportedOperationException();
    }
}
