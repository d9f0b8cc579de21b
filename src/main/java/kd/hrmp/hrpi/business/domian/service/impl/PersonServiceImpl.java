/*
 * Serves person data from the HR person entities to callers, who get loaded records, flattened
 * maps, HrApiResponse wrappers or success/message/data result maps. It covers single and batch
 * person lookup, checks of whether a person sits in an org or a position, and queries by user id,
 * person, employee, org, credential, fuzzy match or page. It also updates a person's photo. A
 * separate duplicate check compares submitted number, phone, email and card values with HR person
 * records and with platform user accounts, and writes per-field error lists and a result flag back
 * into each submitted map. Most methods read from repository and service helpers, then reshape the
 * rows into maps keyed by person id. Callers reach the code through the lazily created singleton
 * from getInstance. Invalid input is either thrown as KDBizException or returned as a failure
 * result, depending on the method.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.repository.RepositoryUtil;
import kd.hrmp.hrpi.business.domian.service.IPersonService;
import kd.hrmp.hrpi.business.helper.HRPIBusinessDataServiceHelper;
import kd.hrmp.hrpi.business.helper.ResultBuilder;
import kd.hrmp.hrpi.business.helper.ValidateHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.tools.StaffAdminorgConfigUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.entity.CheckPersonEntity;
import kd.hrmp.hrpi.common.enums.ErrorCodeEnum;

/**
 * Instance methods keep their working data in locals and parameters. The only static state is the
 * logger, one constant and the singleton reference.
 */
public class PersonServiceImpl implements IPersonService<DynamicObject> {
    private static final Log LOGGER = LogFactory.getLog(PersonServiceImpl.class);

    /**
     * Used in two places: as the post category value in addQfilter, and as the value that
     * getValidateQfilter compares the submitted card type with.
     */
    private static final long HBSS_POSTCATEGORY_1010_S = 1010L;
    /**
     * volatile so the double-checked locking in getInstance gives other threads a fully built
     * instance once the reference is non-null.
     */
    private static volatile IPersonService PERSONSERVICE;

    /**
     * Lazily builds the single shared instance with double-checked locking. If construction
     * throws, the error is logged and the reference stays null, so the next call tries again.
     */
    public static IPersonService getInstance() {
        try {
            // The first check skips the lock on every call after the instance exists. The second
            // check, inside the lock, stops two racing threads from each creating an instance.
            if (null == PERSONSERVICE) {
                synchronized (PersonServiceImpl.class) {
                    if (null == PERSONSERVICE) {
                        try {
                            PERSONSERVICE = new PersonServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-PersonServiceImpl()-success");
                        } catch (Throwable e) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-PersonServiceImpl()-fail", e);
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            LOGGER.error("HRPIServiceFactory-dependency-check,PersonServiceImpl-getInstance()-fail", throwable);
        }
        // Can return null when construction failed, so callers must handle a null service.
        return PERSONSERVICE;
    }

    @Override
    public Map<String, Object> getPersonBaseInfo(Long personId) {
        // Ids of zero or below return an empty map without a query. A null id fails when it is
        // unboxed for this comparison.
        if (personId <= 0L) {
            return new HashMap<>(0);
        }
        // hasOrg=false, so the list holds only the person row and the first non-time-series and
        // time-series property rows, which are then flattened into one map.
        List<DynamicObject> personEntityDynamicArray = this.getPersonEntityDynamicArray(personId, false, false);
        return personEntityDynamicArray.isEmpty() ? new HashMap<>(0) : DynamicTransformUtil.dynamicObjectsToMap(personEntityDynamicArray);
    }

    @Override
    public Map<String, Object> getPersonInfo(Long personId) {
        if (personId <= 0L) {
            return new HashMap<>(0);
        }
        // Same as getPersonBaseInfo, but hasOrg=true also adds the person's primary position/org
        // relation row, when one exists, before flattening.
        List<DynamicObject> personEntityDynamicArray = this.getPersonEntityDynamicArray(personId, true, false);
        return personEntityDynamicArray.isEmpty() ? new HashMap<>(0) : DynamicTransformUtil.dynamicObjectsToMap(personEntityDynamicArray);
    }

    @Override
    public List<Map<String, Object>> listPersonInfos(List<Long> personIds) {
        if (CollectionUtils.isEmpty(personIds)) {
            return new ArrayList<>(0);
        }
        // One map per distinct requested id, built from that id's rows. The values come from a
        // HashMap, so the output order does not follow the order of personIds. An id with no rows
        // still yields an entry built from an empty list.
        Map<Long, List<DynamicObject>> personInfoMap = this.listPersonEntityDynamicArray(personIds, true, false);
        return personInfoMap.isEmpty() ? new ArrayList<>(0) : personInfoMap.values().stream()
                .map(DynamicTransformUtil::dynamicObjectsToMap).collect(Collectors.toList());
    }

    /**
     * Builds the ordered row list for one person: the person row, then the first row of each
     * property query, then the primary relation if hasOrg is set. If the person row is missing,
     * the list is empty and the other queries are skipped. hasLeaders is not read.
     */
    private List<DynamicObject> getPersonEntityDynamicArray(Long personId, boolean hasOrg, boolean hasLeaders) {
        List<DynamicObject> dyLists = new ArrayList<>();
        try {
            List<Long> personIds = Collections.singletonList(personId);
            DynamicObject[] personDynamics = HRPIPersonRepository.listPersons(personIds);
            if (!HRArrayUtils.isEmpty(personDynamics)) {
                // Only the first person row is kept, even if listPersons returns several.
                dyLists.add(personDynamics[0]);

                // The list form of addQueryInfo appends only the first element of each array, so
                // extra property rows for the person are dropped.
                this.addQueryInfo(dyLists, HRPIPersonRepository.listPernontsprops(personIds));
                this.addQueryInfo(dyLists, HRPIPersonRepository.listPertsprops(personIds));
                if (hasOrg) {
                    DynamicObject primaryEmpposorgrel = HRPIPersonRepository.getPrimaryEmpposorgrel(personId);
                    if (primaryEmpposorgrel != null) {
                        this.addQueryInfo(dyLists, new DynamicObject[]{primaryEmpposorgrel});
                    }
                }
            }
            return dyLists;
        } catch (Exception ex) {
            LOGGER.error("getPersonEntityDynamicArray", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败，请检查数据。", "PersonServiceImpl_2", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * Batch counterpart of getPersonEntityDynamicArray. Unlike the single version, it keeps every
     * row each query returns, grouped under its person id in the order person, non-time-series,
     * time-series, primary relation.
     */
    private Map<Long, List<DynamicObject>> listPersonEntityDynamicArray(List<Long> personIds, boolean hasOrg, boolean hasLeaders) {
        if (null == personIds) {
            return new HashMap<>();
        }
        // The map must hold an empty list for each requested id first. addQueryInfo calls
        // get(id).add without creating missing lists.
        Map<Long, List<DynamicObject>> personInfoMap = this.initPersonInfoMap(personIds);
        try {
            DynamicObject[] personDyns = HRPIPersonRepository.listPersons(personIds);
            // Person rows are grouped by their own id. Every later query is grouped by its
            // person.id reference.
            this.addQueryInfo(personInfoMap, personDyns, "id");
            DynamicObject[] pernontspropDyns = HRPIPersonRepository.listPernontsprops(personIds);
            this.addQueryInfo(personInfoMap, pernontspropDyns, "person.id");
            DynamicObject[] pertsoriosDyns = HRPIPersonRepository.listPertsprops(personIds);
            this.addQueryInfo(personInfoMap, pertsoriosDyns, "person.id");
            if (hasOrg) {
                DynamicObject[] primaryEmpposorgrelDyns = HRPIPersonRepository.listPrimaryEmpposorgrel(personIds);
                this.addQueryInfo(personInfoMap, primaryEmpposorgrelDyns, "person.id");
            }
            return personInfoMap;
        } catch (Exception ex) {
            LOGGER.error("listPersonEntityDynamicArray", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败，请检查数据。", "PersonServiceImpl_2", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * distinct() is required because Collectors.toMap without a merge function throws
     * IllegalStateException on duplicate keys. For example, [5, 5, 7] becomes {5: [], 7: []}.
     */
    private Map<Long, List<DynamicObject>> initPersonInfoMap(List<Long> personIds) {
        Map<Long, List<DynamicObject>> personMap = personIds.stream().distinct()
                .collect(Collectors.toMap(personId -> personId, s -> new ArrayList<>()));
        return personMap;
    }

    /**
     * Appends each row to the list under the person id read from keyField. A row whose id was not
     * pre-registered by initPersonInfoMap would make get return null.
     */
    private void addQueryInfo(Map<Long, List<DynamicObject>> personMap, DynamicObject[] dynamicObjects, String keyField) {
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            Arrays.asList(dynamicObjects).forEach(dy -> {
                long id = dy.getLong(keyField);
                List<DynamicObject> list = personMap.get(id);
                list.add(dy);
            });
        }
    }

    /**
     * Appends only the first row of the array. Null or empty arrays are ignored.
     */
    private void addQueryInfo(List<DynamicObject> list, DynamicObject[] dynamicObjects) {
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            list.add(dynamicObjects[0]);
        }
    }

    @Override
    public Long getPersonMainOrgId(Long personId) {
        return HRPIPersonRepository.getPersonMainOrgId(personId);
    }

    @Override
    public List<Long> listPersonOrgIds(Long personId) {
        return HRPIPersonRepository.listPersonOrgIds(personId);
    }

    @Override
    public DynamicObject getPrimaryEmpposorgrel(Long personId) {
        return HRPIPersonRepository.getPrimaryEmpposorgrel(personId);
    }

    @Override
    public List<DynamicObject> listEmpposorgrels(Long personId) {
        // Arrays.asList returns a fixed-size view of the array, so callers that try to add or
        // remove elements get UnsupportedOperationException.
        return Arrays.asList(HRPIPersonRepository.listEmpposorgrels(personId));
    }

    @Override
    public List<Map<String, Object>> listEmpposorgrels(String posType, List<Long> personIds) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        DynamicObject[] dynamicObjects = HRPIPersonRepository.listEmpposorgrels(posType, personIds);

        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            try {
                // 已启用的劳动关系状态(含分类和属性)
                QFilter statusQf = new QFilter("enable", "=", "1");
                // Loads the enabled labor relation statuses with their class and period references
                // from cache, keyed by status id, so each row can be enriched without its own
                // query.
                Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus", "labrelstatuscls,labrelstatusprd", new QFilter[]{statusQf});

                // The property list is taken from the first row and reused for all rows, which
                // assumes every row has the same entity type.
                IDataEntityType dataEntityType = dynamicObjects[0].getDataEntityType();
                DataEntityPropertyCollection properties = ((IDataEntityType) dataEntityType).getProperties();

                for (DynamicObject empInfo : dynamicObjects) {
                    Map<String, Object> map = new HashMap<>(properties.size());
                    for (IDataEntityProperty property : properties) {
                        // Properties starting with employee or person are skipped here. The
                        // specific ones are added explicitly below under flattened names.
                        if (property.getName().startsWith("employee") || property.getName().startsWith("person")) { //添加默认查询字段, 手动添加在后边
                            continue;
                        }
                        Object propObj = empInfo.get(property);
                        // Multilingual values are reduced to the value for the current locale
                        // before they go into the map.
                        Object mapValue = propObj instanceof ILocaleString ? ((ILocaleString) propObj).getLocaleValue() : propObj;

                        // Referenced objects are not stored raw. setBaseData writes them into the
                        // map under the property name, and the continue skips the plain put below.
                        if (propObj instanceof DynamicObject) {
                            DynamicTransformUtil.setBaseData(property.getName(), empInfo.getDynamicObject(property.getName()), map);
                            continue;
                        }
                        map.put(property.getName(), mapValue);
                    }

                    // 添加特定字段
                    map.put("person_id", empInfo.getString("person.id"));
                    map.put("employee_id", empInfo.getString("employee.id"));
                    map.put("number", empInfo.getString("person.number"));
                    map.put("name", empInfo.getString("person.name"));
                    map.put("isprimary", empInfo.getBoolean("isprimary"));

                    DynamicTransformUtil.setBaseData("postype", empInfo.getDynamicObject("postype"), map);
                    // 岗位状态
                    DynamicTransformUtil.setBaseData("posstatus", empInfo.getDynamicObject("posstatus"), map);

                    // Labor relation status, type and enterprise are read through the employee
                    // reference, not from the relation row itself.
                    DynamicTransformUtil.setBaseData("laborrelstatus", empInfo.getDynamicObject("employee.laborrelstatus"), map);
                    DynamicTransformUtil.setBaseData("laborreltype", empInfo.getDynamicObject("employee.laborreltype"), map);

                    DynamicTransformUtil.setBaseData("enterprise", empInfo.getDynamicObject("employee.enterprise"), map);

                    // The status id from the employee is used to find the cached status. Statuses
                    // that are not enabled are absent from the cache, so their class and period
                    // are simply not added.
                    DynamicObject labStatusDy = entityCfMap.get(empInfo.getDynamicObject("employee.laborrelstatus").getLong("id"));
                    if (null != labStatusDy) {
                        DynamicTransformUtil.setBaseData("labrelstatusprd", labStatusDy.getDynamicObject("labrelstatusprd"), map);
                        DynamicTransformUtil.setBaseData("labrelstatuscls", labStatusDy.getDynamicObject("labrelstatuscls"), map);
                    }

                    map.put("startdate", empInfo.getDate("startdate"));
                    map.put("sysenddate", empInfo.getDate("sysenddate"));

                    resultList.add(map);
                }
            } catch (Exception ex) {
                LOGGER.error("listEmpposorgrels", ex);
                throw new KDBizException(ResManager.loadKDString("返回任职信息错误。", "PersonServiceImpl_3", "hrmp-hrpi-business", new Object[0]));
            }
        }
        return resultList;
    }

    @Override
    public List<Map<String, Long>> listPersonModelIds(Long personId, Boolean isAll) {
        return HRPIPersonRepository.listPersonModelIds(personId, isAll);
    }

    @Override
    public boolean isBelongOrg(Long personId, Long orgId, boolean checkSubOrg) {
        Long personMainOrgId = this.getPersonMainOrgId(personId);
        boolean isBelong = personMainOrgId != null && personMainOrgId.equals(orgId);
        if (isBelong) {
            return true;
        } else if (checkSubOrg) {
            List<Long> lstSubOrgs;
            try {
                // The org list and the string flag are passed as-is to the service's
                // getSubAdminOrgList method. Any KDException from the call becomes a
                // KDBizException with a localized message.
                lstSubOrgs = (List<Long>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSService", "getSubAdminOrgList", new Object[]{Collections.singletonList(orgId), "1"});
            } catch (KDException e) {
                LOGGER.error("isBelongOrg orgId:{} error:{}", orgId, e);
                throw new KDBizException(ResManager.loadKDString("查询下级组织服务异常。", "PersonServiceImpl_1", "hrmp-hrpi-business", new Object[0]));
            }
            // A null sub-org list counts as not belonging.
            return (null != lstSubOrgs && lstSubOrgs.contains(personMainOrgId));
        }
        return false;
    }

    @Override
    public boolean isBelongPosition(Long personId, Long positionId) {
        Long personMainPositionId = HRPIPersonRepository.getPersonMainPositionId(personId);
        return personMainPositionId != null && personMainPositionId.equals(positionId);
    }

    @Override
    public List<DynamicObject> listPersonAttachs(Long personId, String attachEntityName) {
        return Arrays.asList(HRPIPersonRepository.listPersonAttachs(personId, attachEntityName));
    }

    @Override
    public List<DynamicObject> listBatchPropPersonAttachs(List<Long> personIds, String selectProps, QFilter qFilter, String attachEntityName) {
        DynamicObject[] dynamicObjects;
        try {
            dynamicObjects = HRPIPersonRepository.listPersonAttachs(personIds, selectProps, qFilter, attachEntityName, false);
        } catch (Exception ex) {
            LOGGER.error("list listBatchPropPersonAttachs filter", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败，请检查条件。", "PersonServiceImpl_4", "hrmp-hrpi-business", new Object[0]));
        }
        return Arrays.asList(dynamicObjects);
    }

    @Override
    public List<DynamicObject> listBatchPropHisPersonAttachs(List<Long> personIds, String selectProps, QFilter qFilter, String attachEntityName) {
        DynamicObject[] dynamicObjects;
        try {
            dynamicObjects = HRPIPersonRepository.listPersonAttachs(personIds, selectProps, qFilter, attachEntityName, true);
        } catch (Exception ex) {
            LOGGER.error("list listBatchPropHisPersonAttachs filter", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败，请检查条件。", "PersonServiceImpl_4", "hrmp-hrpi-business", new Object[0]));
        }
        return Arrays.asList(dynamicObjects);
    }


    @Override
    public List<DynamicObject> listBatchPersonAttachs(List<Long> personIds, QFilter qFilter, String attachEntityName) {
        DynamicObject[] dynamicObjects;
        try {
            dynamicObjects = HRPIPersonRepository.listPersonAttachs(personIds, qFilter, attachEntityName);
        } catch (Exception ex) {
            LOGGER.error("list personAttaches filter", ex);
            throw new KDBizException(ResManager.loadKDString("查询失败，请检查条件。", "PersonServiceImpl_4", "hrmp-hrpi-business", new Object[0]));
        }
        return Arrays.asList(dynamicObjects);
    }

    @Override
    public Map<String, Object> queryPersonInfoByUserIds(List<Long> userIds) {
        return this.getIdByUserId(userIds, "0");
    }

    @Override
    public Map<String, Object> getPersonModelIdByUserId(Long userId) {
        List<Long> userIds = new ArrayList<>(10);
        userIds.add(userId);
        return this.getIdByUserId(userIds, "1");
    }

    @Override
    public Map<String, Object> getPersonModelId() {
        // Uses the user id from the current request context. Otherwise it behaves like
        // getPersonModelIdByUserId.
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> userIds = new ArrayList<>(10);
        userIds.add(currUserId);
        return this.getIdByUserId(userIds, "1");
    }

    /**
     * Loads the person/user link rows for the user ids. If there are none, it returns a failure
     * map. In mode "1" it returns the newest row as a map. In any other mode it returns user id to
     * row map, where, for a user with several rows, the newest row wins.
     */
    private Map<String, Object> getIdByUserId(List<Long> userId, String single) {
        LOGGER.info("getIdByUserIdParam:{}", userId);
        DynamicObject[] dbDy = HRPIBosUserRepository.getPersonIdsByUserId(userId);
        if (dbDy == null || dbDy.length == 0) {
            return PersonServiceImpl.getFail("query data is null.");
        }
        Map<String, Object> success;
        // A single row is used directly. Several rows are sorted newest first and the first one is
        // taken.
        if ("1".equals(single)) {
            DynamicObject dynamicObject =
                    dbDy.length > 1
                            ?
                            Arrays.stream(dbDy)
                                    .sorted(
                                            (dy1, dy2) -> {
                                                // Returns -1 when dy1 is newer, so the newest row
                                                // sorts first. The comparator never returns 0, so
                                                // rows with equal times keep no defined order.
                                                long timeDiff =
                                                        dy1.getDate("createtime").getTime()
                                                                - dy2.getDate("createtime").getTime();
                                                return timeDiff > 0 ? -1 : 1;
                                            })
                                    .findFirst()
                                    .get()
                            : dbDy[0];
            // dynamicObject cannot be null after the length check, so this always converts the
            // chosen row.
            Map<String, Object> reMap = dynamicObject == null ? Collections.emptyMap() : HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject);
            success = PersonServiceImpl.getSuccess(reMap);
        } else {
            // This comparator is the reverse of the one above and sorts oldest first. Because
            // later puts overwrite earlier ones, the newest row for each user ends up in retMap.
            // Example: rows for user 5 created at t1 < t2 are put in order t1, t2, so t2 stays.
            dbDy =
                    Arrays.stream(dbDy)
                            .sorted(
                                    (dy1, dy2) -> {
                                        long timeDiff =
                                                dy1.getDate("createtime").getTime()
                                                        - dy2.getDate("createtime").getTime();
                                        return timeDiff > 0 ? 1 : -1;
                                    })
                            .collect(Collectors.toList())
                            .toArray(new DynamicObject[dbDy.length]);
            // Rows are converted one by one. Each is keyed by its user field, so the map has one
            // entry per distinct user.
            Map<Long, Map<String, Object>> retMap = new HashMap<>(dbDy.length);
            for (DynamicObject dy : dbDy) {
                Map<String, Object> reMap = HRDynamicObjectUtils.convertDynamicObjectToMap(dy);
                retMap.put(dy.getLong("user"), reMap);
            }
            success = PersonServiceImpl.getSuccess(retMap);
        }
        LOGGER.info("getIdByUserIdParamReturn:{}", success);
        return success;
    }

    @Override
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        LOGGER.info("getUserIdByPersonInfoParam:{}", idMaps);
        if (idMaps == null) {
            return PersonServiceImpl.getFail("query term is null.");
        }

        // Only one id type may be queried per call, so a map with both person and employee keys is
        // rejected.
        if (idMaps.size() > 1) {
            return PersonServiceImpl.getFail("only support single type query.");
        }

        String queryType = null;

        Set<String> queryTypeSet = idMaps.keySet();
        if (queryTypeSet.contains("person")) {
            queryType = "person";
        } else if (queryTypeSet.contains("employee")) {
            queryType = "employee";
        }

        if (HRStringUtils.isEmpty(queryType)) {
            return PersonServiceImpl.getFail("not support query type.");
        }

        // The ids list is passed as-is into an "in" filter on the link's person or employee field.
        List<Long> ids = idMaps.get(queryType);
        QFilter qFilter = new QFilter(queryType, "in", ids);

        List<DynamicObject> dynamicObjects =
                Arrays.stream(HRPIBosUserRepository.getUserIdByPersonInfo(qFilter))
                        .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return PersonServiceImpl.getFail("query data is null.");
        }

        // For person queries, links whose employee is not the latest employee record are dropped,
        // so a person with several employee versions maps to the current one. Employee queries
        // skip this step.
        if ("person".equals(queryType)) {
            Set<Long> employeeIds =
                    dynamicObjects.stream()
                            .map(dynamicObject -> dynamicObject.getLong("employee"))
                            .collect(Collectors.toSet());

            // Only the employees that QFilterUtil.notLatestRecord matches are loaded. Their ids
            // are the ones to remove.
            Set<Long> notLatestRecordIds =
                    Arrays.stream(
                            HRPIEmployeeRepository.employeeServiceHelper.query(
                                    "id", new QFilter[]{new QFilter("id", "in", employeeIds), QFilterUtil.notLatestRecord()}))
                            .map(dy -> dy.getLong("id"))
                            .collect(Collectors.toSet());

            dynamicObjects.removeIf(dy -> notLatestRecordIds.contains(dy.getLong("employee")));
        }

        // If every link pointed to an older employee record, the result is reported as a failure,
        // not as an empty success.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return PersonServiceImpl.getFail("data is null after remove not latestRecord dynamicObject .");
        }

        // Keyed by the queried id type. If several links share a person or employee id, the last
        // one in the list replaces the earlier ones.
        Map<Long, Map<String, Object>> retMap = new HashMap<>(dynamicObjects.size());
        for (DynamicObject dy : dynamicObjects) {
            Map<String, Object> reMap = HRDynamicObjectUtils.convertDynamicObjectToMap(dy);
            retMap.put(dy.getLong(queryType), reMap);
        }
        Map<String, Object> success = PersonServiceImpl.getSuccess(retMap);
        LOGGER.info("getUserIdByPersonInfoReturn:{}", success);
        return success;
    }

    @Override
    public List<Map<String, Object>> checkPerson(List<Map<String, Object>> checkList) {
        if (checkList == null || checkList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请传入有效校验值。", "PersonServiceImpl_5", "hrmp-hrpi-business", new Object[0]));
        }
        // Every exception from the check, including a KDBizException raised inside it, is replaced
        // by one localized failure message.
        try {
            this.doCheckPerson(checkList, false, false, "0");
            return checkList;
        } catch (Exception ex) {
            LOGGER.error(" checkPerson error", ex);
            throw new KDBizException(ResManager.loadKDString("唯一性校验失败。", "PersonServiceImpl_6", "hrmp-hrpi-business", new Object[0]));
        }
    }

    @Override
    public List<Map<String, Object>> checkPersonByOpt(List<Map<String, Object>> checkList, String queryType) {
        boolean onlyValidBos = false;
        boolean onlyValidHr = false;
        if ("0".equals(queryType)) {
            onlyValidBos = false;
            onlyValidHr = false;
        } else if ("1".equals(queryType)) {
            onlyValidBos = true;
            onlyValidHr = false;
        } else if ("2".equals(queryType)) {
            onlyValidBos = false;
            onlyValidHr = true;
        } else {
            throw new KDBizException("not support queryType");
        }

        if (checkList == null || checkList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请传入有效校验值。", "PersonServiceImpl_5", "hrmp-hrpi-business", new Object[0]));
        }
        try {
            this.doCheckPerson(checkList, onlyValidBos, onlyValidHr, queryType);
            return checkList;
        } catch (Exception ex) {
            LOGGER.error(" checkPerson error", ex);
            throw new KDBizException(ResManager.loadKDString("唯一性校验失败。", "PersonServiceImpl_6", "hrmp-hrpi-business", new Object[0]));
        }

    }

    @Override
    public void doCheckPerson(List<Map<String, Object>> checkList, boolean onlyValidBos, boolean onlyValidHr, String queryType) {
        LOGGER.info("startCheckPerson:{},{},{}", onlyValidBos, onlyValidHr, queryType);

        // 查询云之家账号信息
        Map<String, CheckPersonEntity> nameAndNumberMap = new HashMap<>(16);
        Map<String, CheckPersonEntity> nameAndPhoneMap = new HashMap<>(16);
        // Existing accounts are looked up first because getValidateQfilter uses them to leave an
        // entry's own account values out of the user duplicate query.
        if (!onlyValidHr) {
            this.getBosUserInfo(checkList, nameAndNumberMap, nameAndPhoneMap);
        }
        // 构造查询过滤规则
        QFilter statusFilter = new QFilter("enable", "=", "1");
        // Key "0" starts as the enabled-status filter. getValidateQfilter replaces it with the
        // combined value filter and sets key "1" only if it added any value condition.
        Map<String, QFilter> existOtherFilter = this.buildFilterMap(statusFilter);
        // 返回云之家校验规则
        Map<String, QFilter> validateQfilter = this.getValidateQfilter(checkList, nameAndNumberMap, nameAndPhoneMap, existOtherFilter);
        // 新建校验map
        Map<String, Long> phoneCheckMap = new HashMap<>(checkList.size());
        Map<String, Long> numberCheckMap = new HashMap<>(checkList.size());
        Map<String, Long> pereMailCheckMap = new HashMap<>(checkList.size());
        Map<String, Long> personNumberCheckMap = new HashMap<>(checkList.size());
        // 人员基础信息唯一性检查
        if (!onlyValidBos) {
            // Card numbers from the entries are matched against the number field of hrpi_percre,
            // and the results go into numberCheckMap, which validateRep later uses for the cardno
            // key.
            this.checkNumberAndPhone("number", validateQfilter.get("numberQfilter"), "hrpi_percre", numberCheckMap);
            this.checkNumberAndPhone("phone", validateQfilter.get("phoneQfilter"), "hrpi_percontact", phoneCheckMap);
            this.checkNumberAndPhone("peremail", validateQfilter.get("mailQfilter"), "hrpi_percontact", pereMailCheckMap);
            this.checkPersonNumber(validateQfilter.get("personNumberQfilter"), personNumberCheckMap);

        }

        // 云之家账号唯一性校验
        List<Map<String, String>> userMap = new ArrayList<>(10);
        // Key "1" is set only when at least one value condition was built, which also means key
        // "0" then holds a non-null filter. With no values to check, no user query runs.
        if (!onlyValidHr && existOtherFilter.get("1") != null) {
            QFilter filter = existOtherFilter.get("0");
            // The result of and() is not used. The combined condition reaches
            // checkPersonFromBosUser through statusFilter, the object stored under key "0" at the
            // start.
            statusFilter.and(filter);
            this.checkPersonFromBosUser(statusFilter, userMap);
        }
        Set<Long> onBoardPersonSet = new HashSet<>(16);
        Map<Long, DynamicObject> personMap = new HashMap<>(16);
        if (!onlyValidBos) {
            // Only persons with an on-board employee record count as HR duplicates. Persons found
            // by value but not on board are left out here.
            onBoardPersonSet = this.getOnBoardInfo(checkList, phoneCheckMap, numberCheckMap,
                    pereMailCheckMap, personNumberCheckMap);
            DynamicObject[] allPerson = HRPIPersonRepository.getAllPerson(new QFilter("id", "in", onBoardPersonSet));
            // The merge function keeps the first row when getAllPerson returns several rows for
            // one id.
            personMap = Arrays.stream(allPerson).collect(
                    Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));
        }
        // Each entry is judged on its own, against the shared lookup results built above.
        for (Map<String, Object> checkMap : checkList) {
            List<Map<String, String>> hrErrorList = new ArrayList<>(10);
            List<Map<String, String>> bosErrorList = new ArrayList<>(10);
            boolean hrFlag = false, bosFlag = false;
            // 人员基础信息错误提示
            if (!onlyValidBos) {
                // With no on-board person matched, every HR check passes. With onlyValidBos set,
                // hrFlag stays false, but queryType "1" then ignores it.
                if (onBoardPersonSet.isEmpty()) {
                    hrFlag = true;
                } else {
                    hrFlag = this.handleHrRepeatPrompt(checkMap, onBoardPersonSet, numberCheckMap, phoneCheckMap, pereMailCheckMap
                            , personNumberCheckMap, personMap, hrErrorList);
                }
            }
            // checkhr and checkbos are always written, as empty lists when that side was skipped,
            // so callers can read both keys.
            checkMap.put("checkhr", hrErrorList);

            // 云之家,邮箱及手机号唯一性校验错误提示
            if (!onlyValidHr) {
                // 构建map
                Map<String, Map<String, String>> cardMap = buildValidateMap(userMap, "idcard");
                Map<String, Map<String, String>> mailMap = buildValidateMap(userMap, "email");
                Map<String, Map<String, String>> numberMap = buildValidateMap(userMap, "number");
                Map<String, Map<String, String>> phoneMap = buildValidateMap(userMap, "phone");
                bosFlag = this.handleBosRepeatPrompt(checkMap, cardMap, mailMap, numberMap, phoneMap, bosErrorList);
            }
            checkMap.put("checkbos", bosErrorList);
            // The result combines only the flags for the sides that queryType selects. Example:
            // queryType "0" with a phone found on a user account gives bosFlag false, so the
            // result is false.
            if ("0".equals(queryType)) {
                checkMap.put("result", bosFlag && hrFlag);
            } else if ("1".equals(queryType)) {
                checkMap.put("result", bosFlag);
            } else if ("2".equals(queryType)) {
                checkMap.put("result", hrFlag);
            }

            LOGGER.info("endCheckPerson:{},{},{}", bosFlag, hrFlag, checkMap.get("result"));
        }
    }

    @Override
    public HrApiResponse<Map<Long, Object>> personInfoByPersonId(Map<String, Object> params) {
        LOGGER.info("###personInfoByPersonId-start {}", params);
        HrApiResponse<Map<Long, Object>> hrApiResponseResults = new HrApiResponse<>();
        try {
            Optional<String> message = this.validatePersonInfoByPersonIdParams(params);
            if (message.isPresent()) {
                return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), message.get());
            }
            // Gives entity name to {fields, datefilter, and optional startdate/enddate field
            // names}, with duplicate entity requests already merged.
            Map<String, Object> entityNameMap = this.dealFields(params);
            List<DynamicObject> queryPersonInfosResults = this.queryPersonInfos(params, entityNameMap);
            // Reduces each entity's settings to its comma-joined field string, which is what the
            // result builder projects.
            Map<String, Object> entityNameAndFieldsMap = entityNameMap.entrySet().stream().collect(HashMap::new, (map, data) -> {
                Map<String, Object> value = (Map<String, Object>) data.getValue();
                map.put(data.getKey(), value.get("fields"));
            }, HashMap::putAll);
            hrApiResponseResults.setData(this.mergePersonInfosResult(queryPersonInfosResults, entityNameAndFieldsMap));
        } catch (Exception exception) {
            LOGGER.error("###personInfoByPersonId-error", exception);
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), exception.getMessage());
        }
        LOGGER.info("###personInfoByPersonId-end");
        return hrApiResponseResults;
    }

    @Override
    public HrApiResponse<Set<Long>> getPersonIdByOrgIds(Map<String, Object> params) {
        LOGGER.info("###getPersonIdByOrgIds-start {}", params);
        HrApiResponse<Set<Long>> hrApiResponseResults = new HrApiResponse<>();
        try {
            Optional<String> message = this.validatePersonIdByOrgIdsParams(params);
            if (message.isPresent()) {
                return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), message.get());
            }
            hrApiResponseResults.setData(this.queryPersonIdByOrgIds(params));
        } catch (Exception exception) {
            LOGGER.error("###getPersonIdByOrgIds-error", exception);
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), exception.getMessage());
        }
        LOGGER.info("###getPersonIdByOrgIds-end");
        return hrApiResponseResults;
    }

    /**
     * Pages through matching rows by rising person id, starting after maxPersonId. Each page loads
     * up to top rows. Pages are fetched until the count of ids gathered reaches top or a page is
     * empty. Example: with top=100, the first page's 100 rows may hold only 60 persons, so a
     * second page runs and the result can hold, for example, 140 ids.
     */
    private Set<Long> queryPersonIdByOrgIds(Map<String, Object> params) {
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(16);
        Long maxPersonId = (Long) params.get("maxPersonId");
        int top = (int) params.get("top"), sum = 0;
        do {
            Set<Long> personIdSet = this.getPersonIdSet(params, maxPersonId);
            if (CollectionUtils.isEmpty(personIdSet)) {
                return personIds;
            }
            sum += personIdSet.size();
            personIds.addAll(personIdSet);
            // The next page starts after the largest id seen so far, so no person is read twice.
            maxPersonId = Collections.max(personIdSet);
        } while (sum < top);
        return personIds;
    }

    /**
     * Loads up to top rows of hrpi_depemp for the orgs, with person ids above maxPersonId, valid
     * and current, and optionally overlapping the date range. person.id is passed as the ordering
     * field, and the result is reduced to a set of person ids.
     */
    private Set<Long> getPersonIdSet(Map<String, Object> params, Long maxPersonId) {
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        String queryField = (String) params.get("queryField");
        // queryField was put into params by validatePersonIdByOrgIdsParams. It is either the
        // configured staffing field or adminorg.
        qFilters.add(new QFilter(queryField, "in", params.get("orgId")));
        qFilters.add(new QFilter("person.id", ">", maxPersonId));
        qFilters.add(QFilterUtil.getDataStatusFilter());
        qFilters.add(QFilterUtil.getCurrentQf());
        if (Objects.nonNull(params.get("startdate")) && Objects.nonNull(params.get("enddate"))) {
            String startDateKey = "startdate";
            String endDateKey = "enddate";
            this.addDateFilter(params, qFilters, startDateKey, endDateKey);
        }
        int top = (int) params.get("top");
        DynamicObject[] depEmpDys = HRPIBusinessDataServiceHelper.load("hrpi_depemp", "person", qFilters.toArray(new QFilter[]{}), "person.id", top);
        // Several rows of one person collapse into one id, so the set can be smaller than the
        // number of rows loaded.
        return Arrays.stream(depEmpDys).map(data -> data.getLong("person_id")).collect(Collectors.toSet());
    }

    /**
     * Both request dates are cut to whole days before the filter is built, and the date field
     * names come from the caller.
     */
    private void addDateFilter(Map<String, Object> params, List<QFilter> qFilters, String startDateKey, String endDateKey) {
        Date startDateValue = DateUtil.dateWithoutTime((Date) params.get("startdate"));
        Date endDateValue = DateUtil.dateWithoutTime((Date) params.get("enddate"));
        QFilter dateFilter = this.getDateFilter(startDateKey, startDateValue, endDateKey, endDateValue);
        qFilters.add(dateFilter);
    }

    /**
     * Matches any record whose start/end span overlaps the request range. It covers a start inside
     * the range, a span across the range start, an end inside the range, and a span across the
     * range end. Example: for range days 10 to 20, a record from day 5 to day 12 matches by the
     * second condition.
     */
    private QFilter getDateFilter(String startDateKey, Date startDateValue, String endDateKey, Date endDateValue) {
        QFilter dateFilter = new QFilter(startDateKey, ">=", startDateValue).and(new QFilter(startDateKey, "<=", endDateValue));
        dateFilter.or(new QFilter(startDateKey, "<=", startDateValue).and(new QFilter(endDateKey, ">=", startDateValue)));
        dateFilter.or(new QFilter(endDateKey, ">=", startDateValue).and(new QFilter(endDateKey, "<=", endDateValue)));
        dateFilter.or(new QFilter(startDateKey, "<=", endDateValue).and(new QFilter(endDateKey, ">=", endDateValue)));
        return dateFilter;
    }

    /**
     * Returns the first problem as a localized message, or empty when the parameters are usable.
     * It also writes queryField into params as a side effect that getPersonIdSet relies on.
     */
    private Optional<String> validatePersonIdByOrgIdsParams(Map<String, Object> params) {
        String staffAdminorg = StaffAdminorgConfigUtil.getStaffAdminorg();
        // When a staffing field is configured, it must exist on hrpi_depemp, or the request is
        // rejected with a message naming that field.
        if (!StringUtils.isEmpty(staffAdminorg)) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hrpi_depemp");
            DynamicProperty property = dataEntityType.getProperty(staffAdminorg);
            if (null == property) {
                return Optional.of(MessageFormat.format(ResManager.loadKDString("组织人实体不存在该占编字段{0}", "PersonServiceImpl_26", "hrmp-hrpi-business", new Object[0]), staffAdminorg));
            }
        }
        // This put happens before the remaining checks, so queryField is set even on calls that
        // then fail validation.
        params.put("queryField", StringUtils.isEmpty(staffAdminorg) ? "adminorg" : staffAdminorg);
        if (Objects.isNull(params) || Objects.isNull(params.get("orgId")) || CollectionUtils.isEmpty((List<Long>) params.get("orgId"))) {
            return Optional.of(ResManager.loadKDString("组织ID“orgId”不能为空。", "PersonServiceImpl_12", "hrmp-hrpi-business", new Object[0]));
        }
        // The two dates must be given together or both left out. Exactly one present is an error.
        if ((Objects.isNull(params.get("startdate")) && Objects.nonNull(params.get("enddate"))) || (Objects.isNull(params.get("enddate")) && Objects.nonNull(params.get("startdate")))) {
            return Optional.of(ResManager.loadKDString("开始日期“startdate”和结束日期“enddate”必须同时填写。", "PersonServiceImpl_13", "hrmp-hrpi-business", new Object[0]));
        }
        if (Objects.nonNull(params.get("startdate"))) {
            Date startDate = (Date) params.get("startdate");
            Date endDate = (Date) params.get("enddate");
            // dayAfter compares whole days, so equal start and end dates pass.
            if (HRDateTimeUtils.dayAfter(startDate, endDate)) {
                return Optional.of(MessageFormat.format(ResManager.loadKDString("开始日期“{0}”需要早于或等于结束日期“{1}”。", "PersonServiceImpl_16", "hrmp-hrpi-business", new Object[0]), HRDateTimeUtils.format(startDate, "yyyy-MM-dd"), HRDateTimeUtils.format(endDate, "yyyy-MM-dd")));
            }
        }
        if (Objects.isNull(params.get("maxPersonId"))) {
            return Optional.of(ResManager.loadKDString("最大自然人ID“maxPersonId”不能为空。", "PersonServiceImpl_14", "hrmp-hrpi-business", new Object[0]));
        }
        if (Objects.isNull(params.get("top"))) {
            return Optional.of(ResManager.loadKDString("查询条数“top”不能为空。", "PersonServiceImpl_15", "hrmp-hrpi-business", new Object[0]));
        }
        return Optional.empty();
    }

    private Map<Long, Object> mergePersonInfosResult(List<DynamicObject> queryPersonInfosResults, Map<String, Object> entityNameAndFieldsMap) {
        // Groups all loaded rows by person.id, which is available because dealFields adds
        // person.id to every field list.
        Map<Long, List<DynamicObject>> personMap = queryPersonInfosResults.stream().collect(
                Collectors.groupingBy(data -> data.getLong("person.id")));
        return this.getPersonIdAndEntityName(entityNameAndFieldsMap, personMap);
    }

    /**
     * For each person, groups that person's rows by entity type name and projects each row to the
     * requested fields. This gives person id to entity name to list of field maps.
     */
    private Map<Long, Object> getPersonIdAndEntityName(Map<String, Object> entityNameAndFieldsMap, Map<Long, List<DynamicObject>> personMap) {
        Map<Long, Object> resultMap = Maps.newHashMapWithExpectedSize(entityNameAndFieldsMap.size());
        for (Map.Entry<Long, List<DynamicObject>> person : personMap.entrySet()) {
            Map<String, List<DynamicObject>> entityNameMap = person.getValue().stream().collect(
                    Collectors.groupingBy(data -> data.getDataEntityType().getName()));
            Map<String, List<Map<String, Object>>> entityNameAndFields = this.getEntityNameAndFields(entityNameAndFieldsMap, entityNameMap);
            resultMap.put(person.getKey(), entityNameAndFields);
        }
        return resultMap;
    }

    /**
     * Each row becomes a map of exactly the fields listed for its entity. The list includes
     * person.id and any date field names that dealFields added.
     */
    private Map<String, List<Map<String, Object>>> getEntityNameAndFields(Map<String, Object> entityNameAndFieldsMap, Map<String, List<DynamicObject>> entityNameMap) {
        Map<String, List<Map<String, Object>>> resultMap = Maps.newHashMapWithExpectedSize(entityNameAndFieldsMap.size());
        for (Map.Entry<String, List<DynamicObject>> entityName : entityNameMap.entrySet()) {
            // The field string is split again because it was stored joined with commas.
            String[] fields = ((String) entityNameAndFieldsMap.get(entityName.getKey())).split(",");
            List<DynamicObject> lists = entityName.getValue();
            List<Map<String, Object>> entityNames = lists.stream().map(data -> {
                Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(lists.size());
                for (String field : fields) {
                    fieldMap.put(field, data.get(field));
                }
                return fieldMap;
            }).collect(Collectors.toList());
            resultMap.put(entityName.getKey(), entityNames);
        }
        return resultMap;
    }

    /**
     * Runs one query per requested entity. Each query filters on the person ids and on valid,
     * current data, adds the entity's date filter when it is enabled, and adds a primary-position
     * restriction for the entities that addQfilter knows. All rows go into one list.
     */
    private List<DynamicObject> queryPersonInfos(Map<String, Object> params, Map<String, Object> entityNameMap) {
        List<DynamicObject> results = Lists.newArrayListWithCapacity(16);
        for (Map.Entry<String, Object> entry : entityNameMap.entrySet()) {
            List<QFilter> qFilters = Lists.newArrayListWithCapacity(3);
            qFilters.add(new QFilter("person", "in", params.get("person_id")));
            qFilters.add(QFilterUtil.getDataStatusFilter());
            qFilters.add(QFilterUtil.getCurrentQf());
            Map<String, Object> value = (Map<String, Object>) entry.getValue();
            // datefilter is always present in the settings built by dealFields, so this cast does
            // not see null for those maps.
            if (!MapUtils.isEmpty(value) && (Boolean) value.get("datefilter")) {
                String startDateKey = (String) value.get("startdate");
                String endDateKey = (String) value.get("enddate");
                // Entity-specific date field names are combined with the request's date values, so
                // each entity can have its own start and end columns.
                this.addDateFilter(params, qFilters, startDateKey, endDateKey);
            }
            this.addQfilter(entry.getKey(), qFilters);
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entry.getKey());
            // Selects only the merged field list for this entity, which already contains
            // person.id.
            DynamicObject[] query = hrBaseServiceHelper.query((String) value.get("fields"), qFilters.toArray(new QFilter[]{}));
            results.addAll(Arrays.stream(query).collect(Collectors.toList()));
        }
        return results;
    }

    /**
     * Restricts some entities to primary positions with the constant post category. The field path
     * prefix differs per entity: empposrel for hspm_ermanfile, none for hrpi_depemp and
     * hrpi_empposorgrel, depemp for hrpi_emporgrelall. Other entities get no extra filter.
     */
    private void addQfilter(String entityName, List<QFilter> qFilters) {
        switch (entityName) {
            case "hspm_ermanfile":
                qFilters.add(new QFilter("empposrel.isprimary", "=", "1").and("empposrel.postype.postcategory", "=", HBSS_POSTCATEGORY_1010_S));
                break;
            case "hrpi_depemp":
            case "hrpi_empposorgrel":
                qFilters.add(new QFilter("isprimary", "=", "1").and("postype.postcategory", "=", HBSS_POSTCATEGORY_1010_S));
                break;
            case "hrpi_emporgrelall":
                qFilters.add(new QFilter("depemp.isprimary", "=", "1").and("depemp.postype.postcategory", "=", HBSS_POSTCATEGORY_1010_S));
                break;
            default:
        }
    }

    /**
     * Checks, in order: person ids present, both dates present and in order, a non-empty entity
     * list, each entry with an entity name and fields, date field names wherever datefilter is
     * true, and then consistency among repeated entity names. The first failing check's message is
     * returned.
     */
    private Optional<String> validatePersonInfoByPersonIdParams(Map<String, Object> params) {
        if (MapUtils.isEmpty(params) || Objects.isNull(params.get("person_id")) || CollectionUtils.isEmpty((List<Long>) params.get("person_id"))) {
            return Optional.of(ResManager.loadKDString("自然人ID“person_id”不能为空。", "PersonServiceImpl_7", "hrmp-hrpi-business", new Object[0]));
        }
        if (Objects.isNull(params.get("startdate"))) {
            return Optional.of(ResManager.loadKDString("开始日期“startdate”不能为空。", "PersonServiceImpl_17", "hrmp-hrpi-business", new Object[0]));
        }
        if (Objects.isNull(params.get("enddate"))) {
            return Optional.of(ResManager.loadKDString("结束日期“enddate”不能为空。", "PersonServiceImpl_18", "hrmp-hrpi-business", new Object[0]));
        }
        Date startDate = (Date) params.get("startdate");
        Date endDate = (Date) params.get("enddate");
        if (HRDateTimeUtils.dayAfter(startDate, endDate)) {
            return Optional.of(MessageFormat.format(ResManager.loadKDString("开始日期“{0}”需要早于或等于结束日期“{1}”。", "PersonServiceImpl_16", "hrmp-hrpi-business", new Object[0]), HRDateTimeUtils.format(startDate, "yyyy-MM-dd"), HRDateTimeUtils.format(endDate, "yyyy-MM-dd")));
        }
        // The list cast assumes the value is a List. A value of another type would fail with
        // ClassCastException.
        Object entityNameAndFields = params.get("entitynameAndFields");
        if (Objects.isNull(entityNameAndFields) || CollectionUtils.isEmpty((List<Map<String, Object>>) params.get("entitynameAndFields"))) {
            return Optional.of(ResManager.loadKDString("人员信息表标识和字段“entitynameAndFields”不能为空。", "PersonServiceImpl_8", "hrmp-hrpi-business", new Object[0]));
        }
        List<Map<String, Object>> entityNameAndFieldList = (List<Map<String, Object>>) params.get("entitynameAndFields");
        if (entityNameAndFieldList.stream().anyMatch(data -> Objects.isNull(data.get("entityname")))) {
            return Optional.of(ResManager.loadKDString("人员信息表标识“entityname”不能为空。", "PersonServiceImpl_19", "hrmp-hrpi-business", new Object[0]));
        }
        if (entityNameAndFieldList.stream().anyMatch(data -> Objects.isNull(data.get("fields")))) {
            return Optional.of(ResManager.loadKDString("查询属性“fields”不能为空。", "PersonServiceImpl_20", "hrmp-hrpi-business", new Object[0]));
        }
        for (Map<String, Object> entityNameAndField : entityNameAndFieldList) {
            // A missing datefilter counts as false, so entries without it need no date field
            // names.
            if (!Objects.isNull(entityNameAndField.get("datefilter")) && (boolean) entityNameAndField.get("datefilter")) {
                if (Objects.isNull(entityNameAndField.get("startdate"))) {
                    return Optional.of(ResManager.loadKDString("时间过滤标识“datefilter”为“true”时，开始日期标识不能为空。", "PersonServiceImpl_21", "hrmp-hrpi-business", new Object[0]));
                }
                if (Objects.isNull(entityNameAndField.get("enddate"))) {
                    return Optional.of(ResManager.loadKDString("时间过滤标识“datefilter”为“true”时，结束日期标识不能为空。", "PersonServiceImpl_22", "hrmp-hrpi-business", new Object[0]));
                }
            }
        }
        // Repeated entity names are allowed only when their date settings match, because
        // dealFields takes those settings from the first entry alone.
        return this.validSameEntityName(entityNameAndFieldList);
    }

    /**
     * If grouping by entity name leaves as many groups as entries, no name repeats and nothing
     * else is checked. Otherwise each repeated name must carry one startdate, one enddate and one
     * datefilter value. Example: two hrpi_percre entries with startdate keys a and b are rejected.
     */
    private Optional<String> validSameEntityName(List<Map<String, Object>> entityNameAndFieldList) {
        Map<Object, List<Map<String, Object>>> entityNameMap = entityNameAndFieldList.stream().collect(Collectors.groupingBy(data -> data.get("entityname")));
        if (entityNameMap.size() == entityNameAndFieldList.size()) {
            return Optional.empty();
        }
        for (Map.Entry<Object, List<Map<String, Object>>> entry : entityNameMap.entrySet()) {
            // distinct().count() > 1 means the entries for one name disagree on that setting.
            if (entry.getValue().stream().map(data -> data.get("startdate")).distinct().count() > 1) {
                return Optional.of(MessageFormat.format(ResManager.loadKDString("相同人员信息表标识“{0}”的开始日期标识要一致。", "PersonServiceImpl_23", "hrmp-hrpi-business", new Object[0]), entry.getKey()));
            }
            if (entry.getValue().stream().map(data -> data.get("enddate")).distinct().count() > 1) {
                return Optional.of(MessageFormat.format(ResManager.loadKDString("相同人员信息表标识“{0}”的结束日期标识要一致。", "PersonServiceImpl_24", "hrmp-hrpi-business", new Object[0]), entry.getKey()));
            }
            if (entry.getValue().stream().map(data -> data.get("datefilter")).distinct().count() > 1) {
                return Optional.of(MessageFormat.format(ResManager.loadKDString("相同人员信息表标识“{0}”的时间过滤标识要一致。", "PersonServiceImpl_25", "hrmp-hrpi-business", new Object[0]), entry.getKey()));
            }
        }
        return Optional.empty();
    }

    /**
     * Merges entries that share an entity name. Their field strings are joined and deduplicated,
     * person.id is added, and the date settings come from the first entry. Example: fields "a,b"
     * and "b,c" for one entity become the set {a, b, c, person.id}.
     */
    private Map<String, Object> dealFields(Map<String, Object> params) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(1);
        List<Map<String, Object>> entityNameAndFields = (List<Map<String, Object>>) params.get("entitynameAndFields");
        Map<String, List<Map<String, Object>>> entityNameMap = entityNameAndFields.stream().collect(
                Collectors.groupingBy(data -> (String) data.get("entityname")));
        for (Map.Entry<String, List<Map<String, Object>>> entry : entityNameMap.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            Map<String, Object> innerResultMap = Maps.newHashMapWithExpectedSize(4);
            String fields = entry.getValue().stream().map(data -> (String) data.get("fields")).collect(Collectors.joining(","));
            // The set removes fields repeated across entries, so the joined field order follows
            // the set and not the request.
            Set<String> fieldSet = Arrays.stream(fields.split(",")).collect(Collectors.toSet());
            // person.id is always added so mergePersonInfosResult can group rows by person.
            fieldSet.add("person.id");
            // Taking the first entry's settings is consistent because validSameEntityName already
            // rejected mismatched settings for the same name.
            Object dateFilterObj = entry.getValue().get(0).get("datefilter");
            boolean dateFilter = !Objects.isNull(dateFilterObj) && (boolean) dateFilterObj;
            if (dateFilter) {
                String startDate = (String) entry.getValue().get(0).get("startdate");
                String endDate = (String) entry.getValue().get(0).get("enddate");
                innerResultMap.put("startdate", startDate);
                innerResultMap.put("enddate", endDate);
                // The date field names are also selected, so the date filter columns are loaded
                // and returned as fields.
                fieldSet.add(startDate);
                fieldSet.add(endDate);
            }
            innerResultMap.put("datefilter", dateFilter);
            innerResultMap.put("fields", String.join(",", fieldSet));
            resultMap.put(entry.getKey(), innerResultMap);
        }
        return resultMap;
    }

    /**
     * Adds the entry's card number and mail to the lists checked against platform users, but only
     * where they differ from the matched account's own values. The card number counts only when
     * the card type equals HRPIValueConstants.CARD_TYPE.
     */
    private void judgeSameTerm(Set<String> mailSysSet, Set<String> cardNoSysSet,
                               long cardTypeId, String cardNo, String mail, CheckPersonEntity namePhoneEntity) {
        if (cardTypeId == HRPIValueConstants.CARD_TYPE) {
            if (!cardNo.equals(namePhoneEntity.getCardNo())) {
                cardNoSysSet.add(cardNo);
            }
        }
        if (HRStringUtils.isNotEmpty(mail)) {
            if (!mail.equals(namePhoneEntity.getMail())) {
                mailSysSet.add(mail);
            }
        }
    }


    /**
     * Indexes user rows by one field and skips rows where that field is empty. When values repeat,
     * the last row wins.
     */
    private Map<String, Map<String, String>> buildValidateMap(List<Map<String, String>> userMap, String validateField) {
        Map<String, Map<String, String>> retMap = new HashMap<>(16);
        for (Map<String, String> tmpMap : userMap) {
            String field = tmpMap.get(validateField);
            if (HRStringUtils.isEmpty(field)) {
                continue;
            }
            retMap.put(field, tmpMap);
        }
        return retMap;
    }

    /**
     * All four checks run before the flags are combined, so every duplicated field adds its own
     * error entry, not only the first.
     */
    private boolean handleBosRepeatPrompt(Map<String, Object> checkMap,
                                          Map<String, Map<String, String>> cardMap,
                                          Map<String, Map<String, String>> mailMap,
                                          Map<String, Map<String, String>> numberMap,
                                          Map<String, Map<String, String>> phoneMap,
                                          List<Map<String, String>> bosErrorList) {
        // The card check reads the entry's cardno key but looks it up among users indexed by
        // idcard.
        boolean numberFlag = this.validateBosField("number", checkMap, numberMap, bosErrorList);
        boolean cardNoFlag = this.validateBosField("cardno", checkMap, cardMap, bosErrorList);
        boolean phoneFlag = this.validateBosField("phone", checkMap, phoneMap, bosErrorList);
        boolean mailFlag = this.validateBosField("email", checkMap, mailMap, bosErrorList);
        return numberFlag && cardNoFlag && phoneFlag && mailFlag;
    }

    /**
     * Looks up the entry's value for validateKey in the given index. If an existing user holds it,
     * records that user's name, number and forbidden flag and returns false. A missing value looks
     * up null, finds nothing and passes.
     */
    private boolean validateBosField(String validateKey, Map<String, Object> checkMap,
                                     Map<String, Map<String, String>> mailMap, List<Map<String, String>> bosErrorList) {
        Map<String, String> bosErrorMap = new HashMap<>(16);
        String validateValue = (String) checkMap.get(validateKey);
        // The phone is stripped of its country prefix before lookup, the same way it was stripped
        // when the user filter was built.
        if ("phone".equals(validateKey) && HRStringUtils.isNotEmpty(validateValue)) {
            validateValue = this.getPhone(validateValue);
        }
        Map<String, String> userMap = mailMap.get(validateValue);
        if (userMap != null && userMap.size() > 0) {
            bosErrorMap.put("repeatkey", validateKey);
            String name = userMap.get("name");
            bosErrorMap.put("repeatname", name);
            String number = userMap.get("number");
            bosErrorMap.put("repeatnumber", number);
            bosErrorMap.put("isforbidden", userMap.get("isforbidden"));
            bosErrorList.add(bosErrorMap);
            LOGGER.info("validateBosField:{},{},{}", validateKey, name, number);
            return false;
        }
        return true;
    }

    /**
     * Strips a leading "+" and then a leading "86-" prefix. Example: "+86-138-000" becomes
     * "86-138-000" and then "138-000". A value with no such prefix comes back unchanged.
     */
    private String getPhone(String validateValue) {
        if (validateValue.startsWith("+")) {
            // +86-10086-1234
            validateValue = validateValue.substring(validateValue.indexOf((int) '+') + 1);
            //86-10086-1234
        }
        // indexOf finds the first hyphen, so only the prefix is removed and later hyphens stay.
        if (validateValue.startsWith("86-") || validateValue.startsWith("+86-")) {
            validateValue = validateValue.substring(validateValue.indexOf((int) '-') + 1);
            //10086-1234
        }
        return validateValue;
    }

    /**
     * Runs all four HR checks before combining them, so each duplicated field adds its own error
     * entry. The card number is checked against numberCheckMap, the map filled from hrpi_percre.
     */
    private boolean handleHrRepeatPrompt(Map<String, Object> checkMap, Set<Long> onBoardPersonSet, Map<String, Long> numberCheckMap,
                                         Map<String, Long> phoneCheckMap, Map<String, Long> pereMailCheckMap, Map<String, Long> personNumberCheckMap,
                                         Map<Long, DynamicObject> personMap, List<Map<String, String>> hrErrorList) {
        boolean cardFlag = this.validateRep("cardno", checkMap, onBoardPersonSet, numberCheckMap, personMap, hrErrorList);
        boolean phoneFlag = this.validateRep("phone", checkMap, onBoardPersonSet, phoneCheckMap, personMap, hrErrorList);
        boolean pereMailFlag = this.validateRep("email", checkMap, onBoardPersonSet, pereMailCheckMap, personMap, hrErrorList);
        boolean personNumberFlag = this.validateRep("number", checkMap, onBoardPersonSet, personNumberCheckMap, personMap, hrErrorList);
        return cardFlag && phoneFlag && pereMailFlag && personNumberFlag;
    }


    /**
     * Finds which person already holds the entry's value and fails only if that person is on
     * board. A missing or unmatched value gives a null person id, which is not in the set, so the
     * check passes.
     */
    private boolean validateRep(String key, Map<String, Object> checkMap, Set<Long> onBoardPersonSet, Map<String, Long> numberCheckMap,
                                Map<Long, DynamicObject> personMap,
                                List<Map<String, String>> hrErrorList) {
        String number = (String) checkMap.get(key);
        // HashMap allows get(null), so an entry without this field simply finds no person.
        Long personId = numberCheckMap.get(number);
        boolean numberFlag = onBoardPersonSet.contains(personId);
        Map<String, String> hrErrorMap = new HashMap<>(16);
        if (numberFlag) {
            DynamicObject personDy = personMap.get(personId);
            if (personDy != null) {
                String repName = personDy.getString("name");
                String repNumber = personDy.getString("number");
                hrErrorMap.put("repeatkey", key);
                hrErrorMap.put("repeatname", repName);
                hrErrorMap.put("repeatnumber", repNumber);
                LOGGER.info("validateRep:{},{},{}", key, repName, personId);
                hrErrorList.add(hrErrorMap);
            }
            // Fails even when the on-board person's record was not loaded into personMap. In that
            // case no error detail is added to the list.
            return false;
        }
        return true;
    }

    /**
     * 构建过滤规则集合
     *
     * @param statusFilter
     * @return
     */
    private Map<String, QFilter> buildFilterMap(QFilter statusFilter) {
        /*
          key:'0',云之家账号用户过滤集合
          key:'1',是否包含其他过滤规则标识
         */
        Map<String, QFilter> existOtherFilter = new HashMap<>(16);
        // Key "0" holds the filter for the user query and starts as the enabled-status filter. Key
        // "1" is absent until setOtherFilter adds a value condition.
        existOtherFilter.put("0", statusFilter);
        return existOtherFilter;
    }

    private Set<Long> getOnBoardInfo(List<Map<String, Object>> checkList, Map<String, Long> phoneCheckMap,
                                     Map<String, Long> numberCheckMap, Map<String, Long> pereMailCheckMap, Map<String, Long> personNumberCheckMap) {
        // Merges the person ids found by all four HR value checks. Only ids from the values map
        // are kept, so a person matched by two fields appears once.
        Set<Long> personSet = new HashSet<>(checkList.size());
        personSet.addAll(numberCheckMap.values());
        personSet.addAll(phoneCheckMap.values());
        personSet.addAll(pereMailCheckMap.values());
        personSet.addAll(personNumberCheckMap.values());
        Set<Long> onBoardPersonSet = new HashSet<>();
        // With no matches, the employee query is skipped and an empty set is returned.
        if (!personSet.isEmpty()) {

            DynamicObject[] onBoardEmployee = HRPIEmployeeRepository.getOnBoardEmployee(personSet);
            for (DynamicObject employee : onBoardEmployee) {
                onBoardPersonSet.add(employee.getLong("person.id"));
            }
        }
        return onBoardPersonSet;
    }

    /**
     * Looks up existing platform users that match an entry by number and name, or, for entries
     * without a number, by phone and name. It fills two maps keyed by value plus name. Example:
     * number "N1" with name "X" gives the key "N1X".
     */
    private void getBosUserInfo(List<Map<String, Object>> checkList, Map<String, CheckPersonEntity> nameAndNumberMap,
                                Map<String, CheckPersonEntity> nameAndPhoneMap) {
        List<String> numbers = new ArrayList<>(10);
        List<String> numberNameList = new ArrayList<>(10);
        List<String> phoneNameList = new ArrayList<>(10);
        List<String> phoneList = new ArrayList<>(10);
        for (Map<String, Object> checkMap : checkList) {
            String number = (String) checkMap.get("number");
            String name = (String) checkMap.get("name");
            String phone = (String) checkMap.get("phone");
            // An entry with no number but a phone goes to the phone lookup. Every other entry,
            // including one with neither value, goes to the number lookup.
            if (HRStringUtils.isEmpty(number) && HRStringUtils.isNotEmpty(phone)) {
                if (HRStringUtils.isNotEmpty(name)) {
                    phoneNameList.add(name);
                }
                if (HRStringUtils.isNotEmpty(phone)) {
                    phone = this.getPhone(phone);
                    phoneList.add(phone);
                }
            } else {
                if (HRStringUtils.isNotEmpty(name)) {
                    numberNameList.add(name);
                }
                if (HRStringUtils.isNotEmpty(number)) {
                    numbers.add(number);
                }
            }
        }
        // The number and name lists are sent as separate conditions, so a returned user can match
        // a number from one entry and a name from another. The concatenated key then decides which
        // entry it belongs to.
        if (numbers.size() > 0 && numberNameList.size() > 0) {
            DynamicObject[] personsByNumbers = HRPIBosUserRepository.getBosUserByTerm("id,name,number,idcard,email,phone", numbers, numberNameList, "number", "name");
            if (personsByNumbers != null && personsByNumbers.length > 0) {
                for (DynamicObject dy : personsByNumbers) {
                    CheckPersonEntity checkPersonEntity = this.getCheckPersonEntity(dy);
                    // The key uses the user's stored number and name. getValidateQfilter builds
                    // the same concatenation from each entry to find its account.
                    nameAndNumberMap.put(dy.getString("number") + dy.getString("name"), checkPersonEntity);
                }
            }
        }
        if (phoneNameList.size() > 0 && phoneList.size() > 0) {
            // Phone keys use the stored user phone. Entry phones were stripped by getPhone before
            // the lookup, so only accounts whose stored phone has no prefix get keys that the
            // entries can match.
            DynamicObject[] phoneByNumbers = HRPIBosUserRepository.getBosUserByTerm("id,name,phone,number,idcard,email", phoneList, phoneNameList, "phone", "name");
            if (phoneByNumbers != null && phoneByNumbers.length > 0) {
                for (DynamicObject dy : phoneByNumbers) {
                    CheckPersonEntity checkPersonEntity = this.getCheckPersonEntity(dy);
                    nameAndPhoneMap.put(dy.getString("phone") + dy.getString("name"), checkPersonEntity);
                }
            }
        }
    }

    /**
     * Copies the account's name, number, card number (from idcard), mail and phone, the values
     * that getValidateQfilter compares with each entry.
     */
    private CheckPersonEntity getCheckPersonEntity(DynamicObject dy) {
        CheckPersonEntity checkPersonEntity = new CheckPersonEntity();
        checkPersonEntity.setName(dy.getString("name"));
        checkPersonEntity.setNumber(dy.getString("number"));
        checkPersonEntity.setCardNo(dy.getString("idcard"));
        checkPersonEntity.setMail(dy.getString("email"));
        checkPersonEntity.setPhone(dy.getString("phone"));
        return checkPersonEntity;
    }

    /**
     * Turns each user matching the combined filter into a string map. validateBosField later reads
     * these keys to report the duplicate.
     */
    private void checkPersonFromBosUser(QFilter filter, List<Map<String, String>> userMap) {
        DynamicObject[] bosUserInfo = HRPIBosUserRepository.getBosUserInfo(new QFilter[]{filter});
        if (bosUserInfo != null && bosUserInfo.length > 0) {
            for (DynamicObject dynamicObject : bosUserInfo) {
                Map<String, String> tmpMap = new HashMap<>(16);
                tmpMap.put("number", dynamicObject.getString("number"));
                tmpMap.put("idcard", dynamicObject.getString("idcard"));
                tmpMap.put("phone", dynamicObject.getString("phone"));
                tmpMap.put("email", dynamicObject.getString("email"));
                tmpMap.put("name", dynamicObject.getString("name"));
                // The forbidden flag is stored as "1" or "0" because the map holds only strings.
                tmpMap.put("isforbidden", dynamicObject.getBoolean("isforbidden") ? "1" : "0");
                userMap.add(tmpMap);
            }
        }
    }

    /**
     * 组装云之家校验过滤条件
     *
     * @param checkList
     * @param nameAndNumberMap
     * @param nameAndPhoneMap
     * @param existOtherFilter
     * @return
     */
    private Map<String, QFilter> getValidateQfilter(List<Map<String, Object>> checkList, Map<String, CheckPersonEntity> nameAndNumberMap,
                                                    Map<String, CheckPersonEntity> nameAndPhoneMap, Map<String, QFilter> existOtherFilter) {
        // Builds two groups of filters in one pass. The first group is the HR filters over all
        // submitted values. The second is the user filter over values that are not an entry's own
        // matched account data, which is OR-ed and stored under key "0".
        Set<String> cardNoSet = new HashSet<>(checkList.size());
        Set<String> phoneSet = new HashSet<>(checkList.size());
        Set<String> phoneSysSet = new HashSet<>(checkList.size());
        Set<String> numberSysSet = new HashSet<>(checkList.size());
        Set<String> mailSet = new HashSet<>(checkList.size());
        Set<String> mailSysSet = new HashSet<>(checkList.size());
        Set<String> numberSet = new HashSet<>(checkList.size());
        Set<String> cardNoSysSet = new HashSet<>(checkList.size());
        QFilter numberQfilter, phoneQfilter, mailQfilter, personNumberQfilter;
        Map<String, QFilter> resultMap = new HashMap<>(checkList.size());
        for (Map<String, Object> checkInfo : checkList) {
            String number = (String) checkInfo.get("number");
            String name = (String) checkInfo.get("name");
            Object cardTypeObj = checkInfo.get("cardtype");
            long cardTypeId = 0L;
            // The card type is only used when it is a Long. Any other type leaves it at 0, which
            // matches neither card type comparison below.
            if (Objects.nonNull(cardTypeObj) && cardTypeObj instanceof Long) {
                LOGGER.warn("getValidateQfilterWarn");
                cardTypeId = (Long) cardTypeObj;
            }
            String phone = (String) checkInfo.get("phone");
            String cardNo = (String) checkInfo.get("cardno");
            String mail = (String) checkInfo.get("email");
            if (HRStringUtils.isNotEmpty(phone)) {
                phoneSet.add(phone);
            }
            if (HRStringUtils.isNotEmpty(cardNo)) {
                cardNoSet.add(cardNo);
            }
            if (HRStringUtils.isNotEmpty(mail)) {
                mailSet.add(mail);
            }
            // The key is built with the raw number and name, matching how getBosUserInfo keyed the
            // accounts found by number.
            CheckPersonEntity nameNumberEntity = nameAndNumberMap.get(number + name);
            CheckPersonEntity namePhoneEntity = null;
            if (HRStringUtils.isNotEmpty(phone)) {
                // The phone is stripped before the key is built, matching the stripped phone lists
                // used in getBosUserInfo.
                namePhoneEntity = nameAndPhoneMap.get(this.getPhone(phone) + name);
            }
            if (HRStringUtils.isNotEmpty(number)) {
                numberSet.add(number);
            }
            // The entry matches an existing account by number and name. That account's number is
            // not re-checked, and the phone, card and mail are checked only where they differ from
            // that account's.
            if (HRStringUtils.isNotEmpty(number) && HRStringUtils.isNotEmpty(name) && nameNumberEntity != null) {
                if (HRStringUtils.isNotEmpty(phone)) {
                    phone = this.getPhone(phone);
                    if (!phone.equals(nameNumberEntity.getPhone())) {
                        phoneSysSet.add(phone);
                    }
                }
                this.judgeSameTerm(mailSysSet, cardNoSysSet, cardTypeId, cardNo, mail, nameNumberEntity);
            } else if (HRStringUtils.isNotEmpty(phone) && HRStringUtils.isNotEmpty(name) && namePhoneEntity != null) {
                this.judgeSameTerm(mailSysSet, cardNoSysSet, cardTypeId, cardNo, mail, namePhoneEntity);
            } else {
                // With no matching account, every supplied value is checked against all users.
                if (HRStringUtils.isNotEmpty(number)) {
                    numberSysSet.add(number);
                }
                if (HRStringUtils.isNotEmpty(phone)) {
                    // 去除国际区号等
                    phone = this.getPhone(phone);
                    phoneSysSet.add(phone);
                }
                // In this branch the card number is added only when the card type equals the 1010
                // constant. The other branches compare with HRPIValueConstants.CARD_TYPE.
                if (cardTypeId == HBSS_POSTCATEGORY_1010_S) {
                    cardNoSysSet.add(cardNo);
                }
                if (HRStringUtils.isNotEmpty(mail)) {
                    mailSysSet.add(mail);
                }
            }
        }
        // 人员基础信息过滤条件
        numberQfilter = !cardNoSet.isEmpty() ? new QFilter("number", "in", cardNoSet) : null;
        phoneQfilter = (!phoneSet.isEmpty()) ? new QFilter("phone", "in", phoneSet) : null;
        mailQfilter = (!mailSet.isEmpty()) ? new QFilter("peremail", "in", mailSet) : null;
        personNumberQfilter = (!numberSet.isEmpty()) ? new QFilter("number", "in", numberSet) : null;

        // 云之家入参过滤条件
        // 设置编号过滤条件
        QFilter tmpFilter = this.setOtherFilter("number", numberSysSet, null, existOtherFilter);
        // 设置手机号码过滤条件
        QFilter phoneFilter = this.setOtherFilter("phone", phoneSysSet, tmpFilter, existOtherFilter);
        // 设置身份证号码过滤条件
        QFilter cardNoFilter = this.setOtherFilter("idcard", cardNoSysSet, phoneFilter, existOtherFilter);
        // 设置邮箱过滤条件
        QFilter lastFilter = this.setOtherFilter("email", mailSysSet, cardNoFilter, existOtherFilter);
        // Replaces the initial status filter under key "0" with the OR of the value conditions. It
        // stays null when every value set is empty, and then key "1" is also absent.
        existOtherFilter.put("0", lastFilter);
        resultMap.put("numberQfilter", numberQfilter);
        resultMap.put("phoneQfilter", phoneQfilter);
        resultMap.put("mailQfilter", mailQfilter);
        resultMap.put("personNumberQfilter", personNumberQfilter);
        return resultMap;
    }

    /**
     * Adds a "field in values" condition OR-ed with the conditions built so far. An empty set
     * returns the previous filter unchanged. Example: numbers {N1} and then phones {P1} give phone
     * in {P1} or number in {N1}.
     */
    private QFilter setOtherFilter(String field, Set<String> valueSet, QFilter filter, Map<String, QFilter> existOtherFilter) {
        if (valueSet.size() > 0) {
            QFilter qFilter = new QFilter(field, "in", valueSet);
            if (filter != null) {
                qFilter.or(filter);
            }
            QFilter initFilter = existOtherFilter.get("0");
            // Copies the current key "0" filter, which is non-null, into key "1". doCheckPerson
            // uses the presence of key "1" as its signal to run the user query.
            existOtherFilter.put("1", initFilter);
            return qFilter;
        }
        return filter;
    }

    /**
     * Maps each found value of checkFileds to the person id that holds it. A null filter means
     * nothing to check. If several persons share a value, the last row wins.
     */
    private void checkNumberAndPhone(String checkFileds, QFilter qFilter, String entityName, Map<String, Long> resultMap) {
        if (qFilter == null) {
            return;
        }
        DynamicObject[] checkDys = HRPIPersonRepository.checkPersonInfo(qFilter, entityName, checkFileds);
        for (DynamicObject check : checkDys) {
            long personId = check.getLong("person.id");
            // The value is read back from the row, so the map key matches what the check entry
            // will look up.
            resultMap.put(check.getString(checkFileds), personId);
        }
    }

    /**
     * Maps existing person numbers to person ids. Rows are limited to current, valid versions with
     * finished initialization, and when numbers repeat the last row wins.
     */
    private void checkPersonNumber(QFilter qFilter, Map<String, Long> resultMap) {
        if (qFilter == null) {
            return;
        }
        DynamicObject[] checkDys = HRPIPersonRepository.personServiceHelper.query(
                "id,number", new QFilter[]{qFilter, QFilterUtil.getCurrentQf(),
                        QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
        for (DynamicObject check : checkDys) {
            long personId = check.getLong("id");
            resultMap.put(check.getString("number"), personId);
        }
    }

    /**
     * Builds a failure map with success=false and the message, and logs the message at info level.
     */
    protected static Map<String, Object> getFail(String message) {
        LOGGER.info("PersonServiceImpl#getFail:{}", message);
        return PersonServiceImpl.getResult(false, message, null);
    }

    /**
     * Builds success=true with a null message and data under "data".
     */
    protected static Map<String, Object> getSuccess(Object data) {
        return PersonServiceImpl.getResult(true, null, data);
    }

    /**
     * The "data" key is left out when data is null. The message key is always present, even when
     * null.
     */
    protected static Map<String, Object> getResult(boolean flag, String message, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", flag);
        result.put("message", message);
        if (null != data) {
            result.put("data", data);
        }
        return result;
    }

    /**
     * 根据证件类型和证件号码查询人员基本信息
     *
     * @param certInfosMap credentialsType:证件类型; numbers:证件号码列表
     * @return
     */
    @Override
    public Map<String, Object> getPersonInfoByCert(Map<String, Object> certInfosMap) {
        // 获取证件号码与证件类型查询人员证件表
        LOGGER.info("getPersonInfoByCert start ");
        // Validation problems are collected into errorSet by the chained checks. Any errors are
        // returned as one failure whose message is the set serialized to JSON.
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            // Requires credentialsType as a Long and numbers as a list of at most 10000 entries
            // before any query runs.
            validator.validateMustInput("credentialsType", "numbers")
                    .or(validator.validateArgType(ValidateHelper.isLongType, "credentialsType"))
                    .or(validator.validateArgType(ValidateHelper.isListType, "numbers"))
                    .or(validator.validateListSize("numbers", 10000))
                    .test(certInfosMap);
            if (errorSet.size() > 0) {
                return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            LOGGER.error("validate request param occur exception : ", exception);
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(), String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(), exception.getMessage())).get();
        }

        // Matches current, valid credential rows of the given type whose number is in the list.
        QFilter certTypeFilter = new QFilter("credentialstype", "=", certInfosMap.get("credentialsType"));
        QFilter numberLimitFilter = new QFilter("number", "in", certInfosMap.get("numbers"));
        QFilter[] qFilterArray = {numberLimitFilter, certTypeFilter, QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()};
        // These credential rows are the base of the result. Each row becomes one output map, and
        // the other entity data is merged into it by person id.
        DynamicObject[] certObjs = RepositoryUtil.getDynamicObjectCollection(String.join(",", "person", "credentialstype", "number"), null,
                "hrpi_percre", qFilterArray, null);

        // With no matching credential, the call returns an empty list with a message instead of
        // running the person queries.
        List<Long> personIds = Arrays.stream(certObjs).distinct().map(obj -> obj.getLong("person_id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(personIds)) {
            return ResultBuilder.success(Collections.emptyList()).addMsg("there is no data in the condition").get();
        }
        // 根据人员标识查询人员信息表(人员id)
        QFilter[] qFilterPersonArray = {new QFilter("id", "in", personIds), QFilterUtil.getInitStatusFinish()};
        // Person rows are read with only the finished-initialization filter and include
        // personindexid, which the deduplication below needs.
        DynamicObject[] persons = RepositoryUtil.getDynamicObjectCollection(String.join(",", "id", "personindexid",
                "headsculpture", "number"), null, "hrpi_person", qFilterPersonArray, null);

        // 根据人员标识查询人员非标准信息表(性别)
        QFilter[] qFilterPerNonArray = {new QFilter("person", "in", personIds), QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()};
        // The same person, current, valid and initialized filter is reused for the gender and
        // contact queries.
        DynamicObject[] perNons = RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                "gender"), null, "hrpi_pernontsprop", qFilterPerNonArray, null);

        // 根据人员标识查询联系方式
        DynamicObject[] perCons = RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                "phone"), null, "hrpi_percontact", qFilterPerNonArray, null);

        // 根据人员标识查询雇佣关系信息
        QFilter[] qFilterEmpArray = {new QFilter("person", "in", personIds), QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getStatusFilters(), QFilterUtil.empLatestRecord(),
                QFilterUtil.getInitStatusFinish()};
        // Both employment relation queries also apply the status and latest-employee-record
        // filters, so there should be one relation row per person.
        DynamicObject[] empNons = RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                "employee", "laborreltype", "laborrelstatus", "startdate", "enddate"), null, "hrpi_empnonentrel", qFilterEmpArray, null);
        DynamicObject[] emps = RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                "employee", "laborreltype", "laborrelstatus", "startdate", "enddate"), null, "hrpi_empentrel", qFilterEmpArray, null);


        // 获取所有personId的数据(转map形式)
        List<Map<String, Object>> resListMap = DynamicTransformUtil.dynamicListToMap(Arrays.asList(certObjs));
        // Keeps the first credential row per person. HashMap::new copies each row map, so the
        // later merge into resListMap does not change these copies.
        Map<Long, Map<String, Object>> personIdWithPerCreMap = resListMap.stream().collect(Collectors.toMap(
                    map -> (Long) map.get("person_id"), HashMap::new, (k1, k2) -> k1));

        // These toMap calls have no merge function, so each query may return at most one row per
        // key, or toMap throws IllegalStateException.
        Map<Long, Map<String, Object>> personIdWithPersonMap = DynamicTransformUtil.dynamicListToMap(Arrays.asList(persons)).stream().collect(
                Collectors.toMap(map -> (Long) map.get("id"), map -> map));

        Map<Long, Map<String, Object>> personIdWithPersonNonMap = DynamicTransformUtil.dynamicListToMap(Arrays.asList(perNons)).stream().collect(
                Collectors.toMap(map -> (Long) map.get("person_id"), map -> map));

        Map<Long, Map<String, Object>> personIdWithPersonConMap = DynamicTransformUtil.dynamicListToMap(Arrays.asList(perCons)).stream().collect(
                Collectors.toMap(map -> (Long) map.get("person_id"), map -> map));

        Map<Long, Map<String, Object>> personIdWithEmpNonMap = DynamicTransformUtil.dynamicListToMap(Arrays.asList(empNons)).stream().collect(
                Collectors.toMap(map -> (Long) map.get("person_id"), map -> map));

        // 添加laborrelstatus下labrelstatuscls和labrelstatusprd
        Map<Long, DynamicObject> collect = Arrays.stream(emps).collect(Collectors.toMap(
                dy -> dy.getLong("person_id"), dy -> dy));
        // Raw employment relation objects are kept by person so the status class and period can be
        // read through the laborrelstatus reference, which the flattened maps do not expand.
        List<Map<String, Object>> empListMap = DynamicTransformUtil.dynamicListToMap(Arrays.asList(emps));
        // Writes the class and period ids and names into the flattened employment maps under
        // laborrelstatus_* keys.
        this.addClsInfo(collect, empListMap);
        this.addPrdInfo(collect, empListMap);
        Map<Long, Map<String, Object>> personIdWithEmpMap = empListMap.stream().collect(
                Collectors.toMap(map -> (Long) map.get("person_id"), map -> map));

        // 缺少person_id时以id补齐
        resListMap.forEach(map -> {
            // Rows without a person_id key fall back to their own id, so mergeMap can find related
            // data for them.
            if (!map.containsKey("person_id")) {
                map.put("person_id", map.get("id"));
            }
        });

        // 合并,非标数据查询
        DynamicTransformUtil.mergeMap(resListMap,
                new Tuple<>("hrpi_percre", personIdWithPerCreMap),
                new Tuple<>("hrpi_person", personIdWithPersonMap),
                new Tuple<>("hrpi_pernontsprop", personIdWithPersonNonMap),
                new Tuple<>("hrpi_percontact", personIdWithPersonConMap),
                new Tuple<>("hrpi_empnonentrel", personIdWithEmpNonMap),
                new Tuple<>("hrpi_empentrel", personIdWithEmpMap)
        );

        // 同一人员索引只保留雇佣开始日期最晚的人员
        Map<Long, Long> indexWithPersonId = DynamicTransformUtil.dynamicListToMap(Arrays.asList(persons)).stream()
                .collect(Collectors.toMap(map -> (Long) map.get("personindexid"), map -> (Long) map.get("id"),
                        (value1, value2) -> {
                            // When several persons share an index id, the one whose employment
                            // start date is later is kept. Example: persons 1 and 2 with start
                            // days 5 and 9 keep 2. On equal dates the person seen first stays.
                            Date dateOne = (Date) (personIdWithEmpMap.get(value1)).get("startdate");
                            Date dateTwo = (Date) (personIdWithEmpMap.get(value2)).get("startdate");
                            return dateTwo.after(dateOne) ? value2 : value1;
                        }));
        // Only these person ids survive, one per person index.
        Collection<Long> needKeep = indexWithPersonId.values();

        // Credential rows of persons dropped by the index deduplication are removed from the
        // output.
        List<Map<String, Object>> disListMap = resListMap.stream().filter(map -> needKeep.contains((Long) map.get("person_id"))).collect(
                Collectors.toList());
        // Internal id keys are stripped from each result row and from each nested map that
        // mergeMap attached.
        disListMap.forEach(map -> {
            ((Map<String, Object>) map).keySet().removeAll(Arrays.asList("person", "id",
                    "credentialstype", "person_id"));

            ((Map<String, Object>) map).forEach((key, value) -> {
                if (value instanceof Map) {
                    ((Map<?, ?>) value).keySet().removeAll(Arrays.asList("person", "person_id"));
                }
            });
        });
        return ResultBuilder.success(disListMap).get();
    }

    /**
     * 模糊查询人员信息
     * 模糊场景-人员姓名/手机号-任一条件同时有值采用交集取值
     *
     * @param fuzzyParam Map<String, Object>
     */
    @Override
    public Map<String, Object> getPersonInfoFuzzy(Map<String, Object> fuzzyParam) {
        // The phone value is masked in the log through LogPrivacyUtil.
        LOGGER.info("getPersonInfoFuzzy start : {}", LogPrivacyUtil.filterPrivacyProp(fuzzyParam, Collections.singletonList("phone")));
        Set<String> errorSet = Sets.newHashSet();
        ValidateHelper validator = ValidateHelper.getInstance(errorSet);
        try {
            // Requires name or phone as strings and a boolean fuzzyFlag. When fuzzyFlag is true,
            // matchArgs and similarity are required as well.
            validator.validateReqMapNotNull()
                    .or(validator.validateOneOfItemsMustInput("name", "phone"))
                    .or(validator.validateMustInput("fuzzyFlag"))
                    .or(validator.validateArgType(ValidateHelper.isStringType, "name", "phone"))
                    .or(validator.validateArgType(ValidateHelper.isBooleanType, "fuzzyFlag"))
                    .test(fuzzyParam);
            // The extra checks only run for fuzzy requests. Their errors go into the same errorSet
            // as the basic checks.
            Optional.ofNullable(fuzzyParam.get("fuzzyFlag")).ifPresent(fP -> {
                if (fP instanceof Boolean && (Boolean) fP) {
                    validator.validateMustInput("matchArgs", "similarity")
                            .or(validator.validateArgType(ValidateHelper.isDoubleType, "similarity"))
                            .or(validator.validateSimilarityLimit("similarity"))
                            .or(validator.validateMatchArgs("matchArgs"))
                            .test(fuzzyParam);
                }
            });
            if (errorSet.size() > 0) {
                return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), JSONObject.toJSONString(errorSet)).get();
            }
        } catch (Exception exception) {
            LOGGER.error("validate request param occur exception : ", exception);
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_ERROR.getCode(), String.format(ErrorCodeEnum.VALIDATE_FAILED.getInfo(), exception.getMessage(), JSONObject.toJSONString(errorSet))).get();
        }

        // AtomicReference is used only so the lambdas below can replace these holders. The method
        // runs on one thread.
        AtomicReference<Set<Long>> personIds = new AtomicReference<>(Sets.newHashSet());
        AtomicReference<Map<Long, Map<String, Object>>> personMap = new AtomicReference<>(Maps.newHashMap());
        AtomicReference<Map<Long, Map<String, Object>>> personConMap = new AtomicReference<>(Maps.newHashMap());

        Optional.ofNullable(fuzzyParam.get("name")).ifPresent(queryName -> {
            // The name lookup is an exact equals match. Approximate matching happens later, in
            // calcSimilarity, on education and work history.
            DynamicObject[] objects = RepositoryUtil.getDynamicObjectCollection(String.join(",", "id", "headsculpture", "number",
                    "name", "personindexid"), null, "hrpi_person", new QFilter[]{new QFilter("name", "=", queryName), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()}, null);

            Optional.ofNullable(objects).ifPresent(objectArray -> {
                personMap.set(
                        DynamicTransformUtil.dynamicListToMap(Arrays.asList(objectArray)).stream().collect(
                                Collectors.toMap(map -> (Long) map.get("id"), map -> map))
                );
            });
            // With only a name given, the candidate ids are the persons found by name.
            personIds.set(personMap.get().keySet());
        });

        // With only a phone given, the candidates come from contact rows. When both are given,
        // this assignment is replaced by the intersection below.
        Optional.ofNullable(fuzzyParam.get("phone")).ifPresent(queryPhone -> {
            DynamicObject[] objects = RepositoryUtil.getDynamicObjectCollection(String.join(",", "person", "phone"), null, "hrpi_percontact", new QFilter[]{new QFilter("phone", "=", queryPhone), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()}, null);

            Optional.ofNullable(objects).ifPresent(objectArray -> {
                personConMap.set(
                        DynamicTransformUtil.dynamicListToMap(Arrays.asList(objectArray)).stream().collect(
                                Collectors.toMap(map -> (Long) map.get("person_id"), map -> map))
                );
            });
            personIds.set(personConMap.get().keySet());
        });

        // 取交集
        if (!StringUtils.isEmpty((String) fuzzyParam.get("name")) && !StringUtils.isEmpty((String) fuzzyParam.get("phone"))) {
            // With both name and phone, only persons matched by both are candidates.
            personIds.set(this.mixPersonIdByIntersection(personMap.get(), personConMap.get()));
        }

        // 查询数据为空,直接返回即可
        if (CollectionUtils.isEmpty(personIds.get())) {
            return ResultBuilder.success(Collections.emptyList()).addMsg("there is no data in the condition").get();
        }

        // Every candidate starts at similarity 0.0. calcSimilarity replaces the score and removes
        // persons below the threshold.
        Map<Long, Double> personWithSim = Maps.newHashMapWithExpectedSize(personIds.get().size());
        personIds.get().forEach(id -> {
            Double d = personWithSim.put(id, 0.0);
        });

        // 计算相似度并过滤
        Tuple<Map<Long, List<Map<String, Object>>>, Map<Long, List<Map<String, Object>>>> mapsOfEduPreWork =
                this.calcSimilarity(personWithSim, fuzzyParam);

        // calcSimilarity may remove every candidate, and then an empty success is returned.
        if (CollectionUtils.isEmpty(personWithSim.keySet())) {
            return ResultBuilder.success(Collections.emptyList()).addMsg("there is no data in the condition").get();
        }

        // 根据人员标识查询人员非标准信息表(性别)
        QFilter[] qFilterPerNonArray = {new QFilter("person", "in", personWithSim.keySet()), QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()};
        // Gender, contact and non-entity employment rows are loaded only for the persons that
        // remain. The toMap calls need at most one row per person.
        Map<Long, Map<String, Object>> personIdWithPersonNonMap = DynamicTransformUtil.dynamicListToMap(Arrays.asList(RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                "gender"), null, "hrpi_pernontsprop", qFilterPerNonArray, null))).stream().distinct().collect(
                Collectors.toMap(map -> (Long) map.get("person_id"), map -> map));

        Map<Long, Map<String, Object>> personIdWithPersonConMap = DynamicTransformUtil.dynamicListToMap(
                Arrays.asList(RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                        "phone"), null, "hrpi_percontact", qFilterPerNonArray, null)))
                .stream().collect(Collectors.toMap(map -> (Long) map.get("person_id"), map -> map));

        QFilter[] qFilterEmpArray = {new QFilter("person", "in", personWithSim.keySet()), QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getStatusFilters(),
                QFilterUtil.getInitStatusFinish()};
        Map<Long, Map<String, Object>> personIdWithEmpNonMap = DynamicTransformUtil.dynamicListToMap(
                Arrays.asList(RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                        "employee", "laborreltype", "laborrelstatus", "startdate"), null, "hrpi_empnonentrel", qFilterEmpArray, null)))
                .stream().collect(Collectors.toMap(map -> (Long) map.get("person_id"), map -> map));

        // The entity employment query adds QFilterUtil.isLatestRecord to the filters used for the
        // non-entity employment query.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(qFilterEmpArray));
        filters.add(QFilterUtil.isLatestRecord());

        DynamicObject[] emps = RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                "employee", "laborreltype", "laborrelstatus", "startdate"), null, "hrpi_empentrel", filters.toArray(new QFilter[]{}), null);
        // The raw objects keep the laborrelstatus reference so addClsInfo can read the status
        // class. Only the class is added here, not the period.
        Map<Long, DynamicObject> collect = Arrays.stream(emps).collect(
                Collectors.toMap(map -> (Long) map.get("person_id"), map -> map));
        Map<Long, Map<String, Object>> personIdWithEmpMap = DynamicTransformUtil.dynamicListToMap(
                Arrays.asList(RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                        "employee", "laborreltype", "laborrelstatus", "startdate"), null, "hrpi_empentrel", filters.toArray(new QFilter[]{}), null)))
                .stream().collect(Collectors.toMap(map -> (Long) map.get("person_id"), map -> map));
        // 添加劳动关系状态分类信息
        this.addClsInfo(collect, personIdWithEmpMap.values());

        // Name and phone matches are cut down to the persons that passed the similarity filter.
        personMap.get().entrySet().removeIf(o -> !personWithSim.containsKey(o.getKey()));
        personConMap.get().entrySet().removeIf(o -> !personWithSim.containsKey(o.getKey()));
        // The union of both match sets decides which person rows are loaded for the output.
        Set<Long> personIdsAfterFilter = this.mixPersonIdByCollection(personMap.get(), personConMap.get());

        // Person rows are read by id with only the finished-initialization filter and keyed by id.
        Map<Long, Map<String, Object>> personIdWithPersonMap = DynamicTransformUtil.dynamicListToMap(
                Arrays.asList(HRPIPersonRepository.personServiceHelper.query(String.join(",", "id", "headsculpture", "number",
                        "name", "personindexid"), new QFilter[]{new QFilter("id", "in", personIdsAfterFilter), QFilterUtil.getInitStatusFinish()})))
                .stream().collect(Collectors.toMap(map -> (Long) map.get("id"), map -> map));

        // 合并名字和电话查询结果
        List<Map<String, Object>> resListMap = this.mergeNewMap(personMap.get(), personConMap.get());

        // 缺少person_id时以id补齐
        resListMap.forEach(map -> {
            // Phone-only rows have no id key and keep their person_id. Name rows have id but no
            // person_id, so id is copied to person_id for mergeMap.
            if (!map.containsKey("person_id")) {
                map.put("person_id", map.get("id"));
            }
        });

        // 合并,非标数据查询
        DynamicTransformUtil.mergeMap(resListMap,
                new Tuple<>("hrpi_person", personIdWithPersonMap),
                new Tuple<>("hrpi_pereduexp", mapsOfEduPreWork.item1),
                new Tuple<>("hrpi_preworkexp", mapsOfEduPreWork.item2),
                new Tuple<>("hrpi_pernontsprop", personIdWithPersonNonMap),
                new Tuple<>("hrpi_percontact", personIdWithPersonConMap),
                new Tuple<>("hrpi_empnonentrel", personIdWithEmpNonMap),
                new Tuple<>("hrpi_empentrel", personIdWithEmpMap)
        );

        //删除id字段
        resListMap.forEach(map -> {
            ((Map<String, Object>) map).keySet().removeAll(Arrays.asList("person", "id", "person_id"));
            ((Map<String, Object>) map).forEach((key, value) -> {
                // Education and work history arrive as lists of maps, so id keys are also stripped
                // inside list elements.
                if (value instanceof Map) {
                    ((Map<?, ?>) value).keySet().removeAll(Arrays.asList("person", "person_id"));
                } else if (value instanceof List) {
                    ((List<?>) value).forEach(o -> {
                        if (o instanceof Map) {
                            ((Map<?, ?>) o).keySet().removeAll(Arrays.asList("person", "person_id"));
                        }
                    });
                }
            });
        });
        return ResultBuilder.success(resListMap).get();
    }

    /**
     * 分页查询人员信息
     */
    @Override
    public Map<String, Object> queryPersonInfoByPage(Integer pageIndex, Integer pageSize) {
        // Both the page number and the size must be at least 1, since the page number is passed as
        // pageIndex - 1.
        if (pageIndex == null || pageIndex <= 0 || pageSize == null || pageSize <= 0) {
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), ErrorCodeEnum.VALIDATE_FAILED.getInfo()).get();
        }
        int total;
        Map<String, Object> resultMap = new HashMap<>(16);
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(QFilterUtil.getInitStatusFinish());
        qFilterList.add(QFilterUtil.getCurrentQf());
        qFilterList.add(QFilterUtil.getDataStatusFilter());
        DynamicObject[] personDyArray = new DynamicObject[0];
        try {
            if (pageIndex != null && pageSize != null) {
                // Loads one page of current, valid, initialized persons ordered by id, with only
                // id, number and name selected.
                personDyArray = HRPIBusinessDataServiceHelper.load("hrpi_person", "id,number,name",
                        qFilterList.toArray(new QFilter[]{}), "id", pageIndex - 1, pageSize);
            }
            // The total uses the same filters as the page query, so lastPage matches the pages
            // that can actually be loaded.
            total = HRPIPersonRepository.countPerson(qFilterList);
        } catch (Exception exception) {
            LOGGER.error("queryPersonInfoByPage is exception:", exception);
            throw new KDException(new ErrorCode("queryPersonInfoByPage", "invoke queryPersonInfo api exception"));
        }
        resultMap.put("pageIndex", pageIndex);
        resultMap.put("pageSize", pageSize);
        resultMap.put("data", DynamicTransformUtil.dynamicListToMap(Arrays.asList(personDyArray)));
        resultMap.put("total", total);
        // Example: total 25 with page size 10 gives 3 pages, so pageIndex 3 is the last page. With
        // total 0 there are 0 pages, so every page number counts as last.
        resultMap.put("lastPage", pageIndex >= (total % pageSize == 0 ? (total / pageSize) : (total / pageSize + 1)));
        return resultMap;
    }

    /**
     * 更新人员照片
     */
    @Override
    public Map<String, Object> updatePersonHeadSculpture(String personNumber, String path) {
        //编码参数校验
        if (HRStringUtils.isEmpty(personNumber) || HRStringUtils.isEmpty(path)) {
            // Both the person number and the new file path are required.
            return ResultBuilder.failed(ErrorCodeEnum.VALIDATE_FAILED.getCode(), ErrorCodeEnum.VALIDATE_FAILED.getInfo()).get();
        }
        // 根据人员编号查询人员信息表
        List<Long> personIDs = Arrays.stream(HRPIEmployeeRepository.fixIfRepeatNumber(
                        HRPIEmployeeRepository.listEmpEntByNumbers(String.join(",", "person_id",
                                "empnumber", "startdate"), Collections.singletonList(personNumber))))
                .map(dy -> dy.getLong("person_id"))
                .collect(Collectors.toList());
        List<QFilter> qFilterList = new ArrayList<>();
        // boid selects every version row of the matched persons, so all versions get the new photo
        // path.
        qFilterList.add(new QFilter("boid", "in", personIDs));
        try {
            // Person ids come from employee records matched by the given number. If none match,
            // the filter has an empty list and the call returns a "person number is not exist"
            // failure.
            DynamicObject[] dynamicObjects = HRPIPersonRepository.personServiceHelper.loadDynamicObjectArray(qFilterList.toArray(new QFilter[]{}));
            if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                // The old photo path is taken from the first loaded row before it is overwritten,
                // so the old file can be deleted afterwards.
                String pictureField = Optional.of(Arrays.stream(dynamicObjects)
                        .findFirst()
                        .map(dynamicObject -> dynamicObject.getString("headsculpture"))
                        .get()).orElse("");
                Arrays.stream(dynamicObjects).forEach(dynamicObject -> dynamicObject.set("headsculpture", path));
                HRPIPersonRepository.personServiceHelper.updateDatas(dynamicObjects);
                // The current-version row supplies the person id used to update the related
                // records.
                long personId = (Long) Arrays.stream(dynamicObjects).filter(dy -> HRStringUtils.equals("true", dy.getString("iscurrentversion"))).map(DataEntityBase::getPkValue).findFirst().get();
                LOGGER.info("personId={}", personId);
                QFilter[] qFilterPerNonArray = {new QFilter("person", "=", personId)};
                // The non-time-series property rows also store headsculpture, so they get the same
                // path.
                DynamicObject[] collection = RepositoryUtil.getDynamicObjectCollection("hrpi_pernontsprop", qFilterPerNonArray);
                if (HRArrayUtils.isNotEmpty(collection)){
                    Arrays.stream(collection).forEach(dynamicObject -> dynamicObject.set("headsculpture", path));
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrpi_pernontsprop");
                    hrBaseServiceHelper.updateDatas(collection);
                }
                // The user lookup and update run inside a TX.notSupported() scope. The
                // try-with-resources block closes that scope.
                try (TXHandle txHandle = TX.notSupported()) {
                    DynamicObject dynamicObject = null;
                    DynamicObject rel =
                            new HRBaseServiceHelper("hrpi_personuserrel")
                                    .queryOne("user", new QFilter[]{new QFilter("person", "=", personId)});
                    long userId;
                    // A missing link or a zero user id means there is no account to update. This
                    // is only logged as an error and does not fail the call.
                    if (null != rel && 0L != (userId = rel.getLong("user"))) {
                        dynamicObject =
                                HRPIBosUserRepository.getBosUserHelper().loadDynamicObject(new QFilter[]{new QFilter("id", "=", userId)});
                    }
                    // The linked user's picturefield gets the same path as the person rows.
                    if (null != dynamicObject && !HRObjectUtils.isEmpty(dynamicObject)) {
                        dynamicObject.set("picturefield", path);
                        HRPIBosUserRepository.getBosUserHelper().updateDataOne(dynamicObject);
                    } else {
                        LOGGER.error("bos user is not exist personNumber={}", personNumber);
                    }
                }

                try{
                    // The old file is deleted only when it exists and differs from the new path,
                    // so saving the same path again keeps the file.
                    if (HRStringUtils.isNotEmpty(pictureField) && !HRStringUtils.equals(path,pictureField)){
                        FileService fs = FileServiceFactory.getAttachmentFileService();
                        fs.delete(pictureField);
                        // exists() after the delete is logged as deleteFlag. false means the old
                        // file is gone.
                        boolean flag = fs.exists(pictureField);
                        LOGGER.info("updatePersonHeadSculpture#personNumber={},oldPictureField={},deleteFlag={}",personNumber,pictureField,flag);
                    }
                } catch (Exception exception){
                    // A failed file delete is only logged. The path updates already saved are kept
                    // and the call still reports success.
                    LOGGER.error("FileService delete is exception:{},personNumber={},pictureField={}",exception,personNumber,pictureField);
                }
            } else {
                // No person rows found. The failure result carries the person number as data.
                return PersonServiceImpl.getResult(false, "person number is not exist", personNumber);
            }
        } catch (Exception exception) {
            LOGGER.error("updatePersonHeadSculpture is exception:", exception);
            return PersonServiceImpl.getResult(false, exception.getMessage(), personNumber);
        }
        // Success data is the person number that was passed in.
        return PersonServiceImpl.getSuccess(personNumber);
    }

    /**
     * 劳动关系状态分类信息
     *
     * @param collect
     * @param personIdWithEmpMap
     */
    private void addClsInfo(Map<Long, DynamicObject> collect, Collection<Map<String, Object>> personIdWithEmpMap) {
        personIdWithEmpMap.forEach(map -> {
            Long personId = (Long) map.get("person_id");
            // Follows the person's employment object, then its laborrelstatus, then
            // labrelstatuscls. If any link is missing, the map is left unchanged. Otherwise the
            // class id and name go in under flattened keys.
            Optional.ofNullable(collect.get(personId)).flatMap(empItem ->
                    Optional.ofNullable(empItem.getDynamicObject("laborrelstatus"))).flatMap(status ->
                    Optional.ofNullable(status.getDynamicObject("labrelstatuscls"))).ifPresent(cls -> {
                map.put("laborrelstatus_labrelstatuscls_id", cls.getPkValue());
                map.put("laborrelstatus_labrelstatuscls", cls.getString("name"));
            });
        });
    }

    /**
     * 劳动关系状态属性信息
     *
     * @param collect
     * @param personIdWithEmpMap
     */
    private void addPrdInfo(Map<Long, DynamicObject> collect, Collection<Map<String, Object>> personIdWithEmpMap) {
        personIdWithEmpMap.forEach(map -> {
            Long personId = (Long) map.get("person_id");
            // Same walk as addClsInfo, but ends at labrelstatusprd and writes the period id and
            // name.
            Optional.ofNullable(collect.get(personId)).flatMap(empItem ->
                    Optional.ofNullable(empItem.getDynamicObject("laborrelstatus"))).flatMap(status ->
                    Optional.ofNullable(status.getDynamicObject("labrelstatusprd"))).ifPresent(cls -> {
                map.put("laborrelstatus_labrelstatusprd_id", cls.getPkValue());
                map.put("laborrelstatus_labrelstatusprd", cls.getString("name"));
            });
        });
    }

    /**
     * 计算相似度并过滤
     *
     * @param personWithSim
     * @param fuzzyParam
     */
    private Tuple<Map<Long, List<Map<String, Object>>>, Map<Long, List<Map<String, Object>>>> calcSimilarity(Map<Long, Double> personWithSim, Map<String, Object> fuzzyParam) {

        //获取数据并按照人员标识分组
        QFilter[] qFilters = {new QFilter("person", "in", personWithSim.keySet()),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(),
                QFilterUtil.getInitStatusFinish()};
        // Education and previous work rows are loaded for all candidates before the fuzzyFlag
        // check, because they are returned as output in both cases.
        DynamicObject[] perEduExp = RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                "admissiondate", "graduateschool"), null, "hrpi_pereduexp", qFilters, null);
        // Groups history rows by person, so each candidate's rows can be compared and the groups
        // merged into the result.
        Map<Long, List<Map<String, Object>>> perEduExpGrouped = DynamicTransformUtil.dynamicListToMap(
                Arrays.asList(perEduExp)).stream().collect(Collectors.groupingBy(o -> (Long) o.get("person_id")));

        DynamicObject[] preWork = RepositoryUtil.getDynamicObjectCollection(String.join(",", "person",
                "unitname"), null, "hrpi_preworkexp", qFilters, null);
        Map<Long, List<Map<String, Object>>> preWorkGrouped = DynamicTransformUtil.dynamicListToMap(
                Arrays.asList(preWork)).stream().collect(Collectors.groupingBy(o -> (Long) o.get("person_id")));


        //模糊查询标志
        if (!(Boolean) fuzzyParam.get("fuzzyFlag")) {
            // Non-fuzzy requests keep every candidate and return their history unfiltered.
            return new Tuple<>(perEduExpGrouped, preWorkGrouped);
        }

        //模糊查询,按照输入条件累计匹配字段数/总输入条件字段数,最后过滤出符合阈值人员数据
        Map<String, Object> matchArgs = (Map<String, Object>) fuzzyParam.get("matchArgs");
        // The threshold is compared against the matched share of the input history rows.
        Double similarity = (Double) fuzzyParam.get("similarity");

        // The denominator is the total number of input education rows plus input work rows.
        AtomicInteger totalRows = new AtomicInteger(0);
        List<Map<String, Object>> inputEduExps;
        if (CollectionUtils.isNotEmpty((inputEduExps = (List<Map<String, Object>>) matchArgs.get("hrpi_pereduexp")))) {
            totalRows.addAndGet(inputEduExps.size());
        }
        List<Map<String, Object>> inputPreWorks;
        if (CollectionUtils.isNotEmpty((inputPreWorks = (List<Map<String, Object>>) matchArgs.get("hrpi_preworkexp")))) {
            totalRows.addAndGet(inputPreWorks.size());
        }

        // Fuzzy mode with no input history rows cannot score anyone, so it fails with a
        // KDBizException.
        if (totalRows.get() == 0) {
            LOGGER.error("The matchArgs's data is null , can't calculate similarity ... ");
            throw new KDBizException("The matchArgs's data is null , can't calculate similarity ... ");
        }

        //比较数据过滤并计算相似度
        personWithSim.forEach((k, v) -> {
            // Each candidate counts matching pairs of a stored row and an input row. The score is
            // then matchRows / totalRows. Only values of existing keys change during the loop, so
            // the forEach can update personWithSim while iterating it.
            AtomicInteger matchRows = new AtomicInteger(0);
            if (CollectionUtils.isNotEmpty(inputEduExps)) {
                this.calcSameCountEduExp(perEduExpGrouped.get(k), matchRows, inputEduExps);
            }
            if (CollectionUtils.isNotEmpty(inputPreWorks)) {
                this.calcSameCountPreWork(preWorkGrouped.get(k), matchRows, inputPreWorks);
            }
            // Example: inputs are 2 education rows and 1 work row, so the total is 3. A person
            // with one matching school and month and one matching unit name scores 2/3 and passes
            // a threshold of 0.6. Matches are counted per pair, so the score can exceed 1.0.
            personWithSim.put(k, matchRows.get() / (totalRows.get() * 1.0));
        });

        //相似度过滤
        personWithSim.entrySet().removeIf(o -> BigDecimal.valueOf(o.getValue()).compareTo(BigDecimal.valueOf(similarity)) < 0);
        //同步过滤数据
        perEduExpGrouped.entrySet().removeIf(o -> !personWithSim.containsKey(o.getKey()));
        // After the threshold filter, history groups of removed persons are dropped so the merge
        // only sees survivors.
        preWorkGrouped.entrySet().removeIf(o -> !personWithSim.containsKey(o.getKey()));
        return new Tuple<>(perEduExpGrouped, preWorkGrouped);
    }

    /**
     * maps 为数据库查询结果,inputPreWorks为输入数据
     *
     * @param maps
     * @param matchRows
     * @param inputPreWorks
     */
    private void calcSameCountPreWork(List<Map<String, Object>> maps, AtomicInteger matchRows, List<Map<String, Object>> inputPreWorks) {
        // A person with no stored work rows adds nothing to the count.
        if (CollectionUtils.isEmpty(maps)) {
            return;
        }
        maps.forEach(outMap -> inputPreWorks.forEach(innerMap -> {
            // Every input row must carry unitname, because equals is called on it. Each stored and
            // input pair with equal unit names adds 1.
            if ((innerMap.get("unitname")).equals(outMap.get("unitname"))) {
                matchRows.getAndIncrement();
            }
        }));
    }

    /**
     * maps 为数据库查询结果,inputEduExps为输入数据
     *
     * @param maps
     * @param matchRows
     * @param inputEduExps
     */
    private void calcSameCountEduExp(List<Map<String, Object>> maps, AtomicInteger matchRows, List<Map<String, Object>> inputEduExps) {
        // A person with no stored education rows adds nothing to the count.
        if (CollectionUtils.isEmpty(maps)) {
            return;
        }
        maps.forEach(outMap -> inputEduExps.forEach(innerMap -> {
            // A pair counts when the school ids are equal (both null counts as equal) and the
            // admission dates fall in the same year and month.
            if (Objects.equals(innerMap.get("graduateschool_id"), outMap.get("graduateschool_id"))
                    && this.sameDate(DateUtil.getDate(innerMap.get("admissiondate")), DateUtil.getDate(outMap.get("admissiondate")))) {
                matchRows.getAndIncrement();
            }
        }));
    }


    /**
     * 比较两个日期的年月是否相等
     *
     * @param dateO
     * @param dateT
     */
    private boolean sameDate(Date dateO, Date dateT) {
        // Two missing dates count as the same. If only one is missing, they differ.
        if (null == dateO && null == dateT) {
            return true;
        }
        if (null != dateO && null != dateT) {
            Calendar cO = Calendar.getInstance();
            cO.setTime(dateO);
            Calendar cT = Calendar.getInstance();
            cT.setTime(dateT);
            // Only the year and month are compared, so any two days within one month match.
            return cO.get(Calendar.YEAR) == cT.get(Calendar.YEAR) && cO.get(Calendar.MONTH) == cT.get(Calendar.MONTH);
        }
        return false;
    }

    /**
     * 分别取交集
     *
     * @param personMap
     * @param personConMap
     */
    private Set<Long> mixPersonIdByIntersection(Map<Long, Map<String, Object>> personMap, Map<Long, Map<String, Object>> personConMap) {
        // Returns the ids present in both maps. If either map is empty, the intersection is empty.
        Set<Long> personIds = Sets.newHashSet();
        if (MapUtils.isEmpty(personMap) && MapUtils.isEmpty(personConMap)) {
            return personIds;
        }
        personIds.addAll(personMap.keySet());
        // retainAll keeps only the ids also matched by phone.
        personIds.retainAll(personConMap.keySet());
        return personIds;
    }

    /**
     * 分别取集合
     *
     * @param personMap
     * @param personConMap
     */
    private Set<Long> mixPersonIdByCollection(Map<Long, Map<String, Object>> personMap, Map<Long, Map<String, Object>> personConMap) {
        // Returns the ids present in either map, for example {1, 2} and {2, 3} give {1, 2, 3}.
        Set<Long> personIds = Sets.newHashSet();
        if (MapUtils.isEmpty(personMap) && MapUtils.isEmpty(personConMap)) {
            return personIds;
        }
        personIds.addAll(personMap.keySet());
        personIds.addAll(personConMap.keySet());
        return personIds;
    }

    /**
     * 合并姓名与电话查询条件得到的结果
     * 相同人员合并时手机号数据会覆盖姓名数据
     *
     * @param personMap
     * @param personConMap
     */
    private List<Map<String, Object>> mergeNewMap(Map<Long, Map<String, Object>> personMap, Map<Long, Map<String, Object>> personConMap) {
        // Builds one row per person from the name and phone matches. Where a person has both, the
        // phone row's values overwrite the name row's values for shared keys.
        List<Map<String, Object>> reqListMap;
        reqListMap = new ArrayList<>(personMap.size());
        // If either side is empty, the other side's maps are returned as they are, without
        // copying.
        if (personMap.size() == 0 || personConMap.size() == 0) {
            reqListMap.addAll((personMap.size() == 0 ? personConMap : personMap).values());
            return reqListMap;
        }
        // Only persons from the name map are emitted here. When both inputs were given, both maps
        // were already cut to the same intersected ids.
        personMap.forEach((key, value) -> {
            if (!MapUtils.isEmpty(personConMap.get(key))) {
                value.putAll(personConMap.get(key));
            }
            // The merged map is copied, so later changes to the result rows do not reach the maps
            // held in personMap.
            Map<String, Object> nMap = new HashMap<>(value);
            reqListMap.add(nMap);
        });
        return reqListMap;
    }
}
