/*
 * Turns business objects into field-value maps for the privacy center, masking fields when the
 * privacy data center is enabled. Both list methods group the maps by entity number. For each
 * field that isDesensitizeField selects, they hand the value to doDesensitize, which asks the
 * permission service for a strategy and either keeps the value or gets a masked one from the
 * encrypt service. getDesensitizeValues files every object under the given entity number, while
 * getDesensitizeValuesNoPlain derives the number per object with getEntityNumber. When the center
 * is disabled, objects are converted to maps unmasked.
 */
package kd.hrmp.hrpi.business.privacy;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.privacy.IPrivacyDataPermissionService;
import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.service.PrivacyCenterService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HRPrivacyService extends PrivacyCenterService {
  private static final Log LOGGER = LogFactory.getLog(PrivacyCenterService.class);

  @Override
  public Map<String, List<Map<String, Object>>> getDesensitizeValues(String operateType,
      String entityNum, DynamicObject[] dynamicObjects) {
    // The request language becomes the locale id passed on to masking.
    final String localeId = RequestContext.get().getLang().toString();
    if (dynamicObjects == null) {
      LOGGER.warn("No object need to desensitize");
      return new HashMap<>(0);
    }
    Map<String, List<Map<String, Object>>> result = Maps.newHashMapWithExpectedSize(
        dynamicObjects.length);
    if (PrivacyDataCenterManager.isEnable()) {
      for (DynamicObject dynamicObject : dynamicObjects) {
        // Fields are listed from the object's own type, but the check uses the same-named property
        // of a fresh entityNum object, so the full entity's metadata decides masking.
        DataEntityPropertyCollection plainProps = dynamicObject.getDataEntityType()
            .getProperties();
        // All objects go into one list under entityNum, one map each, in input order.
        List<Map<String, Object>> entityList = result.computeIfAbsent(entityNum,
            value -> new ArrayList<>());
        Map<String, Object> entityMap = Maps.newHashMapWithExpectedSize(plainProps.size());
        DynamicObject dynamicObjectTrue = BusinessDataServiceHelper.newDynamicObject(entityNum);
        DataEntityPropertyCollection props = dynamicObjectTrue.getDataEntityType()
            .getProperties();
        plainProps.forEach(plainProp -> {
          String fieldIdent = plainProp.getName();
          LOGGER.debug("desensitize object:{},field:{}", entityNum, fieldIdent);
          // An empty entityNum leaves every map empty, since no field passes this check.
          if (!StringUtils.isEmpty(entityNum) && !StringUtils.isEmpty(fieldIdent)) {
            Object value = dynamicObject.get(fieldIdent);
            if (isDesensitizeField(props.get(fieldIdent), localeId, operateType,
                dynamicObjectTrue)) {
              value = doDesensitize(operateType, entityNum, localeId, dynamicObject, fieldIdent,
                  value);
            }
            entityMap.put(fieldIdent, value);
          }
        });
        entityList.add(entityMap);
      }
    } else {
      for (DynamicObject dynamicObject : dynamicObjects) {
        List<Map<String, Object>> entityList = result.computeIfAbsent(entityNum,
            value -> new ArrayList<>());
        entityList.add(HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject));
      }
    }
    return result;
  }

  public Object doDesensitize(String operateType, String entityNum, String localeId,
      DynamicObject dynamicObject, String fieldIdent, Object value) {
    // Only the exact strategy PLAINTEXT returns the value unchanged; any other strategy, null
    // included, goes to the encrypt service along with the locale and the object.
    IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
    IPrivacyDataPermissionService permissionService = PrivacyDataCenterManager.getPermissionService();
    String strategy = permissionService.getDesensitizeStrategy(entityNum, fieldIdent, operateType);
    return "PLAINTEXT".equals(strategy) ? value
        : service.getDesensitizeValue(entityNum, fieldIdent, localeId, dynamicObject, value);
  }

  public Map<String, List<Map<String, Object>>> getDesensitizeValuesNoPlain(String operateType,
      DynamicObject[] dynamicObjects) {
    final String localeId = RequestContext.get().getLang().toString();
    if (dynamicObjects == null) {
      LOGGER.warn("No object need to desensitize");
      return new HashMap<>(0);
    }
    Map<String, List<Map<String, Object>>> result = Maps.newHashMapWithExpectedSize(
        dynamicObjects.length);
    if (PrivacyDataCenterManager.isEnable()) {
      for (DynamicObject dynamicObject : dynamicObjects) {
        IDataEntityType entityType = dynamicObject.getDataEntityType();
        // Objects without a type are skipped and add no map.
        if (null == entityType) {
          LOGGER.warn("No entity type, dynamicObject:{}", dynamicObject.toString());
          continue;
        }
        // Keying by the root type separates objects of different entities within one call and
        // files entry-level objects under their parent entity's number.
        String entityNum = getEntityNumber(entityType);
        DataEntityPropertyCollection props = entityType.getProperties();
        List<Map<String, Object>> entityList = result.computeIfAbsent(entityNum,
            value -> new ArrayList<>());
        Map<String, Object> entityMap = Maps.newHashMapWithExpectedSize(props.size());
        props.forEach(prop -> {
          String fieldIdent = prop.getName();
          LOGGER.debug("desensitize object:{},field:{}", entityNum, fieldIdent);
          if (!StringUtils.isEmpty(entityNum) && !StringUtils.isEmpty(fieldIdent)) {
            Object value = dynamicObject.get(fieldIdent);
            // Unlike getDesensitizeValues, the object's own property and the object itself feed
            // the check.
            if (isDesensitizeField(prop, localeId, operateType, dynamicObject)) {
              value = doDesensitize(operateType, entityNum, localeId, dynamicObject, fieldIdent,
                  value);
            }
            entityMap.put(fieldIdent, value);
          }
        });
        entityList.add(entityMap);
      }
    } else {
      for (DynamicObject dynamicObject : dynamicObjects) {
        String entityNum = getEntityNumber(dynamicObject.getDataEntityType());
        List<Map<String, Object>> entityList = result.computeIfAbsent(entityNum,
            value -> new ArrayList<>());
        entityList.add(HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject));
      }
    }
    return result;
  }

  @Override
  public Map<String, List<Map<String, Object>>> getDesensitizeValuesNoPlain(
      DynamicObject[] dynamicObjects) {
    // The single-argument form fixes the operate type to FORM.
    return getDesensitizeValuesNoPlain("FORM", dynamicObjects);
  }

  // Walks up to the root entity type and returns its number.
  private String getEntityNumber(IDataEntityType entityType) {
    // A null type returns null. Example: for an entry type whose parent is entity e1, the first
    // pass stores the entry's name, the second overwrites it with e1, and e1 is returned.
    String entityNum = null;
    while (entityType != null) {
      if (entityType instanceof QueryEntityType) {
        // Query types contribute their underlying entity name rather than their own name.
        entityNum = ((QueryEntityType)entityType).getEntityName();
      } else {
        entityNum = entityType.getName();
      }
      entityType = entityType.getParent();
    }
    return entityNum;
  }
}
