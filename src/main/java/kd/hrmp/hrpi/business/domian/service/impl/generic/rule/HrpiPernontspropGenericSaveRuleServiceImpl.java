/*
 * Applies save rules to qualification records ("hrpi_pernontsprop") and pushes values from other
 * person data into them. customRuleExecute recomputes age from birthday for each record, generates
 * an avatar where none is stored, and collects a person-id-to-avatar map. It then hands that map
 * to the person rule service, which builds updates for hrpi_person records; these are attached to
 * the save entity only when they are not empty. The public relate methods are called by other
 * rules, such as the service-length rule, to write a value per person into one field of
 * qualification records. They update both the records already held by the save entity and the
 * current records read from the database.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.BusinessDataUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.PersonUserUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.enums.BosGenderEnum;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * @Description 任职资格信息对象泛型体自定义保存规则
 **/
public class HrpiPernontspropGenericSaveRuleServiceImpl extends PersonGenericSaveRuleNonTimeService {

    /**
     * Bound to "hrpi_pernontsprop" and used only to read the current records that
     * executeRelateDataEntity updates.
     */
    private static final HRBaseServiceHelper PERNONTSPROP_SERVICEHELPER = new HRBaseServiceHelper("hrpi_pernontsprop");


    public static HrpiPernontspropGenericSaveRuleServiceImpl getInstance() {
        return HrpiPernontspropGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiPernontspropGenericSaveRuleServiceImpl INSTANCE = new HrpiPernontspropGenericSaveRuleServiceImpl();
    }


    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Keyed by person id; when two records share a person, HashMap.put keeps the avatar of the
        // later record.
        Map<Long, Object> personHeadsculptureMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dyColl) {
            // Age is derived from birthday on every save, so any age already in the record is
            // overwritten.
            ageRuleExecute(dynamicObject);
            headsculptureRuleExecute(dynamicObject, personHeadsculptureMap);
        }

        // 当前有效时有效数据人员对应头像联动同步
        HrpiPersonGenericSaveRuleServiceImpl hrpiPersonGenericSaveRuleService = HrpiPersonGenericSaveRuleServiceImpl.getInstance();
        // The person rule service is called even when the map is empty; its result is attached
        // under this entity number only if it holds updates.
        PersonGenericRelateDataEntity headsculptureRelateDataEntity = hrpiPersonGenericSaveRuleService.headsculptureRelateRuleExecute(personGenericContext, personHeadsculptureMap);
        if (!headsculptureRelateDataEntity.isEmpty()) {
            personGenericContext.getPersonGenericEntity().addRelateDataEntity(entityNumber, headsculptureRelateDataEntity);
        }
    }

    /**
     * 年龄
     *
     * @param dynamicObject
     */
    private void ageRuleExecute(DynamicObject dynamicObject) {
        Date birthday = dynamicObject.getDate("birthday");
        int age = BusinessDataUtil.getAge(birthday);
        dynamicObject.set("age", age);
    }

    /**
     * 人员头像
     *
     * @param dynamicObject
     * @param personHeadsculptureMap 人员头像
     */
    private void headsculptureRuleExecute(DynamicObject dynamicObject, Map<Long, Object> personHeadsculptureMap) {
        String headsculpture = dynamicObject.getString("headsculpture");
        // An avatar is generated only when none is stored; either way the final avatar is recorded
        // for the person so it can be copied to the person record.
        if (HRStringUtils.isEmpty(headsculpture)) {
            String name = dynamicObject.getString("name");
            headsculpture = PersonUserUtils.createAvatar(name, convertGender(dynamicObject));
            dynamicObject.set("headsculpture", headsculpture);
        }
        personHeadsculptureMap.put(HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "person"), headsculpture);
    }

    /**
     * 人员性别转换为平台性别
     *
     * @param dynamicObject 人员数据
     */
    private int convertGender(DynamicObject dynamicObject) {
        // Stays 0 when the record's type has no gender property, and 0 is then what the enum
        // conversion receives.
        long genderId = 0;
        IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
        // Checking the type's properties first avoids reading "gender" from an entity type that
        // does not declare it.
        if (Objects.nonNull(dataEntityType) && Objects.nonNull(dataEntityType.getProperties()) && dataEntityType.getProperties().containsKey("gender")) {
            genderId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "gender");
        }
        return BosGenderEnum.hRGenderConvert2BosGender(genderId);
    }

    /**
     * 当前有效时服务年限联动服务年限有效数据任职资格信息
     *
     * @param personGenericContext
     * @param personServiceLenMap  人员-服务年限
     * @return PersonGenericRelateDataEntity
     */
    protected PersonGenericRelateDataEntity servicelengthRelateRuleExecute(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, Map<Long, Object> personServiceLenMap) {
        // Service length goes to "entservicelen", social work age (from the sibling method) to
        // "servicelen", and join work time to "beginservicedate"; all three delegate to
        // executeRelateDataEntity with that field name.
        return executeRelateDataEntity(personGenericContext, personServiceLenMap, "entservicelen");
    }

    /**
     * 当前有效时参加社会工作时间联动社会工作年限有效数据任职资格信息
     *
     * @param personGenericContext
     * @param personSocialworkageMap  人员-社会工作年限
     * @return PersonGenericRelateDataEntity
     */
    public PersonGenericRelateDataEntity socialworkageRelateRuleExecute(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, Map<Long, Object> personSocialworkageMap) {
        return executeRelateDataEntity(personGenericContext, personSocialworkageMap, "servicelen");
    }

    /**
     * 当前有效时参加工作时间联动参加工作时间有效数据任职资格信息
     *
     * @param personGenericContext
     * @param personJoinworktimeMap  人员-参加工作时间
     * @return PersonGenericRelateDataEntity
     */
    public PersonGenericRelateDataEntity joinworktimeRelateRuleExecute(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, Map<Long, Object> personJoinworktimeMap) {
        return executeRelateDataEntity(personGenericContext, personJoinworktimeMap, "beginservicedate");
    }

    /**
     * 联动修改人员任职资格信息
     *
     * @param personGenericContext
     * @param personRelateMap        人员-服务年限/社会工作年限/参加工作时间
     * @param relateField            更新的字段
     * @return PersonGenericRelateDataEntity
     */
    private PersonGenericRelateDataEntity executeRelateDataEntity(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, Map<Long, Object> personRelateMap, String relateField) {
        // Always returned, even when nothing matched; callers check isEmpty before attaching it.
        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_pernontsprop");

        // The person ids to update; the in-memory pass uses them through the map given to
        // updateRelateRuleExecute, and the database pass uses them in the "in" filter.
        Set<Long> personIdSet = personRelateMap.keySet();

        // 【1】更新单据对应活动中任职资格信息
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        // Qualification records already carried by this save are updated in memory, matched on
        // their "person" field.
        DynamicObjectCollection dyCollData = personGenericEntity.getHisDyns("hrpi_pernontsprop");
        if (!CollectionUtils.isEmpty(dyCollData)) {
            // 只更新关联字段相关数据
            DynamicObjectCollection updateHisDyColl = updateRelateRuleExecute("hrpi_pernontsprop", personRelateMap, dyCollData, relateField, "person");
            relateDataEntity.setRelateHisDyMap(updateHisDyColl);
        }

        // 【2】更新人员下活动中任职资格信息
        QFilter qFilter = new QFilter("person", "in", personIdSet).and(QFilterUtil.getDataStatusFilter())
                .and(QFilterUtil.getCurrentQf());
        // Only id, person and the relate field are loaded, for example "id,person,servicelen" for
        // social work age. The rows kept are those whose person is in the set and that pass
        // QFilterUtil's data-status and current-record filters.
        DynamicObjectCollection updatePernontspropDyColl = PERNONTSPROP_SERVICEHELPER.queryOriginalCollection(String.format("id,person,%s", relateField), qFilter.toArray());
        if (!CollectionUtils.isEmpty(updatePernontspropDyColl)) {
            // 只更新关联字段相关数据
            DynamicObjectCollection updateDyColl = updateRelateRuleExecute("hrpi_pernontsprop", personRelateMap, updatePernontspropDyColl, relateField, "person");
            relateDataEntity.setRelateDbDyMap(updateDyColl);
        }
        // Registered on the context for hrpi_pernontsprop whether or not any record was found.
        personGenericContext.addRedundancyField("hrpi_pernontsprop", relateField);
        return relateDataEntity;
    }

}
