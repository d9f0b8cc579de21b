/*
 * Stand-in for the platform: the HR platform's way of calling a micro service of another HR
 * application.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Date;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Applications of the HR master data (haos, hbpm, hbjm, hrcs, hric, ...) live in cloud
 * {@value #HRMP_CLOUD}, the HR business applications (htm, ...) in cloud {@value #HR_CLOUD}; the
 * call itself goes through {@link DispatchServiceHelper}.
 */
public class HRMServiceHelper {

    private static final String HRMP_CLOUD = "hrmp";

    private static final String HR_CLOUD = "hr";

    private HRMServiceHelper() {
    }

    /**
     * Calls a service of an application in the named cloud.
     *
     * @param cloudId the cloud, e.g. "hrmp"
     * @param appId the application, e.g. "hrpi"
     * @param serviceName the service
     * @param methodName the method
     * @param args the method's arguments
     * @return the method's answer, as the caller expects it
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                         Object[] args) {
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
    }

    /**
     * Calls a service of an application of the HR master data (cloud "hrmp").
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService(HRMP_CLOUD, appId, serviceName, methodName, args);
    }

    /**
     * Calls a service of an application of the HR master data (cloud "hrmp") with a date, a list
     * of ids and a number, in that order.
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Date date,
                                           ArrayList<Long> ids, long number) {
        return DispatchServiceHelper.invokeBizService(HRMP_CLOUD, appId, serviceName, methodName,
                new Object[]{date, ids, number});
    }

    /**
     * Calls a service of an HR business application (cloud "hr").
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeHRService(String appId, String serviceName, String methodName, Object[] args) {
        return (T) DispatchServiceHelper.invokeBizService(HR_CLOUD, appId, serviceName, methodName, args);
    }
}
