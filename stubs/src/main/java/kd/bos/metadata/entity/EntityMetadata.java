/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.metadata.entity;

import java.math.*;
import java.util.*;

public class EntityMetadata {

    public List<EntityItem> getItems() {
        throw new UnsupportedOperationException();
    }
}
