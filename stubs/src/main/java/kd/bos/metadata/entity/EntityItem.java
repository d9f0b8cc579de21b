/*
 * Stand-in for the platform: an item of an entity's design metadata.
 */
package kd.bos.metadata.entity;

public class EntityItem {

    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
