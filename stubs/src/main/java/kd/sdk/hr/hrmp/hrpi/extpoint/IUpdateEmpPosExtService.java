/*
 * Stand-in for the platform: SDK extension point that filters the assignments whose numbers are updated.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import kd.sdk.hr.hrmp.hrpi.extpoint.dto.UpdateEmpPosExtDTO;

/**
 * Extension point: before the module updates the numbers of stored assignment rows, an extension
 * may remove rows from the list in the DTO; rows it removes are left unchanged.
 */
public interface IUpdateEmpPosExtService {

    /**
     * Filters the assignment rows held by the DTO, in place.
     */
    void updateEmpPosFilter(UpdateEmpPosExtDTO dto);
}
