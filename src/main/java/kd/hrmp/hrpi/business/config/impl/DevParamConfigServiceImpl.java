/*
 * Looks up developer parameter values by business key through a lazily created singleton. It reads
 * first from the app cache named hrpi:DevelopParamConfig. On a miss it falls back to the
 * repository, then serializes the loaded record to Base64 and stores it under the same key.
 */
package kd.hrmp.hrpi.business.config.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hrmp.hrpi.business.config.IDevParamConfigService;
import kd.hrmp.hrpi.business.domian.repository.DevParamConfigRepository;

import org.apache.commons.lang3.StringUtils;

public class DevParamConfigServiceImpl implements IDevParamConfigService {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance, so
     * threads that skip the synchronized block do not see a partly constructed object.
     */
    private static volatile DevParamConfigServiceImpl INSTANCE;

    private DevParamConfigServiceImpl() {
    }

    public static DevParamConfigServiceImpl getInstance() {
        if (null == INSTANCE) {
            synchronized (DevParamConfigServiceImpl.class) {
                if (null == INSTANCE) {
                    INSTANCE = new DevParamConfigServiceImpl();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public String queryBusinessValueByBusinessKey(String businessKey) {
        return getDevParamConfigByBusinessKey(businessKey,"businessvalue");
    }

    /**
    *@Description 根据配置业务键，配置项获取对应值
    *@Param [configType] 配置业务键
    *@Param [queryValue] 配置项
    *@return java.lang.String 对应值
    */
    private String getDevParamConfigByBusinessKey(String configType,String queryValue) {
        IHRAppCache ihrAppCache = HRAppCache.get("hrpi:DevelopParamConfig");
        String cache = (String) ihrAppCache.get(configType, String.class);
        // A blank cache entry, or one that deserializes to null, is treated as a miss and reloaded
        // from the repository.
        if (StringUtils.isNotBlank(cache)) {
            DynamicObject cacheObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(cache);
            if (cacheObject != null) {
                return cacheObject.getString(queryValue);
            }
        }
        DynamicObject configObject = DevParamConfigRepository.queryConfigByBusinessKey(configType);
        ihrAppCache.put(configType, SerializationUtils.serializeToBase64(configObject));
        // A key with no stored config returns an empty string rather than null.
        return configObject == null ? "" : configObject.getString(queryValue);
    }


}
