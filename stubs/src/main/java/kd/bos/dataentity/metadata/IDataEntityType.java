/*
 * Stand-in for the platform: an entity type, main or entry.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    DynamicObject createInstance();

    /**
     * The entity number this type extends; a main type extends itself.
     */
    String getExtendName();

    /**
     * The type that holds this one (the main type of an entry type), or null for a main type.
     */
    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
