/*
 * Stand-in for the platform: the privacy service of an application, turning objects into
 * desensitised field values.
 */
package kd.bos.privacy.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.privacy.IPrivacyDataPermissionService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.PrivacySettings;
import kd.bos.entity.QueryEntityType;

/**
 * Gives each object as a map of its field values, grouped by entity number. While the privacy
 * data center is on (see {@link PrivacyDataCenterManager}), a privacy field's value is shown as
 * the permission service's strategy for the current user says: as stored ("PLAINTEXT") or
 * desensitised by the encrypt service. Applications extend it to shape the values their own way.
 */
public class PrivacyCenterService {

    private static final String PLAINTEXT = "PLAINTEXT";

    private static final String FORM = "FORM";

    /**
     * The objects' values, all filed under the given entity, for the operate type.
     */
    public Map<String, List<Map<String, Object>>> getDesensitizeValues(String operateType, String entityNum,
                                                                        DynamicObject[] dynamicObjects) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        if (dynamicObjects == null) {
            return result;
        }
        String localeId = String.valueOf(RequestContext.get().getLang());
        for (DynamicObject dynamicObject : dynamicObjects) {
            result.computeIfAbsent(entityNum, key -> new ArrayList<>())
                    .add(valuesOf(operateType, entityNum, localeId, dynamicObject));
        }
        return result;
    }

    /**
     * The objects' values, each filed under the entity its type belongs to (an entry row under
     * its main entity), for the "FORM" operate type.
     */
    public Map<String, List<Map<String, Object>>> getDesensitizeValuesNoPlain(DynamicObject[] dynamicObjects) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        if (dynamicObjects == null) {
            return result;
        }
        String localeId = String.valueOf(RequestContext.get().getLang());
        for (DynamicObject dynamicObject : dynamicObjects) {
            String entityNum = rootEntityNumber(dynamicObject.getDataEntityType());
            result.computeIfAbsent(entityNum, key -> new ArrayList<>())
                    .add(valuesOf(FORM, entityNum, localeId, dynamicObject));
        }
        return result;
    }

    /**
     * Whether the property is a privacy field of the object's entity (the main entity for an
     * entry row), so that its value is subject to desensitising.
     */
    public boolean isDesensitizeField(IDataEntityProperty property, String localeId, String operateType,
                                      DynamicObject dynamicObject) {
        if (property == null || dynamicObject == null) {
            return false;
        }
        String entityNum = rootEntityNumber(dynamicObject.getDataEntityType());
        return entityNum != null && PrivacySettings.ruleOf(entityNum, property.getName()) != null;
    }

    private Map<String, Object> valuesOf(String operateType, String entityNum, String localeId,
                                         DynamicObject dynamicObject) {
        boolean enabled = PrivacyDataCenterManager.isEnable();
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            String field = property.getName();
            Object value = dynamicObject.get(property);
            if (enabled && isDesensitizeField(property, localeId, operateType, dynamicObject)) {
                IPrivacyDataPermissionService permissionService = PrivacyDataCenterManager.getPermissionService();
                if (!PLAINTEXT.equals(permissionService.getDesensitizeStrategy(entityNum, field, operateType))) {
                    value = PrivacyDataCenterManager.getEncryptService()
                            .getDesensitizeValue(entityNum, field, localeId, dynamicObject, value);
                }
            }
            values.put(field, value);
        }
        return values;
    }

    private static String rootEntityNumber(IDataEntityType entityType) {
        String entityNum = null;
        for (IDataEntityType type = entityType; type != null; type = type.getParent()) {
            entityNum = type instanceof QueryEntityType ? ((QueryEntityType) type).getEntityName() : type.getName();
        }
        return entityNum;
    }
}
