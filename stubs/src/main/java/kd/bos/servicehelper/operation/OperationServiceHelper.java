/*
 * Stand-in for the platform: runs an entity operation on objects: "save", or a delete operation
 * ("delete", "donothing_delete").
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.impl.EntityStore;

/**
 * Saving checks the required fields of each object first and saves none when one lacks a value;
 * deleting removes the objects by id. Any other operation fails.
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
            EntityStore.get().save(objects);
        } else if ("delete".equals(operationKey) || operationKey.endsWith("_delete")) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject object : objects) {
                ids.add(object.getPkValue());
            }
            EntityStore.get().delete(EntityMetadataCache.getDataEntityType(entityNumber), ids);
        } else {
            result.setMessage(String.format("Operation %s is not known for %s.", operationKey, entityNumber));
            return result;
        }
        result.setSuccess(true);
        return result;
    }
}
