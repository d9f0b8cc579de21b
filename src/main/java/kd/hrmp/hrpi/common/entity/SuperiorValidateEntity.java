package kd.hrmp.hrpi.common.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the check of one request row of a reporting-relation request needs: the row, the stored
 * data it is checked against and where failures go.
 */
public class SuperiorValidateEntity {

    private final Map<String, Object> failMap;

    private final Map<Long, DynamicObject> repTypeMap;

    private final Map<String, Object> nextMap;

    private final List<DynamicObject> effectDys;

    private final String tip;

    private final Map<Long, DynamicObject> dbDepMap;

    private final Map<String, List<Map<String, Object>>> repeatMap;

    private final String methodType;

    /**
     * @param failMap    the messages of failed rows by their "depemp-reporttype" key, filled in place
     * @param repTypeMap the report types (hbpm_reportcoreltype) by id
     * @param nextMap    the request row being checked
     * @param effectDys  the stored effective relations of the row's key, or null when there are none
     * @param tip        the text added to the message about a missing effective relation
     * @param dbDepMap   the assignments of the request by id
     * @param repeatMap  all request rows grouped by their "depemp-reporttype" key
     * @param methodType "add", "update", "expire" or "delete"
     */
    public SuperiorValidateEntity(Map<String, Object> failMap, Map<Long, DynamicObject> repTypeMap,
                                  Map<String, Object> nextMap, List<DynamicObject> effectDys, String tip,
                                  Map<Long, DynamicObject> dbDepMap, Map<String, List<Map<String, Object>>> repeatMap,
                                  String methodType) {
        this.failMap = failMap;
        this.repTypeMap = repTypeMap;
        this.nextMap = nextMap;
        this.effectDys = effectDys;
        this.tip = tip;
        this.dbDepMap = dbDepMap;
        this.repeatMap = repeatMap;
        this.methodType = methodType;
    }

    public Map<String, Object> getFailMap() {
        return failMap;
    }

    public Map<Long, DynamicObject> getRepTypeMap() {
        return repTypeMap;
    }

    /**
     * The request row being checked.
     */
    public Map<String, Object> getNextMap() {
        return nextMap;
    }

    /**
     * The stored effective relations of the row's key, or null when there are none.
     */
    public List<DynamicObject> getEffectDys() {
        return effectDys;
    }

    public String getTip() {
        return tip;
    }

    public Map<Long, DynamicObject> getDbDepMap() {
        return dbDepMap;
    }

    public Map<String, List<Map<String, Object>>> getRepeatMap() {
        return repeatMap;
    }

    @Override
    public String toString() {
        return "SuperiorValidateEntity{methodType=" + methodType + ", nextMap=" + nextMap + "}";
    }
}
