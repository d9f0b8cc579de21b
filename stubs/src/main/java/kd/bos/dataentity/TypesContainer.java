/*
 * Stand-in for the platform: creates objects of classes named at run time.
 */
package kd.bos.dataentity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates objects from class names through their public no-argument constructors, either a new
 * object per call or one shared object per class.
 */
public class TypesContainer {

    /** The shared object of each class name; guarded by the class lock. */
    private static final Map<String, Object> SINGLETONS = new HashMap<>();

    private TypesContainer() {
    }

    /**
     * Creates a new object of the named class.
     *
     * @throws IllegalArgumentException when the class can't be found or has no usable no-argument
     *                                  constructor
     * @throws IllegalStateException    when the constructor fails
     */
    public static Object createInstance(String className) {
        Class<?> type = loadClass(className);
        try {
            return type.getConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException e) {
            throw new IllegalArgumentException("Can't create an instance of " + className, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("The constructor of " + className + " failed", e.getCause());
        }
    }

    /**
     * Returns the shared object of the named class, creating and registering it on first use.
     * Every call with the same class name gives the same object.
     */
    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance == null) {
            instance = createInstance(className);
            SINGLETONS.put(className, instance);
        }
        return instance;
    }

    private static Class<?> loadClass(String className) {
        if (className == null || className.trim().isEmpty()) {
            throw new IllegalArgumentException("class name must not be empty");
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TypesContainer.class.getClassLoader();
        }
        try {
            return Class.forName(className.trim(), true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + className, e);
        }
    }
}
