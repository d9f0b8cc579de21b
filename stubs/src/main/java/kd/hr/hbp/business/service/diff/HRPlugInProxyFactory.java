/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.service.diff;

import java.math.*;
import java.util.*;

public class HRPlugInProxyFactory {

    public static HRPluginProxy<kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid> create(kd.hrmp.hrpi.business.extpoint.impl.DefaultCustSetVidService arg0, Class<?> arg1, String arg2, Object arg3) {
        throw new UnsupportedOperationException();
    }
}
