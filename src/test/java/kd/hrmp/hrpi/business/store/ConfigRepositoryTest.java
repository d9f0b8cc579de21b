/*
 * Each test saves its own configuration rows through StoreRows and reads them back through the
 * configuration repositories or PersonModelConfigUtil. The checks cover how these lookups treat
 * absent keys, letter case, inactive entries and linked base data. Most rows get keys from
 * StoreRows.unique, so assertions can expect an exact match. The person-model test is different:
 * it writes fixed business keys into hpfs_devconfig and removes them in a finally block, so no
 * switch is left behind for later tests.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.repository.DevParamConfigRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIAttachReviseConRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPICallInfResultRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPINumberReuseInfRepository;
import kd.hrmp.hrpi.business.tools.PersonModelConfigUtil;

/**
 * The repositories of the module's settings: development parameters (through the ORM and through
 * given SQL), attachment revision configuration, and the number reuse interfaces with their call
 * results.
 */
class ConfigRepositoryTest {

    @Test
    void developmentParametersAreReadAndUpdatedByKey() {
        // The key comes from StoreRows.unique, so the business-key filters below should match only
        // this test's row.
        String key = StoreRows.unique("key");
        StoreRows.save("hrpi_devconfig", "businesskey", key, "businessvalue", "2024-01-01");
        assertEquals("2024-01-01", DevParamConfigRepository.queryConfigByBusinessKey(key).getString("businessvalue"));
        // The row is loaded afresh for the update instead of reusing the queried object.
        // listDevParamConfig then reads the value back by filter, so the check sees what was
        // stored rather than the object changed in memory.
        DynamicObject config = DevParamConfigRepository.loadConfigByBusinessKey(key);
        config.set("businessvalue", "2025-01-01");
        DevParamConfigRepository.updateDevParamConfig(new DynamicObject[]{config});
        assertEquals("2025-01-01", DevParamConfigRepository.listDevParamConfig("businessvalue",
                new QFilter("businesskey", "=", key))[0].getString("businessvalue"));
        // A key with no row yields null from queryConfigByBusinessKey, not an empty object.
        assertEquals(null, DevParamConfigRepository.queryConfigByBusinessKey(key + "-none"));
    }

    @Test
    void personModelSwitchesAreReadByGivenSql() {
        // This helper is used only to re-save the changed switch and to delete both rows at the
        // end.
        HRBaseServiceHelper devConfig = new HRBaseServiceHelper("hpfs_devconfig");
        // These business keys are fixed, not unique, so the finally block must delete both rows or
        // other tests would read these switches.
        DynamicObject modelSwitch = StoreRows.save("hpfs_devconfig", "businesskey", "person_model_switch",
                "businessvalue", "true");
        DynamicObject oldUser = StoreRows.save("hpfs_devconfig", "businesskey", "hpfs_use_old_bos_user",
                "businessvalue", "TRUE");
        try {
            assertTrue(PersonModelConfigUtil.configOn());
            // The old-user switch is stored as upper-case text yet reads as on, so that check
            // ignores case.
            assertTrue(PersonModelConfigUtil.useOldBosUserConfigOn(), "read whatever its case");
            // Rewriting the model switch to upper case makes configOn return false, so that check
            // matches only the lower-case text.
            modelSwitch.set("businessvalue", "TRUE");
            devConfig.saveOne(modelSwitch);
            assertFalse(PersonModelConfigUtil.configOn(), "only the lower-case text");
        } finally {
            // Both rows are removed by id whether or not an assertion failed.
            devConfig.deleteByFilter(new QFilter("id", "in", Arrays.asList(modelSwitch.getLong("id"),
                    oldUser.getLong("id"))).toArray());
        }
    }

    @Test
    void attachmentRevisionConfigOfAnEntity() {
        // The unique entity name keeps getEntityMetaIdOfEntityName from finding metadata rows left
        // by other tests.
        String entity = StoreRows.unique("hrpi_attach");
        // Two metadata rows share the number, one enabled and one disabled. The lookup must return
        // the enabled one, whose id is kept in meta.
        long meta = StoreRows.save("bos_entitymeta", "number", entity, "enabled", Boolean.TRUE).getLong("id");
        StoreRows.save("bos_entitymeta", "number", entity, "enabled", Boolean.FALSE);
        // The revision config is built unsaved, gets its entries from addField, and is saved once
        // below.
        DynamicObject config = StoreRows.row("hrpi_attachrevisecon", "entitymeta", meta);
        addField(config, "phone", "text", 1L, "1");
        addField(config, "email", "text", 1L, "1");
        addField(config, "birthday", "date", 2L, "1");
        // This entry has datastatus "0". getReviseConfigByEntityMetaId drops it, while
        // getAllFieldsByEntityName and getFieldsByEntityNameAndType still return it.
        addField(config, "oldfield", "date", 2L, "0");
        HRPIAttachReviseConRepository.getAttachReviseConHelper().saveOne(config);

        DynamicObject metaRow = HRPIAttachReviseConRepository.getEntityMetaIdOfEntityName(entity);
        assertEquals(meta, metaRow.getLong("id"));
        // Fields are grouped by their fieldtype text and keep entry order, so "text" maps to phone
        // then email.
        Map<String, List<String>> byType = HRPIAttachReviseConRepository.getReviseConfigByEntityMetaId(metaRow.getString("id"));
        assertEquals(Arrays.asList("phone", "email"), byType.get("text"));
        assertEquals(Collections.singletonList("birthday"), byType.get("date"), "only fields in effect");
        // An id with no config gives an empty map rather than null.
        assertTrue(HRPIAttachReviseConRepository.getReviseConfigByEntityMetaId("0").isEmpty());
        assertEquals(Arrays.asList("phone", "email", "birthday", "oldfield"),
                HRPIAttachReviseConRepository.getAllFieldsByEntityName(entity));
        // The filter is on newfieldtype, not on datastatus: type 2 yields birthday and the
        // out-of-effect oldfield.
        assertEquals(Arrays.asList("birthday", "oldfield"), HRPIAttachReviseConRepository.getFieldsByEntityNameAndType(
                entity, Collections.singletonList(2L)));
        assertEquals("bos_entitymeta", HRPIAttachReviseConRepository.getBosEntityMetaHelper().getEntityName());
    }

    /**
     * Appends one entry to the config's entryentity collection; nothing is stored until the config
     * itself is saved.
     */
    private static void addField(DynamicObject config, String tag, String type, long newType, String status) {
        DynamicObject field = config.getDynamicObjectCollection("entryentity").addNew();
        field.set("fieldtag", tag);
        field.set("fieldtype", type);
        field.set("newfieldtype", newType);
        field.set("datastatus", status);
    }

    @Test
    void numberReuseInterfacesAndTheirCallResults() {
        HRPINumberReuseInfRepository interfaces = HRPINumberReuseInfRepository.getInstance();
        // The method name is unique, so this interface row can be told apart from others in the
        // table.
        DynamicObject reuse = StoreRows.save("hrpi_numberreuseinf", "cloudid", "hr", "appid", "htm",
                "servicename", "IReuseService", "methodname", StoreRows.unique("reuse"));
        // listAllInfInfo returns every interface row, so the check is membership, not equality.
        assertTrue(StoreRows.ids(interfaces.listAllInfInfo()).contains(reuse.getLong("id")));
        assertEquals("IReuseService", interfaces.listInfInfoById(Collections.singletonList(reuse.getLong("id")))[0]
                .getString("servicename"));
        // inflist links the result to the interface row saved above by its id.
        DynamicObject result = StoreRows.save("hrpi_callinfresult", "operationresult", "0", "retrycount", 2,
                "latestoperatetime", TestData.date("2024-01-01"), "inflist", Collections.singletonList(reuse.getLong("id")));
        DynamicObject loaded = HRPICallInfResultRepository.getInstance().loadById(result.getLong("id"));
        assertEquals(2, loaded.getInt("retrycount"));
        // Each inflist entry holds the linked interface id under fbasedataid_id.
        assertEquals(reuse.getLong("id"), loaded.getDynamicObjectCollection("inflist").get(0).getLong("fbasedataid_id"));
    }
}
