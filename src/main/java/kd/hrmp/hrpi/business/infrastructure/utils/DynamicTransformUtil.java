/*
 * Turns platform DynamicObject rows into plain maps, and builds comma-separated property lists for
 * queries from entity metadata. The public single-object and list converters all end in
 * getPropMap. It walks an object's property collection, skips names in the ignore set and hands
 * each property to one of two HRPIConsumer strategies. transferName stores localized text or a
 * base-data name under the property name, while transferNameAndNumber splits base data into _name
 * and _number keys. getIgnoreSet merges caller exclusions with the fixed system list, and the
 * remaining helpers go the other way, writing map values or another object's same-named fields
 * into DynamicObjects.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.function.HRPIConsumer;

/**
 * HR基础平台-动态实体转换
 *
 * <p>
 * 说明:用于将动态实体对象、动态实体对象集合转换为Map,List<Map>
 * </p>
 *
 */
public class DynamicTransformUtil {
    /**
     * log
     */
    private static final Log LOGGER = LogFactory.getLog(DynamicTransformUtil.class);

    /**
     * 动态实体查询参数的缓存
     */
    private static final Map<String, String> entitySelectPropMap = new ConcurrentHashMap<>(16);

    /**
     * 系统默认忽略的属性列表
     */
    private static final List<String> ignoreSysList = Arrays.asList("multilanguagetext", "creator", "createtime", "modifier", "modifiertime", "modifytime", "vid", "sourcevid",
            "firstbsed", "changebsed", "ismodify", "brfd", "changedescription", "hisversion", "initstatus", "initbatch", "initdatasource");

    /**
     * 属性转换方法
     */
    private static final HRPIConsumer<Map<String, Object>, DynamicObject, IDataEntityProperty> transferName = (resultMap, dy, property) -> {
        // ILocaleString values are reduced to the text for the current locale. Base-data values
        // (nested DynamicObjects) are reduced by getBaseDataValue to their name, or to their id
        // when the type has no name property. Anything else is stored as it is, nulls included.
        Object propObj = dy.get(property);
        Object mapValue = propObj instanceof ILocaleString ? ((ILocaleString) propObj).getLocaleValue() : propObj;
        resultMap.put(property.getName(), propObj instanceof DynamicObject ? getBaseDataValue((DynamicObject) propObj) : mapValue);
    };

    /**
     * 名称与编码转换方法,为空的属性不转换
     */
    private static final HRPIConsumer<Map<String, Object>, DynamicObject, IDataEntityProperty> transferNameAndNumber = (resultMap, dy, property) -> {
        // Null values add no key at all, so a row whose properties are all null ends up as an
        // empty map, which dynamicListToMap then drops.
        Object propObj = dy.get(property);
        Object mapValue = propObj instanceof ILocaleString ? ((ILocaleString) propObj).getLocaleValue() : propObj;
        if (Objects.isNull(propObj)) {
            return;
        }
        // A base-data property is split into two keys built from the property name. For example,
        // property org gives org_name (from getBaseDataValue) and org_number (the field named by
        // the BasedataProp's number property); the plain org key is not written.
        if (propObj instanceof DynamicObject) {
            resultMap.put(String.join("_", property.getName(), "name"), getBaseDataValue((DynamicObject) propObj));
            resultMap.put(String.join("_", property.getName(), "number"), getBaseDataNumber((DynamicObject) propObj, property));
        } else {
            resultMap.put(property.getName(), mapValue);
        }
    };

    /**
     * 获取动态实体对象的查询参数字符串
     *
     * @param entityName entityName
     * @return DynamicPropString-entityName
     */
    public static String getDynamicPropString(String entityName) {
        return getDynamicPropString(entityName, null);
    }

    /**
     * 获取动态实体对象的查询参数字符串
     *
     * @param entityName entityName
     * @param ignoreKey  ignoreKey
     * @return DynamicPropString-entityName
     */
    public static String getDynamicPropString(String entityName, Set<String> ignoreKey) {
        // The ignore set is built before the cache lookup, and a cached string for the entity is
        // returned as it is, whatever ignoreKey holds.
        Set<String> ignore = getIgnoreSet(ignoreKey);
        // 判断是否已查询
        String propString = entitySelectPropMap.get(entityName);
        if (!HRStringUtils.isEmpty(propString)) {
            return propString;
        }
        // 未命中缓存，则查询实体对象的参数
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            // 实体不存在时查询参数为id
            if (null != dataEntityType) {
                // 获取实体的属性集合并存入对象中
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                List<String> propList = new ArrayList<>(properties.size());
                for (IDataEntityProperty property : dataEntityType.getProperties()) {
                    // A property is kept only when it is not in the ignore set, its name does not
                    // end in _id, it is not multilanguagetext and its alias is non-empty. For
                    // example, org, org_id and creator (all with aliases) give just org: org_id
                    // ends in _id and creator is in the system list.
                    if (checkFields(property.getName(), ignore) && (!HRStringUtils.isEmpty(property.getAlias()))) {
                        propList.add(property.getName());
                    }
                }
                propString = String.join(",", propList);
            }
        } catch (Exception ex) {
            LOGGER.error("getDynamicPropString entitName:{} error:{}", entityName, ex);
            // Any metadata failure is logged with the entity name and rethrown as a KDBizException
            // with the localized message, so callers see one exception type.
            throw new KDBizException(ResManager.loadKDString("获取属性失败。", "DynamicTransformUtil_1", "hrmp-hrpi-business"));
        }
        // A missing entity leaves propString null, and the query then selects only id. An entity
        // whose properties are all filtered out yields an empty string instead.
        return propString == null ? "id" : propString;
    }

    /**
     * 动态实体对象转换为map结构
     *
     * @param dy dy
     * @return map
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject dy) {
        return dynamicObjectToMap(dy, null);
    }

    /**
     * 动态实体对象转换为map结构
     *
     * @param dy dy
     * @return map
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject dy, Set<String> ignoreKey) {
        return getPropMap(dy, ignoreKey);
    }

    /**
     * 多个动态实体对象转为Map
     *
     * @param dynamicObjects 动态实体对象集合
     * @return Map<属性名, 属性值>
     */
    public static Map<String, Object> dynamicObjectsToMap(List<DynamicObject> dynamicObjects) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            dynamicObjects.forEach(dynamicObject -> {
                DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                properties.forEach(property -> {
                    // Properties are merged across objects by name. The first object that has a
                    // name sets its value, and later objects never overwrite it, even when that
                    // first value was null, because containsKey is true for a null entry. For
                    // example, A{name=x} then B{name=y, age=3} gives {name=x, age=3}.
                    if (!resultMap.containsKey(property.getName())) {
                        Object propObj = dynamicObject.get(property);
                        Object mapValue = propObj instanceof ILocaleString ? ((ILocaleString) propObj).getLocaleValue() : propObj;
                        resultMap.put(property.getName(), propObj instanceof DynamicObject ? getBaseDataValue((DynamicObject) propObj) : mapValue);
                    }
                });
            });
            return resultMap;
        } catch (Exception ex) {
            LOGGER.error("transform dynamicObjectsToMap", ex);
            throw new KDBizException(ResManager.loadKDString("返回结果失败。", "DynamicTransformUtil_2", "hrmp-hrpi-business"));
        }
    }

    /**
     * 动态实体对象集合转换为map结构集合
     *
     * @param dyList dyList
     * @return map结构集合
     */
    public static List<Map<String, Object>> dynamicListToMap(List<DynamicObject> dyList) {
        // The public list overloads differ only in arguments. ignoreKey adds to the system
        // exclusions, isIgnore chooses whether exclusions apply at all, and the consumer decides
        // how each value is written.
        return dynamicListToMap(dyList, null, true, transferName);
    }

    /**
     * 处理基础资料
     * NOTE: 使用此函数需小心，baseData用name,number来标识，无法指定字段
     *
     * @param dyList    dyList
     * @param ignoreKey ignorekey
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> dynamicBaseDataToMap(List<DynamicObject> dyList, Set<String> ignoreKey) {
        return dynamicListToMap(dyList, ignoreKey, true, transferNameAndNumber);
    }

    /**
     * 动态实体对象集合转换为map结构集合
     *
     * @param dyList    dyList
     * @param ignoreKey ignoreKey
     * @return map结构集合
     */
    public static List<Map<String, Object>> dynamicListToMap(List<DynamicObject> dyList, Set<String> ignoreKey) {
        return dynamicListToMap(dyList, ignoreKey, true, transferName);
    }

    /**
     * Passes isIgnore=false, so getPropMap writes every property, including the system ones and
     * those ending in _id.
     */
    public static List<Map<String, Object>> dynamicAllPropListToMap(List<DynamicObject> dyList) {
        return dynamicListToMap(dyList, null, false, transferName);
    }


    /**
     * 把BO中的dynamicObject转换为map的List
     *
     * @param dyList      dyList
     * @param ignoreKey   ignorekey
     * @param isIgnore    是否跳过忽略的属性
     * @param mapFunction mapFunction
     * @return List<Map < String, Object>>
     */
    private static List<Map<String, Object>> dynamicListToMap(List<DynamicObject> dyList, Set<String> ignoreKey, boolean isIgnore,
                                                              HRPIConsumer<Map<String, Object>, DynamicObject, IDataEntityProperty> mapFunction) {
        // Null or empty input returns an immutable empty list, so callers must not add to it.
        if (null == dyList || dyList.size() == 0) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> resultList = new ArrayList<>(dyList.size());
        try {
            dyList.forEach(dynamicObject -> {
                Map<String, Object> dyMap = getPropMap(dynamicObject, ignoreKey, isIgnore, mapFunction);
                // Maps with no entries are left out, so the result can be shorter than dyList, and
                // positions need not line up with the input.
                if (!dyMap.isEmpty()) {
                    resultList.add(dyMap);
                }
            });
            return resultList;
        } catch (Exception ex) {
            LOGGER.error("transform dynamicListToMap", ex);
            throw new KDBizException(ResManager.loadKDString("转换失败!", "DynamicTransformUtil_3", "hrmp-hrpi-business"));
        }
    }

    public static List<Map<String, Object>> dynamicListToDyMap(List<DynamicObject> dyList) {
        if (null == dyList || dyList.size() == 0) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> resultList = new ArrayList<>(dyList.size());
        try {
            // The property collection is taken once from the first object and reused for every
            // element, so all objects in the list must share that entity type.
            IDataEntityType dataEntityType = dyList.get(0).getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            dyList.forEach(dynamicObject -> {
                Map<String, Object> resultMap;
                try {
                    resultMap = new HashMap<>(properties.size());
                    for (IDataEntityProperty property : properties) {
                        Object propObj = dynamicObject.get(property);
                        // Unlike transferName, this stores nested base-data objects as the
                        // DynamicObject itself. Only locale strings are flattened, and no ignore
                        // list is applied.
                        Object mapValue = propObj instanceof ILocaleString ? ((ILocaleString) propObj).getLocaleValue() : propObj;
                        resultMap.put(property.getName(), mapValue);
                    }
                } catch (Exception ex) {
                    LOGGER.error("getPropMap property", ex);
                    // The outer catch also catches this KDBizException and replaces it, so callers
                    // see the DynamicTransformUtil_3 message rather than DynamicTransformUtil_4.
                    throw new KDBizException(ResManager.loadKDString("获取属性失败。", "DynamicTransformUtil_4", "hrmp-hrpi-business"));
                }
                resultList.add(resultMap);
            });
            return resultList;
        } catch (Exception ex) {
            LOGGER.error("transform dynamicListToDyMap", ex);
            throw new KDBizException(ResManager.loadKDString("转换失败!", "DynamicTransformUtil_3", "hrmp-hrpi-business"));
        }
    }

    private static Object getBaseDataValue(DynamicObject baseDataDy) {
        // The check is made on the type's property collection rather than on the value. A type
        // without a name property yields the id. With a name property, multilingual names give the
        // locale text and other names the raw value.
        return baseDataDy.getDataEntityType().getProperties().get("name") == null
                ? baseDataDy.get("id") : baseDataDy.get("name") instanceof ILocaleString
                ? baseDataDy.getLocaleString("name").getLocaleValue() : baseDataDy.get("name");
    }

    private static Object getBaseDataNumber(DynamicObject baseDataDy, IDataEntityProperty property) {
        // The number field name comes from the BasedataProp metadata rather than a fixed key. When
        // none is configured, the _number entry is null.
        String numberProp = ((BasedataProp) property).getNumberProp();
        return (numberProp != null) ? baseDataDy.get(numberProp) : null;
    }

    /**
     * 获取对象属性
     *
     * @param dy        dy
     * @param ignoreKey 忽略的属性参数列表
     * @return Map
     */
    private static Map<String, Object> getPropMap(DynamicObject dy, Set<String> ignoreKey) {
        return getPropMap(dy, ignoreKey, true, transferName);
    }

    /**
     * @param dy          dy
     * @param ignoreKey   其他要忽略的属性参数列表
     * @param isIgnore    是否跳过忽略的属性
     * @param mapFunction 方法
     */
    private static Map<String, Object> getPropMap(DynamicObject dy, Set<String> ignoreKey, boolean isIgnore,
                                                  HRPIConsumer<Map<String, Object>, DynamicObject, IDataEntityProperty> mapFunction) {
        // A null object gives an immutable empty map, which the list converter then drops.
        if (dy == null) {
            return Collections.emptyMap();
        }
        // When isIgnore is false the ignore set is still built, which still adds the system names
        // to a non-empty caller set, but it is not consulted.
        Set<String> ignore = getIgnoreSet(ignoreKey);
        try {
            IDataEntityType dataEntityType = dy.getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            Map<String, Object> resultMap = new HashMap<>(properties.size());
            for (IDataEntityProperty property : properties) {
                // 需要忽略且属性在忽略列表中时跳过
                if (isIgnore && ignore.contains(property.getName())) {
                    continue;
                }
                // Any exception from the consumer, including a failing property read, is wrapped
                // into a KDBizException below and ends the whole conversion.
                mapFunction.wrap(resultMap, dy, property);
            }
            return resultMap;
        } catch (Exception ex) {
            LOGGER.error("getPropMap property", ex);
            throw new KDBizException(ResManager.loadKDString("获取属性失败。", "DynamicTransformUtil_4", "hrmp-hrpi-business"));
        }
    }

    /**
     * 获取过滤集合
     *
     * @param ignoreKey ignoreKey
     * @return Set<String>
     */
    private static Set<String> getIgnoreSet(Set<String> ignoreKey) {
        // A null or empty argument yields a fresh set of the system names. Otherwise the system
        // names are added into the caller's own set, which is modified and returned, so later uses
        // of that set by the caller also exclude them.
        if (null == ignoreKey || ignoreKey.isEmpty()) {
            ignoreKey = new HashSet<>(ignoreSysList);
        } else {
            ignoreKey.addAll(ignoreSysList);
        }
        return ignoreKey;
    }

    private static boolean checkFields(String propName, Set<String> ignoreSet) {
        // The _id suffix and multilanguagetext checks apply even when the caller's set does not
        // list those names.
        return !ignoreSet.contains(propName)
                && !propName.endsWith("_id")
                && !propName.equals("multilanguagetext");
    }

    /**
     * 处理基础资料
     *
     * @param mapKey
     * @param baseData
     */
    public static void setBaseData(String mapKey, DynamicObject baseData, Map<String, Object> map) {
        // A null base-data object writes nothing. Otherwise, for mapKey org it writes org (name)
        // and org_number only when the type has those properties, and always writes org_id, read
        // with getLong.
        if (null != baseData) {
            DataEntityPropertyCollection properties = baseData.getDataEntityType().getProperties();
            if (null != properties.get("name")) {
                map.put(mapKey, baseData.getString("name"));
            }
            if (null != properties.get("number")) {
                map.put(mapKey + "_number", baseData.getString("number"));
            }
            // 始终写入id
            map.put(mapKey + "_id", baseData.getLong("id"));
        }
    }

    /**
     * 设置多语言入参
     *
     * @param dataEntityType
     * @param baseInstance
     * @param keyValue
     */
    public static void setLocalProp(MainEntityType dataEntityType, DynamicObject baseInstance, Map.Entry<String, Object> keyValue) {
        // Keys with no matching property on the entity type are skipped without error.
        IDataEntityProperty property = dataEntityType.findProperty(keyValue.getKey());
        if (property != null) {
            Object value = keyValue.getValue();
            // A Map value is treated as a locale-to-text table and turned into a LocaleString; any
            // other value is set directly.
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> langMap = (Map) value;
                LocaleString localeString = LocaleString.fromMap(langMap);
                baseInstance.set(keyValue.getKey(), localeString);
            } else {
                baseInstance.set(keyValue.getKey(), keyValue.getValue());
            }
            //如果是基础资料字段
            if (property instanceof BasedataProp) {
                // For base-data fields the same raw value is also written to the key with _id
                // appended. For example, key org with value 100 sets both org and org_id to 100.
                baseInstance.set(String.join("_", keyValue.getKey(), "id"), keyValue.getValue());
            }
        }
    }

    @SafeVarargs
    public static void mergeMap(List<Map<String, Object>> listMap, Tuple<String, Map>... tuples) {
        // Each row is joined on its person_id value. For every tuple, the value found under that
        // id in item2 is stored in the row under item1, and rows with no match get null.
        listMap.forEach(map -> {
            for (Tuple<String, Map> tu : tuples) {
                map.put(tu.item1, tu.item2.get(map.get("person_id")));
            }
        });
    }

    /**
     * Unlike getDynamicPropString, this neither consults the cache nor applies the ignore lists.
     * It filters only by the dbIgnore flag and multilanguagetext.
     */
    public static String getAllDbPropString(String entityName) {
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            // 实体不存在时查询参数为id
            if (null == dataEntityType) {
                return "id";
            }
            // 获取实体的属性集合并存入对象中
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            // 预留双倍容量,避免扩容
            Set<String> propList = Sets.newHashSetWithExpectedSize(properties.size() * 2);
            for (IDataEntityProperty property : dataEntityType.getProperties()) {
                String name = property.getName();
                // 非数据库字段忽略,多语言忽略
                if ((!property.isDbIgnore()) && (!"multilanguagetext".equals(property.getName()))) {
                    // The HashSet removes duplicates, so the joined string follows hash order, not
                    // metadata order.
                    propList.add(name);
                }
                // 防止基础资料的非ID原数据被忽略
                if ((property instanceof PKFieldProp) && ((PKFieldProp) property).isRefId()) {
                    // For a reference id column such as org_id, the part before _id (org) is added
                    // too. The base-data property is then selected even if its own property is
                    // dbIgnore.
                    propList.add(name.substring(0, name.indexOf("_id")));
                }
            }
            return String.join(",", propList);
        } catch (Exception ex) {
            LOGGER.error("getDynamicPropString entitName:{} error:{}", entityName, ex);
            throw new KDBizException(ResManager.loadKDString("获取属性失败。", "DynamicTransformUtil_4", "hrmp-hrpi-business"));
        }
    }
    /**
     * Copies shared fields for initialization while leaving out identity, audit, version and
     * status fields, so the target keeps its own values for those.
     */
    public static void wrapSameFieldFromSourceForInit(DynamicObject target, DynamicObject source) {
        // 跳过初始化的数据表中不需要的字段
        wrapSameFieldFromSource(target, source, new HashSet<>(Arrays.asList(
                "id", "multilanguagetext", "description",
                "initstatus",
                "creator", "creator_id",
                "modifier", "modifier_id",
                "createtime", "modifytime",
                "initdatasource",
                "boid", "iscurrentversion",
                "datastatus",
                "sourcevid", "ismodify", "hisversion",
                "changedescription"
        )));
    }

    public static void wrapSameFieldFromSource(DynamicObject target, DynamicObject source, HashSet<String> ignoreFields) {
        // The source type is cast to BillEntityType to look up fields by name. Only fields present
        // on both entities are set, and a null or empty ignoreFields lets every shared field
        // through.
        DataEntityPropertyCollection targetFields = target.getDynamicObjectType().getProperties();
        BillEntityType sourceType = (BillEntityType) source.getDynamicObjectType();
        //将目标实体与源实体同名的字段直接赋值
        targetFields.stream().filter(field -> {
            String fieldName = field.getName();
            return CollectionUtils.isEmpty(ignoreFields) || !ignoreFields.contains(fieldName);
        }).forEach(field -> {
            String fieldName = field.getName();
            IDataEntityProperty property = sourceType.findProperty(fieldName);
            if (property != null) {
                target.set(fieldName, source.get(fieldName));
            }
        });

    }
}
