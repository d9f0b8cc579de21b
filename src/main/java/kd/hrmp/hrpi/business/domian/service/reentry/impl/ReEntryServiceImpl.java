/*
 * Supports re-entry in two ways: reading the current data of the person behind an employee across
 * a list of entities, and saving employee number relation rows in bulk.
 * queryPersonDataByEmployeeId resolves the employee to a person id and runs queryEntityData once
 * per entity; each run builds its filters from that entity's metadata.
 * updateReEntryEmpNumberRelate turns request maps into hrpi_reentryrelate_init objects, wraps them
 * with buildDatasByCollection, and saves them through PersonGenericServiceImpl#saveBatchStandard.
 * One instance is shared through a double-checked singleton.
 */
package kd.hrmp.hrpi.business.domian.service.reentry.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.service.impl.generic.PersonGenericServiceImpl;
import kd.hrmp.hrpi.business.domian.service.reentry.IReEntryService;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

import org.apache.commons.collections.CollectionUtils;

public class ReEntryServiceImpl implements IReEntryService {

    private static final Log LOGGER = LogFactory.getLog(ReEntryServiceImpl.class);

    /**
     * Volatile, so the unlocked null check in getInstance never sees a partly constructed object.
     */
    private static volatile IReEntryService REENTRYSERVICE;

    /**
     * Construction errors are logged, null is returned, and a later call tries again.
     */
    public static IReEntryService getInstance() {
        try {
            if (null == REENTRYSERVICE) {
                synchronized (ReEntryServiceImpl.class) {
                    if (null == REENTRYSERVICE) {
                        try {
                            REENTRYSERVICE = new ReEntryServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-ReEntryServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-ReEntryServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,ReEntryServiceImpl-getInstance()-fail", t);
        }

        return REENTRYSERVICE;
    }

    /**
     * 根据传进来的雇员查询相应数据
     *
     * @param employeeId 雇员id
     * @param entityNumber 人员信息相关的entity集合
     * @return key为实体,value为key实体对应的数据双层map
     */
    @Override
    public Map<String, List<DynamicObject>> queryPersonDataByEmployeeId(Long employeeId,
        List<String> entityNumber) {
        // A null, zero or negative employee id, or a null or empty entity list, is rejected before
        // any query runs.
        if (employeeId == null || employeeId <= 0 || CollectionUtils.isEmpty(entityNumber)) {
            throw new KDException(new ErrorCode("queryPersonDataByEmployeeId",
                "param is empty"), new Object[0]);
        }
        DynamicObject employee = HRPIEmployeeRepository.getEmployee(employeeId);
        // The employee's person reference decides which data is read; a value of zero or less
        // stops the query with an error.
        long personId = employee.getLong("person.id");
        if (personId <= 0) {
            throw new KDException(new ErrorCode("queryPersonDataByEmployeeId#personId",
                "personId is error"), new Object[0]);
        }
        // The result has one entry per distinct entity name; a repeated name just replaces its
        // entry with the result of an identical query.
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(entityNumber.size());
        for (String entity : entityNumber) {
            resultMap.put(entity, queryEntityData(personId, entity));
        }
        return resultMap;
    }

    /**
     * Filters come from the entity's metadata. The person entity itself is matched by id, and
     * other entities are matched by a person field when they have one. Current-version and
     * business-status filters are added only when those fields exist. For example, an entity with
     * person and iscurrentversion but no businessstatus gets two filters.
     */
    private List<DynamicObject> queryEntityData(long personId, String entity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        List<QFilter> qFilterList = new ArrayList<>();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        if (HRStringUtils.equals("hrpi_person", entity)) {
            qFilterList.add(new QFilter("id", "=", personId));
        }
        if (properties.containsKey("person")) {
            qFilterList.add(new QFilter("person", "=", personId));
        }
        if (properties.containsKey("iscurrentversion")) {
            qFilterList.add(QFilterUtil.getCurrentQf());
        }
        if (properties.containsKey("businessstatus")) {
            qFilterList.add(QFilterUtil.getStatusFilters());
        }
        // A failed load is logged and raised to the caller, so missing data is not mistaken for
        // an empty result.
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        try {
            dynamicObjects =
                serviceHelper.loadDynamicObjectArray(qFilterList.toArray(new QFilter[0]));
        } catch (Exception exception) {
            LOGGER.error(
                "ReEntryServiceImpl#queryEntityData is exception:{},personId={},entity={}",
                exception, personId, entity);
            throw new KDException(exception, new ErrorCode("queryEntityData",
                "load entity data failed"), new Object[0]);
        }
        // Arrays.asList gives a fixed-size list backed by the loaded array, so callers can replace
        // elements but not add or remove them.
        return Arrays.asList(dynamicObjects);
    }

    @Override
    public Map<String, Object> updateReEntryEmpNumberRelate(List<Map<String, Object>> requestMapList) {
        LOGGER.info("updateReEntryEmpNumberRelate start : {} " ,requestMapList);
        // A null list yields null. So does an empty list further down, because no objects get
        // built; callers must handle a null result.
        if (requestMapList == null) {
            return null;
        }
        DynamicObjectType reentryrelateType = EntityMetadataCache.getDataEntityType("hrpi_reentryrelate_init");
        DynamicObjectCollection reentryrelateCollection = new DynamicObjectCollection(reentryrelateType, null);
        for (Map<String, Object> requestMap : requestMapList) {
            // Each request map gives one new object. The six fields are copied as they are, so a
            // key missing from the map leaves that field null.
            DynamicObject reentryrelateDy =(DynamicObject) reentryrelateType.createInstance();
            reentryrelateDy.set("empnumber", requestMap.get("empnumber"));
            reentryrelateDy.set("oldempnumber", requestMap.get("oldempnumber"));
            reentryrelateDy.set("serviceagescheme", requestMap.get("serviceagescheme"));
            reentryrelateDy.set("inheritnumber", requestMap.get("inheritnumber"));
            reentryrelateDy.set("startdate", requestMap.get("startdate"));
            reentryrelateDy.set("oldstartdate", requestMap.get("oldstartdate"));
            reentryrelateCollection.add(reentryrelateDy);
        }
        // Only a non-empty batch is sent. All rows go into a single save call, whose result map is
        // returned.
        if (!CollectionUtils.isEmpty(reentryrelateCollection)) {
            // 构建数据
            Map<String, Object> paramMap = buildDatasByCollection(reentryrelateCollection);
            // 保存数据
            return PersonGenericServiceImpl.getInstance().saveBatchStandard(paramMap);
        }
        return null;
    }

    /**
     * Builds the request for saveBatchStandard. Each non-empty collection becomes one entry of the
     * data list under the key hisDyns, and empty ones are skipped. For one collection of three
     * rows, data becomes a list holding a single map with those three rows. The caller is set to
     * "initialize" and mustAllSuccess to false.
     */
    protected Map<String, Object> buildDatasByCollection(DynamicObjectCollection... collections) {
        Map<String, Object> paramMap = new HashMap<>(16);

        List<Map<String, Object>> datas = Lists.newArrayListWithExpectedSize(collections.length);
        for (DynamicObjectCollection collection : collections) {
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(collection)) {
                // 准备实体数据
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
                item.put("hisDyns", collection);
                datas.add(item);
            }
        }
        paramMap.put("data", datas);

        // 准备调用者信息
        paramMap.put("caller", "initialize");
        // 设置失败不全量
        paramMap.put("mustAllSuccess", false);
        // A new long id for hrpi_event is generated on every call, so each batch gets its own
        // eventId.
        Long eventId = ORM.create().genLongId("hrpi_event");
        paramMap.put("eventId", eventId);
        return  paramMap;
    }
}
