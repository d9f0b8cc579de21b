package kd.hrmp.hrpi.business.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The organisation of persons created from other assignment systems is the development setting
 * staff_adminorg, read by given SQL; without the setting it is empty.
 */
class StaffAdminorgConfigUtilTest {

    @Test
    void theOrganisationIsTheSettingOrEmpty() {
        HRBaseServiceHelper devConfig = new HRBaseServiceHelper("hpfs_devconfig");
        assertEquals("", StaffAdminorgConfigUtil.getStaffAdminorg());
        DynamicObject setting = EntityMetadataCache.getDataEntityType("hpfs_devconfig").createInstance();
        setting.set("id", 7_189_200_000_001L);
        setting.set("businesskey", "staff_adminorg");
        setting.set("businessvalue", "3000000000002");
        devConfig.saveOne(setting);
        try {
            assertEquals("3000000000002", StaffAdminorgConfigUtil.getStaffAdminorg());
        } finally {
            devConfig.deleteByFilter(new QFilter("id", "=", 7_189_200_000_001L).toArray());
        }
    }
}
