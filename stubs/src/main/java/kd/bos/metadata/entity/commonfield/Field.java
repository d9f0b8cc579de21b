/*
 * Stand-in for the platform: a field item of an entity's design metadata.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field extends EntityItem {

    private final boolean dbIgnore;

    public Field(String key, boolean dbIgnore) {
        super(key);
        this.dbIgnore = dbIgnore;
    }

    /**
     * Whether the field keeps no column.
     */
    public boolean isDbIgnore() {
        return dbIgnore;
    }
}
