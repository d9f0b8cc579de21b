package kd.hrmp.hrpi.common.generic.entity;

/**
 * One redundant field: a field of a redundancy entity that holds a copy of a field of a source
 * entity, and the fields through which the rows of the two entities relate.
 * <p>
 * A source row and a redundancy row belong together when the value of the source relate field
 * equals the value of the redundancy relate field; e.g. an employment relation (source, relate
 * field "employee") and an employee file (redundancy, relate field "employee") of the same
 * employee. When the source field changes, the redundancy field of the related rows gets the new
 * value.
 */
public class PersonGenericRedundancyRelate {

    private final String sourceEntityNumber;

    private final String sourceRelateField;

    private final String sourceField;

    private final String redundancyEntityNumber;

    private final String redundancyRelateField;

    private final String redundancyField;

    /**
     * @param sourceEntityNumber     the entity that owns the value
     * @param sourceRelateField      the field of the source entity that relates its rows
     * @param sourceField            the field of the source entity that holds the value
     * @param redundancyEntityNumber the entity that holds the copy
     * @param redundancyRelateField  the field of the redundancy entity that relates its rows
     * @param redundancyField        the field of the redundancy entity that holds the copy
     */
    public PersonGenericRedundancyRelate(String sourceEntityNumber, String sourceRelateField, String sourceField,
                                         String redundancyEntityNumber, String redundancyRelateField,
                                         String redundancyField) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.sourceRelateField = sourceRelateField;
        this.sourceField = sourceField;
        this.redundancyEntityNumber = redundancyEntityNumber;
        this.redundancyRelateField = redundancyRelateField;
        this.redundancyField = redundancyField;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getSourceRelateField() {
        return sourceRelateField;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getRedundancyEntityNumber() {
        return redundancyEntityNumber;
    }

    public String getRedundancyRelateField() {
        return redundancyRelateField;
    }

    public String getRedundancyField() {
        return redundancyField;
    }

    @Override
    public String toString() {
        return sourceEntityNumber + "." + sourceField + " -> " + redundancyEntityNumber + "." + redundancyField
                + " (" + sourceRelateField + " = " + redundancyRelateField + ")";
    }
}
