/*
 * Stand-in for the platform: the type of a bill or base-data entity, which may have a number field.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private String billNo;

    public BillEntityType(String name) {
        super(name);
    }

    /**
     * The field that holds the object's number, or null.
     */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
