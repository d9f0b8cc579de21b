/*
 * Stand-in for the platform: calls a micro service of another application by its cloud,
 * application, service and method names.
 */
package kd.bos.servicehelper;

/**
 * The services answer in this process; which class answers which service is registered in the
 * class-path resources "mservice/services.properties" (see {@link MicroServiceRegistry}). A call
 * to a service or method that nothing answers fails with a KDBizException naming it.
 */
public class DispatchServiceHelper {

    private static final String BOS_CLOUD = "bos";

    private DispatchServiceHelper() {
    }

    /**
     * Calls a service of the platform itself (cloud "bos") with three arguments.
     *
     * @param appId the application of the service, e.g. "bos"
     * @param serviceName the service, e.g. "IIdentityService"
     * @param methodName the method
     * @param firstArg the method's first argument
     * @param secondArg its second argument
     * @param thirdArg its third argument
     * @return the method's answer
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Long firstArg,
                                          String secondArg, String thirdArg) {
        return MicroServiceRegistry.invoke(BOS_CLOUD, appId, serviceName, methodName,
                new Object[]{firstArg, secondArg, thirdArg});
    }

    /**
     * Calls a service of a business application.
     *
     * @param cloudId the cloud of the application, e.g. "hrmp" or "hr"
     * @param appId the application, e.g. "hbpm"
     * @param serviceName the service, e.g. "IStandardPositionService"
     * @param methodName the method
     * @param args the method's arguments
     * @return the method's answer
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object[] args) {
        return MicroServiceRegistry.invoke(cloudId, appId, serviceName, methodName, args);
    }
}
