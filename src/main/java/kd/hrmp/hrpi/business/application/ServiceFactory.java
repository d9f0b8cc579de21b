/*
 * Resolves a service interface to one shared implementation instance: a fixed table maps simple
 * interface names to implementation class names, and getService looks up the class name and asks
 * TypesContainer for its singleton.
 */
package kd.hrmp.hrpi.business.application;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Filled once by the static initializer below and only read afterwards; keys are simple
     * interface names, values are fully qualified implementation classes.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("IApplyApplication", "kd.hrmp.hrpi.business.application.impl.ApplyApplicationImpl");
        serviceMap
            .put("ISyncSysUserService", "kd.hrmp.hrpi.business.domian.service.openapi.impl.SyncSysUserServiceImpl");
        serviceMap
            .put("IEmployeeInfoQueryService", "kd.hrmp.hrpi.business.application.impl.EmployeeInfoQueryServiceImpl");

    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // Looks up by simple name only, so two interfaces with the same simple name in different
        // packages would share one entry.
        return (T)getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // A name with no table entry fails with a RuntimeException whose localized message names
        // the requested service.
        if (className == null) {
            throw new RuntimeException(
                String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "hrmp-hrpi-business",
                    new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
