package kd.hrmp.hrpi.common.model.charge;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The charge person records (hrpi_chargeperson) whose charge permissions are synchronised to the
 * system users of their persons.
 */
public class SynChargeToUserModel {

    private List<DynamicObject> chargePersonList;

    public List<DynamicObject> getChargePersonList() {
        return chargePersonList;
    }

    public void setChargePersonList(List<DynamicObject> chargePersonList) {
        this.chargePersonList = chargePersonList;
    }
}
