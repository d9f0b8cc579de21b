/*
 * Stand-in for the platform: SDK extension point for custom calculation of employees' service length.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import kd.sdk.hr.hrmp.hrpi.extpoint.dto.PersonSerLenDto;

/**
 * Extension point "kd.sdk.hr.hrmp.hrpi.extpoint.IPersonSerLenExtService": a custom calculation of
 * service lengths, reached through {@link PersonSerLenExtUtil}. The DTO carries the employees, the
 * date range, the precision and the result map to fill (employee id to values). An extension that
 * fills the result map marks the DTO as calculated by the extension, so that
 * {@code PersonSerLenDto.isEnableExt()} is true and the module skips its own calculation; one that
 * leaves the DTO unmarked lets the module calculate.
 */
public interface IPersonSerLenExtService {

    /**
     * Calculates the social (total) working age of the employees.
     */
    void empSocialWorkAgeCal(PersonSerLenDto dto);

    /**
     * Calculates the employees' accumulated service age in this company.
     */
    void empCompanyWorkAgeCal(PersonSerLenDto dto);

    /**
     * Calculates the employees' accumulated company service count (historical service intervals).
     */
    void empComSerCountCal(PersonSerLenDto dto);
}
