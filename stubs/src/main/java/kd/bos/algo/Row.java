/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.algo;

import java.math.*;
import java.util.*;

public interface Row {

    Object get(int arg0);
}
