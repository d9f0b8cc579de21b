/*
 * Applies save rules to person root records and propagates avatars to them. customRuleExecute
 * fills personindexid when it is zero and sets ishrcreate to "1" on every record.
 * headsculptureRelateRuleExecute, called by the qualification rule with a person-id-to-avatar map,
 * writes those avatars into hrpi_person records. It covers both the records held by the current
 * save and those read from the database by id, and returns them as related data.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * @Description 人员信息根对象中数据规则处理
 **/
public class HrpiPersonGenericSaveRuleServiceImpl extends PersonGenericSaveRuleNonTimeService{

    private static final Log LOGGER = LogFactory.getLog(HrpiPersonGenericSaveRuleServiceImpl.class);

    /**
     * Bound to "hrpi_person" and used to load the persons whose avatars are updated.
     */
    private static final HRBaseServiceHelper PERSON_SERVICEHELPER = new HRBaseServiceHelper("hrpi_person");


    public static HrpiPersonGenericSaveRuleServiceImpl getInstance() {
        return HrpiPersonGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }


    private static class Holder {
        static final HrpiPersonGenericSaveRuleServiceImpl INSTANCE = new HrpiPersonGenericSaveRuleServiceImpl();
    }

    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        for (DynamicObject dynamicObject : dyColl) {
            personindexidRuleExecute(dynamicObject);
            ishrcreateRuleExecute(dynamicObject);
        }
    }

    /**
     * 人员索引
     *
     * @param dynamicObject
     */
    private void personindexidRuleExecute(DynamicObject dynamicObject) {
        // 人员索引为空时取boid，boid为空时取主键
        if (dynamicObject.getLong("personindexid") == 0L) {
            // Example: personindexid 0 and boid 1001 gives 1001; if boid is also 0, the record's
            // primary key is used. A non-zero personindexid is never changed.
            long boid = dynamicObject.getLong("boid");
            dynamicObject.set("personindexid", boid == 0L ? dynamicObject.getPkValue() : boid);
        }
    }
    /**
     * ishrcreate 人力创建
     */
    private void ishrcreateRuleExecute(DynamicObject dynamicObject) {
        // Set on every saved person record regardless of its prior value.
        dynamicObject.set("ishrcreate", "1");
    }

    /**
     * 人员头像联动更新人员信息
     *
     * @param personGenericContext
     * @param personHeadsculptureMap    人员-头像
     * @return
     */
    public PersonGenericRelateDataEntity headsculptureRelateRuleExecute(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, Map<Long, Object> personHeadsculptureMap) {

        // Always returned, even when nothing matched; the caller checks isEmpty before attaching
        // it.
        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_person");

        Set<Long> personIdSet = personHeadsculptureMap.keySet();

        // 【1】更新单据对应活动人员信息
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection dyCollData = personGenericEntity.getHisDyns("hrpi_person");
        if (!CollectionUtils.isEmpty(dyCollData)) {
            // 只更新头像字段相关数据
            DynamicObjectCollection updateHisDyColl = updateRelateRuleExecute("hrpi_person", personHeadsculptureMap, dyCollData, "headsculpture", "id");
            // Here and below, records are matched on "id" against the map keys, because the map is
            // keyed by person primary key.
            relateDataEntity.setRelateHisDyMap(updateHisDyColl);
        }

        // 【2】更新人员下活动中人员信息
        QFilter qFilter = new QFilter("id", "in", personIdSet);
        // Loads "id,headsculpture,boid" for every id in the set. Unlike the qualification query,
        // it applies no data-status or current-record filter.
        DynamicObjectCollection updatePernontspropDyColl = PERSON_SERVICEHELPER.queryOriginalCollection(String.format("id,%s", String.join(",", "headsculpture", "boid")), qFilter.toArray());
        if (!CollectionUtils.isEmpty(updatePernontspropDyColl)) {
            // 只更新头像字段相关数据
            DynamicObjectCollection updateDyColl = updateRelateRuleExecute("hrpi_person", personHeadsculptureMap, updatePernontspropDyColl, "headsculpture", "id");
            relateDataEntity.setRelateDbDyMap(updateDyColl);
        }
        // Registered on the context whether or not any person record was found.
        personGenericContext.addRedundancyField("hrpi_person","headsculpture");
        return relateDataEntity;
    }

}
