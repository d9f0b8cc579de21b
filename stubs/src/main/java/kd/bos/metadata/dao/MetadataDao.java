/*
 * Stand-in for the platform: reads the design metadata of an entity, built from the entity
 * metadata files.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class MetadataDao {

    private MetadataDao() {
    }

    /**
     * The id of an entity's metadata, which here is its number.
     */
    public static Object getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /**
     * The entity's items: a field item per field of the main type and an item per entry.
     */
    public static Object readRuntimeMeta(Object id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        List<EntityItem> items = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FieldProp && !(property instanceof PKFieldProp)) {
                items.add(new Field(property.getName(), property.isDbIgnore()));
            } else if (property instanceof EntryProp) {
                items.add(new EntityItem(property.getName()));
            }
        }
        return new EntityMetadata(items);
    }
}
