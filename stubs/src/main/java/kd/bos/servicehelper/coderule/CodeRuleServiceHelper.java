/*
 * Stand-in for the platform: hands out numbers by the code rule of an entity.
 */
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.coderule.CodeRules;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Numbers business objects by their entity's code rule (see {@link CodeRules}); each call takes
 * new serials, so no number is handed out twice.
 */
public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /**
     * A new number for the object; the organisation fills the rule's organisation part (a rule
     * numbered per organisation keeps a serial for each).
     */
    public static String getNumber(String entityNumber, DynamicObject dataObject, Object orgId) {
        return CodeRules.numbers(entityNumber, Collections.singletonList(dataObject), orgId).get(0);
    }

    /**
     * One new number per object, in the order of the list.
     *
     * @throws IllegalArgumentException when an element is not a DynamicObject
     */
    public static List<String> getNumbers(String entityNumber, List<?> dataObjects) {
        if (dataObjects == null || dataObjects.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> objects = new ArrayList<>(dataObjects.size());
        for (Object dataObject : dataObjects) {
            if (!(dataObject instanceof DynamicObject)) {
                throw new IllegalArgumentException("Code rules number DynamicObjects, not " + dataObject);
            }
            objects.add((DynamicObject) dataObject);
        }
        return CodeRules.numbers(entityNumber, objects, null);
    }
}
