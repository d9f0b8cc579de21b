/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity.validate;

import java.math.*;
import java.util.*;

public interface ValueComparator {

    boolean compareValue(Object arg0);
}
