/*
 * Stand-in for the platform: the base of data entities, which know their primary key.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The primary key value, or null when the entity's type has none.
     */
    public abstract Object getPkValue();
}
