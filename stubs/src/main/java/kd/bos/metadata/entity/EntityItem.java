/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.metadata.entity;

import java.math.*;
import java.util.*;

public class EntityItem {

    public String getKey() {
        throw new UnsupportedOperationException();
    }
}
