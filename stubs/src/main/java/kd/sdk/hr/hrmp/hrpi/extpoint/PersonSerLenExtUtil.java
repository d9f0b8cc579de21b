/*
 * Stand-in for the platform: hands service-length calculations to registered extensions.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.hr.hrmp.hrpi.extpoint.dto.PersonSerLenDto;

/**
 * Calls the {@link IPersonSerLenExtService} extensions registered for the extension point named
 * after that interface (see {@code HRPlugInProxyFactory.register}). There is no default
 * implementation: with no extension registered nothing is called, the DTO stays unmarked and the
 * caller does its own calculation.
 */
public class PersonSerLenExtUtil {

    private static final String EXT_POINT_NAME = IPersonSerLenExtService.class.getName();

    private PersonSerLenExtUtil() {
    }

    /**
     * Lets the registered extensions calculate the social working age into the DTO.
     */
    public static void empSocialWorkAgeCal(PersonSerLenDto dto) {
        proxy().callReplace(extension -> {
            extension.empSocialWorkAgeCal(dto);
            return null;
        });
    }

    /**
     * Lets the registered extensions calculate the service age in this company into the DTO.
     */
    public static void empCompanyWorkAgeCal(PersonSerLenDto dto) {
        proxy().callReplace(extension -> {
            extension.empCompanyWorkAgeCal(dto);
            return null;
        });
    }

    /**
     * Lets the registered extensions calculate the company service count into the DTO.
     */
    public static void empComSerCountCal(PersonSerLenDto dto) {
        proxy().callReplace(extension -> {
            extension.empComSerCountCal(dto);
            return null;
        });
    }

    private static HRPluginProxy<IPersonSerLenExtService> proxy() {
        return new HRPluginProxy<>(null, IPersonSerLenExtService.class, EXT_POINT_NAME, null);
    }
}
