/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.algo;

import java.math.*;
import java.util.*;

public interface DataSet extends Iterable<Row> {

    void close();
}
