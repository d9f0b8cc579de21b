/*
 * Stand-in for the platform: a key field: the object's "id", or the "x_id" that holds the id of
 * the object a base-data field x refers to.
 */
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {

    private static final long serialVersionUID = 1L;

    private final String refPropName;

    /**
     * @param refPropName the base-data field whose id this holds, or null for the primary key
     */
    public PKFieldProp(String name, String refPropName) {
        super(name);
        this.refPropName = refPropName;
    }

    /**
     * True for the id of a referenced object, false for the primary key.
     */
    public boolean isRefId() {
        return refPropName != null;
    }

    public String getRefPropName() {
        return refPropName;
    }
}
