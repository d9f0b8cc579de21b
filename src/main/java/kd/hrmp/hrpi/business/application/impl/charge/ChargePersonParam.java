/*
 * Carries a batch of charge records to chargeApplication, together with a way to find each
 * record's change source. Two constructors fix a single ChangeSourceEnum for the whole batch.
 * Another indexes the raw parameter rows in paramMap, so getChangeSourceId can return the
 * changesource of the row that produced a given record. The isSynPosition and isGroupLog flags are
 * stored for the receiver.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;

public class ChargePersonParam {

    /**
     * 分管信息或对应字段更新数据
     */
    private List<DynamicObject> chargePersons;

    private ChangeSourceEnum changeSourceEnum;

    /**
     * 是否需要同步岗位
     */
    private boolean isSynPosition;

    /**
     * 是否记录日志
     */
    private boolean isGroupLog = true;

    /**
     * Row parameters keyed "adminorg-depemp" or by employee id alone. When this map is empty,
     * getChangeSourceId falls back to changeSourceEnum.
     */
    private Map<String, Map<String, Object>> paramMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 修改分管信息时携带的信息
     */
    private Map<String, Object> other;

    public ChargePersonParam(List<DynamicObject> chargePersons, ChangeSourceEnum changeSourceEnum,
                             boolean isSynPosition){
        this.chargePersons = chargePersons;
        this.changeSourceEnum = changeSourceEnum;
        this.isSynPosition = isSynPosition;
    }
    /**
     * This constructor leaves changeSourceEnum null.
     */
    public ChargePersonParam(List<DynamicObject> chargePersons, List<Map<String, Object>> param,
                             boolean isSynPosition){
        this.chargePersons = chargePersons;
        this.isSynPosition = isSynPosition;
        if (!CollectionUtils.isEmpty(param)) {
            for(Map<String, Object> paramData : param) {
                Long adminOrgId = (Long) paramData.get("adminorg");
                Long depEmpId = (Long) paramData.get("depemp");
                Long employeeId = (Long) paramData.get("employee");
                // Rows with nonzero adminorg 10 and depemp 20 are keyed "10-20". Otherwise a
                // nonzero employee 30 gives "30". Rows with neither are not indexed, and a later
                // row with the same key replaces the earlier one.
                if (adminOrgId != null && adminOrgId != 0L && depEmpId != null && depEmpId != 0L) {
                    paramMap.put(adminOrgId + "-" + depEmpId, paramData);
                } else if (employeeId != null && employeeId != 0L) {
                    paramMap.put(employeeId + "", paramData);
                }
            }
        }
    }
    public ChargePersonParam(List<DynamicObject> chargePersons, ChangeSourceEnum changeSourceEnum,
                             boolean isSynPosition, boolean isGroupLog){
        this(chargePersons, changeSourceEnum, isSynPosition);
        this.isGroupLog = isGroupLog;
    }

    public ChargePersonParam() {

    }

    public Long getChangeSourceId(Object adminOrg, Object chargePerson, Object employee) {
        // With no indexed rows every record gets the batch-wide source, so changeSourceEnum must
        // be set in that case.
        if (CollectionUtils.isEmpty(paramMap)) {
            return this.changeSourceEnum.getId();
        }

        // Example: an adminOrg with id 10 and chargePerson id 20 look up "10-20", and if that is
        // absent the employee id is tried; null is returned when neither key matches.
        Map<String, Object> dataMap = paramMap.get(getDynamicObjectId(adminOrg) + "-" + getDynamicObjectId(chargePerson));
        if (CollectionUtils.isEmpty(dataMap)) {
            dataMap = paramMap.get(getDynamicObjectId(employee) + "");
        }
        if (!CollectionUtils.isEmpty(dataMap)) {
            return (Long) dataMap.get("changesource");
        }

        return null;
    }

    /**
     * Accepts a DynamicObject, using its id, or a Long. Null gives null, which builds a key such
     * as "null-20" that the row constructor never stores.
     */
    private Long getDynamicObjectId(Object object) {
        Long id;
        if (object instanceof DynamicObject) {
            id = ((DynamicObject) object).getLong("id");
        } else {
            id = (Long) object;
        }

        return id;
    }

    public List<DynamicObject> getChargePersons() {
        return chargePersons;
    }

    public void setChargePersons(List<DynamicObject> chargePersons) {
        this.chargePersons = chargePersons;
    }

    public ChangeSourceEnum getChangeSourceEnum() {
        return changeSourceEnum;
    }

    public void setChangeSourceEnum(ChangeSourceEnum changeSourceEnum) {
        this.changeSourceEnum = changeSourceEnum;
    }

    public boolean isSynPosition() {
        return isSynPosition;
    }

    public void setSynPosition(boolean synPosition) {
        isSynPosition = synPosition;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }

    public boolean isGroupLog() {
        return isGroupLog;
    }

    public Map<String, Map<String, Object>> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Map<String, Object>> paramMap) {
        this.paramMap = paramMap;
    }
}
