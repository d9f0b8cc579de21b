/*
 * Stand-in for the platform: direct access to the values an entity object holds.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface DataStorage {

    /**
     * The value held for the property, without loading a referenced object.
     */
    Object getLocalValue(IDataEntityProperty property);
}
