/*
 * Stand-in for the platform: the design metadata of an entity.
 */
package kd.bos.metadata.entity;

import java.util.List;

public class EntityMetadata {

    private final List<EntityItem> items;

    public EntityMetadata(List<EntityItem> items) {
        this.items = items;
    }

    public List<EntityItem> getItems() {
        return items;
    }
}
