/*
 * Sends a batch of charge-person parameter rows to strategies by their operatetype value: "0" add,
 * "1" remove, "2" modify, "3" discard. The constructor creates fresh strategy instances, so any
 * state they collect belongs to this context alone. validParam is a separate check for callers,
 * and setChargePerson does not call it. setChargePerson groups the rows by type, runs each group's
 * strategy once and concatenates the returned ids.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.HRPIChargePersonConstants;

public class ChargePersonServiceContext implements HRPIChargePersonConstants {
    private static final Log logger = LogFactory.getLog(ChargePersonServiceContext.class);

    private Map<String, ChargePersonService> chargePersonServiceMap;

    private List<Map<String, Object>> chargePersonParam;

    private void initServiceMap() {
        this.chargePersonServiceMap.put("0", new AddChargePersonStrategy());
        this.chargePersonServiceMap.put("1", new RemoveChargePersonStrategy());
        this.chargePersonServiceMap.put("2", new ModifyChargePersonStrategy());
        this.chargePersonServiceMap.put("3", new DiscardChargePersonStrategy());
    }

    public ChargePersonServiceContext(List<Map<String, Object>> chargePersonParam) {
        this.chargePersonServiceMap = Maps.newHashMapWithExpectedSize(16);
        this.chargePersonParam = chargePersonParam;
        initServiceMap();
    }

    /**
     * Only rows with operatetype "1" are checked. The first error message is returned, and an
     * empty string means every checked row passed.
     */
    public String validParam(){
        //分管人员校验
        String errMsg = "";
        for (Map<String, Object> param : chargePersonParam) {
            String operateType = (String)param.get("operatetype");
            if ("1".equals(operateType)){
                Object effDt = param.get("effdt");
                errMsg = effDtValid(effDt);
                if (!HRStringUtils.isEmpty(errMsg)){
                    return errMsg;
                }
            }
        }
        return errMsg;
    }

    public List<Long> setChargePerson() {
        // Rows without an operatetype are left out, and types with no registered strategy are
        // skipped silently. groupingBy builds a HashMap here, so the order in which the groups run
        // is not fixed.
        Map<String, List<Map<String, Object>>> operateTypeGroupMap = chargePersonParam.stream()
                .filter(param -> param.get("operatetype") != null)
                .collect(Collectors.groupingBy(param -> (String) param.get("operatetype")));

        List<Long> result = Lists.newArrayListWithExpectedSize(16);
        logger.info("ChargePersonServiceContext setChargePerson operateTypeGroupMap size:{}", operateTypeGroupMap.size());
        operateTypeGroupMap.forEach((operateType, param) -> {
            ChargePersonService chargePersonService = this.chargePersonServiceMap.get(operateType);
            if (chargePersonService != null) {
                logger.info("ChargePersonServiceContext chargePersonService type:{}", chargePersonService.getClass().getName());
                List<Long> ids = chargePersonService.setChargePerson(param);
                if (!CollectionUtils.isEmpty(ids)) {
                    result.addAll(ids);
                }
            }
        });

        return result;
    }

    /**
     * Rejects a missing effdt and one after today's date as normalized by
     * HRDateTimeUtils.dateFormatDate. Because the test is strictly after, an effdt equal to that
     * value passes.
     */
    private String effDtValid(Object effDt){
        if (effDt == null){
            return ResManager.loadKDString("生效日期不能为空",
                    "ChargePersonServiceContext_1", "hrmp-hrpi-business");
        }
        Date today = HRDateTimeUtils.dateFormatDate(new Date());

        if (((Date)effDt).after(today)){
            return ResManager.loadKDString("失效日期不能晚于当前日期",
                    "ChargePersonServiceContext_2", "hrmp-hrpi-business");
        }
        return "";
    }
}
