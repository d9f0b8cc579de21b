/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.service.diff;

import java.math.*;
import java.util.*;

public class HRPluginProxy<T> {

    public HRPluginProxy(Object arg0, Class<?> arg1, String arg2, Object arg3) {
    }

    public void callReplace(kd.bos.extplugin.PluginCall<T,?> arg0) {
        throw new UnsupportedOperationException();
    }

    public List<Boolean> callReplaceIfPresent(kd.bos.extplugin.PluginCall<kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid,Boolean> arg0) {
        throw new UnsupportedOperationException();
    }
}
