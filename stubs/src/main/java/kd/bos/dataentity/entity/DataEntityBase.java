/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.entity;

import java.math.*;
import java.util.*;

public class DataEntityBase {

    public Object getPkValue() {
        throw new UnsupportedOperationException();
    }
}
