/*
 * Stand-in for the platform: a property of an entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    /**
     * The column that stores the property, or null for a property that has none.
     */
    String getAlias();

    LocaleString getDisplayName();

    Object getValue(DynamicObject dataEntity);

    boolean isDbIgnore();

    boolean isEnableNull();
}
