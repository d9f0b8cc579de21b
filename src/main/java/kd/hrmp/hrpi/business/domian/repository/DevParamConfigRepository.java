/*
 * Reads and saves developer parameter configuration rows of entity hrpi_devconfig, all through one
 * shared service helper. Rows are found by businesskey: queryConfigByBusinessKey reads only the
 * value columns, while loadConfigByBusinessKey loads a full object that can be changed and passed
 * back to updateDevParamConfig. Every access method is static; getInstance returns an instance
 * with no state of its own.
 */
package kd.hrmp.hrpi.business.domian.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DevParamConfigRepository{
    private static final HRBaseServiceHelper DEV_PARAM_CONFIG = new HRBaseServiceHelper("hrpi_devconfig");
    private static final DevParamConfigRepository DEV_PARAM_CONFIG_REPOSITORY = new DevParamConfigRepository();

    public static DevParamConfigRepository getInstance() {
        return DEV_PARAM_CONFIG_REPOSITORY;
    }

    public static DynamicObject queryConfigByBusinessKey(String businessKey) {
        return DEV_PARAM_CONFIG.queryOriginalOne("businessvalue,largebusinessvalue_tag", new QFilter[]{new QFilter("businesskey", "=", businessKey)});
    }

    public static DynamicObject[] listDevParamConfig(String selectFields, QFilter qFilter) {
        return DEV_PARAM_CONFIG.query(selectFields, qFilter.toArray());
    }

    public static DynamicObject loadConfigByBusinessKey(String businessKey) {
        return DEV_PARAM_CONFIG.loadDynamicObject(new QFilter("businesskey", "=", businessKey));
    }

    public static void updateDevParamConfig(DynamicObject[] dynamicObjects) {
        DEV_PARAM_CONFIG.save(dynamicObjects);
    }


}
