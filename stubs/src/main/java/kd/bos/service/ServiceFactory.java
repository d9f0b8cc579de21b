/*
 * Stand-in for the platform: hands out the platform services by their interface.
 */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.service.UserServiceImpl;
import kd.bos.schedule.api.ScheduleManager;

/**
 * Each service the hosted code asks for has one shared implementation.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new HashMap<>();

    static {
        IMPLEMENTATIONS.put(IUserService.class, UserServiceImpl.class);
        IMPLEMENTATIONS.put(IInteService.class, InteServiceImpl.class);
        IMPLEMENTATIONS.put(ScheduleManager.class, ScheduleManager.class);
    }

    private ServiceFactory() {
    }

    /**
     * The shared implementation of the service.
     *
     * @throws KDBizException when the platform offers no such service
     */
    public static <T> T getService(Class<T> serviceType) {
        Class<?> implementation = IMPLEMENTATIONS.get(serviceType);
        if (implementation == null) {
            throw new KDBizException("The platform offers no service " + serviceType.getName() + ".");
        }
        return serviceType.cast(TypesContainer.getOrRegisterSingletonInstance(implementation.getName()));
    }
}
