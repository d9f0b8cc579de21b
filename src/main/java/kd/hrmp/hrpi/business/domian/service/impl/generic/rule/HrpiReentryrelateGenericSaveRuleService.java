/*
 * Builds the database updates that link records under later employee numbers back to the earlier
 * numbers they continue, as one step of a rule-driven generic person save. The custom step reads
 * an EmpnumberLinkedBuilder from the context. It resolves the builder's early numbers to the
 * person id and employment id to spread along each linked chain, and maps every involved number
 * key to its current employee id. Four helpers then load and change hrpi_person, hrpi_employee,
 * hrpi_empentrel and hrpi_empnonentrel rows, and each result is added to the save entity as
 * related data instead of being written here. The filter step drops rows already marked as errors,
 * and the other hooks only log.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.util.EmpnumberLinkedBuilder;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.entity.reentry.EmpnumberAndStartDateEntity;

/**
 * @description: 解聘再入职记录保存规则服务
 */
public class HrpiReentryrelateGenericSaveRuleService extends AbstractPersonGenericSaveRuleService {

    /**
     * Logs under the abstract base class's logger category, so this service's messages appear with
     * the base class's logger name.
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractPersonGenericSaveRuleService.class);

    /**
     * Returns the one shared instance; the nested Holder class is initialized only on first call,
     * and JVM class initialization creates it once even when callers arrive concurrently.
     */
    public static HrpiReentryrelateGenericSaveRuleService getInstance() {
        return HrpiReentryrelateGenericSaveRuleService.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiReentryrelateGenericSaveRuleService INSTANCE = new HrpiReentryrelateGenericSaveRuleService();
    }

    /**
     * Only logs the entity number; this rule loads nothing into the context in advance.
     */
    @Override
    public void initData(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveRuleService#initData {}",
                entityNumber);
    }

    /**
     * Only logs; no initial validation or defaulting is done for these rows.
     */
    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveRuleService#initRuleExecute {}",
                entityNumber);
    }

    /**
     * Removes, in place, this entity's rows in the save entity whose key from
     * EmpnumberAndStartDateEntity.getKey is among the context's error ids, so the later steps work
     * only on rows that have not failed. The context's entity is cast to PersonGenericSaveEntity,
     * so a context holding another entity type fails with ClassCastException.
     */
    @Override
    public void filterRuleExecute(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        LOGGER.info("PersonGenericService ==> HrpiReentryrelateGenericSaveRuleService#filterRuleExecute {}",
                entityNumber);
        Set<Object> errorIds = personGenericContext.getErrorIds(entityNumber);
        PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entityNumber);

        dyColl.removeIf(dy -> errorIds.contains(EmpnumberAndStartDateEntity.getKey(dy)));
    }

    /**
     * Gathers the four related updates in a fixed order. Early numbers are resolved to person and
     * employment ids keyed by plain number, and all involved number keys are resolved to current
     * employee ids. Incoming rows are indexed by their buildEmp key. The helpers use these maps to
     * fill hrpi_person, hrpi_employee, hrpi_empentrel and hrpi_empnonentrel updates, which are
     * added to the save entity under this entity number. Collectors.toMap throws
     * IllegalStateException if two incoming rows give the same buildEmp key.
     */
    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveRuleService#customRuleExecute {}",
                entityNumber);
        // The builder must already be in the context under this parameter name; if the value is
        // null, the first call on it throws NullPointerException.
        EmpnumberLinkedBuilder empnumberLinkedBuilder = (EmpnumberLinkedBuilder) personGenericContext.getCustomerParam("empnumberLinkedBuilder");
        // 前置时间片相关信息
        Set<EmpnumberAndStartDateEntity> earlyEmpnumberList = empnumberLinkedBuilder.getEarlyEmpnumberSet();
        // 人员id
        Map<String, Long> empnumberPidMap = new HashMap<>(16);
        // 任职id
        Map<String, Long> empnumberMidMap = new HashMap<>(16);
        // 查询人员id、任职id
        queryEmpnumberPidAndMidMap(earlyEmpnumberList, empnumberLinkedBuilder, empnumberPidMap, empnumberMidMap);

        // 所有员工工号
        Set<EmpnumberAndStartDateEntity> empnumberSet = empnumberLinkedBuilder.getAllEmpnumberSet();
        // <工号v2,员工id>
        Map<EmpnumberAndStartDateEntity, Long> empnumberEmployeeidMap = queryEmpnumberEmployeeidMap(empnumberSet);

        // 需要更新的关联关系工号Map
        Map<EmpnumberAndStartDateEntity, EmpnumberAndStartDateEntity> empnumberRelateMap = empnumberLinkedBuilder.getEmpnumberRelateMap();
        // <工号v2,dy>
        Map<EmpnumberAndStartDateEntity, DynamicObject> empnumberDyMap = dyColl.stream().
                collect(Collectors.toMap(EmpnumberAndStartDateEntity::buildEmp, dy -> dy));

        // 更新人员动态
        PersonGenericRelateDataEntity personRelateDataEntity = fillUpdatePersonRelateDataEntity(empnumberSet, empnumberPidMap);
        // 更新任职动态
        PersonGenericRelateDataEntity employeeRelateDataEntity = fillUpdateEmployeeRelateDataEntity(empnumberSet, empnumberMidMap, empnumberRelateMap);
        // 更新 hrpi_empentrel 关联数据
        PersonGenericRelateDataEntity empentrelRelateDataEntity = fillUpdateEmpentrelRelateDataEntity(empnumberSet, empnumberDyMap, empnumberRelateMap, empnumberEmployeeidMap);
        // 更新 hrpi_empnonentrel 关联数据
        PersonGenericRelateDataEntity empnonentrelRelateDataEntity = fillUpdateEmpnonentrelRelateDataEntity(empnumberSet, empnumberDyMap, empnumberRelateMap, empnumberEmployeeidMap);
        ((PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity()).addRelateDataEntity(entityNumber, personRelateDataEntity);
        ((PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity()).addRelateDataEntity(entityNumber, employeeRelateDataEntity);
        ((PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity()).addRelateDataEntity(entityNumber, empentrelRelateDataEntity);
        ((PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity()).addRelateDataEntity(entityNumber, empnonentrelRelateDataEntity);

    }

    /**
     * 填充更新人员动态
     *
     * @param empnumberSet    empnumberSet
     * @param empnumberPidMap empnumberPidMap
     * @return 更新人员关联关系
     */
    private PersonGenericRelateDataEntity fillUpdatePersonRelateDataEntity(Set<EmpnumberAndStartDateEntity> empnumberSet, Map<String, Long> empnumberPidMap) {
        // Loads the current, valid hrpi_employee rows for every involved number only to learn
        // which persons they belong to.
        QFilter empQfilter = EmpnumberAndStartDateEntity.getEmpQfilter(empnumberSet);
        DynamicObject[] employeeDyArr = getHRBaseServiceHelper("hrpi_employee").query("id,empnumber,person", new QFilter[]{empQfilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getStatusFilters()});


        // Person rows are then matched by boid against those person ids with only the data status
        // filter, so every row for that boid that passes it is loaded, not just the current one.
        Set<Long> personIdSet = Arrays.stream(employeeDyArr)
                .map(employeeDy -> employeeDy.getLong("person.id")).collect(Collectors.toSet());
        // 查询人员信息
        DynamicObject[] personDyArr = getHRBaseServiceHelper("hrpi_person").query("id,number,personindexid",
                new QFilter[]{
                        new QFilter("boid", "in", personIdSet),
                        QFilterUtil.getDataStatusFilter()
                });

        // <empnumber,List<人员动态dy>>
        Map<String, List<DynamicObject>> updatePersonDyListMap = Arrays.stream(personDyArr)
                .collect(Collectors.groupingBy(personDy -> personDy.getString("number")));

        // Person rows are grouped by their number field, and that value is the key into
        // empnumberPidMap, which is keyed by employee number. For example, if early number A with
        // person 1001 links to B, a person row whose number is B gets personindexid 1001. A number
        // with no map entry gets personindexid set to null.
        for (Map.Entry<String, List<DynamicObject>> entry : updatePersonDyListMap.entrySet()) {
            String empnumber = entry.getKey();
            List<DynamicObject> dbDyList = entry.getValue();

            // 更新参数赋值
            Long pid = empnumberPidMap.get(empnumber);
            for (DynamicObject dbDy : dbDyList) {
                dbDy.set("personindexid", pid);
            }
        }
        // Every loaded person row is returned as the hrpi_person update, whether or not its value
        // changed.
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        updateDyColl.addAll(updatePersonDyListMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_person");
        relateDataEntity.setRelateDbDyMap(updateDyColl);
        return relateDataEntity;
    }


    /**
     * 填充更新任职相关信息
     *
     * @param empnumberSet         empnumberSet
     * @param empnumberMidMap      empnumberMidMap
     * @param empnumberRelateMap   empnumberRelateMap
     * @return 更新任职相关信息
     */
    private PersonGenericRelateDataEntity fillUpdateEmployeeRelateDataEntity(Set<EmpnumberAndStartDateEntity> empnumberSet,
                                                                             Map<String, Long> empnumberMidMap,
                                                                             Map<EmpnumberAndStartDateEntity, EmpnumberAndStartDateEntity> empnumberRelateMap) {
        // 查询当前任职动态记录
        QFilter empQfilter = EmpnumberAndStartDateEntity.getEmpQfilter(empnumberSet);
        // There is no current-version filter here, so every hrpi_employee row for the involved
        // keys that passes the data status filter is loaded and updated, historical ones included.
        DynamicObject[] employeeDyArr = getHRBaseServiceHelper("hrpi_employee").query("id,person.id,empnumber,mid,startdate,islatestrecord", new QFilter[]{
                empQfilter,
                QFilterUtil.getDataStatusFilter()});
        // <empnumber v1,List<任职动态 DY>
        Map<String, List<DynamicObject>> updateEmployeeDyListMap = Arrays.stream(employeeDyArr)
                .collect(Collectors.groupingBy(employeeDy -> employeeDy.getString("empnumber")));
        // The second grouping, by buildEmp key, holds the same DynamicObject instances as the
        // first, so islatestrecord changes made through it show up in the collection built from
        // updateEmployeeDyListMap.
        Map<EmpnumberAndStartDateEntity, List<DynamicObject>> updEmpLastrecordDyListMap = Arrays.stream(employeeDyArr)
                .collect(Collectors.groupingBy(EmpnumberAndStartDateEntity::buildEmp));


        // Each row gets the employment id resolved for its plain number from the early chain. For
        // example, with early A having boid 5001 and linked to B, every B row gets mid 5001; a
        // number with no entry gets null.
        for (Map.Entry<String, List<DynamicObject>> entry : updateEmployeeDyListMap.entrySet()) {
            String empnumber = entry.getKey();
            List<DynamicObject> dbDyList = entry.getValue();
            // 更新参数赋值
            Long mid = empnumberMidMap.get(empnumber);
            for (DynamicObject dbDy : dbDyList) {
                dbDy.set("mid", mid);
            }
        }

        // 同一人员的旧工号记录标记为非最新记录
        for (Map.Entry<EmpnumberAndStartDateEntity, List<DynamicObject>> entry : updEmpLastrecordDyListMap.entrySet()) {
            // The person of each key's first row is compared with the rows of the older key it
            // relates to, and matching rows are marked as not latest. For example, if key B
            // relates to key A and B's first row belongs to person 1001, then A rows of person
            // 1001 get islatestrecord 0 while A rows of person 1002 stay unchanged.
            EmpnumberAndStartDateEntity empnumberEntity = entry.getKey();
            List<DynamicObject> newNumEntity = entry.getValue();
            if (!CollectionUtils.isEmpty(newNumEntity)) {
                DynamicObject empDy = newNumEntity.get(0);
                // Stays 0 when the first row is null, and a person id of 0 marks nothing below.
                long personId = 0L;
                if (empDy != null) {
                    personId = empDy.getLong("person.id");
                }
                EmpnumberAndStartDateEntity oldnumEntity = empnumberRelateMap.get(empnumberEntity);
                if (oldnumEntity != null) {
                    List<DynamicObject> oldEntitys = updEmpLastrecordDyListMap.get(oldnumEntity);
                    // The older key may have no rows in this query result; then there is nothing
                    // to mark.
                    if (oldEntitys == null) {
                        continue;
                    }
                    for (DynamicObject dbDy : oldEntitys) {
                        // Rows are compared by person id, so rows of the older key that belong to
                        // a different person keep their latest flag.
                        if (personId != 0L && personId == dbDy.getLong("person.id")) {
                            dbDy.set("islatestrecord", "0");
                        }
                    }
                }
            }
        }


        // Every loaded row is returned as the hrpi_employee update, changed or not.
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        updateDyColl.addAll(updateEmployeeDyListMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_employee");
        relateDataEntity.setRelateDbDyMap(updateDyColl);
        return relateDataEntity;
    }

    /**
     * 填充更新 hrpi_empentrel 关联数据
     *
     * @param empnumberSet empnumberSet
     * @param empnumberDyMap empnumberDyMap
     * @param empnumberRelateMap   empnumberRelateMap
     * @param empnumberEmployeeidMap empnumberEmployeeidMap
     * @return 更新 hrpi_empentrel 关联关系
     */
    private PersonGenericRelateDataEntity fillUpdateEmpentrelRelateDataEntity(Set<EmpnumberAndStartDateEntity> empnumberSet,
                                                                              Map<EmpnumberAndStartDateEntity, DynamicObject> empnumberDyMap,
                                                                              Map<EmpnumberAndStartDateEntity, EmpnumberAndStartDateEntity> empnumberRelateMap,
                                                                              Map<EmpnumberAndStartDateEntity, Long> empnumberEmployeeidMap) {
        // Loads hrpi_empentrel rows for all involved keys without a current-version filter and
        // groups them by their buildEmp key.
        QFilter empQfilter = EmpnumberAndStartDateEntity.getEmpQfilter(empnumberSet);
        DynamicObject[] empentrelDyArr = getHRBaseServiceHelper("hrpi_empentrel").query("id,person.id,empnumber,startdate,oldempnumber,serviceagescheme,inheritnumber,preemployee,islatestrecord", new QFilter[]{
                empQfilter,
                QFilterUtil.getDataStatusFilter()});

        // <工号v2,List<empentrel DY>>
        Map<EmpnumberAndStartDateEntity, List<DynamicObject>> updateEmpentrelDyListMap = Arrays.stream(empentrelDyArr)
                .collect(Collectors.groupingBy(EmpnumberAndStartDateEntity::buildEmp));
        // 更新前置员工
        for (Map.Entry<EmpnumberAndStartDateEntity, List<DynamicObject>> entry : updateEmpentrelDyListMap.entrySet()) {
            EmpnumberAndStartDateEntity empnumberEntity = entry.getKey();
            List<DynamicObject> dbDyList = entry.getValue();
            // The incoming row with the same key, if there is one, supplies both the copied fields
            // and the older key; without it, the older key comes from the builder's relation map.
            DynamicObject dy = empnumberDyMap.get(empnumberEntity);

            for (DynamicObject dbDy : dbDyList) {
                EmpnumberAndStartDateEntity oldempnumberEntity;
                // 同步传入数据的字段
                if (dy != null) {
                    // Only these three fields are synced from the incoming row; other stored
                    // values are kept as loaded.
                    dbDy.set("oldempnumber", dy.getString("oldempnumber"));
                    dbDy.set("serviceagescheme", dy.getString("serviceagescheme"));
                    dbDy.set("inheritnumber", dy.getString("inheritnumber"));
                    oldempnumberEntity = EmpnumberAndStartDateEntity.buildOldEmp(dy);
                } else {
                    oldempnumberEntity = empnumberRelateMap.get(empnumberEntity);
                }

                // 获取前对象ID赋值
                Long preemployeeId = empnumberEmployeeidMap.get(oldempnumberEntity);

                // preemployee gets the current employee id of the older key. If that key has no
                // current employee, or no older key was found, the row keeps its stored
                // preemployee, although the fields above have already been copied.
                if (preemployeeId == null) {
                    LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveRuleService#fillUpdateEmpentrelRelateDataEntity preemployeeId is null. oldempnumber: {}", oldempnumberEntity);
                    continue;
                }
                dbDy.set("preemployee", preemployeeId);
            }
        }


        // 同一人员的旧工号记录标记为非最新记录
        for (Map.Entry<EmpnumberAndStartDateEntity, List<DynamicObject>> entry : updateEmpentrelDyListMap.entrySet()) {
            // The same rule as in the employee helper: rows of the older key that belong to the
            // same person as the newer key's first row get islatestrecord 0.
            EmpnumberAndStartDateEntity empnumberEntity = entry.getKey();
            List<DynamicObject> newNumEntity = entry.getValue();
            if (!CollectionUtils.isEmpty(newNumEntity)) {
                DynamicObject empDy = newNumEntity.get(0);
                long personId = 0L;
                if (empDy != null) {
                    personId = empDy.getLong("person.id");
                }
                EmpnumberAndStartDateEntity oldnumEntity = empnumberRelateMap.get(empnumberEntity);
                if (oldnumEntity != null) {
                    List<DynamicObject> oldEntitys = updateEmpentrelDyListMap.get(oldnumEntity);
                    if (oldEntitys == null) {
                        continue;
                    }
                    for (DynamicObject dbDy : oldEntitys) {
                        if (personId != 0L && personId == dbDy.getLong("person.id")) {
                            dbDy.set("islatestrecord", "0");
                        }
                    }

                }

            }
        }

        // Every loaded row is returned as the hrpi_empentrel update.
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        updateDyColl.addAll(updateEmpentrelDyListMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_empentrel");
        relateDataEntity.setRelateDbDyMap(updateDyColl);
        return relateDataEntity;
    }

    /**
     * 填充更新 hrpi_empnonentrel 关联数据
     *
     * @param empnumberSet empnumberSet
     * @param empnumberDyMap empnumberDyMap
     * @param empnumberRelateMap   empnumberRelateMap
     * @param empnumberEmployeeidMap empnumberEmployeeidMap
     * @return 更新 hrpi_empnonentrel 关联关系
     */
    private PersonGenericRelateDataEntity fillUpdateEmpnonentrelRelateDataEntity(Set<EmpnumberAndStartDateEntity> empnumberSet,
                                                                                 Map<EmpnumberAndStartDateEntity, DynamicObject> empnumberDyMap,
                                                                                 Map<EmpnumberAndStartDateEntity, EmpnumberAndStartDateEntity> empnumberRelateMap,
                                                                                 Map<EmpnumberAndStartDateEntity, Long> empnumberEmployeeidMap) {
        // Unlike the other helpers, this filters on plain employee numbers only, so rows for every
        // start date of those numbers are loaded. The rows are grouped by their employee
        // reference, not by the composite key.
        DynamicObject[] empnonentrelDyArr = getHRBaseServiceHelper("hrpi_empnonentrel").query("id,employee,empnumber,preemployee", new QFilter[]{
                new QFilter("empnumber", "in", empnumberSet.stream()
                        .map(EmpnumberAndStartDateEntity::getEmpnumber).collect(Collectors.toSet())),
                QFilterUtil.getDataStatusFilter()
        });

        // <employeeId,List<empnonentrel DY>>
        Map<Long, List<DynamicObject>> updateEmpnonentrelDyListMap = Arrays.stream(empnonentrelDyArr)
                .collect(Collectors.groupingBy(empnonentrelDy -> empnonentrelDy.getLong("employee.id")));
        // 更新前置员工
        for (Map.Entry<Long, List<DynamicObject>> entry : updateEmpnonentrelDyListMap.entrySet()) {
            Long employeeId = entry.getKey();
            List<DynamicObject> dbDyList = entry.getValue();

            // The composite key is found by a reverse lookup of the employee id in the
            // current-employee map; if the id is not there, the lookup yields null.
            EmpnumberAndStartDateEntity empnumberEntity = getPersonGenericRelateDataEntityByEmployeeId(empnumberEmployeeidMap, employeeId);
            DynamicObject dy = empnumberDyMap.get(empnumberEntity);

            for (DynamicObject dbDy : dbDyList) {
                EmpnumberAndStartDateEntity oldempnumberEntity;
                // The older key comes from the incoming row when there is one, otherwise from the
                // relation map. For this entity no fields are copied and islatestrecord is left
                // unchanged.
                if (dy != null) {
                    oldempnumberEntity = EmpnumberAndStartDateEntity.buildOldEmp(dy);
                } else {
                    oldempnumberEntity = empnumberRelateMap.get(empnumberEntity);
                }
                Long preemployeeId = empnumberEmployeeidMap.get(oldempnumberEntity);

                // Rows without a resolvable previous employee keep their stored preemployee, and
                // only a debug line is written.
                if (preemployeeId == null) {
                    LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveRuleService#fillUpdateEmpnonentrelRelateDataEntity preemployeeId is null. oldempnumber: {}", oldempnumberEntity);
                    continue;
                }
                dbDy.set("preemployee", preemployeeId);
            }
        }

        // Every loaded row is returned as the hrpi_empnonentrel update.
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        updateDyColl.addAll(updateEmpnonentrelDyListMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_empnonentrel");
        relateDataEntity.setRelateDbDyMap(updateDyColl);
        return relateDataEntity;
    }

    /**
     * Returns the first key, in the map's iteration order, whose employee id equals the given one,
     * or null if none does. The scan is linear and runs once per employee group. The values come
     * from getLong, so none is null when equals is called on it.
     */
    private EmpnumberAndStartDateEntity getPersonGenericRelateDataEntityByEmployeeId(Map<EmpnumberAndStartDateEntity, Long> empnumberEmployeeidMap, Long employeeId) {
        for (Map.Entry<EmpnumberAndStartDateEntity, Long> dateEntry : empnumberEmployeeidMap.entrySet()) {
            if (dateEntry.getValue().equals(employeeId)) {
                return dateEntry.getKey();
            }
        }
        return null;
    }

    /**
     * 查询前置工号的人员id和任职id
     *
     * @param earlyEmpnumberList
     * @param empnumberLinkedBuilder
     * @param empnumberPidMap
     * @param empnumberMidMap
     */
    private void queryEmpnumberPidAndMidMap(Set<EmpnumberAndStartDateEntity> earlyEmpnumberList, EmpnumberLinkedBuilder empnumberLinkedBuilder, Map<String, Long> empnumberPidMap, Map<String, Long> empnumberMidMap) {
        // Reads only current, valid hrpi_employee rows of the early numbers, which give each
        // chain's person id and business object id.
        QFilter empQfilter = EmpnumberAndStartDateEntity.getEmpQfilter(earlyEmpnumberList);
        // 查询前置工号的当前任职
        DynamicObject[] employeeDyArr = getHRBaseServiceHelper("hrpi_employee").query("empnumber,boid,person",
                new QFilter[]{
                        empQfilter,
                        QFilterUtil.getCurrentQf(),
                        QFilterUtil.getDataStatusFilter(),
                        QFilterUtil.getStatusFilters()
                });
        Arrays.stream(employeeDyArr).forEach(employeeDy -> {
            long personid = employeeDy.getLong("person.id");
            long boid = employeeDy.getLong("boid");
            List<EmpnumberAndStartDateEntity> empnumberLinked = empnumberLinkedBuilder.getEmpnumberLinked(employeeDy.getString("empnumber"));
            // Every number that the builder links to the early row's number is mapped to that
            // row's person id and boid. Because putIfAbsent keeps the first value, the early row
            // processed first in query order wins when two early rows link the same number. For
            // example, early A with person 1001 and boid 5001, linked to A, B and C, maps all
            // three to 1001 and 5001.
            for (EmpnumberAndStartDateEntity empnumberEntity : empnumberLinked) {
                empnumberPidMap.putIfAbsent(empnumberEntity.getEmpnumber(), personid);
                empnumberMidMap.putIfAbsent(empnumberEntity.getEmpnumber(), boid);
            }
        });
    }

    /**
     * 查询工号和任职id
     *
     * @param empnumberSet 工号
     * @return Map<EmpnumberAndStartDateEntity, Long>
     */
    private Map<EmpnumberAndStartDateEntity, Long> queryEmpnumberEmployeeidMap(Set<EmpnumberAndStartDateEntity> empnumberSet) {
        // Maps each buildEmp key of a current, valid hrpi_employee row to its id; when two rows
        // give the same key, the merge function keeps the first id instead of throwing.
        QFilter empQfilter = EmpnumberAndStartDateEntity.getEmpQfilter(empnumberSet);
        // 查询任职
        DynamicObject[] employeeDyArr = getHRBaseServiceHelper("hrpi_employee").query("empnumber,oldempnumber,startdate,id",
                new QFilter[]{
                        empQfilter,
                        QFilterUtil.getCurrentQf(),
                        QFilterUtil.getDataStatusFilter(),
                        QFilterUtil.getStatusFilters()
                });
        // <工号v2,任职id>
        return Arrays.stream(employeeDyArr).collect(Collectors.toMap(EmpnumberAndStartDateEntity::buildEmp, employeeDy -> employeeDy.getLong("id"), (k1, k2) -> k1));
    }

    /**
     * Only logs; no common rules are applied to these rows.
     */
    @Override
    protected void commonRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveRuleService#commonRuleExecute {}",
                entityNumber);
    }


    /**
     * Only logs the entity number.
     */
    @Override
    protected void specialExceptionRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveRuleService#specialExceptionRuleExecute {}",
                entityNumber);

    }

    /**
     * Only logs the entity number.
     */
    @Override
    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveRuleService#afterRuleExecute {}",
                entityNumber);

    }

    /**
     * Only logs; no rollback handling is done here.
     */
    @Override
    protected void afterRollbackRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveRuleService#afterRollbackRuleExecute {}",
                entityNumber);

    }
}
