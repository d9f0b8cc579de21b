/*
 * Runs the ICustomUpdEmpposVid extension point through an HRPluginProxy that has a
 * DefaultCustSetVidService as its default. Both methods build an identical proxy on every call and
 * differ only in name.
 */
package kd.hrmp.hrpi.business.extpoint;

import java.util.List;

import kd.bos.extplugin.PluginCall;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hrmp.hrpi.business.extpoint.impl.DefaultCustSetVidService;
import kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid;

public class ProxyUtils {

    public static boolean setPosVidTask(PluginCall<ICustomUpdEmpposVid, Boolean> custom) {
        HRPluginProxy<ICustomUpdEmpposVid> pluginProxy =
                HRPlugInProxyFactory.create(new DefaultCustSetVidService(), ICustomUpdEmpposVid.class,
                        "kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid", null);
        List<Boolean> custProxyResult = pluginProxy.callReplaceIfPresent(custom);
        // Only the first Boolean collected by the proxy counts, and an empty result list gives
        // false.
        return custProxyResult.stream().findFirst().orElse(false);
    }

    public static boolean setPosVid(PluginCall<ICustomUpdEmpposVid, Boolean> custom) {
        HRPluginProxy<ICustomUpdEmpposVid> pluginProxy =
                HRPlugInProxyFactory.create(new DefaultCustSetVidService(), ICustomUpdEmpposVid.class,
                        "kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid", null);
        List<Boolean> custProxyResult = pluginProxy.callReplaceIfPresent(custom);
        // Same rule as setPosVidTask: take the first result, or false when there is none.
        return custProxyResult.stream().findFirst().orElse(false);
    }
}
