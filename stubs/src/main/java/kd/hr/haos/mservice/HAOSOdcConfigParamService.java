/*
 * Stand-in for the platform: the haos service IHAOSOdcConfigParamService (the settings of the
 * organisation development centre), answered from haos_odcconfigparam in the store.
 */
package kd.hr.haos.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * A setting is a row of haos_odcconfigparam: its number names it, its value is text.
 */
public class HAOSOdcConfigParamService {

    /**
     * The value of the setting, or null when it isn't set.
     *
     * @param paramNumber the setting's number, e.g. "outerdeptchargeperson"
     */
    public String queryParamValueOfOdcConfigParam(String paramNumber) {
        DynamicObject param = new HRBaseServiceHelper("haos_odcconfigparam")
                .queryOriginalOne("value", new QFilter[]{new QFilter("number", "=", paramNumber)});
        return param == null ? null : param.getString("value");
    }
}
