/*
 * Assigns real numbers to employment relation records that are the current version, have
 * businessstatus "1", and still carry the literal number FIXED_NUMBER. It reads them by id in
 * pages of 1000 and hands each page to the generic person code rule, which generates values for
 * the "number" field and updates the records. The whole run is timed, and the total time is
 * logged.
 */
package kd.hrmp.hrpi.business.task;

import com.google.common.collect.Lists;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.service.impl.generic.coderule.DefaultPersonGenericCodeRule;

import org.apache.commons.lang.time.StopWatch;

/**
 * 定时任务：按编号规则更新固定编号
 */
public class UpdateCodeRuleTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(UpdateCodeRuleTask.class);

    private static final int BATCH_COUNT = 1000;


    private static final HRBaseServiceHelper EMPENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    	LOGGER.info("UpdateCodeRuleTask#execute_start");
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {

            empentrelCodeRuleUpdate();
            // The split time covers only the employment relation step, and the finally block logs
            // the total even if that step throws.
            stopWatch.split();
            LOGGER.info("UpdateCodeRuleTask#execute_empentrelStart time is: {} ms.", stopWatch.getSplitTime());

        } finally {
            stopWatch.stop();
            LOGGER.info("UpdateCodeRuleTask#execute_end time is: {} ms.", stopWatch.getTime());
        }
    }

    private void empentrelCodeRuleUpdate() {
        long id = 0L;
        // Any exception stops the remaining pages and is only logged, so the task still ends
        // normally.
        try {
            DynamicObject[] dyArray = null;
            while ((dyArray = queryEmpentrel(id)) != null && dyArray.length > 0) {
                // The cursor moves to the last id before the update, so the next query asks for
                // ids greater than it whether or not this page's numbers changed.
                id = dyArray[dyArray.length - 1].getLong("id");
                //编号规则编号
                DynamicObjectCollection dyColl = new DynamicObjectCollection();
                dyColl.addAll(Lists.newArrayList(dyArray));
                DefaultPersonGenericCodeRule.getInstance().getNumbersAndUpdate(
                		"hrpi_empentrel", dyColl, "number");
                LOGGER.info(String.format("entityName[%s] getNumbersAndUpdate. ", "hrpi_empentrel"));
                if (dyArray.length < BATCH_COUNT) {
                    break;
                }
            }
        } catch (Exception ex) {
            LOGGER.error("handle_empentrel_ex", ex);
        }
    }

    private static DynamicObject[] queryEmpentrel(long id) {
        // 当前版本\在职的\编号为'FIXED_NUMBER'
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        QFilter codeRuleFixedFilter = new QFilter("number", "=", "FIXED_NUMBER");
        // Results are sorted by id and capped at BATCH_COUNT, which the cursor in
        // empentrelCodeRuleUpdate relies on.
        QFilter[] qFilters = {new QFilter("id", ">", id), qFilter, statusFilter, codeRuleFixedFilter};
        return EMPENTREL_HELPER.query("id,boid,number,empnumber,iscurrentversion,businessstatus", qFilters, "id", BATCH_COUNT);
    }

}
