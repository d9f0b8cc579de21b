package kd.hrmp.hrpi.common.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * The working state of one request that adds, changes, expires or deletes reporting (superior)
 * relations (hrpi_empsuprel).
 * <p>
 * It holds the request rows, the method type ("add", "update", "expire" or "delete"), what the
 * validation found (failed rows, the assignments and the stored relations involved) and the rows
 * the handlers build for saving. The collections and maps returned by the getters are the live
 * ones: the handlers fill them in place.
 * <p>
 * Stored relations are grouped by the key "depemp-reporttype" (e.g. "101-5"), the same key the
 * handlers build from a request row, or by "depemp-reporttype-superiordepemp".
 */
public class SuperiorEntity {

    private static final String BUSINESS_STATUS_EFFECTIVE = "1";

    private final List<Map<String, Object>> superiorList;

    private final String methodType;

    private final Map<String, Object> failMap = new LinkedHashMap<>();

    private final Set<Long> personIds = new LinkedHashSet<>();

    private final DynamicObjectCollection saveDys = new DynamicObjectCollection();

    private final DynamicObjectCollection updateDys = new DynamicObjectCollection();

    private final DynamicObjectCollection specialUpdateDys = new DynamicObjectCollection();

    private final DynamicObjectCollection expireDys = new DynamicObjectCollection();

    private final DynamicObjectCollection delDys = new DynamicObjectCollection();

    private DynamicObject[] depEmpDys = new DynamicObject[0];

    private DynamicObject[] dbSuperiorDys = new DynamicObject[0];

    /**
     * @param superiorList the request rows; each holds "depemp", "reporttype" and, by method,
     *                     "superiordepemp", "startdate" or "enddate". They are copied into a list
     *                     of this entity, from which validation removes the rows that fail.
     * @param methodType   "add", "update", "expire" or "delete"
     */
    public SuperiorEntity(List<Map<String, Object>> superiorList, String methodType) {
        this.superiorList = superiorList == null ? new ArrayList<>() : new ArrayList<>(superiorList);
        this.methodType = methodType;
    }

    /**
     * The request rows still to be handled; rows that failed validation have been removed.
     */
    public List<Map<String, Object>> getSuperiorList() {
        return superiorList;
    }

    public String getMethodType() {
        return methodType;
    }

    /**
     * The messages of the rows that failed, by the row's "depemp-reporttype" key.
     */
    public Map<String, Object> getFailMap() {
        return failMap;
    }

    /**
     * The persons whose system users must be synchronised after the save.
     */
    public Set<Long> getPersonIds() {
        return personIds;
    }

    /**
     * New relations to add.
     */
    public DynamicObjectCollection getSaveDys() {
        return saveDys;
    }

    /**
     * New versions of stored relations (ended or moved).
     */
    public DynamicObjectCollection getUpdateDys() {
        return updateDys;
    }

    /**
     * Stored effective relations that already match the request and only get a new start date.
     */
    public DynamicObjectCollection getSpecialUpdateDys() {
        return specialUpdateDys;
    }

    /**
     * Stored relations to discard because the request replaces them from their start on.
     */
    public DynamicObjectCollection getExpireDys() {
        return expireDys;
    }

    /**
     * Stored relations to discard because they are deleted.
     */
    public DynamicObjectCollection getDelDys() {
        return delDys;
    }

    /**
     * Sets the assignments (hrpi_depemp rows) of the employees and superiors of the request.
     */
    public void setDepEmpDys(DynamicObject[] depEmpDys) {
        this.depEmpDys = depEmpDys == null ? new DynamicObject[0] : depEmpDys;
    }

    /**
     * Sets the stored current relations of the employees of the request.
     */
    public void setDbSuperiorDys(DynamicObject[] dbSuperiorDys) {
        this.dbSuperiorDys = dbSuperiorDys == null ? new DynamicObject[0] : dbSuperiorDys;
    }

    /**
     * The assignments by their id; of two rows with the same id the first is kept.
     */
    public Map<Long, DynamicObject> transferDemEmpToMap() {
        Map<Long, DynamicObject> depEmpMap = new LinkedHashMap<>(depEmpDys.length);
        for (DynamicObject depEmpDy : depEmpDys) {
            depEmpMap.putIfAbsent(depEmpDy.getLong("id"), depEmpDy);
        }
        return depEmpMap;
    }

    /**
     * All stored relations grouped by "depemp-reporttype", each group ordered by start date.
     */
    public Map<String, List<DynamicObject>> transferSuperToLatMap() {
        return group(dy -> true, this::latKey);
    }

    /**
     * The stored effective relations (business status "1") grouped by "depemp-reporttype", each
     * group ordered by start date.
     */
    public Map<String, List<DynamicObject>> transferEffectSuperToLatMap() {
        return group(this::isEffective, this::latKey);
    }

    private Map<String, List<DynamicObject>> group(Predicate<DynamicObject> filter,
                                                   Function<DynamicObject, String> keyFunction) {
        Map<String, List<DynamicObject>> groupMap = new LinkedHashMap<>();
        Arrays.stream(dbSuperiorDys).filter(filter)
                .sorted(Comparator.comparing((DynamicObject dy) -> dy.getDate("startdate"),
                        Comparator.nullsLast(Comparator.<Date>naturalOrder())))
                .forEach(dy -> groupMap.computeIfAbsent(keyFunction.apply(dy), key -> new ArrayList<>()).add(dy));
        return groupMap;
    }

    private String latKey(DynamicObject superiorDy) {
        return HRPIDynamicObjectUtil.getBasicDataValue(superiorDy, "depemp") + "-"
                + HRPIDynamicObjectUtil.getBasicDataValue(superiorDy, "reporttype");
    }

    private boolean isEffective(DynamicObject superiorDy) {
        return BUSINESS_STATUS_EFFECTIVE.equals(superiorDy.getString("businessstatus"));
    }
}
