/*
 * Checks the init-center parameter service against the hric_paramconfig store. The first test
 * reads the empexp switch through the service and expects it to match the stored row's value. It
 * seeds that row only when none exists, so an existing setting is left as it is and compared as
 * found. The second test expects an empty parameter name to throw with a fixed message.
 */
package kd.hrmp.hrpi.business.domian.service.initcenterparamconfig.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * The init-center settings through initCenterParam: the employment-experience switch ("empexp")
 * as a yes/no value, and a setting asked for without a name.
 */
class InitCenterParamConfigServiceImplTest {

    @Test
    void readsTheEmploymentExperienceSwitch() {
        HRBaseServiceHelper settings = new HRBaseServiceHelper("hric_paramconfig");
        DynamicObject empExp = settings.loadDynamicObject(new QFilter("number", "=", "empexp"));
        if (empExp == null) {
            empExp = settings.generateEmptyDynamicObject();
            empExp.set("number", "empexp");
            empExp.set("value", "true");
            empExp.set("valuetype", "boolean");
            settings.saveOne(empExp);
        }

        // The expected value counts either "true" or "1" as on. Any other stored value, such as
        // "false" or "0", expects false from the service.
        assertEquals(Boolean.valueOf("true".equals(empExp.getString("value")) || "1".equals(empExp.getString("value"))),
                HRPIServiceFactory.initCenterParam.queryParamConfigOfEmpExp());
    }

    @Test
    void aSettingWithoutANameIsRefused() {
        KDException refused = assertThrows(KDException.class,
                () -> HRPIServiceFactory.initCenterParam.queryParamConfigOfInitCenter(""));
        // An empty name is refused with a KDException rather than a null or default result, and
        // the test pins the message text.
        assertEquals("param is empty", refused.getMessage());
    }
}
