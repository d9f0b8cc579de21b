/*
 * Static query helpers that read person master data (hrpi_person) and the entities attached to it.
 * Most methods pair a caller-supplied id, number or person filter with the shared QFilterUtil
 * filters (getCurrentQf, getDataStatusFilter, getInitStatusFinish). A few methods skip some of
 * these filters: listPersons, getPersonInfo4SysUser and getAllPersonById. Position-relation
 * lookups run on hrpi_empposorgrel through HRPIDepempRepository.empRelServiceHelper, narrowed by
 * getFilter and getPrimaryFilters. Attached-entity reads first check the entity's configuration.
 * Deletion passes business-object ids to a remote deleteBatch service, and loadPersonInfo groups
 * the person and each related entity by entity name.
 */
package kd.hrmp.hrpi.business.domian.repository;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIPageConstants;
import kd.hrmp.hrpi.common.IRPCConstants;

/**
 * 人员信息的数据查询层
 */
@SuppressWarnings("all")
public class HRPIPersonRepository {
    /**
     * Shared helper bound to hrpi_person and used by every person-table query in this class; it is
     * the class's only shared state.
     */
    public static final HRBaseServiceHelper personServiceHelper = new HRBaseServiceHelper("hrpi_person");
    /**
     * Initial capacity for each per-row map in listPersonModelIds, which stores four id keys.
     */
    private static final int INITIALCAPACITY = 4;
    private static final Log LOGGER = LogFactory.getLog(HRPIPersonRepository.class);

    /**
     * Matches on boid rather than id and adds no version or status filter, so every row whose boid
     * is in the list is returned with the requested fields.
     */
    public static DynamicObject[] listPersons(List<Long> personIds, String selectProperties) {
        QFilter qf = new QFilter("boid", "in", personIds);
        return personServiceHelper.query(selectProperties, new QFilter[]{qf});
    }

    /**
     * Unlike the overload above, this matches the primary key id, uses a fixed field list and also
     * adds no version or status filter.
     */
    public static DynamicObject[] listPersons(List<Long> personIds) {
        String selectProperties = "id,number,name,headsculpture,personindexid";
        QFilter qf = new QFilter("id", "in", personIds);
        return personServiceHelper.query(selectProperties, new QFilter[]{qf});
    }

    /**
     * 根据人员编号查询人员档案，可附加姓名过滤。
     *
     * @param numbers
     * @param nameList
     * @return
     */
    public static DynamicObject[] getPersonsByNumber(String selectProperties, Collection<String> numbers, Collection<String> nameList) {
        // The number filter is always applied. The name filter is ANDed only when nameList is
        // non-empty, so a null or empty list matches by number alone. Example: numbers {A1, A2}
        // with names {Li} returns rows numbered A1 or A2 whose name is Li.
        QFilter qf = new QFilter("number", "in", numbers);
        if (nameList != null && nameList.size() > 0) {
            QFilter nameFilter = new QFilter("name", "in", nameList);
            qf.and(nameFilter);
        }
        return personServiceHelper.query(selectProperties, new QFilter[]{qf, QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter()});
    }

    /**
     * Builds the same filters as the overload above and passes orderBy through to sort the result.
     */
    public static DynamicObject[] getPersonsByNumber(String selectProperties, Collection<String> numbers, Collection<String> nameList, String orderBy) {
        QFilter qf = new QFilter("number", "in", numbers);
        if (nameList != null && nameList.size() > 0) {
            QFilter nameFilter = new QFilter("name", "in", nameList);
            qf.and(nameFilter);
        }
        return personServiceHelper.query(selectProperties, new QFilter[]{qf, QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter()}, orderBy);
    }

    /**
     * @param selectProperties
     * @param personIds
     * @param entityName
     * @param otherFilter      自定义过滤条件
     * @return
     */
    public static DynamicObject[] getPersonAttachs(String selectProperties, List<Long> personIds, String entityName, QFilter otherFilter) {
        // Builds a new helper for the given entity on each call and ANDs otherFilter onto the
        // person filter only when it is non-null. Results come from queryOriginalArray with the
        // requested fields.
        QFilter qf = new QFilter("person.id", "in", personIds);
        Optional.ofNullable(otherFilter).ifPresent(qf::and);
        HRBaseServiceHelper perServiceHelper = new HRBaseServiceHelper(entityName);
        return perServiceHelper.queryOriginalArray(selectProperties, new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish(),QFilterUtil.getDataStatusFilter()});
    }

    /**
     * Same filter shape as getPersonAttachs, but it matches the person field directly and reads
     * through query instead of queryOriginalArray.
     */
    public static DynamicObject[] loadPersonAttachInfo(String selectProperties, Collection<Long> personIds, String entityName, QFilter otherFilter) {
        QFilter qf = new QFilter("person", "in", personIds);
        if (otherFilter != null) {
            qf.and(otherFilter);
        }
        HRBaseServiceHelper perServiceHelper = new HRBaseServiceHelper(entityName);
        return perServiceHelper.query(selectProperties, new QFilter[]{qf, QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    /**
     * Matches on boid and loads full objects through RepositoryUtil with all three shared filters.
     */
    public static DynamicObject[] listPerson(List<Long> personIds) {
        QFilter qf = new QFilter("boid", "in", personIds);
        return RepositoryUtil.getDynamicObjectCollection("hrpi_person", new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    /**
     * Loads full hrpi_pertsprop rows owned by the given persons; listPernontsprops below does the
     * same for hrpi_pernontsprop.
     */
    public static DynamicObject[] listPertsprops(List<Long> personIds) {
        QFilter qf = new QFilter("person.id", "in", personIds);
        return RepositoryUtil.getDynamicObjectCollection("hrpi_pertsprop", new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listPernontsprops(List<Long> personIds) {
        QFilter qf = new QFilter("person.id", "in", personIds);
        return RepositoryUtil.getDynamicObjectCollection("hrpi_pernontsprop", new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    /**
     * Returns only the selected fields and, unlike listPernontsprops, omits the init-status
     * filter.
     */
    public static DynamicObject[] listPernontspropsByProp(String selectProperties, List<Long> personIds) {
        QFilter qf = new QFilter("person.id", "in", personIds);
        HRBaseServiceHelper perServiceHelper = new HRBaseServiceHelper("hrpi_pernontsprop");
        return perServiceHelper.queryOriginalArray(selectProperties, new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()});
    }

    /**
     * 获取人员的主任职组织。
     *
     * @param personId
     * @return
     */
    public static Long getPersonMainOrgId(Long personId) {

        // Combines the person equality filter, isprimary = 1, the status filters and the shared
        // filters. It returns null instead of an id when no row matches, so callers must
        // null-check.
        DynamicObject empPosorgrel = HRPIDepempRepository.empRelServiceHelper.queryOriginalOne("adminorg.id", new QFilter[]{getFilter(personId), getPrimaryFilters(), QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
        return null != empPosorgrel ? empPosorgrel.getLong("adminorg.id") : null;
    }

    /**
     * 获取人员的主任职岗位。
     *
     * @param personId
     * @return
     */
    public static Long getPersonMainPositionId(Long personId) {
        // Uses the same filter set as getPersonMainOrgId but reads position.id, and it also
        // returns null when no primary relation exists.
        DynamicObject empPosorgrel = HRPIDepempRepository.empRelServiceHelper.queryOriginalOne("position.id", new QFilter[]{getFilter(personId), getPrimaryFilters(), QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
        return null != empPosorgrel ? empPosorgrel.getLong("position.id") : null;
    }

    /**
     * 根据人员获取人员所主任职的任职经历。
     *
     * @param personId
     * @return
     */
    public static DynamicObject getPrimaryEmpposorgrel(Long personId) {
        // The select list is every hrpi_empposorgrel field except these three, built from metadata
        // by DynamicTransformUtil.
        Set<String> ignore = new HashSet<>();
        ignore.add("issingle");
        ignore.add("enddate");
        ignore.add("businessstatus");
        String selectProps = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel", ignore);
        return HRPIDepempRepository.empRelServiceHelper.queryOne(selectProps, new QFilter[]{getFilter(personId), getPrimaryFilters(), QFilterUtil.getStatusFilters(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(),QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据人员获取人员所主任职的任职经历。
     *
     * @param personIds
     * @return
     */
    public static DynamicObject[] listPrimaryEmpposorgrel(List<Long> personIds) {
        // Uses the same excluded fields and primary filter as getPrimaryEmpposorgrel, but fetches
        // the primary relations of all given persons in one query.
        Set<String> ignore = new HashSet<>();
        ignore.add("issingle");
        ignore.add("enddate");
        ignore.add("businessstatus");
        String selectProps = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel", ignore);
        QFilter personFilter = new QFilter("person", "in", personIds);
        return HRPIDepempRepository.empRelServiceHelper.query(selectProps, new QFilter[]{personFilter, getPrimaryFilters(), QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据人员id获取人员任职组织所有列表。
     *
     * @param personId
     * @return
     */
    public static List<Long> listPersonOrgIds(Long personId) {
        // Stays null when nothing matches, so an empty result reaches the caller as null, not as
        // an empty list. The primary filter is not applied, and each row adds its own org id, so
        // an org shared by two relations appears twice.
        List<Long> list = null;
        DynamicObject[] empPosorgrels = HRPIDepempRepository.empRelServiceHelper.queryOriginalArray("adminorg.id", new QFilter[]{getFilter(personId), QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
        if (null != empPosorgrels && empPosorgrels.length > 0) {
            list = new ArrayList<Long>(empPosorgrels.length);
            for (DynamicObject empPosorgrel : empPosorgrels) {
                list.add(empPosorgrel.getLong("adminorg.id"));
            }
        }
        return list;
    }

    /**
     * 根据人员，获取任职经历，不限主任职。
     *
     * @param personId
     * @return
     */
    public static DynamicObject[] listEmpposorgrels(Long personId) {
        // Keeps enddate in the select list, unlike the primary-relation lookups, and applies no
        // primary filter.
        Set<String> ignore = new HashSet<>();
        ignore.add("issingle");
        ignore.add("businessstatus");
        String selectProps = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel", ignore);
        return HRPIDepempRepository.empRelServiceHelper.query(selectProps, new QFilter[]{getFilter(personId), QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据任职类型获取多个人员的任职经历，posType 为 "1" 时不按任职类型过滤。
     *
     * @param personIds
     * @return
     */
    public static DynamicObject[] listEmpposorgrels(String posType, List<Long> personIds) {
        // A posType of "1" skips the type filter; any other value, including null, is ANDed as an
        // equality on postype.number. Example: "2" adds postype.number = "2".
        QFilter personQf = new QFilter("person", "in", personIds);
        if (!"1".equals(posType)) {
            personQf.and(new QFilter("postype.number", "=", posType));
        }
        Set<String> ignore = new HashSet<>();
        ignore.add("issingle");
        ignore.add("businessstatus");
        String selectProps = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel", ignore);
        return HRPIDepempRepository.empRelServiceHelper.query(selectProps, new QFilter[]{personQf, QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 加载所有人员所有字段的信息
     *
     * @param personIds
     * @return 人员信息
     */
    public static DynamicObject[] listDataOfAllProperties(Collection<Long> personIds) {
        // Selects every field of the entity from metadata, minus IRPCConstants.IGNORE_SET, with id
        // prepended.
        Set<String> proSet = EntityMetadataCache.getDataEntityType("hrpi_person").getAllFields().keySet();
        proSet.removeAll(IRPCConstants.IGNORE_SET);
        String selectProperties = "id," + String.join(",", proSet);
        return new HRBaseServiceHelper("hrpi_person").query(selectProperties,
                new QFilter[]{new QFilter("id", "in", personIds),
                        QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish(),QFilterUtil.getDataStatusFilter()});

    }

    /**
     * 加载所有人员所有字段的信息
     *
     * @param personIds
     * @return 人员信息
     */
    public static DynamicObject[] listDataOfAllProperties(Collection<Long> personIds, String entityName) {
        // Same field selection as the overload above, but on a caller-named entity. Its rows are
        // matched by person.id, so personIds are the owning persons, not row ids.
        Set<String> proSet = EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet();
        proSet.removeAll(IRPCConstants.IGNORE_SET);
        String selectProperties = "id," + String.join(",", proSet);
        return new HRBaseServiceHelper(entityName).query(selectProperties,
                new QFilter[]{new QFilter("person.id", "in", personIds), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish(),QFilterUtil.getDataStatusFilter()});
    }

    /**
     * 根据人员获取人员各模型的ID组合
     * isAll 是否要全部的ids，传入false时只要业务状态为 1 的信息，传入null或true时不按业务状态过滤
     *
     * @param personId
     * @return
     */
    @Deprecated
    public static List<Map<String, Long>> listPersonModelIds(Long personId, Boolean isAll) {
        // Runs raw SQL on the hr route, left-joining the current-version employee, cmpemp and
        // depemp rows to one person. Without the status conditions, a person row is kept even when
        // a joined table has no match.
        String sql = "select p.fid personid,e.fid employeeid,c.fid cmpempid,d.fid depempid " +
                "   from t_hrpi_person p left join t_hrpi_employee e on (p.fid=e.fpersonid and e.fiscurrentversion='1') " +
                "    left join t_hrpi_cmpemp c on (p.fid=c.fpersonid and c.fiscurrentversion='1') " +
                "    left join t_hrpi_depemp d on (p.fid=d.fpersonid and d.fiscurrentversion='1') " +
                "    where p.fid=?";
        // The status checks go in WHERE, not in the join conditions. With isAll false, a person
        // missing any of the three joined rows is dropped entirely, because the null status fails
        // the equality.
        if (isAll != null && !isAll) {
            sql += " and e.fbusinessstatus=? and c.fbusinessstatus=? and d.fbusinessstatus=?";
        }
        // The parameter count must match the placeholders: one id alone, or the id followed by
        // three "1" status values.
        Object[] params = (isAll != null && !isAll) ? new Object[]{personId, "1", "1", "1"} : new Object[]{personId};
        // Each result row becomes a map with four keys, person_id, employee_id, cmpemp_id and
        // depemp_id.
        List<Map<String, Long>> list = HRDBUtil.query(DBRoute.of("hr"), sql, params, (rs) -> {
            List<Map<String, Long>> tempList = new ArrayList<Map<String, Long>>(16);
            while (rs.next()) {
                Map<String, Long> map = new HashMap<>(INITIALCAPACITY);
                map.put("person_id", rs.getLong("personid"));
                map.put("employee_id", rs.getLong("employeeid"));
                map.put("cmpemp_id", rs.getLong("cmpempid"));
                map.put("depemp_id", rs.getLong("depempid"));
                tempList.add(map);
            }
            return tempList;
        });
        return list;
    }

    /**
     * 获取人员教育经历中的最高学历。
     *
     * @param personId
     * @return
     */
    public static DynamicObject getHighextPereduexp(Long personId) {
        // Restricts the person's education records to those flagged ishighestdegree = 1 and
        // returns a single object through RepositoryUtil.
        QFilter degreeFilter = new QFilter("ishighestdegree", "=", "1");
        return RepositoryUtil.getDynamicObject("hrpi_pereduexp", new QFilter[]{getFilter(personId), degreeFilter, QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    /**
     * Wraps the three-argument overload for one person with no custom filter, so the
     * attached-entity check still runs.
     */
    public static DynamicObject[] listPersonAttachs(Long personId, String attachEntityName) {
        return listPersonAttachs(Collections.singletonList(personId), null, attachEntityName);
    }

    /**
     * The entity check runs first and throws before any query. queryHis swaps the current-version
     * and data-status filters for their history counterparts; the init-status filter applies
     * either way.
     */
    public static DynamicObject[] listPersonAttachs(List<Long> personIds, String selectProps, QFilter custFilter, String attachEntityName, boolean queryHis) {
        checkPersonEntityName(attachEntityName);
        QFilter qf = new QFilter("person.id", "in", personIds);
        QFilter[] qFilters = queryHis ?
                new QFilter[]{qf, custFilter, QFilterUtil.getHisVersionQf(), QFilterUtil.getHisDataStatusQf(), QFilterUtil.getInitStatusFinish()}:
                new QFilter[]{qf, custFilter, QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()};
        return RepositoryUtil.getOrigDynamicObjectCollection(selectProps, null, attachEntityName, qFilters, null);
    }


    /**
     * Loads full objects, excluding issingle and businessstatus, for the given persons from a
     * checked attached entity.
     */
    public static DynamicObject[] listPersonAttachs(List<Long> personIds, QFilter custFilter, String attachEntityName) {
        checkPersonEntityName(attachEntityName);
        Set<String> ignore = new HashSet<>();
        ignore.add("issingle");
        ignore.add("businessstatus");
        QFilter qf = new QFilter("person.id", "in", personIds);
        return RepositoryUtil.getDynamicObjectCollection(ignore, attachEntityName, new QFilter[]{qf, custFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getInitStatusFinish()});
    }

    /**
     * Returns attachIds.size() when it sends a delete, not the number of boids found. It returns 0
     * when no rows are found or isDelBo is false. isDelBo is unboxed only after the emptiness
     * check, so it must be non-null whenever rows exist. Example: ids [10, 11] with one row found
     * sends one boid and returns 2.
     */
    public static int delPersonAttachs(List<Long> attachIds, String attachName, Boolean isDelBo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(attachName);
        QFilter qf = new QFilter("id", "in", attachIds);
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("boid", new QFilter[]{qf});
        if (!HRArrayUtils.isEmpty(dynamicObjects) && isDelBo) {
            List<Long> boList = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject delDy : dynamicObjects) {
                boList.add(delDy.getLong("boid"));
            }
            // The service response is not inspected here, so the returned count reflects the
            // request, not the outcome.
            getCallDelInf(attachName, boList);
            return attachIds.size();
        }
        return 0;
    }

    /**
     * Builds the payload {caller: "hspm", data: [{entityNumber, boIdList}]} for a single entity
     * and calls deleteBatch on IHRPIPersonGenericService in hrmp/hrpi. It logs before and after
     * the call and returns the raw result map.
     */
    private static Map<String, Object> getCallDelInf(String entityName, List<Long> boList) {
        List<Map<String, Object>> delList = new ArrayList<>(1);
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(2);
        dataMap.put("entityNumber", entityName);
        dataMap.put("boIdList", boList);
        delList.add(dataMap);
        Map<String, Object> delPersonParams = new HashMap<>(16);
        delPersonParams.put("caller", "hspm");
        delPersonParams.put("data", delList);

        LOGGER.info("call.IHRPIPersonGenericService.deleteBatch");
        Map<String, Object> deleteBatchResult = (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hrpi",
                "IHRPIPersonGenericService", "deleteBatch", new Object[]{delPersonParams});
        LOGGER.info("call.IHRPIPersonGenericService.deleteBatch.result={}", deleteBatchResult);

        return deleteBatchResult;
    }

    /**
     * 获取所有的人员
     *
     * @return
     */
    public static DynamicObject[] getAllPerson(QFilter qFilter) {
        // The caller's filter and the data-status filter are ANDed onto the current-version
        // filter, and the init-status filter is passed as a separate array element.
        QFilter currentQf = QFilterUtil.getCurrentQf();
        if (qFilter != null) {
            currentQf.and(qFilter);
        }
        currentQf.and(QFilterUtil.getDataStatusFilter());
        return personServiceHelper.queryOriginalArray("id,name,number,personindexid", new QFilter[]{currentQf,QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据id或者boids获得所有的人员
     *
     * @param qFilter
     * @return
     */
    public static DynamicObject[] getAllPersonById(QFilter qFilter) {
        // Uses the caller's filter as given plus the init-status filter only, adding no
        // current-version or data-status filter.
        return personServiceHelper.queryOriginalArray("id,name,number,personindexid", new QFilter[]{QFilterUtil.getInitStatusFinish(), qFilter});
    }

    /**
     * 判断人员是否存在
     *
     * @param qFilter
     * @return
     */
    public static DynamicObject[] checkPersonInfo(QFilter qFilter, String entityName, String checkFiled) {
        // Always selects person.id plus the checked field, so callers can tell which persons have
        // matching rows in the entity.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.query("person.id," + checkFiled, new QFilter[]{qFilter, QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 加载人员信息及人员各关联实体的信息，按实体名称分组返回
     */
    public static Map<String, Map<Long, DynamicObject>> loadPersonInfo(Set<Long> personIds) {
        // The map is keyed by entity name even though it is sized from the id count. Persons are
        // loaded by primary key; if none load, an empty map comes back and no related entity is
        // queried.
        Map<String, Map<Long, DynamicObject>> personResult = new HashMap<>(personIds.size());
        DynamicObject[] personDyArray = personServiceHelper.loadDynamicObjectArray(personIds.toArray(new Object[0]));
        if (!HRArrayUtils.isEmpty(personDyArray)) {
            RepositoryUtil.wrapResultFromSources(personResult, personDyArray, "hrpi_person", "id");
            // Related entities are matched by their person field against the same ids and use the
            // shared filters.
            QFilter idQf = new QFilter("person", "in", personIds);
            QFilter[] qFilters = {idQf, QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()};
            loadPersonDys(qFilters, personResult);
        }
        return personResult;
    }

    private static void loadPersonDys(QFilter[] qFilters, Map<String, Map<Long, DynamicObject>> personResult) {
        // Runs one query per entity in HRPIPageConstants.PERSONENTITYS, skipping hrpi_person, and
        // reuses the same filter array for each. An entity with no rows adds no key, and rows are
        // wrapped with person.id as the key field.
        HRPIPageConstants.PERSONENTITYS.forEach(personEntity -> {
            if (!personEntity.equals("hrpi_person")) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(personEntity);
                DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilters);
                if (!HRArrayUtils.isEmpty(dynamicObjects)) {
                    RepositoryUtil.wrapResultFromSources(personResult, dynamicObjects, personEntity, "person.id");
                }
            }
        });
    }

    /**
     * Reads the cached hrpi_personentityconf row for the entity and takes the classify of the
     * first value found. It throws when no row exists or that classify is not "perattached".
     */
    private static void checkPersonEntityName(String attachEntityName) {
        QFilter entityFilter = new QFilter("entity", "=", attachEntityName);
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hrpi_personentityconf", "classify", new QFilter[]{entityFilter});
        if (CollectionUtils.isEmpty(entityCfMap) || !"perattached".equals(entityCfMap.values().stream().findFirst().get().get("classify"))) {
            throw new KDBizException(ResManager.loadKDString("请传入自然人附表编码。", "HRPIPersonRepository_1", "hrmp-hrpi-business", new Object[0]));
        }
    }


    /**
     * Person equality filter shared by the single-person lookups.
     */
    private static QFilter getFilter(Long personId) {
        return new QFilter("person", "=", personId);
    }

    /**
     * Restricts position relations to rows with isprimary = 1.
     */
    private static QFilter getPrimaryFilters() {
        return new QFilter("isprimary", "=", "1");
    }

    /**
     * 获取系统用户需求信息：person.id,person.number,person.name,person.initstatus
     *
     * @param personIds
     * @return
     */
    public static DynamicObject[] getPersonInfo4SysUser(List<Long> personIds) {

        // No version or status filter is applied, so persons at any initstatus are returned
        // together with that field.
        return personServiceHelper.query("id,number,name,initstatus", new QFilter[]{new QFilter("id", "in", personIds)});
    }

    /**
     * 查询人员数量
     *
     * @param qFilterList
     * @return
     */
    public static int countPerson(List<QFilter> qFilterList) {
        // Converts the filter list to an array and counts hrpi_person, naming the entity
        // explicitly even though the helper is already bound to it.
        return personServiceHelper.count("hrpi_person", qFilterList.toArray(new QFilter[0]));
    }


}
