/*
 * Reads configuration values from the initialization center by calling the remote hric
 * IInitParamConfigService#getParamConfig service. queryParamConfigOfInitCenter unwraps the
 * returned map. queryParamConfigOfEmpExp calls it with the fixed key "empexp" and insists on a
 * non-null Boolean answer. A single instance is shared through a lazily built, double-checked
 * singleton.
 */
package kd.hrmp.hrpi.business.domian.service.initcenterparamconfig.impl;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.initcenterparamconfig.IInitCenterParamConfigService;

public class InitCenterParamConfigServiceImpl implements IInitCenterParamConfigService {

    private static final Log LOGGER = LogFactory.getLog(InitCenterParamConfigServiceImpl.class);

    /**
     * Volatile, so a thread that sees a non-null reference in the unlocked first check also sees a
     * fully constructed object.
     */
    private static volatile IInitCenterParamConfigService INITCENTERPARAMCONFIGSERVICE;

    private static final String EmpExp = "empexp";

    /**
     * The lock is taken only while the instance is still null. A failure during construction is
     * logged and swallowed; in that case null is returned, and the next call tries again.
     */
    public static IInitCenterParamConfigService getInstance() {
        try {
            if (null == INITCENTERPARAMCONFIGSERVICE) {
                synchronized (InitCenterParamConfigServiceImpl.class) {
                    if (null == INITCENTERPARAMCONFIGSERVICE) {
                        try {
                            INITCENTERPARAMCONFIGSERVICE = new InitCenterParamConfigServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-InitCenterParamConfigServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-InitCenterParamConfigServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,InitCenterParamConfigServiceImpl-getInstance()-fail", t);
        }

        return INITCENTERPARAMCONFIGSERVICE;
    }

    @Override
    public Object queryParamConfigOfInitCenter(String param) {
        if (HRStringUtils.isEmpty(param)) {
            throw new KDException(new ErrorCode("queryParamConfigOfInitCenter", "param is empty"), new Object[0]);
        }
        Map<String, Object> paramConfigResult = null;
        try {
            paramConfigResult = (Map)HRMServiceHelper.invokeHRMPService("hric", "IInitParamConfigService", "getParamConfig", new Object[]{param});
            if (paramConfigResult==null){
                return null;
            }

            // The success flag is unboxed inside the try block, so a reply with no success entry
            // ends in a NullPointerException, which the catch below turns into a KDException. An
            // explicit false is logged and yields null.
            if (!(Boolean) paramConfigResult.get("success")) {
                LOGGER.error("queryParamConfigOfInitCenter is error:{}",paramConfigResult.get("errorMsg"));
                return null;
            }
        } catch (Exception exception) {
            // Any failure of the remote call or of reading its reply is logged with its cause and
            // rethrown as one generic KDException.
            LOGGER.error("queryParamConfigOfInitCenter is exception:",exception);
            throw new KDException(new ErrorCode("queryParamConfigOfInitCenter",
                "invoke IInitParamConfigService#getParamConfig api exception"), new Object[0]);
        }

        // Returns the data entry, which may itself be null even when success is true.
        return paramConfigResult.get("data");
    }

    @Override
    public Boolean queryParamConfigOfEmpExp() {
        // Null here covers both a failed lookup and a successful one with no data, and either way
        // the caller gets a KDException rather than a null Boolean. A non-null value that is not a
        // Boolean fails the cast.
        Object paramConfigResult = queryParamConfigOfInitCenter(EmpExp);
        if (paramConfigResult != null) {
            return (Boolean)paramConfigResult;
        } else {
            throw new KDException(new ErrorCode("queryParamConfigOfEmpExp",
                "invoke IInitParamConfigService#queryParamConfigOfInitCenter api exception"), new Object[0]);
        }
    }

}
