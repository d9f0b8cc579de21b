/*
 * Returns the ermanfile id for an employee id through HRPIHspmErmanFileRepository, using a lazily
 * created shared instance.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.domian.repository.HRPIHspmErmanFileRepository;
import kd.hrmp.hrpi.business.domian.service.IHRPIErmanfileService;

public class ErmanfileServiceImpl implements IHRPIErmanfileService {
    private static final Log LOGGER = LogFactory.getLog(ErmanfileServiceImpl.class);

    private static volatile IHRPIErmanfileService ERMANFILESERVICE;
    /**
     * Creates the instance at most once under the class lock. If construction throws, the error is
     * logged and null is returned.
     */
    public static IHRPIErmanfileService getInstance() {
        try {
            if (null == ERMANFILESERVICE) {
                synchronized (ErmanfileServiceImpl.class) {
                    if (null == ERMANFILESERVICE) {
                        try {
                            ERMANFILESERVICE = new ErmanfileServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-ErmanfileServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-ErmanfileServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,ErmanfileServiceImpl-getInstance()-fail", t);
        }
        return ERMANFILESERVICE;
    }

    @Override
    public Long getErmanfileId(Long employeeId) {
        // Any exception from the repository lookup is logged and reported as 0, so callers cannot
        // tell a failed lookup from a real 0 by the value alone.
        try {
            return HRPIHspmErmanFileRepository.getErmanfileId(employeeId);
        } catch (Exception e) {
            LOGGER.error("getErmanfileId", e);
            return 0L;
        }
    }
}
