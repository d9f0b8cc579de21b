/*
 * Stand-in for the platform: the directory of the micro services that other applications offer,
 * each reached by its cloud, application and service name.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Every class-path resource {@value #RESOURCE} maps "cloud/app/service" to the class that answers
 * that service here, one line each; later resources add to earlier ones. A call runs the public
 * method of that name whose parameters take the given arguments, on one instance per class (built
 * with its no-argument constructor). A name that is not registered, or a method the class lacks,
 * fails with a KDBizException naming it.
 */
final class MicroServiceRegistry {

    static final String RESOURCE = "mservice/services.properties";

    private static final Log LOGGER = LogFactory.getLog(MicroServiceRegistry.class);

    private static volatile Map<String, String> classNames;

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private MicroServiceRegistry() {
    }

    /**
     * Runs the named method of the named service with the arguments and returns its answer.
     */
    static Object invoke(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        String address = cloudId + "/" + appId + "/" + serviceName;
        String className = registrations().get(address);
        if (className == null) {
            throw new KDBizException(String.format("No service %s is registered, so %s.%s can't be called.",
                    address, serviceName, methodName));
        }
        Object[] arguments = args == null ? new Object[0] : args;
        Object service = INSTANCES.computeIfAbsent(className, MicroServiceRegistry::instantiate);
        Method method = findMethod(service.getClass(), methodName, arguments);
        if (method == null) {
            throw new KDBizException(String.format("Service %s has no method %s taking %d argument(s) of these types.",
                    address, methodName, arguments.length));
        }
        LOGGER.info("invoke {}.{}", address, methodName);
        try {
            return method.invoke(service, arguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDBizException(String.format("Service %s.%s failed: %s", address, methodName, cause));
        } catch (IllegalAccessException e) {
            throw new KDBizException(String.format("Service %s.%s can't be called: %s", address, methodName, e));
        }
    }

    private static Map<String, String> registrations() {
        Map<String, String> known = classNames;
        if (known == null) {
            synchronized (MicroServiceRegistry.class) {
                known = classNames;
                if (known == null) {
                    known = load();
                    classNames = known;
                }
            }
        }
        return known;
    }

    private static Map<String, String> load() {
        Map<String, String> names = new ConcurrentHashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MicroServiceRegistry.class.getClassLoader();
        }
        try {
            Enumeration<URL> resources = loader.getResources(RESOURCE);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                Properties properties = new Properties();
                try (InputStream in = url.openStream()) {
                    properties.load(in);
                }
                for (String address : properties.stringPropertyNames()) {
                    names.put(address.trim(), properties.getProperty(address).trim());
                }
            }
        } catch (IOException e) {
            throw new KDBizException("The micro service registrations can't be read: " + e.getMessage());
        }
        return names;
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("bos.mservice", "The service class %s can't be built."), className);
        }
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        List<Method> candidates = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                candidates.add(method);
            }
        }
        for (Method method : candidates) {
            Class<?>[] parameterTypes = method.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                fits = accepts(parameterTypes[i], args[i]);
            }
            if (fits) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?> parameterType, Object arg) {
        if (arg == null) {
            return !parameterType.isPrimitive();
        }
        return box(parameterType).isInstance(arg);
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
