/*
 * Stand-in for the platform: a multi-select base-data field. Its column keeps the selected ids,
 * comma-separated.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectConverter;

/**
 * The value is a {@link MulBasedataDynamicObjectCollection}: one row per selected object, which the
 * row holds under "fbasedataid" (its id under "fbasedataid_id").
 */
public class MulBasedataProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public static final String BASEDATA_FIELD = "fbasedataid";

    private final String baseEntityId;

    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name);
        itemType.addProperty(new PKFieldProp("id", null));
        itemType.addProperty(new BasedataProp(BASEDATA_FIELD, baseEntityId));
        itemType.addProperty(new PKFieldProp(BASEDATA_FIELD + "_id", BASEDATA_FIELD));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        return !(value instanceof Collection) || ((Collection<?>) value).isEmpty();
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(itemType, owner);
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            return value;
        }
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(itemType, null);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                DynamicObject row = rows.addNew();
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty(BASEDATA_FIELD)) {
                    row.set(BASEDATA_FIELD, ((DynamicObject) item).get(BASEDATA_FIELD));
                } else {
                    row.set(BASEDATA_FIELD + "_id", item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item);
                }
            }
        }
        return rows;
    }

    @Override
    public Object toDbValue(Object value) {
        List<String> ids = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                long id = ((DynamicObject) row).getLong(BASEDATA_FIELD + "_id");
                if (id != 0L) {
                    ids.add(String.valueOf(id));
                }
            }
        }
        return String.join(",", ids);
    }

    @Override
    public Object fromDbValue(Object dbValue) {
        List<Long> ids = new ArrayList<>();
        String text = dbValue == null ? "" : dbValue.toString();
        for (String id : text.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(ObjectConverter.toLong(id));
            }
        }
        return convert(ids);
    }
}
