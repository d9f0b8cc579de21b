/*
 * Gives callers a lazily created shared instance for loading an employee record and its managing
 * scope by id. Each method passes the id straight to the static HRPICmpempRepository lookups
 * without checks or caching.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.domian.repository.HRPICmpempRepository;
import kd.hrmp.hrpi.business.domian.service.ICmpempService;

public class CmpempServiceImpl implements ICmpempService<DynamicObject> {

    private static final Log LOGGER = LogFactory.getLog(CmpempServiceImpl.class);

    /**
     * Raw-typed shared instance, filled once by getInstance; it stays null while construction
     * keeps failing.
     */
    private static volatile ICmpempService CMPEMPSERVICE;


    /**
     * Uses double-checked locking on the class. Errors during creation are logged and null is
     * returned, so callers must expect null.
     */
    public static ICmpempService getInstance() {
        try {
            if (null == CMPEMPSERVICE) {
                synchronized (CmpempServiceImpl.class) {
                    if (null == CMPEMPSERVICE) {
                        try {
                            CMPEMPSERVICE = new CmpempServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-CmpempServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-CmpempServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,CmpempServiceImpl-getInstance()-fail", t);
        }
        return CMPEMPSERVICE;
    }

    /**
     * 加载员工数据
     *
     * @param cmpempId 员工ID
     * @return DynamicObject
     */
    @Override
    public DynamicObject getCmpemp(Long cmpempId) {
        return HRPICmpempRepository.getCmpemp(cmpempId);
    }

    /**
     * 加载管理范围数据
     *
     * @param cmpempId 员工id
     * @return DynamicObject
     */
    @Override
    public DynamicObject getManagingScope(Long cmpempId) {
        return HRPICmpempRepository.getManagingScope(cmpempId);
    }
}
