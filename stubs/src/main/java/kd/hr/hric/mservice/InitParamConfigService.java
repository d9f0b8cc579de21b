/*
 * Stand-in for the platform: the hric service IInitParamConfigService (the settings of the init
 * center), answered from hric_paramconfig in the store.
 */
package kd.hr.hric.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * A setting is a row of hric_paramconfig: its number names it, its value is text read as its
 * value type says ("boolean", "integer", "decimal", else text).
 */
public class InitParamConfigService {

    private static final String PARAM = "hric_paramconfig";

    /**
     * The setting's value: success true and the value under "data"; for a setting that isn't
     * there, success false and the reason under "errorMsg".
     *
     * @param paramNumber the setting's number, e.g. "empexp"
     */
    public Map<String, Object> getParamConfig(String paramNumber) {
        Map<String, Object> response = new HashMap<>();
        DynamicObject param = new HRBaseServiceHelper(PARAM).queryOriginalOne("value,valuetype",
                new QFilter[]{new QFilter("number", "=", paramNumber)});
        if (param == null) {
            response.put("success", Boolean.FALSE);
            response.put("errorMsg", String.format("The init center has no setting %s.", paramNumber));
            return response;
        }
        response.put("success", Boolean.TRUE);
        response.put("errorMsg", "");
        response.put("data", typed(param.getString("value"), param.getString("valuetype")));
        return response;
    }

    private static Object typed(String value, String valueType) {
        if (value == null || valueType == null) {
            return value;
        }
        switch (valueType) {
            case "boolean":
                return "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim());
            case "integer":
                return Long.valueOf(value.trim());
            case "decimal":
                return new BigDecimal(value.trim());
            default:
                return value;
        }
    }
}
