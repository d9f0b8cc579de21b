/*
 * Validates position-assignment records in two stages on top of
 * PersonGenericSaveTimeValidateServiceImpl. customValidate adds per-record required-field rules
 * driven by apositiontype. specialValidate first runs the parent's checks, then has
 * HrpiEmpposorgrelGenericUtil fill a shared map and two parameter lists from every record. Only
 * after that loop are the lists sent in one batch each to HRPositionServiceImpl. Failed results
 * are matched back to records by map key and written to the context.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.impl.HRPositionServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.util.HrpiEmpposorgrelGenericUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 任职经历
 * @ClassName HrpiEmpposorgrelGenericSaveValidateServiceImpl
 */
public class HrpiEmpposorgrelGenericSaveValidateServiceImpl extends PersonGenericSaveTimeValidateServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(HrpiEmpposorgrelGenericSaveValidateServiceImpl.class);

    public static HrpiEmpposorgrelGenericSaveValidateServiceImpl getInstance() {
        return HrpiEmpposorgrelGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiEmpposorgrelGenericSaveValidateServiceImpl INSTANCE = new HrpiEmpposorgrelGenericSaveValidateServiceImpl();
    }

    /**
     * Keeps the parent's custom checks and appends the apositiontype rules to the same builder, so
     * their messages follow the parent's.
     */
    @Override
    protected void customValidate(String entityNumber, DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        super.customValidate(entityNumber, dynamicObject, errorMsgBuilder);
        doApositiontypeCustomValidate(entityNumber, dynamicObject, errorMsgBuilder);
    }

    /**
     * Property metadata is fetched so each required-field message can be built from the missing
     * field's own definition.
     */
    private void doApositiontypeCustomValidate(String entityNumber, DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        String apositiontype = dynamicObject.getString("apositiontype");
        // An empty apositiontype is itself a required-field error. The method returns at once
        // because the stdposition and job rules depend on its value.
        if (HRStringUtils.isEmpty(apositiontype)) {
            errorMsgBuilder.append(buildIsMustErrorMessage((IDataEntityProperty) properties.get("apositiontype")));
            return;
        }

        // Value "0" needs a stdposition and value "2" needs a job, and a getBasicDataValue result
        // of 0L counts as not filled. Any other non-empty value adds no rule, so "1" passes with
        // both fields empty.
        if (HRStringUtils.equals("0", apositiontype) &&
                HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "stdposition") == 0L) {
            errorMsgBuilder.append(buildIsMustErrorMessage((IDataEntityProperty) properties.get("stdposition")));
        }

        if (HRStringUtils.equals("2", apositiontype) &&
                HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "job") == 0L) {
            errorMsgBuilder.append(buildIsMustErrorMessage((IDataEntityProperty) properties.get("job")));
        }
    }

    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // The parent's checks run first and report their own errors; this override only adds the
        // position step.
        super.specialValidate(entityNumber, dyColl, personGenericContext);
        // These three collections are shared across the loop and pre-sized to the batch. They
        // carry each record's position parameters from doPositionParam to executePositionValidate.
        List<Map<String, Object>> addDarkPosParam = Lists.newArrayListWithExpectedSize(dyColl.size());
        List<Map<String, Object>> addDarkPosByJobParam = Lists.newArrayListWithExpectedSize(dyColl.size());
        Map<String, DynamicObject> addDarkPosMap = Maps.newHashMapWithExpectedSize(dyColl.size());
        for (DynamicObject dynamicObject : dyColl) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            try {
                doPositionSpecialValidate(dynamicObject, addDarkPosMap, addDarkPosParam, addDarkPosByJobParam);
            } catch (Exception e) {
                // A record whose position parameters cannot be built gets the exception text as
                // its error, and the loop moves on to the next record.
                LOGGER.error("PersonGenericService ==> HrpiEmpposorgrelGenericSaveValidateServiceImpl#specialValidate error!", e);
                errorMsgBuilder.append(e.getMessage());
            }
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiEmpposorgrelGenericSaveValidateServiceImpl#specialValidate " +
                        "the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
        // Runs after the loop, so the position service is called once per list for the whole batch
        // rather than once per record.
        executePositionValidate(entityNumber, addDarkPosMap, addDarkPosParam, addDarkPosByJobParam, personGenericContext);
    }

    private void doPositionSpecialValidate(DynamicObject dynamicObject,
                                           Map<String, DynamicObject> addDarkPosMap,
                                           List<Map<String, Object>> addDarkPosParam,
                                           List<Map<String, Object>> addDarkPosByJobParam) {
        HrpiEmpposorgrelGenericUtil.doPositionParam(dynamicObject, addDarkPosMap, addDarkPosParam, addDarkPosByJobParam);
    }

    private void executePositionValidate(String entityNumber, Map<String, DynamicObject> addDarkPosMap,
                                         List<Map<String, Object>> addDarkPosParam,
                                         List<Map<String, Object>> addDarkPosByJobParam,
                                         IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

        // Results from both calls are looked up with the same keys used in addDarkPosMap, which is
        // how each failure is traced back to its record.
        Map<String, Map<String, Object>> darkPosMap = HRPositionServiceImpl.getInstance().validateDarkPosByStdPos(addDarkPosParam);
        Map<String, Map<String, Object>> darkPosByJobMap = HRPositionServiceImpl.getInstance().validateDarkPosByJob(addDarkPosByJobParam);
        // Only records in addDarkPosMap can receive errors here, and a key with no result in
        // either map passes. When both checks fail, their messages are joined in one entry, with
        // the standard-position result first.
        for (Map.Entry<String, DynamicObject> addDarkPosEntry : addDarkPosMap.entrySet()) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            String key = addDarkPosEntry.getKey();
            DynamicObject dynamicObject = addDarkPosEntry.getValue();
            Map<String, Object> darkPosResult = darkPosMap.get(key);
            if (darkPosResult != null &&
                    !MapUtils.getBoolean(darkPosResult, "isSuccess")) {
                errorMsgBuilder.append(MapUtils.getString(darkPosResult, "errorMsg"));
            }
            Map<String, Object> darkPosByJobResult = darkPosByJobMap.get(key);
            if (darkPosByJobResult != null &&
                    !MapUtils.getBoolean(darkPosByJobResult, "isSuccess")) {
                errorMsgBuilder.append(MapUtils.getString(darkPosByJobResult, "errorMsg"));
            }

            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiEmpposorgrelGenericSaveValidateServiceImpl#executePositionValidate " +
                        "the entityNumber: {} has validate error.", entityNumber);
                // Errors here are keyed by the field the context names through getErrorKey, not by
                // id as in the loop in specialValidate.
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.get(personGenericContext.getErrorKey(entityNumber)), errorMsgBuilder.toString());
            }
        }
    }
}
