/*
 * Fills a redundant name field on related rows for a fixed set of fields, and passes every other
 * field to the generic time-based save rule. For a special field, each row whose relate id is in
 * the person relate map and whose business status is current gets a new partial row. That row
 * carries its id, the looked-up name and, where the entity has one, a placeholder bill number. The
 * name comes from the map value itself when it is a loaded object, or is loaded by id from the
 * base-data entity the field maps to.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

public class HrpiEmporgrelallGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {
    /**
     * Maps each redundant field to the base-data entity its name is read from. Only these fields
     * take the special path below, and adminorg and company both read from the same entity.
     */
    private static final Map<String, String> SPECIALFIELD_MAP = new HashMap<String, String>() {
        {
            put("postype", "hbss_postype");
            put("position", "hbpm_positionhr");
            put("adminorg", "haos_adminorghr");
            put("variationtype", "hbss_actiontype");
            put("company", "haos_adminorghr");
            put("stdposition", "hbpm_stposition");
        }
    };

    /**
     * Holder-idiom singleton; the instance is created when Holder is first touched.
     */
    public static HrpiEmporgrelallGenericSaveRuleServiceImpl getInstance() {
        return HrpiEmporgrelallGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }

    @Override
    protected DynamicObjectCollection updateRelateRuleExecute(String entityNumber, Map<Long, Object> personRelateMap, DynamicObjectCollection dyCollData, String redundancyField, String relateField) {
        if (!SPECIALFIELD_MAP.containsKey(redundancyField)) {
            return super.updateRelateRuleExecute(entityNumber, personRelateMap, dyCollData, redundancyField, relateField);
        }
        // relateIds is the key view of personRelateMap, so removing an id from it below also
        // removes that entry from the map the caller passed in.
        Set<Long> relateIds = personRelateMap.keySet();
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        for (DynamicObject dy : dyCollData) {
            long relateId = HRPIDynamicObjectUtil.getBasicDataValue(dy, relateField);
            if (!relateIds.contains(relateId)) {
                continue;
            }
            //不是当前有效的继续下个循环
            if (dy.getDynamicObjectType().getProperties().containsKey("businessstatus") && !"1".equals(dy.getString("businessstatus"))) {
                //移除该对象下的所有person
                // The relate id is dropped only when no current row of the collection holds it, so
                // a history row listed before the current one does not cost it its update.
                if (dyCollData.stream().noneMatch(other -> relateId == HRPIDynamicObjectUtil.getBasicDataValue(other, relateField)
                        && "1".equals(other.getString("businessstatus")))) {
                    personRelateMap.remove(relateId);
                }
                continue;
            }
            // The partial type holds only id and the redundant field, so the built row carries
            // just these plus any bill number set next.
            DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityNumber, Arrays.asList("id", redundancyField));
            DynamicObject updateRelateDy = (DynamicObject) subDataEntityType.createInstance();
            if (!HRObjectUtils.isEmpty(getEntityBillNoField(updateRelateDy)) && !redundancyField.equals(getEntityBillNoField(updateRelateDy))) {
                //单据编号
                updateRelateDy.set(getEntityBillNoField(updateRelateDy), "DEFAULT_BILLNO");
            }
            updateRelateDy.set("id", dy.getLong("id"));
            Object relateObj = personRelateMap.get(relateId);
            if (null == relateObj) {
                continue;
            }
            //是否需要查库
            if (relateObj instanceof DynamicObject) {
                updateRelateDy.set(redundancyField, ((DynamicObject) relateObj).getString("name"));
            } else if (relateObj instanceof Long) {
                // A bare id is resolved through the cached load of the mapped entity; an id with
                // no such record yields no update for that row.
                DynamicObject basicInfo = BusinessDataServiceHelper.loadSingleFromCache((Long) relateObj, SPECIALFIELD_MAP.get(redundancyField));
                if (null == basicInfo) {
                    continue;
                }
                updateRelateDy.set(redundancyField, basicInfo.getString("name"));
            } else {
                continue;
            }
            updateDyColl.add(updateRelateDy);
            // Dropping the id after its first current row makes later rows with the same relate id
            // fail the check above, so each relate id yields at most one update.
            relateIds.remove(relateId);
        }
        return updateDyColl;
    }

    private static class Holder {
        static final HrpiEmporgrelallGenericSaveRuleServiceImpl INSTANCE = new HrpiEmporgrelallGenericSaveRuleServiceImpl();
    }
}
