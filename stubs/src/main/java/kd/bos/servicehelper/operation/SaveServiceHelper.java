/*
 * Stand-in for the platform: saves business data objects to the store.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] dynamicObjects) {
        EntityStore.get().save(Arrays.asList(dynamicObjects));
    }
}
