/*
 * Turns loosely typed parameter maps into DynamicObject rows for person, employee,
 * company-relation, department-relation and personnel-file entities, and collects them per entity
 * name in maps that callers save later. Create methods build new rows whose ids come from the
 * input or are generated. Update methods load stored rows, apply the input's unlocked keys and
 * emit copies with new ids. Thread-locals in ApplyApplicationImpl carry state across calls:
 * position-to-job maps, id maps, and dark-position and changed-person ids. For that reason
 * queryOrgAndPosInfo must run before setPostionAndJob reads those maps.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.impl.ApplyApplicationImpl;
import kd.hrmp.hrpi.business.domian.builder.EmpNonEntBuilder;
import kd.hrmp.hrpi.business.domian.builder.ErManFileBuilder;
import kd.hrmp.hrpi.business.domian.repository.HRPICmpempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIManFileRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.service.IApplyService;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.tools.ComparePropertyUtil;
import kd.hrmp.hrpi.common.HRPIPageConstants;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.IRPCConstants;
import kd.hrmp.hrpi.common.generic.result.PersonGenericResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ApplyServiceImpl implements IApplyService {

    private static final Log LOG = LogFactory.getLog(ApplyServiceImpl.class);
    /**
     * Holds the singleton. It is volatile so that the double-checked locking in getInstance
     * publishes a fully built instance to other threads.
     */
    private static volatile IApplyService APPLYSERVICE;

    /**
     * String form of a true flag. getBoolean reads "1" as true, isprimary is written back as "1"
     * or "0", and isDarkPositionModify compares apositiontype against it.
     */
    private static final String TRUE_NUMBER_ONE = "1";


    /**
     * The outer null test skips the lock once the instance exists. The inner test stops two
     * threads that both saw null from each building one. Any Throwable is logged rather than
     * thrown, so the method returns whatever APPLYSERVICE holds, which is null if construction
     * failed.
     */
    public static IApplyService getInstance() {
        try {
            if (null == APPLYSERVICE) {
                synchronized (ApplyServiceImpl.class) {
                    if (null == APPLYSERVICE) {
                        try {
                            APPLYSERVICE = new ApplyServiceImpl();
                            LOG.info("HRPIServiceFactory-dependency-check,new-ApplyServiceImpl()-success");
                        } catch (Throwable t) {
                            LOG.error("HRPIServiceFactory-dependency-check,new-ApplyServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOG.error("HRPIServiceFactory-dependency-check,ApplyServiceImpl-getInstance()-fail", t);
        }
        return APPLYSERVICE;
    }

    /**
     * Last admin-org query result, keyed by admin org id as a string, with each inner map read for
     * belongcompany. queryOrgAndPosInfo writes it and createDepempDys reads it, both inside
     * synchronized(this), because the singleton is shared across threads. When the id set passed
     * is empty, the value from an earlier call is kept.
     */
    private Map<String, Map<String, Object>> companyResult = null;


    /**
     * Keys that the update paths never copy onto stored rows, so start date, position type and
     * labour relation type keep their stored values. The create paths do not consult this set.
     */
    private static final Set<String> LOCK_PROP = new HashSet<>(Arrays.asList("startdate","postype","laborreltype"));

    /**
     * Builds one hrpi_person row from param's baseinfo map. Each key that names a property of the
     * entity is set; setLocalProp drops any other key. param.get("hrpi_person") is taken as the
     * stored row to compare against. An absent or empty baseinfo adds nothing.
     */
    @Override
    public void createPersonDys(Map<String, DynamicObjectCollection> dyColl, Map<String, Object> param) {
        Map<String, Object> info = (Map<String, Object>)param.get("baseinfo");
        if (info == null || info.isEmpty()) {
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrpi_person");
        DynamicObject baseInstance = (DynamicObject)dataEntityType.createInstance();
        for (Map.Entry<String, Object> keyValue : info.entrySet()) {
            //empposorgrels 不走反射
            if (keyValue.getKey().equals("empposorgrels")) {
                continue;
            }
            setLocalProp(dataEntityType, baseInstance, keyValue);
        }
        // Runs after the property loop, so the person id from baseinfo wins over any id key copied
        // from the input.
        setIdProp("hrpi_person", baseInstance, info);

        // When samePersonId is true and needBeCovered keeps the stored name or number, that field
        // is overwritten with the stored value. The row then gets a fresh id and the
        // stored boid, so it is saved as a new version of the same business object. A samePersonId
        // key that is present must hold a non-null Boolean, because it is unboxed.
        if (param.containsKey("samePersonId") && (Boolean)param.get("samePersonId")
            && needToFillBoId(baseInstance, param.get("hrpi_person"), ImmutableList.of("name","number"))){
            param.put("personChanged",true);
            baseInstance.set("id", ORM.create().genLongId("hrpi_person"));
            baseInstance.set("boid", ((DynamicObject)param.get("hrpi_person")).get("boid"));
        }
        // A row is added when samePersonId is absent or false, or when personChanged is set. A
        // same person for whom no stored value is kept adds nothing.
        if (!param.containsKey("samePersonId") || (param.containsKey("samePersonId") && !(Boolean)param.get("samePersonId")) ||
            (param.containsKey("personChanged") && (Boolean)param.get("personChanged"))) {
            wrapCommonProp(baseInstance);
            addMap("hrpi_person", baseInstance, dyColl);
        }
    }

    @Override
    public Map<String, DynamicObjectCollection> updatePersonDys(List<Map<String, Object>> personInfoList) {
        Map<String, DynamicObjectCollection> result = new HashMap<>(16);
        try {
            // Every entry must carry its person id as a Long under person. The set removes
            // duplicates before the batch load.
            Set<Long> personIds = new HashSet<>(personInfoList.size());
            personInfoList.forEach(employee -> {
                personIds.add((Long)employee.get("person"));
            });
            Map<String, Map<Long, DynamicObject>> personMap = HRPIPersonRepository.loadPersonInfo(personIds);
            // When nothing at all loads for these ids, no rows are built and an empty map is
            // returned.
            if(personMap.isEmpty()){
                LOG.info("updatePersonDys get empty object : {}",JSONObject.toJSONString(personIds));
                return result;
            }
            for (String personEntity : HRPIPageConstants.PERSONENTITYS) {
                // The sub-map key is baseinfo for hrpi_person and hspm_ermanfile. For any other
                // entity it is the text after the first underscore, so hrpi_percontact reads the
                // entry's percontact map.
                String key = personEntity.equalsIgnoreCase("hrpi_person") || personEntity.equalsIgnoreCase("hspm_ermanfile")
                    ? "baseinfo" : personEntity.split("_")[1];
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(personEntity);
                Map<Long, DynamicObject> personDys = personMap.get(personEntity);
                // Entries whose sub-map for this entity is missing or empty are skipped, so each
                // person touches only the entities named in its input.
                personInfoList.stream().filter(person -> person.get(key) != null && ((Map<String, Object>)person.get(key)).size() > 0)
                    .forEach(person -> {
                        Long personId = (Long) person.get("person");
                        Map<String, Object> paramMap = (Map<String, Object>) person.get(key);
                        // personDys is null when the load returned nothing for this entity. In
                        // that case every person falls to the create branch below.
                        DynamicObject personDy = null != personDys ? personDys.get(personId) : null;
                        // The change check must run before the keys are applied, because
                        // setLocalProp edits the loaded row in place and afterwards no difference
                        // would show. Persons whose watched fields changed are gathered in the
                        // thread-local list.
                        if (null != personDy && isModify(paramMap, personDy, personEntity)){
                            // The thread-local list must already be set for this thread, because
                            // get() is used without a null check.
                            ApplyApplicationImpl.PER_ID_List_TL.get().add(personId);
                        }
                        // A name given for the person goes to pernontsprop too, whose name the save
                        // carries over to hrpi_person; without one the stored name stays.
                        if (key.equals("pernontsprop") && Objects.nonNull(person.get("name"))) {
                            paramMap.put("name", person.get("name"));
                        }
                        if (null != personDy ) {
                            for (Map.Entry<String, Object> keyValue : paramMap.entrySet()) {
                                // Locked keys are skipped, so a start date or type given in the
                                // input never reaches the stored row here.
                                if(!LOCK_PROP.contains(keyValue.getKey())){
                                    setLocalProp(entityType, personDy, keyValue);
                                }
                            }
                            // The edited loaded row is copied into a fresh instance with a
                            // generated id. Only the copy goes into the result, so the save gets a
                            // new version rather than an edit in place.
                            DynamicObject instance = (DynamicObject)entityType.createInstance();
                            HRDynamicObjectUtils.copy(personDy, instance);
                            instance.set("id", new ORMImpl().genLongId(personEntity));
                            // pertsprop versions start today. This overwrites any bsed that came
                            // from the input.
                            if("hrpi_pertsprop".equals(personEntity)){
                                instance.set("bsed",new Date());
                            }
                            addMap(personEntity, instance, result);
                        }else{
                            // Without a stored row, only pertsprop and perregion are created,
                            // through createPersonAttachDys. That method reads baseinfo.person
                            // from this same entry, so the entry needs a baseinfo map.
                            if (personEntity.equalsIgnoreCase("hrpi_pertsprop")) {
                                createPersonAttachDys("pertsprop", result, person);
                            }
                            if (personEntity.equalsIgnoreCase("hrpi_perregion")) {
                                createPersonAttachDys("perregion", result, person);
                            }
                        }
                    });
            }
        } catch (Exception ex) {
            LOG.error("updateDys getDynamic error", ex);
            throw new KDBizException(" packed data error ");

        }
        return result;
    }

    /**
     * Reports whether the input changes a watched field. The watched fields are phone, peremail
     * and workphone for hrpi_percontact, name for hrpi_person, and gender, birthday and
     * headsculpture for hrpi_pernontsprop; any other entity gives false. A field counts only when
     * its key is present, except gender. Gender is compared even when absent, so a stored gender
     * with no input gender reads as changed.
     */
    private boolean isModify(Map<String, Object> param, DynamicObject dbDy, String prop) {
        //联系方式：电话、邮箱、工作电话是否修改
        if("hrpi_percontact".equals(prop)){
            String phoneNumber = dbDy.getString("phone");
            String newPhone = (String)param.get("phone");
            String peremail = dbDy.getString("peremail");
            String newPeremail = (String)param.get("peremail");
            String workPhone = dbDy.getString("workphone");
            String newWorkPhone = (String)param.get("workphone");
            return (param.containsKey("phone") && !StringUtil.equals(newPhone,phoneNumber))
                ||(param.containsKey("peremail") && !StringUtil.equals(peremail,newPeremail)
                ||(param.containsKey("workphone") && !StringUtil.equals(workPhone,newWorkPhone)));
        }
        //姓名是否修改
        if("hrpi_person".equals(prop)){
            String name = dbDy.getString("name");
            String newName = (String)param.get("name");
            return (param.containsKey("name") && !StringUtil.equals(newName,name));
        }
        //个人信息：性别、出生日期、照片是否修改
        if("hrpi_pernontsprop".equals(prop)){
            Date birthDay = dbDy.getDate("birthday");
            Date newBirthDay = (Date)param.get("birthday");
            // Gender is read through its id path, so the input must give gender as a Long id.
            Long gender = (Long)dbDy.get("gender.id");
            Long newGender = (Long)param.get("gender");
            String headSculpture = dbDy.getString("headsculpture");
            String newHeadSculpture = (String)param.get("headsculpture");
            return !Objects.equals(gender, newGender)
                || (param.containsKey("birthday") && !isDateSame(birthDay,newBirthDay))
                || (param.containsKey("headsculpture") && !StringUtil.equals(headSculpture, newHeadSculpture));
        }
        return false;
    }

    /**
     * Two nulls count as the same day and one null counts as a difference. Otherwise
     * DateUtil.dayEquals decides.
     */
    private boolean isDateSame(Date date, Date newDate) {
        return date == null ? newDate == null : newDate == null ? false : DateUtil.dayEquals(date, newDate);
    }

    /**
     * Builds a row of hrpi_<key> from param's <key> sub-map, so key percontact targets
     * hrpi_percontact. A stored row under param.get("hrpi_<key>") is copied first, then the input
     * is laid over it. The row is added to dyColl only if it differs from the stored row on the
     * entity's fields, leaving out IGNORE_SET and boid. The new id is returned either way. An
     * absent or empty sub-map returns 0 and adds nothing.
     */
    @Override
    public long createPersonAttachDys(String key, Map<String, DynamicObjectCollection> dyColl, Map<String, Object> param) {
        String entityName = "hrpi_" + key;
        Map<String, Object> baseInfo = (Map<String, Object>) param.get("baseinfo");
        Map<String, Object> info = (Map<String, Object>)param.get(key);
        long entityId = 0L;
        if (info == null || info.isEmpty()) {
            return entityId;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject instance = (DynamicObject)dataEntityType.createInstance();
        // Starting from the stored copy keeps the fields the input leaves out; the input keys then
        // overwrite the rest.
        if (param.get(entityName) != null) {
            HRDynamicObjectUtils.copy((DynamicObject) param.get(entityName), instance);
        }
        for (Map.Entry<String, Object> keyValue : info.entrySet()) {
            setLocalProp(dataEntityType, instance, keyValue);
        }
        // person always comes from baseinfo, replacing any person key in the sub-map, so baseinfo
        // must be present.
        instance.set("person", baseInfo.get("person"));
        // An empty contact phone falls back to baseinfo's phone. The sub-map is updated too, so it
        // reflects the value that was used.
        if (entityName.equals("hrpi_percontact") && HRStringUtils.isEmpty(instance.getString("phone"))) {
            instance.set("phone", baseInfo.get("phone"));
            info.put("phone", baseInfo.get("phone"));
        }
        // Personal data always takes its name from baseinfo, even when the sub-map had its own.
        if ((entityName.equals("hrpi_pernontsprop"))) {
            instance.set("name", baseInfo.get("name"));
            info.put("name", baseInfo.get("name"));
        }

        // bsed is baseinfo's start date, or the current time when there is none. The sub-map gets
        // the same choice.
        if("hrpi_pertsprop".equals(entityName)){
            Date startDate = (Date) baseInfo.get("startdate");
            instance.set("bsed",  startDate != null ? startDate : new Date());
            info.put("bsed", startDate != null ? startDate : new Date());
        }

        // Unless the entity is one of the four whose id comes from baseinfo, a generated id
        // replaces any id copied from the stored row.
        setIdProp(entityName, instance, baseInfo);
        wrapCommonProp(instance);

        Collection<String> properties = getAllProperties(entityName);
        // boid is excluded, so a differing boid alone does not cause the row to be added.
        properties.remove("boid");
        boolean changed= ComparePropertyUtil.instanceNotEqSysObj(instance, param.get(entityName),properties);
        if(changed){
            addMap(entityName, instance, dyColl);
        }
        // The id is returned even when the row was not added, so a caller may receive the id of a
        // row that is never saved.
        entityId = instance.getLong("id");
        return entityId;
    }

    /**
     * Returns the entity's field names minus IRPCConstants.IGNORE_SET. This is the field set used
     * for changed-row detection.
     */
    private Collection<String> getAllProperties(String entityName) {
        Set<String> properties = EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet();
        properties.removeAll(IRPCConstants.IGNORE_SET);
        return properties;
    }

    /**
     * For each listed property that the new row has, ComparePropertyUtil.needBeCovered decides
     * whether the stored value wins; if it does, that value is copied onto the new row. Returns
     * true if at least one property was taken over, and logs only the first. A null stored row
     * gives false and leaves the new row untouched. AtomicBoolean is used because a lambda can
     * change a captured object but not a local boolean.
     */
    private boolean needToFillBoId(DynamicObject newObj, Object sysObj, Collection<String> properties) {
        AtomicBoolean b  = new AtomicBoolean(false);
        if(sysObj == null){
            return b.get();
        }
        properties.forEach(pro -> {
            if(newObj.containsProperty(pro) && ComparePropertyUtil.needBeCovered(((DynamicObject)sysObj).get(pro),newObj.get(pro))){
                newObj.set(pro, ((DynamicObject)sysObj).get(pro));
                if(!b.get()){
                    LOG.info("match data changed , the entity is {} , the property is {} ",((DynamicObject)sysObj).getDataEntityType().getName(),pro);
                    b.set(true);
                }
            }
        });
        return b.get();
    }

    /**
     * For each entry of baseinfo's empposorgrels, builds one row per DEPEMPENTITYS entity, linked
     * to baseinfo's employee, cmpemp and person ids. Lookups are batched before the loop: HR
     * business unit and company by admin org, jobs by position and standard position, and file
     * type by labour and position type. Returns entity name to row id, overwritten per entry, so
     * with several entries only the last entry's ids remain. Without empposorgrels it returns an
     * empty map.
     */
    @Override
    public Map<String, Long> createDepempDys(Map<String, DynamicObjectCollection> dyColl, long empTrelId, long nonPropId, Map<String, Object> param) {
        Map<String, Object> baseInfo = (Map<String, Object>)param.get("baseinfo");
        List<Map<String, Object>> empposorgrels= (List<Map<String, Object>>)baseInfo.get("empposorgrels");
        Map<String, Long> idMap = Maps.newHashMapWithExpectedSize(8);
        // Holds the id of the current entry's hrpi_empposorgrel row, which the personnel-file row
        // links to. This works only while hrpi_empposorgrel precedes hspm_ermanfile in
        // DEPEMPENTITYS.
        long emporgId=0L;
        if(empposorgrels!=null){
            Set<Long> adminOrgIds = new HashSet<>(empposorgrels.size());
            Set<Long> positionIds = new HashSet<>(empposorgrels.size());
            Set<Long> stdPositionIds = new HashSet<>(empposorgrels.size());
            Set<String> labAndPosTypes = Sets.newHashSetWithExpectedSize(empposorgrels.size());
            empposorgrels.forEach(emp -> {
                Long adminOrgId = (Long) emp.get("adminorg");
                Long positionId = (Long) emp.get("position");
                adminOrgIds.add(adminOrgId);
                if (positionId != null) {
                    //拼岗位
                    positionIds.add(positionId);
                }
                //拼标准岗位
                Long stdPositionId = (Long) emp.get("stdposition");
                if (Objects.nonNull(stdPositionId)) {
                    stdPositionIds.add(stdPositionId);
                }
                // The labour type comes from baseinfo and the position type from the entry, joined
                // with an underscore: 3 and 7 give "3_7". A null part becomes "null", as
                // String.valueOf yields.
                Long labTypeId = (Long) baseInfo.get("laborreltype");
                Long posTypeId = (Long) emp.get("postype");
                labAndPosTypes.add(String.join("_", String.valueOf(labTypeId), String.valueOf(posTypeId)));
            });
            Map<Long, Long> hrBuMap = queryBuByAdminOrg(adminOrgIds);
            final Map<String, Map<String, Object>> companyInfo;
            // The shared field is written and read under one lock, so another thread's query
            // cannot replace it between the two steps. The loop uses the local copy afterwards.
            // The job maps go to thread-locals, which are per thread already.
            synchronized (this) {
                queryOrgAndPosInfo(adminOrgIds, positionIds, stdPositionIds);
                companyInfo = companyResult;
            }
            Map<String, Long> fileTypeMaps = HRPIManFileRepository.getFileTypeByLabAndPosType(labAndPosTypes);

            for (Map<String, Object> empposorgrel : empposorgrels) {
                //主兼职标识转为字符串
                boolean isPrimary = (boolean) empposorgrel.get("isprimary");
                // isprimary must be present as a boolean. It is rewritten in the caller's map as
                // "1" or "0", so setLocalProp copies the string form onto every row of this entry.
                empposorgrel.put("isprimary", isPrimary ? "1" : "0");
                Long positionId = (Long) empposorgrel.get("position");
                long jobId = 0L;
                // job is optional. The value 0 means none, and it only affects apositiontype in
                // setPostionAndJob.
                if (empposorgrel.get("job") != null) {
                    jobId = (Long) empposorgrel.get("job");
                }
                for (String depemp : HRPIPageConstants.DEPEMPENTITYS) {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(depemp);
                    DynamicObject baseInstance = (DynamicObject) dataEntityType.createInstance();
                    for (Map.Entry<String, Object> keyValue : empposorgrel.entrySet()) {
                        setLocalProp(dataEntityType, baseInstance, keyValue);
                    }
                    // The link ids are set after the input keys, so they override same-named keys
                    // in the entry.
                    baseInstance.set("employee", baseInfo.get("employee"));
                    baseInstance.set("cmpemp", baseInfo.get("cmpemp"));
                    baseInstance.set("person", baseInfo.get("person"));
                    Long depempId = (Long) baseInfo.get("depemp");
                    // Only entities that define a depemp property get the link. hrpi_depemp itself
                    // takes this value as its id through setIdProp.
                    if (dataEntityType.findProperty("depemp") != null) {
                        baseInstance.set("depemp", depempId);
                    }
                    setIdProp(depemp, baseInstance, baseInfo);
                    if (depemp.equals("hrpi_empposorgrel")) {
                        emporgId = baseInstance.getLong("id");
                        Long adminOrgId = (Long) empposorgrel.get("adminorg");
                        // A missing org result, entry or belongcompany gives 0L. Admin org 42, for
                        // example, is looked up under the key "42".
                        Long companyId = (Long) Optional.ofNullable(companyInfo)
                            .map(result -> result.get(String.valueOf(adminOrgId)))
                            .map(item -> item.get("belongcompany")).orElse(0L);
                        baseInstance.set("company", companyId);
                    }

                    if (depemp.equalsIgnoreCase("hrpi_depemp")
                        || depemp.equalsIgnoreCase("hrpi_empposorgrel")) {
                        setPostionAndJob(positionId, jobId, dataEntityType, baseInstance);
                    }

                    // Each such row loads its position on its own, outside the batched lookups.
                    // The position's workrole, workrole.mainpeoincharge and workrole.adminorg go
                    // to role, mainpeoincharge and adminorg.
                    if (depemp.equals("hrpi_personrolerel") && positionId != null && positionId > 0) {
                        DynamicObject positionDy =
                                BusinessDataServiceHelper.loadSingle(positionId, "hbpm_positionhr");
                        if (positionDy != null) {
                            baseInstance.set("role", positionDy.get("workrole"));
                            baseInstance.set("mainpeoincharge", positionDy.get("workrole.mainpeoincharge"));
                            baseInstance.set("adminorg", positionDy.get("workrole.adminorg"));
                        }
                    }

                    // setCommonProp fills a missing enddate with 2999-12-31. businessstatus is
                    // then "1" for an open end and "2" when the given end date is any other day.
                    setCommonProp(dataEntityType, baseInstance, empposorgrel);
                    baseInstance.set("businessstatus", equalsMaxDate(baseInstance.getDate("enddate")) ? "1" : "2");

                    // The personnel-file fields, including its own businessstatus, are set before
                    // initstatus and addMap.
                    if(depemp.equals("hspm_ermanfile")){
                        createErmanFileDy(empTrelId, nonPropId, param, baseInfo, emporgId, hrBuMap, fileTypeMaps,
                            empposorgrel, baseInstance);
                    }
                    wrapCommonProp(baseInstance);
                    addMap(depemp, baseInstance, dyColl);
                    // Runs after the file is added, so when the END status period applies, the
                    // closing file follows the file it is built from.
                    if (depemp.equals("hspm_ermanfile")) {
                        createQuitErManFile(dyColl, param, baseInstance);
                    }
                    idMap.put(depemp,baseInstance.getLong("id"));
                }
            }
        }
        return idMap;
    }

    /**
     * Chooses job and apositiontype from what the row names. A position takes its job from the
     * position map and type "1". Otherwise a standard position takes its job from the
     * standard-position map and type "0". Otherwise a job id above 0 only sets type "2". When the
     * map needed is null, nothing is set; an id missing from the map sets job to null.
     */
    private void setPostionAndJob(Long positionId, long jobId, MainEntityType dataEntityType, DynamicObject baseInstance) {
        // stdposition is read back from the row, so setLocalProp must already have copied it from
        // the entry.
        Long stdPositionId = (Long) baseInstance.get("stdposition");
        if (positionId != null && positionId > 0) {
            Map<Long, Map<String, Object>> posJobRelMap = ApplyApplicationImpl.TL_POSJOBRELMAP.get();
            if (posJobRelMap != null) {
                Map<String, Object> jobInfo = posJobRelMap.get(positionId);
                if (dataEntityType.findProperty("job") != null) {
                    baseInstance.set("job", Objects.nonNull(jobInfo) ? jobInfo.get("job") : null);
                }
                if (dataEntityType.findProperty("apositiontype") != null) {
                    baseInstance.set("apositiontype", "1");
                }
            }
        } else if (stdPositionId != null && stdPositionId > 0) {
            Map<Long, Map<String, Object>> stdPosJobRelMap = ApplyApplicationImpl.TL_STDPOSJOBRELMAP.get();
            if (stdPosJobRelMap != null) {
                Map<String, Object> jobInfo = stdPosJobRelMap.get(stdPositionId);
                if (dataEntityType.findProperty("job") != null) {
                    baseInstance.set("job", Objects.nonNull(jobInfo) ? jobInfo.get("job") : null);
                }
                if (dataEntityType.findProperty("apositiontype") != null) {
                    baseInstance.set("apositiontype", "0");
                }
            }
        } else if (jobId > 0 && dataEntityType.findProperty("apositiontype") != null) {
            baseInstance.set("apositiontype", "2");
        }
    }

    /**
     * Fills the personnel-file row from several sources. Name and number come from baseinfo, along
     * with the entry's admin org and fixed empgroup, ismanaged and issystem values. Links go to
     * the employment-relation, personal-data and job-relation rows by the ids passed in. The admin
     * org's HR business unit is added, and the file type is looked up under the same
     * labourtype_postype key. A missing unit or file type becomes null. businessstatus is "1" for
     * an end date of 2999-12-31 and "-1" otherwise.
     */
    private void createErmanFileDy(long empTrelId, long nonPropId, Map<String, Object> param, Map<String, Object> baseInfo,
                                   long emporgId, Map<Long, Long> hrBuMap,
                                   Map<String, Long> fileTypeMaps, Map<String, Object> empposorgrel,
                                   DynamicObject baseInstance) {
        baseInstance.set("name", baseInfo.get("name"));
        baseInstance.set("number", baseInfo.get("number"));

        baseInstance.set("affiliateadminorg", empposorgrel.get("adminorg"));
        baseInstance.set("empgroup", Long.parseLong("1010"));
        baseInstance.set("ismanaged", false);
        baseInstance.set("issystem", true);
        //人员档案类别
        Long labTypeId = (Long) baseInfo.get("laborreltype");
        Long posTypeId = (Long) empposorgrel.get("postype");
        baseInstance.set("filetype",fileTypeMaps.get(String.join("_",String.valueOf(labTypeId), String.valueOf(posTypeId))));

        baseInstance.set("empentrel", empTrelId);
        baseInstance.set("pernontsprop", nonPropId);
        baseInstance.set("empposrel", emporgId);
        baseInstance.set("org", hrBuMap.get(empposorgrel.get("adminorg")));
        baseInstance.set("businessstatus", equalsMaxDate(baseInstance.getDate("enddate")) ? "1" : "-1");

    }

    /**
     * Runs up to three remote queries, each skipped when its id set is empty. Admin org info as of
     * now goes to companyResult. Position and standard-position records go to the two thread-local
     * maps, keyed by record id. A skipped query leaves the earlier field or thread-local value in
     * place.
     */
    private void queryOrgAndPosInfo(Set<Long> adminOrgIds, Set<Long> positionIds, Set<Long> stdPositionIds) {
        if(CollectionUtils.isNotEmpty(adminOrgIds)){
            companyResult = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery",
                new Object[]{new ArrayList<>(adminOrgIds), new Date()});
            LOG.info("调用IHAOSBatchAdminOrgInfoQueryService.adminOrgInfoQuery结果:{}", JSONObject.toJSONString(companyResult));
        }
        if (CollectionUtils.isNotEmpty(positionIds)) {
            //岗位与职位关系
            Map<String, Object> jobInfo = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService", "queryPosition",
                new Object[]{new ArrayList<>(positionIds)});
            Integer success = 200;
            LOG.info("调用IPositionService.queryPosition结果:{}", JSONObject.toJSONString(jobInfo));
            // Integer.equals needs the reply code to be an Integer equal to 200. A missing code or
            // one of another numeric type also throws.
            if (!success.equals(jobInfo.get("code"))) {
                throw new KDBizException(ResManager.loadKDString("调用“IPositionService.queryPosition”异常。",
                    "HRPICommonDepInitService_8", "hrmp-hrpi-business", new Object[0]));
            }
            // data must be a list. Each item is indexed by its Long id, and a later item with the
            // same id replaces an earlier one.
            List<Map<String, Object>> jobs = (List<Map<String, Object>>) jobInfo.get("data");
            Map<Long, Map<String, Object>> posJobRelMap = Maps.newHashMapWithExpectedSize(jobs.size());
            jobs.forEach(item -> {
                posJobRelMap.put((Long) item.get("id"), item);
            });
            ApplyApplicationImpl.TL_POSJOBRELMAP.set(posJobRelMap);
        }
        if (CollectionUtils.isNotEmpty(stdPositionIds)) {
            //标准岗位与职位关系
            Map<String, Object> jobInfo = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionQueryService", "queryStandardPosition",
                new Object[]{new ArrayList<>(stdPositionIds)});
            Integer success = 200;
            LOG.info("调用IStandardPositionQueryService.queryStandardPosition结果:{}", JSONObject.toJSONString(jobInfo));
            if (!success.equals(jobInfo.get("code"))) {
                throw new KDBizException(ResManager.loadKDString("IStandardPositionQueryService.queryStandardPosition异常。",
                    "HRPICommonDepInitService_10", "hrmp-hrpi-business", new Object[0]));
            }
            List<Map<String, Object>> jobs = (List<Map<String, Object>>) jobInfo.get("data");
            Map<Long, Map<String, Object>> stdPosJobRelMap = Maps.newHashMapWithExpectedSize(jobs.size());
            jobs.forEach(item -> {
                stdPosJobRelMap.put((Long) item.get("id"), item);
            });
            ApplyApplicationImpl.TL_STDPOSJOBRELMAP.set(stdPosJobRelMap);
        }
    }

    /**
     * Asks the strategy service for each admin org's HR business unit. Every org is sent with
     * BUSINESS_HR as its business type and BUS_OBJ_TYPE_EMP as object type, all sharing one set
     * instance. Each reply item maps adminOrgId to hrBuId. An empty or null reply gives an empty
     * map.
     */
    private Map<Long, Long> queryBuByAdminOrg(Set<Long> adminOrgIds) {
        Map<Long, Long> adminOrgBuRel = new HashMap<>(adminOrgIds.size());
        Map<Long, Set<Long>> orgId2BusinessType = Maps.newHashMapWithExpectedSize(adminOrgIds.size());
        Set<Long> businessTypeSet = Sets.newHashSetWithExpectedSize(1);
        businessTypeSet.add(HRPIValueConstants.BUSINESS_HR);
        for (Long adminOrgId : adminOrgIds) {
            orgId2BusinessType.put(adminOrgId, businessTypeSet);
        }

        List<Map<String, Long>> buResult = (List<Map<String, Long>>) HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSStrategyService", "getHrBuByBusinessType",
            new Object[]{orgId2BusinessType,HRPIValueConstants.BUS_OBJ_TYPE_EMP});
        if (CollectionUtils.isNotEmpty(buResult)) {
            LOG.info("调用IHRCSStrategyService.getHrBuByBusinessType结果:{}", JSONObject.toJSONString(buResult));
            for (Map<String, Long> bu : buResult) {
                adminOrgBuRel.put(bu.get("adminOrgId"), bu.get("hrBuId"));
            }

        }
        return adminOrgBuRel;
    }

    /**
     * Handles department relations in two passes into one result map. Updates load stored rows for
     * every DEPEMPENTITYS entity, apply the unlocked keys, recompute businessstatus and emit
     * copies with new ids. Additions build a minimal baseinfo per entry and reuse createDepempDys.
     * Both passes record new id to depemp id in ID_MAP_TL. First, employeeIdMap entries, keyed by
     * employee number, gain each person's pernontsprop id, which the additions then read.
     */
    @Override
    public Map<String, DynamicObjectCollection> updateAndAddDepempDys(List<Long> personIdList, List<Long> depempList,
                                                                      Map<String, Map<String, Long>> employeeIdMap,
                                                                      List<Map<String, Object>> addDepList,
                                                                      List<Map<String, Object>> updateDepList) {


        // Expected size of each per-entity id map: the total number of entries across both lists.
        int size = addDepList.size() + updateDepList.size();
        //最终业务表保数据map
        Map<String, DynamicObjectCollection> result = new HashMap<>(16);
        List<DynamicObject> nonPersonList = PersonServiceImpl.getInstance().listBatchPropPersonAttachs(personIdList,
            "id,person,person.number,person.name", null,"hrpi_pernontsprop");
        Map<Long,String> nameMap = new HashMap<>(personIdList.size());
        // Personal-data ids are written into the employeeIdMap entries in place. nameMap maps that
        // id to the person's name, so an added entry can find its name through its number.
        nonPersonList.forEach(nonp -> {
            String number = nonp.getString("person.number");
            //实体ID（key value模式的Map）
            Map<String,Long> idMap = employeeIdMap.get(number);
            if (null != idMap){
                //设置非任职主属性ID
                Long nonPersonId = nonp.getLong("id");
                idMap.put("pernontsprop", nonPersonId);
                nameMap.put(nonPersonId, nonp.getString("person.name"));
            }
        });

        //update
        if(!updateDepList.isEmpty()){
            // depempList must cover every update entry's depemp id. The load must return a map
            // with that row for each DEPEMPENTITYS entity, as neither lookup is null-checked.
            Map<String, Map<Long, DynamicObject>> depeMap = HRPIDepempRepository.loadDepempInfo(new HashSet<>(depempList));
            updateDepList.forEach(emp -> {
                Long depempId = (Long)emp.get("depemp");
                Object isPrim= emp.get("isprimary");
                // isprimary may arrive as a Boolean or as "1"/"0". getBoolean accepts both, and
                // the entry is normalised to the string form.
                if (Objects.nonNull(isPrim)) {
                    Boolean isPrimary = getBoolean(isPrim);
                    emp.put("isprimary", isPrimary ? "1" : "0");
                }
                for (String dempEntity : HRPIPageConstants.DEPEMPENTITYS) {
                    Map<Long, DynamicObject> depempDys = depeMap.get(dempEntity);
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(dempEntity);
                    DynamicObject dy = depempDys.get(depempId);
                    // Checked before the keys are applied, since afterwards the row already holds
                    // the new values. If std position, job or admin org changes on a row whose
                    // apositiontype is not "1", the old position id is kept in
                    // DARK_POS_ID_List_TL. The map is created on first use.
                    if (StringUtils.equals("hrpi_empposorgrel",dempEntity) && isDarkPositionModify(emp,dy)){
                        if(Objects.isNull(ApplyApplicationImpl.DARK_POS_ID_List_TL.get())){
                            ApplyApplicationImpl.DARK_POS_ID_List_TL.set(Maps.newHashMapWithExpectedSize(updateDepList.size()));
                        }
                        ApplyApplicationImpl.DARK_POS_ID_List_TL.get().put(depempId, dy.getLong("position.id"));
                    }
                    for (Map.Entry<String, Object> keyValue : emp.entrySet()) {
                        //人员类别和开始时间异动锁定
                        if(! LOCK_PROP.contains(keyValue.getKey())){
                            setLocalProp(entityType, dy, keyValue);
                        }
                    }
                    // businessstatus follows the updated end date: "1" for 2999-12-31 and "2"
                    // otherwise. For the personnel file, the next step overwrites it with "1" or
                    // "-1".
                    Date endDate = dy.getDate("enddate");
                    if(!equalsMaxDate(endDate)){//小于29991231
                        dy.set("businessstatus", "2");
                    }else{
                        dy.set("businessstatus", "1");
                    }
                    if(dempEntity.equals("hspm_ermanfile")){
                        dy.set("businessstatus", equalsMaxDate(dy.getDate("enddate")) ? "1" : "-1");
                    }
                    // The entry's employee number selects its ids. Their labrelstatusprd_id
                    // decides whether the job-relation row becomes latest.
                    setIsLatestRecord(dempEntity, dy, employeeIdMap.get((String)emp.get("number")));
                    DynamicObject instance = (DynamicObject)entityType.createInstance();
                    DynamicObjectUtils.copy(dy,instance);
                    // Only depemp and empposorgrel copies are cleared, and only if the
                    // dark-position map holds this depemp id, from this call or earlier on the
                    // thread.
                    setNullForDarkPosition(depempId,dempEntity,instance);
                    instance.set("id", new ORMImpl().genLongId(dempEntity));
                    addMap(dempEntity,instance, result);

                    buildIdMap(dempEntity, size, (Long)instance.get("id"),depempId);
                }


            });
        }
        //新增数据
        if(!addDepList.isEmpty()){
            // Only additions without a cmpemp need a matching company record, which
            // buildDepCmpRelMap finds.
            List<Map<String, Object>> subAddList = addDepList.stream().filter(dept -> dept.get("cmpemp") == null)
                    .collect(Collectors.toList());
            Map<Long, DynamicObject> depCmpRelMap = buildDepCmpRelMap(subAddList);
            addDepList.forEach(emp -> {
                String number = (String)emp.get("number");
                // Each added entry's number must be a key of employeeIdMap. That entry supplies
                // person, employee, laborreltype, empentrel and the pernontsprop id set above.
                Map<String,Long> idMaps = employeeIdMap.get(number);
                Map<String, Object> param= new HashMap<>(16);
                Map<String, Object> baseInfo= new HashMap<>(16);
                baseInfo.put("person",idMaps.get("person"));
                baseInfo.put("employee",idMaps.get("employee"));
                Long depId = (Long)emp.get("depemp");
                baseInfo.put("depemp", depId);
                baseInfo.put("laborreltype",idMaps.get("laborreltype"));
                //未传cmpemp时取时间范围内主任职的cmpemp
                Long cmpId = emp.get("cmpemp") != null ? (Long)emp.get("cmpemp") :
                    Optional.ofNullable(depCmpRelMap.get(depId)).map(obj -> (Long)obj.get("id")).orElse(0L);
                // 0L when no primary company record covers the entry's dates.
                baseInfo.put("cmpemp",  cmpId);
                Long nonPersonId = idMaps.get("pernontsprop");
                baseInfo.put("number", number);//工号
                baseInfo.put("name", nameMap.get(nonPersonId)); //姓名
                // The entry becomes the single empposorgrels item. createDepempDys therefore
                // rewrites its isprimary and needs it present as a boolean, since additions are
                // not normalised above.
                baseInfo.put("empposorgrels", Collections.singletonList(emp));
                param.put("baseinfo",baseInfo);
                // Rows go straight into result. This baseinfo has no labrelstatusprd, so no
                // closing personnel file is added here.
                Map<String, Long> idMap = createDepempDys(result, idMaps.get("empentrel"),nonPersonId, param);
                for (Map.Entry<String, Long> entry : idMap.entrySet()) {
                    buildIdMap(entry.getKey(), size, entry.getValue(), depId);
                }

            });
        }
        return result;
    }

    /**
     * Only hrpi_empposorgrel rows not yet latest are affected: islatestrecord becomes true when
     * the person's labrelstatusprd_id equals LABRELSTATUSPRD_END. The flag is never cleared. A
     * null idMaps or a missing id leaves the row unchanged.
     */
    private void setIsLatestRecord(String entityName, DynamicObject dy, Map<String, Long> idMaps) {
        if(!"hrpi_empposorgrel".equals(entityName)){
            return;
        }
        //已是最新记录则跳过
        if(dy.getBoolean("islatestrecord")){
            return;
        }
        Long labRelStatusPrdId = null;
        if(idMaps != null){
            labRelStatusPrdId = idMaps.get("labrelstatusprd_id");
        }
        if(HRPIValueConstants.LABRELSTATUSPRD_END.equals(labRelStatusPrdId)){
            dy.set("islatestrecord", Boolean.TRUE);
        }
    }

    /**
     * Sets position and position_id to 0 on depemp and empposorgrel copies whose depemp id is in
     * the dark-position thread-local map.
     */
    private void setNullForDarkPosition(Long depempId, String dempEntity, DynamicObject instance) {
        if(dempEntity.equals("hrpi_depemp") || dempEntity.equals("hrpi_empposorgrel")){
            Map<Long,Long> darkPosIdMap = ApplyApplicationImpl.DARK_POS_ID_List_TL.get();
            if(darkPosIdMap != null && darkPosIdMap.containsKey(depempId)){
                instance.set("position",0L);
                instance.set("position_id",0L);
            }
        }

    }

    /**
     * True when the stored apositiontype is not "1" and the input gives a std position, job or
     * admin org id that differs from the stored one. Keys left out of the input never count.
     * Stored job 5 with input job 6 gives true; input without a job key gives false.
     */
    private Boolean isDarkPositionModify(Map<String, Object> newDep, DynamicObject oldDep) {
        if(StringUtils.equals(TRUE_NUMBER_ONE,oldDep.getString("apositiontype"))){
            return false;
        }
        Long newStdPosId = (Long)newDep.get("stdposition");
        Long newJobId = (Long)newDep.get("job");
        Long newAdminOrgId = (Long)newDep.get("adminorg");
        if(Objects.nonNull(newStdPosId) && !newStdPosId.equals(oldDep.get("stdposition.id"))){
            return true;
        }
        if(Objects.nonNull(newJobId) && !newJobId.equals(oldDep.get("job.id"))){
            return true;
        }
        if(Objects.nonNull(newAdminOrgId) && !newAdminOrgId.equals(oldDep.get("adminorg.id"))){
            return true;
        }
        return false;
    }

    private Boolean isJobModify(Map<String, Object> newDep, DynamicObject oldDep) {
        if(StringUtils.equals(TRUE_NUMBER_ONE,oldDep.getString("apositiontype"))){
            return false;
        }

        return false;
    }

    /**
     * Records one link from a new row id to its depemp or employee id in ID_MAP_TL, grouped by
     * entity name. The outer map and the per-entity map, sized by size, are created on first use.
     * Keys are newly generated ids, so entries from earlier calls on the same thread stay unless
     * the thread-local is cleared.
     */
    private void buildIdMap(String entityName, int size, long boId, Long depempId) {
        HashMap<String, Object>  idMap;
        if(Objects.isNull(idMap = ApplyApplicationImpl.ID_MAP_TL.get())){
            idMap = new HashMap<>();
            ApplyApplicationImpl.ID_MAP_TL.set(idMap);
        }
        Map<Long, Long> tmpIdMap;
        if(MapUtils.isEmpty(tmpIdMap = (Map<Long, Long>) idMap.get(entityName))){
            tmpIdMap = Maps.newHashMapWithExpectedSize(size);
            idMap.put(entityName, tmpIdMap);
        }
        tmpIdMap.put(boId,depempId);
    }

    /**
     * For each depemp id, picks a primary company record whose dates cover the job's range, bounds
     * included. E.g. 2020-01-01..2999-12-31 covers 2023-05-01..2999-12-31. If several match, the
     * last in array order wins. A job without an enddate has the open end that setCommonProp gives
     * it; a number without company records maps nothing.
     */
    private Map<Long, DynamicObject> buildDepCmpRelMap(List<Map<String, Object>> depList) {
        Map<Long,DynamicObject> depCmpRelMap = Maps.newHashMapWithExpectedSize(depList.size());
        // An empty list returns before the repository is queried.
        if(CollectionUtils.isEmpty(depList)){
            return depCmpRelMap;
        }
        Set<String> numberSet = Sets.newHashSetWithExpectedSize((depList.size()));
        depList.forEach(item -> {
            numberSet.add((String)item.get("number"));
        });
        // Company records for all the numbers involved load in one query and are grouped by
        // employee number for the date match.
        DynamicObject[] cmps = HRPICmpempRepository.getCmpEmpByEmpNumber("id,person_id,employee.empnumber,startdate,enddate" +
                ",managingscope_id,isprimaryscope", numberSet);

        Map<String, List<DynamicObject>> groupByEmpNumberForCmp = Arrays.stream(cmps).collect(
                Collectors.groupingBy(item -> item.getString("employee.empnumber"))
        );

        depList.forEach(item -> {
            Long id = (Long)item.get("depemp");
            String empNumber = (String)item.get("number");
            Date startDate = (Date)item.get("startdate");
            Date endDate = item.get("enddate") != null ? (Date)item.get("enddate") : HRDateTimeUtils.getSysMaxDate();
            List<DynamicObject> cmpList = groupByEmpNumberForCmp.getOrDefault(empNumber, Collections.emptyList());
            for (DynamicObject cmp : cmpList) {
                Date cmpStartDate = cmp.getDate("startdate");
                Date cmpEndDate = cmp.getDate("enddate");
                // Each record must have startdate, enddate and isprimaryscope set, and each entry
                // a startdate, because they are dereferenced and unboxed.
                Boolean isPrimary = (Boolean)cmp.get("isprimaryscope");
                if(!cmpStartDate.after(startDate) && !cmpEndDate.before(endDate) && isPrimary){
                    depCmpRelMap.put(id, cmp);
                }
            }
        });
        return depCmpRelMap;
    }

    /**
     * A String is true only if it is exactly "1". Anything else is cast to Boolean, so null stays
     * null.
     */
    private Boolean getBoolean(Object isPrim) {
        if(isPrim instanceof String){
            return TRUE_NUMBER_ONE.equals(isPrim);
        }else{
            return  (Boolean) isPrim;
        }
    }

    /**
     * Builds one row per EMPLOYEEENTITYS entity from baseinfo, skipping empposorgrels, and returns
     * entity name to row id. hrpi_employee and hrpi_empentrel take empnumber from baseinfo's
     * number. Every row gets businessstatus "1" whatever its end date. When baseinfo's
     * labrelstatusprd is LABRELSTATUSPRD_END, the empentrel row also yields a hrpi_empnonentrel
     * row. An absent or empty baseinfo returns an empty map.
     */
    @Override
    public Map<String, Long>  createEmployeeDys(Map<String, DynamicObjectCollection> dyColl, Map<String, Object> param) {
        Map<String, Long> idMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> info = (Map<String, Object>)param.get("baseinfo");
        if (info == null || info.isEmpty()) {
            return idMap;
        }
        for (String entity : HRPIPageConstants.EMPLOYEEENTITYS) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
            DynamicObject baseInstance = (DynamicObject)dataEntityType.createInstance();
            for (Map.Entry<String, Object> keyValue : info.entrySet()) {
                //empposorgrels 不走反射
                if (keyValue.getKey().equals("empposorgrels")) {
                    continue;
                }
                setLocalProp(dataEntityType, baseInstance, keyValue);
            }
            setIdProp(entity, baseInstance, info);
            if(entity.equals("hrpi_employee") || entity.equals("hrpi_empentrel")){
                baseInstance.set("empnumber", info.get("number"));
            }
            // setIdProp has already fixed the id: employee from baseinfo, the others generated. It
            // is recorded before the row is added.
            idMap.put(entity, baseInstance.getLong("id"));
            setCommonProp(dataEntityType, baseInstance, info);
            baseInstance.set("businessstatus",  "1" );
            wrapCommonProp(baseInstance);
            addMap(entity, baseInstance, dyColl);

            Map<String, Object> baseinfo = (Map<String, Object>)param.get("baseinfo");
            Long labStatusPrd = (Long) baseinfo.get("labrelstatusprd");
            if("hrpi_empentrel".equals(entity) && HRPIValueConstants.LABRELSTATUSPRD_END.equals(labStatusPrd)){
                DynamicObject nonEntRel = EmpNonEntBuilder.createByEmpEntRel(baseInstance);
                // The non-employment row gets its own id, generated under the hrpi_empentrel
                // entity name.
                nonEntRel.set("id", new ORMImpl().genLongId("hrpi_empentrel"));
                addMap("hrpi_empnonentrel", nonEntRel, dyColl);
                idMap.put("hrpi_empnonentrel", nonEntRel.getLong("id"));
            }

        }
        return idMap;
    }

    /**
     * Works like createEmployeeDys for CMPENTITYS, except that number is not copied either.
     * businessstatus is "1" only for an end date of 2999-12-31, and "2" otherwise. hrpi_cmpemp
     * takes its id from baseinfo's cmpemp.
     */
    @Override
    public Map<String, Long> createCmpDys(Map<String, DynamicObjectCollection> dyColl, Map<String, Object> param) {
        Map<String, Long> idMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> info = (Map<String, Object>)param.get("baseinfo");
        if (info == null || info.isEmpty()) {
            return idMap;
        }
        for (String entity : HRPIPageConstants.CMPENTITYS) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
            DynamicObject baseInstance = (DynamicObject)dataEntityType.createInstance();
            for (Map.Entry<String, Object> keyValue : info.entrySet()) {
                //empposorgrels 不走反射
                if (keyValue.getKey().equals("empposorgrels") || "number".equals(keyValue.getKey())) {
                    continue;
                }
                setLocalProp(dataEntityType, baseInstance, keyValue);
            }
            setIdProp(entity, baseInstance, info);
            idMap.put(entity, baseInstance.getLong("id"));
            setCommonProp(dataEntityType, baseInstance, info);
            baseInstance.set("businessstatus",
                    equalsMaxDate(baseInstance.getDate("enddate")) ? "1" : "2" );
            wrapCommonProp(baseInstance);
            addMap(entity, baseInstance, dyColl);
        }
        return idMap;
    }

    /**
     * For each EMPLOYEEUPENTITYS entity, copies each employee's stored row into a new instance
     * with a new id and applies the input's unlocked keys. A job relation moving from
     * LABRELSTATUSPRD_ING to LABRELSTATUSPRD_END also yields a non-employment row. Those employees
     * later get a closing personnel file and a latest job-relation copy. Errors are logged and
     * rethrown as KDBizException with a fixed message.
     */
    @Override
    public Map<String, DynamicObjectCollection> updateEmployeeDys(List<Map<String, Object>> employeeList) {
        Map<String, DynamicObjectCollection> result = new HashMap<>(16);
        try {
            int size = employeeList.size();
            Set<Long> quitEmployeeIds = Sets.newHashSetWithExpectedSize(size);
            // When employee ids repeat, the first entry is kept in the map, though the loop below
            // still visits every entry.
            Map<Long, Map<String, Object>> employeeIdMap = employeeList.stream()
                    .collect(Collectors.toMap(item -> (Long) item.get("employee"), item -> item, (v1, v2) -> v1));
            Map<String, Map<Long, DynamicObject>> employeeMap = HRPIEmployeeRepository.loadEmployeeInfo(employeeIdMap.keySet());
            if(employeeMap.isEmpty()){
                LOG.info("updateEmployeeDys get empty object : {}",JSONObject.toJSONString(employeeIdMap.keySet()));
                return result;
            }
            for (String empEntity : HRPIPageConstants.EMPLOYEEUPENTITYS) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(empEntity);
                Map<Long, DynamicObject> empDys = employeeMap.get(empEntity);
                employeeList.forEach(emp -> {
                    Long employeeId = (Long) emp.get("employee");
                    // Every input employee needs a stored row for every entity, because empDys and
                    // empDy are used without null checks.
                    DynamicObject empDy = empDys.get(employeeId);
                    DynamicObject instance = (DynamicObject)entityType.createInstance();
                    // The input is applied to the copy, so unlike in updatePersonDys the loaded
                    // row itself is not edited.
                    HRDynamicObjectUtils.copy(empDy, instance);
                    for (Map.Entry<String, Object> keyValue : emp.entrySet()) {
                        if(! LOCK_PROP.contains(keyValue.getKey())){
                            setLocalProp(entityType, instance, keyValue);
                        }
                    }
                    instance.set("id", new ORMImpl().genLongId(empEntity));
                    addMap(empEntity, instance, result);
                    //任职--->待离职
                    Long labStatusPrd = (Long) emp.get("labrelstatusprd");
                    // The stored value is the one compared, so only a move from ING to END counts.
                    // An employee already at END gets no second non-employment row.
                    if("hrpi_empentrel".equals(empEntity)
                        && HRPIValueConstants.LABRELSTATUSPRD_END.equals(labStatusPrd)
                        && HRPIValueConstants.LABRELSTATUSPRD_ING.equals(empDy.get("labrelstatusprd_id"))){
                        DynamicObject nonEntRel = EmpNonEntBuilder.createByEmpEntRel(instance);
                        nonEntRel.set("id", new ORMImpl().genLongId("hrpi_empentrel"));
                        addMap("hrpi_empnonentrel", nonEntRel, result);
                        quitEmployeeIds.add((Long) empDy.get("employee_id"));
                    }
                    buildIdMap(empEntity, size, (Long) instance.get("id"),employeeId);
                });
            }
            if (CollectionUtils.isNotEmpty(quitEmployeeIds)) {
                buildQuitErManFile(result, quitEmployeeIds, employeeIdMap);
            }
        } catch (Exception ex) {
            LOG.error("updateEmployeeDys getDynamic error", ex);
            throw new KDBizException(" packed data error ");

        }
        return result;
    }

    /**
     * Loads the primary personnel files of the employees that just moved to END and keeps the one
     * with the latest startdate per employee. A closing file is built from it with the input
     * enddate. The job-relation row that each kept file names in empposrel is then copied into a
     * new row marked latest. Ids are generated in one batch per entity.
     */
    private void buildQuitErManFile(Map<String, DynamicObjectCollection> result, Set<Long> quitEmployeeIds,
                                    Map<Long, Map<String, Object>> employeeIdMap) {
        DynamicObject[] erManFiles = HRPIManFileRepository.loadPrimaryByEmpId(quitEmployeeIds);
        BinaryOperator<DynamicObject> mergeFunction = (file1, file2) -> {
            Date startDate1 = file1.getDate("startdate");
            Date startDate2 = file2.getDate("startdate");
            // On equal start dates the second file wins.
            if (startDate1.after(startDate2)) {
                return file1;
            }
            return file2;
        };
        Map<Long,DynamicObject> lastErFileMap = Arrays.stream(erManFiles).collect(
                Collectors.toMap(
                        file -> (Long)file.get("employee_id"),
                        file -> file,
                        mergeFunction));

        if(MapUtils.isNotEmpty(lastErFileMap)){
            long[] longs = new ORMImpl().genLongIds("hspm_ermanfile", lastErFileMap.size());
            int index = 0;
            for (Map.Entry<Long, DynamicObject> item : lastErFileMap.entrySet()) {
                DynamicObject lastFile = item.getValue();
                // employeeIdMap holds the first input entry per employee, and that entry's enddate
                // becomes the closing date.
                Date endDate = (Date)employeeIdMap.get(item.getKey()).get("enddate");
                DynamicObject quitFile = ErManFileBuilder.createQuitErManFileByLast(lastFile, endDate);
                quitFile.set("id", longs[index++]);
                addMap("hspm_ermanfile", quitFile, result);
            }

            List<Long> empPosIds = lastErFileMap.values().stream()
                    .map(dy -> dy.getLong("empposrel")).collect(Collectors.toList());
            DynamicObject[] empPosArr = HRPIDepempRepository.listEmpposOrgrelsById(empPosIds);
            // One id is drawn per requested job-relation id. The loop then uses one per returned
            // row, by index.
            long[] empIds = ORM.create().genLongIds("hrpi_empposorgrel", empPosIds.size());

            for (int i = 0; i < empPosArr.length; i++) {
                DynamicObject emp = empPosArr[i];
                DynamicObject lastrecordEmpPos = (DynamicObject)emp.getDynamicObjectType().createInstance();
                HRDynamicObjectUtils.copy(emp, lastrecordEmpPos);
                lastrecordEmpPos.set("id", empIds[i]);
                lastrecordEmpPos.set("islatestrecord", Boolean.TRUE);
                addMap("hrpi_empposorgrel", lastrecordEmpPos, result);
            }

        }
    }


    /**
     * When baseinfo's labrelstatusprd is LABRELSTATUSPRD_END, adds a closing file built from
     * lastFile, using lastFile's own enddate and a new id. Otherwise it does nothing.
     */
    @Override
    public void createQuitErManFile(Map<String, DynamicObjectCollection> result, Map<String, Object> param,
                                    DynamicObject lastFile) {
        Map<String, Object> baseinfo = (Map<String, Object>) param.get("baseinfo");
        Long labStatusPrd = (Long) baseinfo.get("labrelstatusprd");
        // 待离职创建新的关闭档案
        if (HRPIValueConstants.LABRELSTATUSPRD_END.equals(labStatusPrd)) {
            Date endDate = lastFile.getDate("enddate");
            DynamicObject quitFile = ErManFileBuilder.createQuitErManFileByLast(lastFile, endDate);
            quitFile.set("id", new ORMImpl().genLongId("hspm_ermanfile"));
            addMap("hspm_ermanfile", quitFile, result);
        }
    }

    /**
     * Loads the current person, employee, job-relation, department-relation, job-history and
     * personnel-file rows of the given persons. It returns copies with new ids whose numbers are
     * swapped to the value in oldNumberMap for the row's person. The person is found through boid
     * for hrpi_person and through person or person_id elsewhere. Empty loads give empty
     * collections.
     */
    @Override
    public Map<String, DynamicObjectCollection> updateEmpNumberWhenPreOnboard(Set<Long> successOldPersonId,
                                                                              Map<Long, String> oldNumberMap) {
        Map<String, DynamicObjectCollection> result = new HashMap<>();
        List<Long> successOldPersonIdList = new ArrayList<>(successOldPersonId);
        //修改人员信息
        DynamicObject[] personArr = HRPIPersonRepository.listPerson(successOldPersonIdList);
        BiConsumer<DynamicObject,String> personReplace = (targetDy,replaceNumber)-> targetDy.set("number",replaceNumber);
        DynamicObjectCollection personCol = replaceOldNumber(personArr, "boid", oldNumberMap, personReplace);
        result.put("hrpi_person", personCol);

        //修改员工信息
        DynamicObject[] employeeArr = HRPIEmployeeRepository.listEmployeeByPersonIds(null, successOldPersonIdList);
        BiConsumer<DynamicObject,String> employeeReplace = (targetDy,replaceNumber)-> targetDy.set("empnumber",replaceNumber);
        DynamicObjectCollection employeeCol = replaceOldNumber(employeeArr, "person", oldNumberMap, employeeReplace);
        result.put("hrpi_employee", employeeCol);

        //修改任职记录
        DynamicObject[] empentrelArr = HRPIEmployeeRepository.listEmpEntByPersonIds(null, successOldPersonIdList);
        // The job relation's own number keeps its suffix: empnumber E01, number E01-2 and new
        // number E09 give E09-2. An empty number is left unchanged.
        BiConsumer<DynamicObject,String> empEntReplace = (targetDy,replaceNumber)-> {
            String oldNumber = targetDy.getString("empnumber");
            targetDy.set("empnumber", replaceNumber);
            String number =  targetDy.getString("number");
            if(!StringUtil.isEmpty(number)){
                targetDy.set("number", number.replaceFirst(oldNumber, replaceNumber));
            }

        };
        DynamicObjectCollection empEntCol = replaceOldNumber(empentrelArr, "person", oldNumberMap, empEntReplace);
        result.put("hrpi_empentrel", empEntCol);

        //修改兼职信息
        DynamicObject[] depArr = HRPIDepempRepository.listDepEmpDysByPerson(successOldPersonIdList);
        // The prefix replaced is the linked employee's empnumber as loaded. Empnumber E01, number
        // E01-3 and new number E09 give E09-3.
        BiConsumer<DynamicObject,String> depReplace = (targetDy, replaceNumber)-> {
            String number = targetDy.getString("employee.empnumber");
            String oldNumber = targetDy.getString("number");
            targetDy.set("number", oldNumber.replaceFirst(number,replaceNumber));
        };
        DynamicObjectCollection depCol = replaceOldNumber(depArr, "person_id", oldNumberMap, depReplace);
        result.put("hrpi_depemp", depCol);

        //修改任职经历
        DynamicObject[] empPosArr = HRPIDepempRepository.listEmpposOrgrelDysByPerson(successOldPersonIdList);
        // Job-history rows use the same prefix replacement as department relations.
        DynamicObjectCollection empPosCol = replaceOldNumber(empPosArr, "person_id", oldNumberMap, depReplace);
        result.put("hrpi_empposorgrel", empPosCol);

        //修改人员档案
        DynamicObject[] erManArr = HRPIManFileRepository.listErManByPersonIds(null, successOldPersonIdList);
        // Personnel files reuse the person replacement and set number outright.
        DynamicObjectCollection erManCol = replaceOldNumber(erManArr, "person", oldNumberMap, personReplace);
        result.put("hspm_ermanfile", erManCol);
        return result;
    }

    /**
     * Copies each row into a new instance of its type and gives it one of a batch of ids generated
     * for the first row's type. replaceFuc then sets the number from oldNumberMap under the row's
     * keyField value. A person absent from oldNumberMap passes null to replaceFuc.
     */
    private DynamicObjectCollection replaceOldNumber(DynamicObject[] arr, String keyField, Map<Long, String> oldNumberMap,
                                                     BiConsumer<DynamicObject,String> replaceFuc) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        if(arr.length> 0){
            long[] ids = ORM.create().genLongIds(arr[0].getDynamicObjectType(), arr.length);
            for (int i = 0; i < arr.length; i++) {
                DynamicObject item = arr[i];
                Long key = (Long)item.get(keyField);
                DynamicObject target = (DynamicObject)item.getDynamicObjectType().createInstance();
                HRDynamicObjectUtils.copy(item, target);
                target.set("id", ids[i]);
                replaceFuc.accept(target, oldNumberMap.get(key));
                collection.add(target);
            }
        }
        return collection;
    }


    /**
     * Asks the history model to discard, in one batch, the business objects of each
     * DISCARD_DEPEMPENTITYS entity for the given depemp ids. hrpi_depemp uses those ids directly.
     * Other entities first look up their rows' boid, and an entity with no rows is left out. A
     * failure returns an exception result; success returns ok.
     */
    @Override
    public Map<String, Object> discardDeps(List<Long> depIdList) {
        HisBatchDiscardApiBo param = new HisBatchDiscardApiBo();
        List<HisDiscardApiBo> listBoId = Lists.newArrayListWithExpectedSize(4);
        for (String dempEntity : HRPIPageConstants.DISCARD_DEPEMPENTITYS) {
            if ("hrpi_depemp".equals(dempEntity)) {
                listBoId.add(buildHisModelParam(dempEntity, new HashSet<>(depIdList)));
                continue;
            }
            //根据任职记录拿到boId
            DynamicObject[] items = HRPIDepempRepository.listByDepIdsAndEntityName(dempEntity, depIdList, "boid");
            if (items.length > 0) {
                Set<Long> idSet = Sets.newHashSetWithExpectedSize(depIdList.size());
                for (DynamicObject item : items) {
                    idSet.add((Long) item.get("boid"));
                }
                listBoId.add(buildHisModelParam(dempEntity, idSet));
            }

        }
        param.setHisDiscardApiBoList(listBoId);
        // TX.required joins a running transaction or starts one. markRollback makes the failure
        // roll back the work even though the exception is caught and the block returns normally.
        try (TXHandle h = TX.required()) {
            try {
                HisModelController.getInstance().batchDiscardBoData(param);
            } catch (Exception ex) {
                h.markRollback();
                LOG.error("ApplyServiceImpl discardDeps error:{}", ExceptionUtils.getStackTrace(ex));
                return PersonGenericResult
                        .exception(ResManager.loadKDString("接口调用异常。", "ApplyServiceImpl_0", "hrmp-hrpi-business"));
            }
        }
        return PersonGenericResult.ok();
    }

    private HisDiscardApiBo buildHisModelParam(String dempEntity, Set<Long> idSet) {
        HisDiscardApiBo entityParam = new HisDiscardApiBo();
        entityParam.setEntityNumber(dempEntity);
        entityParam.setBoIdSet(idSet);
        return entityParam;
    }

    /**
     * Sets one input key on the row only when the entity has that property and notNeedSetValue
     * does not exclude it. A Map value is read as language code to text and becomes a LocaleString
     * holding only enabled languages: with only zh_CN enabled, {zh_CN: A, en_US: B} keeps A. For
     * base-data properties the raw value is also written to key_id, so such fields must arrive as
     * ids.
     */
    private void setLocalProp(MainEntityType dataEntityType, DynamicObject baseInstance, Map.Entry<String, Object> keyValue) {
        IDataEntityProperty property = dataEntityType.findProperty(keyValue.getKey());
        if (property == null || notNeedSetValue(dataEntityType, keyValue)) {
            return;
        }
        Object value = keyValue.getValue();
        if (value instanceof Map) {
            LocaleString localeString = new LocaleString();
            Map<String, String> langMap = (Map<String, String>)value;
            // The enabled languages are fetched again for every map value.
            IInteService service = (IInteService) ServiceFactory.getService(IInteService.class);
            List<EnabledLang> enabledLangList = service.getEnabledLang();
            enabledLangList.forEach(lang -> {
                String number = lang.getNumber();
                if (langMap.containsKey(number)) {
                    localeString.setItem(number, langMap.get(number));
                }
            });
            baseInstance.set(keyValue.getKey(), localeString);
        } else {
            baseInstance.set(keyValue.getKey(), keyValue.getValue());
        }

        if (property instanceof BasedataProp) {
            baseInstance.set(String.join("_", keyValue.getKey(), "id"), keyValue.getValue());
        }

    }

    /**
     * number is never copied from the input onto hrpi_empentrel, hrpi_depemp or hrpi_empposorgrel
     * rows. Update paths therefore keep the stored numbers, and new rows of these entities get
     * none from the input.
     */
    private boolean notNeedSetValue(MainEntityType type, Map.Entry<String, Object> keyValue) {
        String entityName = type.getName();
        String field = keyValue.getKey();
        if("hrpi_empentrel".equals(entityName) && "number".equals(field)){
            return true;
        }
        if("hrpi_depemp".equals(entityName) && "number".equals(field)){
            return true;
        }
        if("hrpi_empposorgrel".equals(entityName) && "number".equals(field)){
            return true;
        }
        return false;
    }

    /**
     * The update copies built in updatePersonDys and updateEmployeeDys do not pass through here.
     */
    protected void wrapCommonProp(DynamicObject baseInstance) {
        baseInstance.set("initstatus", "2");
    }

    /**
     * Person, employee, cmpemp and depemp rows take their id from the matching baseinfo key, so
     * repeated calls reuse it; a missing key sets whatever get returns. Every other entity gets a
     * newly generated id on each call.
     */
    protected void setIdProp(String entity, DynamicObject baseInstance, Map<String, Object> info) {
        switch (entity) {
            case "hrpi_person":
                baseInstance.set("id", info.get("person"));
                break;
            case "hrpi_employee":
                baseInstance.set("id", info.get("employee"));
                break;
            case "hrpi_cmpemp":
                baseInstance.set("id", info.get("cmpemp"));
                break;
            case "hrpi_depemp":
                baseInstance.set("id", info.get("depemp"));
                break;
            default:
                baseInstance.set("id", ORM.create().genLongId(entity));
                break;
        }
    }


    /**
     * An entity whose enddate is still empty gets 2999-12-31, the open end that equalsMaxDate
     * recognises. Where bsed exists, it gets baseinfo's startdate and bsled gets the end date,
     * which is why the end date is settled first.
     */
    private void setCommonProp(MainEntityType dataEntityType, DynamicObject baseInstance, Map<String, Object> info) {

        if (dataEntityType.findProperty("enddate") !=null &&  null == baseInstance.get("enddate")) {
            try {
                baseInstance.set("enddate", HRDateTimeUtils.parseDate("2999-12-31"));
            } catch (ParseException e) {
                LOG.error("", e);
            }
        }

        if(dataEntityType.findProperty("bsed") != null){
            baseInstance.set("bsed", info.get("startdate"));
            baseInstance.set("bsled", baseInstance.getDate("enddate"));
        }
    }

    /**
     * Appends to the entity's collection, creating it on first use, so rows keep insertion order
     * within an entity.
     */
    private void addMap(String entityName, DynamicObject info, Map<String, DynamicObjectCollection> dyColl) {
        DynamicObjectCollection dyCol = dyColl.get(entityName);
        if (dyCol == null) {
            dyCol = new DynamicObjectCollection();
        }
        dyCol.add(info);
        dyColl.put(entityName, dyCol);
    }

    /**
     * Compares the calendar day, in the default time zone, with 2999-12-31, so any time on that
     * day counts, and null gives false. A new SimpleDateFormat per call avoids sharing a formatter
     * that is not thread-safe.
     */
    private boolean equalsMaxDate(Date date) {
        if (null == date) {
            return false;
        }
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
        return "2999-12-31".equals(dateStr);
    }

}
