/*
 * Stand-in for the platform: what an extension that filters position relations receives.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What an extension that filters the position relations about to get updated numbers receives:
 * the live list of those relations. What the extension removes from the list is not updated.
 */
public class UpdateEmpPosExtDTO {

    private final List<DynamicObject> empPosDys;

    /**
     * @param empPosDys the relations about to be updated; the list itself, not a copy
     */
    public UpdateEmpPosExtDTO(List<DynamicObject> empPosDys) {
        this.empPosDys = empPosDys;
    }

    /**
     * The relations about to be updated; removing one keeps it from being updated.
     */
    public List<DynamicObject> getEmpPosDys() {
        return empPosDys;
    }
}
