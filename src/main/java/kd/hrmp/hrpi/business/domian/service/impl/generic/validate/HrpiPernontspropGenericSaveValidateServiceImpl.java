/*
 * Validates personal-information records by comparing four optional date fields with the current
 * time, on top of PersonGenericSaveNonTimeValidateServiceImpl. A logging-only dbValidate switches
 * off database validation for this entity. specialValidate runs validateDateField on each record
 * with its own builder and reports the gathered messages to the context under the entity number
 * and record id.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.PersonGenericUtil;

/**
 * @Description 个人信息
 * @ClassName HrpiPernontspropGenericSaveValidateServiceImpl
 */
public class HrpiPernontspropGenericSaveValidateServiceImpl extends PersonGenericSaveNonTimeValidateServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(HrpiPernontspropGenericSaveValidateServiceImpl.class);

    public static HrpiPernontspropGenericSaveValidateServiceImpl getInstance() {
        return HrpiPernontspropGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiPernontspropGenericSaveValidateServiceImpl INSTANCE = new HrpiPernontspropGenericSaveValidateServiceImpl();
    }

    /**
     * Overrides without calling super, so the parent's database validation never runs for this
     * entity; only a debug line is written.
     */
    @Override
    protected void dbValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> HrpiPernontspropGenericSaveValidateServiceImpl#dbValidate {}", entityNumber);
    }

    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Every record is checked even after an earlier one fails, because exceptions are caught
        // inside the loop.
        for (DynamicObject dynamicObject : dyColl) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            try {
                validateDateField(dynamicObject, errorMsgBuilder);
            } catch (Exception e) {
                LOGGER.error("PersonGenericService ==> HrpiPernontspropGenericSaveValidateServiceImpl#specialValidate error!", e);
                errorMsgBuilder.append(e.getMessage());
            }
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiPernontspropGenericSaveValidateServiceImpl#specialValidate " +
                        "the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
    }

    private void validateDateField(DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        // The current time is read once, so all four checks compare against the same instant.
        Date currentday = new Date();
        // Each field is optional and a null date is skipped. Failures accumulate, so one record
        // can collect up to four messages.
        Date birthday = dynamicObject.getDate("birthday");
        // The three birthday checks reject a record when dateDiff(date, now) is zero or positive,
        // so a zero result fails here.
        if (null != birthday
                && PersonGenericUtil.dateDiff(birthday, currentday) >= 0) {
            errorMsgBuilder.append(ResManager.loadKDString("出生日期应早于当前日期。",
                    "HrpiPernontspropGenericSaveValidateServiceImpl_0", "hrmp-hrpi-business"));
        }

        Date lunarcalendarbirthday = dynamicObject.getDate("lunarcalendarbirthday");
        if (null != lunarcalendarbirthday
                && PersonGenericUtil.dateDiff(lunarcalendarbirthday, currentday) >= 0) {
            errorMsgBuilder.append(ResManager.loadKDString("农历生日应早于当前日期。",
                    "HrpiPernontspropGenericSaveValidateServiceImpl_1", "hrmp-hrpi-business"));
        }

        Date julianbirthday = dynamicObject.getDate("julianbirthday");
        if (null != julianbirthday
                && PersonGenericUtil.dateDiff(julianbirthday, currentday) >= 0) {
            errorMsgBuilder.append(ResManager.loadKDString("公历生日应早于当前日期。",
                    "HrpiPernontspropGenericSaveValidateServiceImpl_2", "hrmp-hrpi-business"));
        }

        // Unlike the birthday checks, this one uses a strict > 0, so a dateDiff of zero passes,
        // consistent with the message allowing the start date to equal today.
        Date beginservicedate = dynamicObject.getDate("beginservicedate");
        if (null != beginservicedate
                && PersonGenericUtil.dateDiff(beginservicedate, currentday) > 0) {
            errorMsgBuilder.append(ResManager.loadKDString("“参加工作日期”必须早于或等于当前日期。",
                    "HrpiPernontspropGenericSaveValidateServiceImpl_3", "hrmp-hrpi-business"));
        }
    }
}
