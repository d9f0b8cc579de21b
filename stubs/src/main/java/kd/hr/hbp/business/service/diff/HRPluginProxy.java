/*
 * Stand-in for the platform: calls an extension point's plug-ins, or its default implementation.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.extplugin.PluginCall;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The proxy of one extension point: plug-ins registered for the point (see
 * {@link HRPlugInProxyFactory#register(Class, String, Object)}) replace the default
 * implementation; when none is registered, the default implementation runs. Plug-ins run in
 * registration order on the caller's thread, and an exception from a plug-in reaches the caller.
 *
 * @param <T> the extension interface
 */
public class HRPluginProxy<T> {

    private static final Log LOG = LogFactory.getLog(HRPluginProxy.class);

    private final T defaultPlugin;

    private final Class<T> pluginType;

    private final String extPointName;

    /**
     * Creates the proxy of an extension point.
     *
     * @param defaultPlugin the default implementation, or null when the point has none
     * @param pluginType    the extension interface
     * @param extPointName  the name of the extension point
     * @param pluginFilter  a further selection of plug-ins; the stand-in selects by interface and
     *                      point name only, and callers pass null
     */
    public HRPluginProxy(T defaultPlugin, Class<T> pluginType, String extPointName, Object pluginFilter) {
        if (pluginType == null || extPointName == null) {
            throw new IllegalArgumentException("plug-in type and extension point name are required");
        }
        this.defaultPlugin = defaultPlugin;
        this.pluginType = pluginType;
        this.extPointName = extPointName;
    }

    /**
     * Makes the call on every registered plug-in, or on the default implementation when none is
     * registered; with neither, nothing is called.
     */
    public void callReplace(PluginCall<T, ?> call) {
        for (T plugin : pluginsToRun()) {
            call.call(plugin);
        }
    }

    /**
     * Makes the call on every registered plug-in and returns their results in registration order;
     * when none is registered, returns the default implementation's result, or an empty list when
     * the point has no default either.
     */
    public <R> List<R> callReplaceIfPresent(PluginCall<T, R> call) {
        List<T> plugins = pluginsToRun();
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.call(plugin));
        }
        return results;
    }

    /**
     * The registered plug-ins of this point, else the default implementation alone, else none.
     */
    private List<T> pluginsToRun() {
        List<Object> registered = HRPlugInProxyFactory.getRegistered(pluginType, extPointName);
        if (!registered.isEmpty()) {
            List<T> plugins = new ArrayList<>(registered.size());
            for (Object plugin : registered) {
                plugins.add(pluginType.cast(plugin));
            }
            LOG.debug("HRPluginProxy: {} plug-in(s) replace the default of {}", plugins.size(), extPointName);
            return plugins;
        }
        return defaultPlugin == null ? Collections.emptyList() : Collections.singletonList(defaultPlugin);
    }
}
