/*
 * Shared query helpers that wrap HRBaseServiceHelper for an entity. When no field list is given,
 * they build one from the entity's properties minus an ignore set. Any exception from the query is
 * logged and rethrown as a business exception with a fixed message. The overloads without a field
 * list pass nulls or an empty string down to the five-argument getDynamicObjectCollection.
 * wrapResultFromSources files query results into a nested map keyed by entity number and then by a
 * long field value.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;

public class RepositoryUtil {

    private static final Log LOGGER = LogFactory.getLog(RepositoryUtil.class);

    public static DynamicObject getDynamicObject(String entityName, QFilter[] qFilters) {
        return getDynamicObject(null, entityName, qFilters);
    }

    /**
     * Builds the field list from the entity's properties, leaving out names in ignoreSet; a null
     * ignoreSet is passed on as given. Errors while building the list are caught and rethrown too.
     */
    public static DynamicObject getDynamicObject(Set<String> ignoreSet, String entityName, QFilter[] qFilters) {
        HRBaseServiceHelper perServiceHelper = new HRBaseServiceHelper(entityName);
        try {
            String selectProperties = DynamicTransformUtil.getDynamicPropString(entityName, ignoreSet);
            DynamicObject dynamicObject = perServiceHelper.queryOne(selectProperties, qFilters);
            return dynamicObject;
        } catch (Exception ex) {
            LOGGER.error("getDynamicObject {} error:{}", entityName, ex);
            throw new KDBizException(ResManager.loadKDString("查询实体失败，请检查。", "RepositoryUtil_1", "hrmp-hrpi-business", new Object[0]));
        }
    }

    public static DynamicObject[] getDynamicObjectCollection(String entityName, QFilter[] qFilters) {
        return getDynamicObjectCollection(null, entityName, qFilters, null);
    }

    public static DynamicObject[] getDynamicObjectCollection(String entityName, QFilter[] qFilters, String orderBy) {
        return getDynamicObjectCollection(null, entityName, qFilters, orderBy);
    }

    public static DynamicObject[] getDynamicObjectCollection(Set<String> ignoreSet, String entityName, QFilter[] qFilters) {
        return getDynamicObjectCollection(ignoreSet, entityName, qFilters, null);
    }

    public static DynamicObject[] getDynamicObjectCollection(Set<String> ignoreSet, String entityName, QFilter[] qFilters, String orderBy) {
        // The empty string makes the five-argument version build the field list from metadata
        // instead of using a given one.
        return getDynamicObjectCollection("", ignoreSet, entityName, qFilters, orderBy);
    }

    /**
     * A non-empty selectProps is used as given. Only an empty or null one falls back to the
     * metadata-derived list, and in that case ignoreSet applies.
     */
    public static DynamicObject[] getDynamicObjectCollection(String selectProps, Set<String> ignoreSet, String entityName, QFilter[] qFilters, String orderBy) {
        HRBaseServiceHelper perServiceHelper = new HRBaseServiceHelper(entityName);
        try {
            String selectProperties = HRStringUtils.isEmpty(selectProps) ? DynamicTransformUtil.getDynamicPropString(entityName, ignoreSet) : selectProps;
            DynamicObject[] dynamicObjects = perServiceHelper.query(selectProperties, qFilters, orderBy);
            return dynamicObjects;
        } catch (Exception ex) {
            LOGGER.error("getDynamicObjectCollection {} error:{}", entityName, ex);
            throw new KDBizException(ResManager.loadKDString("查询集合失败，请检查属性值。", "RepositoryUtil_3", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * Same field-list rules as getDynamicObjectCollection, but it reads through queryOriginalArray
     * and has its own error message.
     */
    public static DynamicObject[] getOrigDynamicObjectCollection(String selectProps, Set<String> ignoreSet, String entityName, QFilter[] qFilters, String orderBy) {
        HRBaseServiceHelper perServiceHelper = new HRBaseServiceHelper(entityName);
        try {
            String selectProperties = HRStringUtils.isEmpty(selectProps) ? DynamicTransformUtil.getDynamicPropString(entityName, ignoreSet) : selectProps;
            DynamicObject[] dynamicObjects = perServiceHelper.queryOriginalArray(selectProperties, qFilters, orderBy);
            return dynamicObjects;
        } catch (Exception ex) {
            LOGGER.error("getOrigDynamicObjectCollection {} error:{}", entityName, ex);
            throw new KDBizException(ResManager.loadKDString("查询集合失败。", "RepositoryUtil_2", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * Uses selectProps exactly as passed, with no metadata fallback and no ordering.
     */
    public static DynamicObject[] getDynamicObjectCollection(String selectProps, String entityName, QFilter[] qFilters) {
        HRBaseServiceHelper perServiceHelper = new HRBaseServiceHelper(entityName);
        try {
            DynamicObject[] dynamicObjects = perServiceHelper.query(selectProps, qFilters);
            return dynamicObjects;
        } catch (Exception ex) {
            LOGGER.error("getOrigDynamicObjectCollection {} error:{}", entityName, ex);
            throw new KDBizException(ResManager.loadKDString("查询集合失败。", "RepositoryUtil_2", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * Adds each source object to the inner map for entityNumber, creating that map when it is
     * absent or empty. The key is the long value of groupKey, so two sources with the same key
     * leave only the later one. Example: sources with groupKey values 1, 2 and 1 give two entries,
     * and key 1 holds the third object.
     */
    public static void wrapResultFromSources(Map<String, Map<Long, DynamicObject>> result, DynamicObject[] sources, String entityNumber, String groupKey) {
        for (DynamicObject item : sources) {
            Map<Long, DynamicObject> temMap;
            if (CollectionUtils.isEmpty(temMap = result.get(entityNumber))) {
                temMap = new HashMap<>(16);
                result.put(entityNumber, temMap);
            }
            temMap.put(item.getLong(groupKey), item);
        }
    }
}
