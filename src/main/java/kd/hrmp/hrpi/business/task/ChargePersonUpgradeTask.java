/*
 * Runs a one-time data upgrade of charge person records inside a required transaction. Once the
 * upgrade succeeds, it disables the scheduled job and schedule by their ids and logs the time
 * taken.
 */
package kd.hrmp.hrpi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;

public class ChargePersonUpgradeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ChargePersonUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        LOG.info("ChargePersonUpgradeTask start:");
        try (TXHandle required = TX.required()) {
            try {
                new ChargeApplicationImpl().dataUpgrade();
                // Disabling happens only after dataUpgrade returns, inside the same transaction.
                ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
                //停用scheduleJob
                scheduleManager.disableJob("3=6M+GVFQ6SE");
                LOG.info("ChargePersonUpgradeTask disable job:3=6M+GVFQ6SE");
                //停用scheduleSchedule
                scheduleManager.disableSchedule("3=6QYD+016BL");
                LOG.info("ChargePersonUpgradeTask disable schedule:3=6QYD+016BL");
            } catch (Exception e) {
                // If the upgrade or a disable call throws, the transaction is marked for rollback
                // and the exception is rethrown, so the elapsed-time log below is not written.
                required.markRollback();
                LOG.error(e);
                throw e;
            }
        }
        LOG.info("ChargePersonUpgradeTask end, cost time {} ms", System.currentTimeMillis() - startTime);

    }

}
