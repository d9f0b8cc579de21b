/*
 * Checks that the development-parameter service answers a business key from hrpi_devconfig and
 * then keeps that answer. One test changes the stored row behind the service and still sees the
 * old value until the key is removed from the cache region. The other test sees an empty answer
 * for a missing row, and then the saved value right after, so a miss is not kept.
 */
package kd.hrmp.hrpi.business.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.hrpi.business.SeedRows;
import kd.hrmp.hrpi.business.domian.repository.DevParamConfigRepository;

/**
 * Development parameters read by business key from hrpi_devconfig through the cache
 * region "hrpi:DevelopParamConfig". Keys are new to each run.
 */
class DevParamConfigServiceTest {

    private static final IDevParamConfigService SERVICE = IDevParamConfigService.getInstance();

    @Test
    void readsAValueOnceAndThenFromTheCache() {
        // A unique key per run keeps rows and cache entries from earlier runs out of the way.
        String key = SeedRows.unique("dev_switch_");
        SeedRows.save("hrpi_devconfig", "businesskey", key, "businessvalue", "true");

        assertEquals("true", SERVICE.queryBusinessValueByBusinessKey(key));

        // The row is changed through the repository rather than the service, so the service's
        // cached "true" is left as it was.
        DynamicObject config = DevParamConfigRepository.loadConfigByBusinessKey(key);
        config.set("businessvalue", "false");
        DevParamConfigRepository.updateDevParamConfig(new DynamicObject[]{config});
        assertEquals("true", SERVICE.queryBusinessValueByBusinessKey(key), "the cached value");
        // Removing just this key from the region sends the next query back to the table, which now
        // holds "false".
        HRAppCache.get("hrpi:DevelopParamConfig").remove(key);
        assertEquals("false", SERVICE.queryBusinessValueByBusinessKey(key), "read again once the cache forgot it");
    }

    @Test
    void aKeyWithoutARowIsEmptyUntilOneIsSaved() {
        String key = SeedRows.unique("dev_date_");

        // A key with no row answers an empty string, not null.
        assertEquals("", SERVICE.queryBusinessValueByBusinessKey(key));

        SeedRows.save("hrpi_devconfig", "businesskey", key, "businessvalue", "2024-07-01");
        assertEquals("2024-07-01", SERVICE.queryBusinessValueByBusinessKey(key), "an empty answer is not kept");
    }
}
