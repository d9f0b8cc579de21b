/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity;

import java.math.*;
import java.util.*;

public class QueryEntityType {

    public String getEntityName() {
        throw new UnsupportedOperationException();
    }
}
