/*
 * Fills default values into bank card records at save initialization. initRuleExecute walks every
 * record in the collection, and initBankCard sets "enable" to "1" and "status" to "C" only where
 * that field is empty, so values already filled in are kept. Callers share one instance, obtained
 * through getInstance.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * @Description 银行卡信息对象泛型体自定义保存规则
 **/
public class HrpiPerBankCardGenericSaveRuleServiceImpl extends PersonGenericSaveRuleNonTimeService{

    private static final Log LOGGER = LogFactory.getLog(HrpiPerBankCardGenericSaveRuleServiceImpl.class);


    public static HrpiPerBankCardGenericSaveRuleServiceImpl getInstance() {
        return HrpiPerBankCardGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }



    /**
     * The nested holder class is loaded only on the first getInstance call, so the JVM builds the
     * single instance lazily and exactly once, without explicit locking.
     */
    private static class Holder {
        static final HrpiPerBankCardGenericSaveRuleServiceImpl INSTANCE = new HrpiPerBankCardGenericSaveRuleServiceImpl();
    }

    /**
     * 初始化拦截处理
     * @param entityNumber  实体编码
     * @param dyColl        银行卡对象数据
     * @param personGenericContext
     */
    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl,IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.info("PersonGenericService ==> HrpiPerBankCardGenericSaveRuleServiceImpl#initRuleExecute {}", entityNumber);
        for (DynamicObject dynamicObject : dyColl) {
            initBankCard(dynamicObject);
           }
    }

    private void initBankCard(DynamicObject dynamicObject) {
        String enable = dynamicObject.getString("enable");
        String status = dynamicObject.getString("status");
        // Only an empty value is replaced; an existing value such as "0" stays as given, and each
        // field is checked on its own.
        if (HRStringUtils.isEmpty(enable)) {
            dynamicObject.set("enable", "1");
        }
        if (HRStringUtils.isEmpty(status)) {
            dynamicObject.set("status", "C");
        }
    }

}
