/*
 * Before save, fills each record's links to related records and copies over redundant "number" and
 * "name" values. The class extends the time-based save rule and inherits its other steps.
 * customRuleExecute first calls setRelateId, which groups record ids by their person, employee and
 * depemp keys. setRelateIdValue then finds the current related rows for each group. It reads them
 * from the history data held by the save entity, or from the cache when there is none.
 * updateRelateIdValue writes each found id onto every record in the matching group. After that,
 * the inherited redundancy copy runs, restricted to relations whose redundant field is "number" or
 * "name".
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;
import kd.hrmp.hrpi.common.util.PersonGenericRedundancyUtil;

/**
 * @description hspm_ermanfile 自定义规则
 */
public class HspmErmanfileGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {
    private static final HRBaseServiceHelper ERMANFILE_SERVICEHELPER = new HRBaseServiceHelper("hspm_ermanfile");

    /**
     * Holder-class singleton: the JVM builds INSTANCE only when getInstance first loads Holder,
     * and class initialisation makes that build thread-safe.
     */
    public static HspmErmanfileGenericSaveRuleServiceImpl getInstance() {
        return HspmErmanfileGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HspmErmanfileGenericSaveRuleServiceImpl INSTANCE = new HspmErmanfileGenericSaveRuleServiceImpl();
    }

    /**
     * Link ids are set before the redundancy copy, so the copy sees records whose link fields are
     * already filled.
     */
    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        personGenericEntity.getCaller();
        setRelateId(dyColl, personGenericContext);

        //冗余带出 标识等于number和name 的字段
        Set<String> sets = Sets.newHashSet("number", "name");
        // Of all redundancy relations configured for the entity, only those whose redundant field
        // is "number" or "name" are kept.
        List<PersonGenericRedundancyRelate> redundancyRelates = PersonGenericRedundancyUtil.getRedundancyRelateMap(entityNumber).stream().filter(o -> sets.contains(o.getRedundancyField())).collect(Collectors.toList());
        // The inherited copy runs only when at least one relation matched.
        if (!CollectionUtils.isEmpty(redundancyRelates)) {
            this.commonSetRedundancyRuleExecute(entityNumber, dyColl, redundancyRelates, personGenericContext);
        }
    }

    /**
     * Maps each key id to the ids of the records carrying it. For example, records 11 and 12 with
     * person 5 give {5: [11, 12]}. person is grouped for every record. employee is grouped only
     * when empentrel is 0, and depemp only when empposrel is 0, so a link the caller already
     * supplied is kept.
     */
    private void setRelateId(DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        Map<Long, DynamicObject> dyCollMap = new HashMap<>(dyColl.size());
        Map<Long, List<Long>> personIdListMap = new HashMap<>(dyColl.size());
        Map<Long, List<Long>> employeeListMap = new HashMap<>(dyColl.size());
        Map<Long, List<Long>> depempListMap = new HashMap<>(dyColl.size());
        for (DynamicObject dynamicObject : dyColl) {
            long id = dynamicObject.getLong("id");
            long personId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "person");
            long employeeId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "employee");
            long depempId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "depemp");

            dyCollMap.put(id, dynamicObject);

            long empentrelId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "empentrel");
            long empposrelId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "empposrel");

            putIdListMap(personId, id, personIdListMap);
            if (empentrelId == 0L) {
                putIdListMap(employeeId, id, employeeListMap);
            }
            if (empposrelId == 0L) {
                putIdListMap(depempId, id, depempListMap);
            }
        }
        // The lookup for an entity runs only when at least one record needs a link filled from it.
        if (!personIdListMap.isEmpty()) {
            setRelateIdValue(personGenericContext, dyCollMap, personIdListMap, "hrpi_pernontsprop", "id,person", "person", "pernontsprop");
        }
        if (!employeeListMap.isEmpty()) {
            setRelateIdValue(personGenericContext, dyCollMap, employeeListMap, "hrpi_empentrel", "id,employee", "employee", "empentrel");
        }
        if (!depempListMap.isEmpty()) {
            setRelateIdValue(personGenericContext, dyCollMap, depempListMap, "hrpi_empposorgrel", "id,depemp", "depemp", "empposrel");
        }
    }

    /**
     * entityNumber names the related entity, keyName is its field holding the shared key, and
     * relateField is the link field set on the saved records.
     */
    private void setRelateIdValue(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext,
                                  Map<Long, DynamicObject> dyCollMap,
                                  Map<Long, List<Long>> idListMap,
                                  String entityNumber,
                                  String selectProperties,
                                  String keyName,
                                  String relateField) {
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        // When the save entity already holds history rows for the related entity, only those rows
        // are used. The cache is not read, even for keys missing from that history.
        DynamicObjectCollection dyCollData = personGenericEntity.getHisDyns(entityNumber);
        if (!CollectionUtils.isEmpty(dyCollData)) {
            updateRelateIdValue(dyCollMap, idListMap, keyName, relateField, dyCollData);
            return;
        }
        // Loads rows whose key is in the map, restricted by QFilterUtil's data-status and current
        // filters, selecting only id and the key.
        Map<Object, DynamicObject> dbDyMap = BusinessDataServiceHelper.loadFromCache(entityNumber, selectProperties, new QFilter[]{new QFilter(keyName, "in", idListMap.keySet()), QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf()});
        if (!CollectionUtils.isEmpty(dbDyMap)) {
            updateRelateIdValue(dyCollMap, idListMap, keyName, relateField, dbDyMap.values());
        }
    }

    /**
     * Walks the related rows and, for each one, assigns its id to every record grouped under its
     * key. When two related rows share a key, the later row overwrites the earlier id.
     */
    private void updateRelateIdValue(Map<Long, DynamicObject> dyCollMap,
                                            Map<Long, List<Long>> idListMap,
                                            String keyName,
                                            String relateField,
                                            Collection<DynamicObject> relateDyCollData) {
        for (DynamicObject dy : relateDyCollData) {
            long id = dy.getLong("id");
            long keyId = HRPIDynamicObjectUtil.getBasicDataValue(dy, keyName);
            List<Long> ermanfileIdList = idListMap.get(keyId);
            // Related rows whose key no saved record carries are skipped.
            if (!CollectionUtils.isEmpty(ermanfileIdList)) {
                for (Long ermanfileId : ermanfileIdList) {
                    DynamicObject ermanfileDy = dyCollMap.get(ermanfileId);
                    // The link is written both as the field and as its "_id" form, with the same
                    // id.
                    ermanfileDy.set(relateField, id);
                    ermanfileDy.set(relateField + "_id", id);
                }
            }
        }
    }

    /**
     * Appends valueId to the list for keyId, creating the list on first use. Repeated ids are
     * kept, not deduplicated.
     */
    private void putIdListMap(long keyId, long valueId, Map<Long, List<Long>> idListMap) {
        List<Long> valueIdList = idListMap.get(keyId);
        if (valueIdList == null) {
            valueIdList = new ArrayList<>();
            valueIdList.add(valueId);
            idListMap.put(keyId, valueIdList);
        } else {
            valueIdList.add(valueId);
        }
    }
}
