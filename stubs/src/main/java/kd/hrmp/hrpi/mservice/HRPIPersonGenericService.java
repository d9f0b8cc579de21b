/*
 * Stand-in for the platform: the micro-service facade IHRPIPersonGenericService that the person
 * information application (hrmp/hrpi) offers other applications, handing each call to the
 * module's own generic person service.
 */
package kd.hrmp.hrpi.mservice;

import java.util.Map;

import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * The work is done by HRPIServiceFactory.personGenericService (PersonGenericServiceImpl).
 */
public class HRPIPersonGenericService {

    /**
     * Deletes person data in batch (see IPersonGenericService.deleteBatch): "caller" and "data",
     * a list of {entityNumber, boIdList}.
     *
     * @param params the request
     * @return the generic service's result
     */
    public Map<String, Object> deleteBatch(Map<String, Object> params) {
        return HRPIServiceFactory.personGenericService.deleteBatch(params);
    }
}
