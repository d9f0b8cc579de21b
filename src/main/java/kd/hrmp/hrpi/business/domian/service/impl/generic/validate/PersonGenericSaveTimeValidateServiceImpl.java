/*
 * Checks, for each record about to be saved, that its start date does not fall after its end date.
 * Failures are reported to the shared save context, keyed by entity number and record id. The save
 * flow calls the inherited dbValidate and specialValidate hooks. Here the database hook only logs,
 * and all checking happens in specialValidate, which passes each record to validateDateField. One
 * shared instance is created lazily through a holder class.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.PersonGenericUtil;

/**
 * @Description 校验开始时间和结束时间
 */
public class PersonGenericSaveTimeValidateServiceImpl extends AbstractPersonGenericSaveValidateService {
    private static final Log LOGGER =
        LogFactory.getLog(PersonGenericSaveTimeValidateServiceImpl.class);

    public static PersonGenericSaveTimeValidateServiceImpl getInstance() {
        return PersonGenericSaveTimeValidateServiceImpl.Holder.INSTANCE;
    }

    /**
     * Performs no database lookup and adds no errors; it only writes a debug line with the entity
     * number.
     */
    @Override
    protected void dbValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericSaveTimeValidateServiceImpl#dbValidate {}",entityNumber);
        return ;
    }


    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Each record gets its own message buffer, so an error on one record never leaks into
        // another record's message, and only records whose buffer ends up non-empty are reported.
        for(DynamicObject dynamicObject : dyColl){
            StringBuilder errorMsgBuilder = new StringBuilder();
            try{
                validateDateField(dynamicObject,errorMsgBuilder,ResManager.loadKDString("开始日期必须早于或等于结束日期。",
                    "PersonGenericSaveTimeValidateServiceImpl_0", "hrmp-hrpi-business"));
            }catch(Exception e ){
                // An exception from the date check is logged and its message becomes the record's
                // error text, so the loop still goes on to the remaining records.
                LOGGER.error("PersonGenericService ==> PersonGenericSaveTimeValidateServiceImpl#specialValidate error!",e);
                errorMsgBuilder.append(e.getMessage());
            }
            if(errorMsgBuilder.length()>0){
                LOGGER.info("PersonGenericService ==> PersonGenericSaveTimeValidateServiceImpl#specialValidate the entityNumber: {} has validate error.",entityNumber);
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
        return;
    }

    /**
     * Entities lacking either a startdate or an enddate property are skipped, as are records where
     * either date is null. Only when both are set and PersonGenericUtil.dateDiff(start, end) is
     * positive is the given message appended; zero or a negative result passes.
     */
    protected void validateDateField(DynamicObject dynamicObject, StringBuilder errorMsgBuilder,String errorInfo){
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        if(!(properties.containsKey("startdate") && properties.containsKey("enddate"))){
            return ;
        }
        Date startdate = dynamicObject.getDate("startdate");
        Date enddate = dynamicObject.getDate("enddate");

        if(null == startdate || null == enddate){
            return;
        }

        if(PersonGenericUtil.dateDiff(startdate,enddate)>0){
            errorMsgBuilder.append(errorInfo);
            return;
        }
    }

    /**
     * Lazy holder: the JVM creates INSTANCE once, on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class Holder {
        static final PersonGenericSaveTimeValidateServiceImpl INSTANCE = new PersonGenericSaveTimeValidateServiceImpl();
    }
}
