package kd.hrmp.hrpi.common.model.charge;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The outcome of modifying a charge person record (hrpi_chargeperson): the stored record as it was
 * and the new record that replaces it. The modification log is written from the two.
 */
public class ModifyResult {

    private DynamicObject oldCharge;

    private DynamicObject newCharge;

    /**
     * The stored record before the modification.
     */
    public DynamicObject getOldCharge() {
        return oldCharge;
    }

    public void setOldCharge(DynamicObject oldCharge) {
        this.oldCharge = oldCharge;
    }

    /**
     * The new record written by the modification.
     */
    public DynamicObject getNewCharge() {
        return newCharge;
    }

    public void setNewCharge(DynamicObject newCharge) {
        this.newCharge = newCharge;
    }
}
