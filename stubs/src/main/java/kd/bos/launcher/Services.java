/*
 * Stand-in for the platform: finds the hosted module's services by the names the platform knows
 * them by, and calls their methods with JSON arguments.
 */
package kd.bos.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSONArray;

final class Services {

    private static final String MODULE_FOLDER = "kd/hrmp/hrpi";

    private static final String APPLICATION_FACTORY = "kd.hrmp.hrpi.business.application.ServiceFactory";

    private static final String DOMAIN_FACTORY = "kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory";

    private Services() {
    }

    /**
     * Calls the method of the named service whose parameters the arguments fit. The name is a
     * name the application service factory registers, a field of the domain service factory, or
     * a class of the module (simple or qualified): its static getInstance(), else a new instance,
     * or the class itself for a static method.
     */
    static Object call(String serviceName, String methodName, JSONArray arguments) throws Exception {
        Object target = resolve(serviceName);
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        List<String> failures = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != arguments.size()
                    || (target instanceof Class && !Modifier.isStatic(method.getModifiers()))) {
                continue;
            }
            Object[] values = new Object[arguments.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = JsonValues.toType(arguments.get(i), method.getGenericParameterTypes()[i]);
                }
            } catch (RuntimeException e) {
                failures.add(method.toGenericString() + ": " + e.getMessage());
                continue;
            }
            method.setAccessible(true);
            try {
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, values);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        throw new IllegalArgumentException(String.format("%s has no method %s taking %d arguments like these. %s",
                type.getName(), methodName, arguments.size(), failures));
    }

    private static Object resolve(String serviceName) throws Exception {
        Class<?> applicationFactory = Class.forName(APPLICATION_FACTORY);
        try {
            return applicationFactory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            // not a name the application factory registers
        }
        Class<?> domainFactory = Class.forName(DOMAIN_FACTORY);
        for (java.lang.reflect.Field field : domainFactory.getFields()) {
            if (field.getName().equals(serviceName)) {
                return field.get(null);
            }
        }
        Class<?> type = Class.forName(className(serviceName));
        try {
            Method getInstance = type.getMethod("getInstance");
            if (Modifier.isStatic(getInstance.getModifiers())) {
                return getInstance.invoke(null);
            }
        } catch (NoSuchMethodException e) {
            // no singleton accessor
        }
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            return type;
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            return type;
        }
    }

    /**
     * The qualified name of a class of the module given by its simple name (or already qualified).
     */
    static String className(String name) {
        if (name.indexOf('.') >= 0) {
            return name;
        }
        List<String> found = new ArrayList<>();
        try {
            Enumeration<URL> roots = Services.class.getClassLoader().getResources(MODULE_FOLDER);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    collect(new File(URLDecoder.decode(root.getPath(), "UTF-8")), MODULE_FOLDER, name, found);
                } else if ("jar".equals(root.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String entry = entries.nextElement().getName();
                            if (entry.startsWith(MODULE_FOLDER) && entry.endsWith("/" + name + ".class")) {
                                found.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("The module's classes can't be listed: " + e.getMessage(), e);
        }
        if (found.size() != 1) {
            throw new IllegalArgumentException(found.isEmpty() ? "No class " + name + " in the module."
                    : "Several classes are named " + name + ": " + found);
        }
        return found.get(0);
    }

    private static void collect(File folder, String path, String name, List<String> found) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                collect(file, path + "/" + file.getName(), name, found);
            } else if (file.getName().equals(name + ".class")) {
                found.add((path + "/" + name).replace('/', '.'));
            }
        }
    }
}
