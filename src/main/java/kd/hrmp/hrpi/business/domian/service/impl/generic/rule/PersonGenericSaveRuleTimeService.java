/*
 * A save rule for time-versioned entities that sets the business start and end dates before
 * saving. commonRuleExecute runs the inherited common rules and then bsledRuleExecute. That method
 * gives records with a zero boid the system max date as bsled, and fills an empty bsled on other
 * records from the stored current row with the same boid. It then passes every non-null bsed
 * through PersonGenericUtil.getMidnight. The remaining hooks only log at debug level, and the
 * class is a holder-class singleton that the ermanfile rule extends.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;
import kd.hrmp.hrpi.common.util.PersonGenericUtil;

/**
 * @description: PersonGeneric保存规则-时间型
 */
public class PersonGenericSaveRuleTimeService extends AbstractPersonGenericSaveRuleService {
    /**
     * Logs under AbstractPersonGenericSaveRuleService's category rather than this class's.
     */
    private final static Log LOGGER = LogFactory.getLog(AbstractPersonGenericSaveRuleService.class);

    public static PersonGenericSaveRuleTimeService getInstance() {
        return PersonGenericSaveRuleTimeService.Holder.INSTANCE;
    }


    private static class Holder {
        static final PersonGenericSaveRuleTimeService INSTANCE = new PersonGenericSaveRuleTimeService();
    }

    @Override
    public void initData(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleTimeService#initData {}", entityNumber);
    }

    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericSaveRuleTimeService#initRuleExecute {}", entityNumber);
    }

    @Override
    protected void commonRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // The inherited common rules run before the dates are adjusted.
        super.commonRuleExecute(entityNumber, dyColl, personGenericContext);
        bsledRuleExecute(entityNumber, dyColl);
    }

    private void bsledRuleExecute(String entityNumber, DynamicObjectCollection dyColl) {
        Map<Long, DynamicObject> editDyMap = new HashMap<>(16);
        DataEntityPropertyCollection properties = HRPIDynamicObjectUtil.getProperties(dyColl);
        for (DynamicObject dynamicObject : dyColl) {
            long boId = dynamicObject.getLong("boid");
            // A zero boid always gets the system max date as bsled, replacing any bsled the caller
            // sent. bsed falls back to startdate only when the entity has that property and bsed
            // is null.
            if (boId == 0L) {
                dynamicObject.set("bsled", HRDateTimeUtils.getSysMaxDate());
                if (properties.containsKey("startdate") && null == dynamicObject.get("bsed")) {
                    dynamicObject.set("bsed", dynamicObject.get("startdate"));
                }
            } else {
                Date bsled = dynamicObject.getDate("bsled");
                // A supplied bsled is kept, and only records with an empty one go to the database
                // lookup. Records are keyed by boid, so if two share a boid, only the last one is
                // filled.
                if (HRObjectUtils.isEmpty(bsled)) {
                    //需要查询库里的bsled
                    editDyMap.put(boId, dynamicObject);
                }
            }
        }
        if (!editDyMap.isEmpty()) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
            QFilter qFilter = new QFilter("boid", "in", editDyMap.keySet());
            // Only rows passing the data-status and current filters supply a bsled.
            qFilter.and(QFilterUtil.getDataStatusFilter()).and(QFilterUtil.getCurrentQf());

            DynamicObject[] nowDyArr = serviceHelper.query("boid,bsled", qFilter.toArray());
            // Records with no matching stored row keep an empty bsled.
            if (nowDyArr != null && nowDyArr.length > 0) {
                Arrays.stream(nowDyArr).forEach(nowDy -> {
                    DynamicObject editDy = editDyMap.get(nowDy.getLong("boid"));
                    editDy.set("bsled", nowDy.getDate("bsled"));
                });
            }
        }
        // Applies to every record, including new ones whose bsed was just copied from startdate. A
        // null result leaves bsed unchanged. An exception is logged for that record and does not
        // stop the rest.
        dyColl.stream().filter(dy -> null != dy.get("bsed"))
                .forEach(dy -> {
                    try {
                        Date bsedDate = PersonGenericUtil.getMidnight(dy.getDate("bsed"));
                        if (null != bsedDate) {
                            dy.set("bsed", bsedDate);
                        }
                    } catch (Exception ex) {
                        LOGGER.error("PersonGenericSaveRuleTimeService#bsledRuleExecute convert bsed error, exception is", ex);
                    }
                });
    }

    /**
     * Time-based saves add no custom rule here, so subclasses override this hook to add theirs.
     */
    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleTimeService#customRuleExecute {}", entityNumber);
    }

    @Override
    protected void specialExceptionRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleTimeService#specialExceptionRuleExecute {}", entityNumber);
    }

    @Override
    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleTimeService#afterRuleExecute {}", entityNumber);
    }

    @Override
    protected void afterRollbackRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleTimeService#afterRollbackRuleExecute {}", entityNumber);
    }
}
