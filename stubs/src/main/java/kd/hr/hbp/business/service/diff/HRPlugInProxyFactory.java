/*
 * Stand-in for the platform: the registry of extension plug-ins and the factory of their proxies.
 */
package kd.hr.hbp.business.service.diff;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Keeps the extension plug-ins registered for each extension interface and extension point name,
 * and creates the proxies that call them. Plug-ins are registered in code with
 * {@link #register(Class, String, Object)}, e.g. by a test or by the start of a run; an extension
 * point with no registered plug-in runs its default implementation.
 */
public class HRPlugInProxyFactory {

    private static final Log LOG = LogFactory.getLog(HRPlugInProxyFactory.class);

    /** Plug-ins per "interface name#extension point name", in registration order. */
    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();

    private HRPlugInProxyFactory() {
    }

    /**
     * Creates a proxy of the extension point that falls back to the given default implementation.
     *
     * @param defaultPlugin the default implementation, or null when the point has none
     * @param pluginType    the extension interface
     * @param extPointName  the name of the extension point
     * @param pluginFilter  a further selection of plug-ins; the stand-in selects by interface and
     *                      point name only, and callers pass null
     */
    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> pluginType, String extPointName,
            Object pluginFilter) {
        return new HRPluginProxy<>(defaultPlugin, pluginType, extPointName, pluginFilter);
    }

    /**
     * Registers a plug-in for the extension point; it runs in place of the default implementation,
     * after any plug-in registered before it.
     *
     * @throws IllegalArgumentException when the plug-in does not implement the interface
     */
    public static <T> void register(Class<T> pluginType, String extPointName, T plugin) {
        if (pluginType == null || extPointName == null || plugin == null) {
            throw new IllegalArgumentException("plug-in type, extension point name and plug-in are required");
        }
        if (!pluginType.isInstance(plugin)) {
            throw new IllegalArgumentException(plugin.getClass().getName() + " does not implement "
                    + pluginType.getName());
        }
        REGISTRY.computeIfAbsent(key(pluginType, extPointName), k -> new CopyOnWriteArrayList<>()).add(plugin);
        LOG.info("HRPlugInProxyFactory: registered {} for {} at {}", plugin.getClass().getName(),
                pluginType.getName(), extPointName);
    }

    /**
     * Removes a registered plug-in from the extension point.
     *
     * @return whether the plug-in was registered there
     */
    public static <T> boolean unregister(Class<T> pluginType, String extPointName, T plugin) {
        List<Object> plugins = REGISTRY.get(key(pluginType, extPointName));
        return plugins != null && plugins.remove(plugin);
    }

    /**
     * Returns the plug-ins registered for the extension point, in registration order.
     */
    static List<Object> getRegistered(Class<?> pluginType, String extPointName) {
        List<Object> plugins = REGISTRY.get(key(pluginType, extPointName));
        return plugins == null ? Collections.emptyList() : plugins;
    }

    private static String key(Class<?> pluginType, String extPointName) {
        return pluginType.getName() + "#" + extPointName;
    }
}
