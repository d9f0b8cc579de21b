/*
 * Stand-in for the platform: runs an entity operation on objects: "save", or a delete operation
 * ("delete", "donothing_delete"), keeping the history versions of entities that have them.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.api.EnumResponseCode;

/**
 * Saving checks the required fields of each object first and saves none when one lacks a value;
 * a new business object (no "boid") of an entity that keeps history versions is saved as its
 * first version through the history engine, whose current row takes the object's id. Deleting
 * removes the objects by id, with the versions of those that are business objects. Any other
 * operation fails.
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> objects = dataEntities == null ? new ArrayList<>() : Arrays.asList(dataEntities);
        if ("save".equals(operationKey)) {
            List<String> missing = new ArrayList<>();
            for (DynamicObject object : objects) {
                for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
                    if (property instanceof FieldProp && ((FieldProp) property).isMustInput()
                            && ((FieldProp) property).getValueComparator().compareValue(object.get(property))) {
                        missing.add(property.getDisplayName().getLocaleValue());
                    }
                }
            }
            if (!missing.isEmpty()) {
                result.setMessage(String.format("Required fields are empty: %s", String.join(", ", missing)));
                return result;
            }
            List<DynamicObject> newBusinessObjects = new ArrayList<>();
            List<DynamicObject> others = new ArrayList<>();
            for (DynamicObject object : objects) {
                boolean keepsVersions = object.getDynamicObjectType().getProperty("boid") != null;
                (keepsVersions && object.getLong("boid") == 0L ? newBusinessObjects : others).add(object);
            }
            if (!newBusinessObjects.isEmpty()) {
                HisVersionParamBo param = new HisVersionParamBo();
                param.setEntityNumber(entityNumber);
                param.setHisDyns(newBusinessObjects.toArray(new DynamicObject[0]));
                HisResponse<VersionChangeRespData> response = HisModelController.getInstance().hisVersionChange(param);
                if (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
                    result.setMessage(response.getErrorMessage());
                    return result;
                }
            }
            EntityStore.get().save(others);
        } else if ("delete".equals(operationKey) || operationKey.endsWith("_delete")) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject object : objects) {
                ids.add(object.getPkValue());
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            if (type.getProperty("boid") != null && !ids.isEmpty()) {
                QFilter versionsOf = new QFilter("boid", "in", ids).and(new QFilter("boid", "!=", 0L));
                for (DynamicObject version : EntityQuery.find(entityNumber, new QFilter[]{versionsOf}, null, 0, -1)) {
                    if (!ids.contains(version.getPkValue())) {
                        ids.add(version.getPkValue());
                    }
                }
            }
            EntityStore.get().delete(type, ids);
        } else {
            result.setMessage(String.format("Operation %s is not known for %s.", operationKey, entityNumber));
            return result;
        }
        result.setSuccess(true);
        return result;
    }
}
