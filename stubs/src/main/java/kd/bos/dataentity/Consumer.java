/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity;

import java.math.*;
import java.util.*;

public interface Consumer<T> {

    void accept(Map<Long,String> arg0);
}
