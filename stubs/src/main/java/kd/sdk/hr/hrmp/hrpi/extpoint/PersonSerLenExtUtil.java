/*
 * Stand-in for the platform: SKELETON
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import java.math.*;
import java.util.*;

public class PersonSerLenExtUtil {

    public static void empComSerCountCal(kd.sdk.hr.hrmp.hrpi.extpoint.dto.PersonSerLenDto arg0) {
        throw new UnsupportedOperationException();
    }

    public static void empCompanyWorkAgeCal(kd.sdk.hr.hrmp.hrpi.extpoint.dto.PersonSerLenDto arg0) {
        throw new UnsupportedOperationException();
    }

    public static void empSocialWorkAgeCal(kd.sdk.hr.hrmp.hrpi.extpoint.dto.PersonSerLenDto arg0) {
        throw new UnsupportedOperationException();
    }
}
