/*
 * Stand-in for the platform: the request to show the list of an entity's records.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * The request to show a list: besides what a {@link FormShowParameter} holds, the id of the bill
 * (entity) form whose records the list shows.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    public ListShowParameter() {
    }

    /**
     * Returns the id of the bill form whose records are listed, or null when not set.
     */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    @Override
    public String toString() {
        return super.toString() + "[billFormId=" + billFormId + "]";
    }
}
