/*
 * Saves one blacklist log record inside a new transaction of its own, so the write commits or
 * rolls back apart from any surrounding transaction. If saving throws, the error is logged, only
 * this inner transaction is marked for rollback, and null is returned in place of the object, so
 * callers must check for null.
 */
package kd.hrmp.hrpi.business.domian.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIBlackListLogRepository {
    private static final Log LOGGER = LogFactory.getLog(HRPIBlackListLogRepository.class);
    protected static final HRBaseServiceHelper blackListLogHelper = new HRBaseServiceHelper("hrpi_blacklistlog");

    public static DynamicObject saveBlackListLog(DynamicObject dynamicObject) {
        try (final TXHandle txHandle = TX.requiresNew()) {
            try {
                blackListLogHelper.saveOne(dynamicObject);
                return dynamicObject;
            } catch (Exception e) {
                LOGGER.error("saveBlackListLog failed", e);
                txHandle.markRollback();
                return null;
            }
        }
    }

}
