/*
 * Stand-in for the platform: a base-data field: a reference to an object of another entity, whose
 * id its companion "x_id" field keeps.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.EntityStore;

/**
 * The value is the referenced object; the id lives in the companion {@link PKFieldProp} named
 * {@code <name>_id}, which owns the column.
 */
public class BasedataProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    private String numberProp = "number";

    private String displayProp = "name";

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    /**
     * The entity referred to.
     */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getRefIdPropName() {
        return getName() + "_id";
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public Object getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /**
     * Loads the referenced object by its id; null when the id is empty. An id that names no stored
     * object (e.g. that of a new object saved later in the same batch) gives an object of the
     * referenced entity holding only that id, so that the reference keeps its id when it is copied.
     */
    public DynamicObject loadReference(Object id) {
        Long refId = ObjectConverter.toLong(id);
        if (refId == null || refId == 0L) {
            return null;
        }
        MainEntityType refType = EntityMetadataCache.getDataEntityType(baseEntityId);
        DynamicObject stored = EntityStore.get().loadById(refType, refId);
        return stored != null ? stored : new DynamicObject(refType, refId);
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        Long id = value instanceof DynamicObject ? ObjectConverter.toLong(((DynamicObject) value).getPkValue())
                : ObjectConverter.toLong(value);
        return id == null || id == 0L;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        return value;
    }

    @Override
    public String getDbType() {
        return null;
    }
}
