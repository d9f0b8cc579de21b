/*
 * Reads, counts and saves assignment records of the hrpi_depemp entity and their related rows,
 * through static HRBaseServiceHelper instances bound to hrpi_depemp, hrpi_empposorgrel,
 * hrpi_emporgrelall and hrpi_onboardempexp_init, plus two raw SQL queries on the hr route. Most
 * methods build a QFilter on an id, boid, person, employee or organization field, add some mix of
 * the shared QFilterUtil filters, and return the matching DynamicObjects; the chosen filters and
 * select string are what set the many similar lookups apart. getUsers groups rows into maps of key
 * id to person ids, and loadDepempInfo gathers an assignment and its dependent entities into one
 * map keyed by entity name. queryPrimaryEmpose and queryWorkRole page through ids by taking the
 * last id already seen. Apart from the static helper fields the class keeps no state, so its calls
 * need no particular order.
 */
package kd.hrmp.hrpi.business.domian.repository;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIPageConstants;
import kd.hrmp.hrpi.common.HRPIValueConstants;

/**
 * @Description: 指派任职信息repository
 */
public class HRPIDepempRepository {

    /**
     * Logger for this repository; none of the methods shown write to it.
     */
    private static final Log logger = LogFactory.getLog(HRPIDepempRepository.class);
    /**
     * Helper for the main assignment entity; most lookups here, and save, go through it. It is
     * public, so other classes can query hrpi_depemp directly.
     */
    public static final HRBaseServiceHelper depempServiceHelper = new HRBaseServiceHelper("hrpi_depemp");
    /**
     * Helper for hrpi_empposorgrel rows, which hold depemp, person, position and organization
     * references and are matched either by depemp.id or by depemp_id.
     */
    public static final HRBaseServiceHelper empRelServiceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
    /**
     * Helper for hrpi_emporgrelall, read by listEmpExpAllByDepIds and queryEmpOrgRelAllForSync.
     */
    public static final HRBaseServiceHelper empRelAllServiceHelper = new HRBaseServiceHelper("hrpi_emporgrelall");
    /**
     * Helper for hrpi_onboardempexp_init, read only by loadEmpPosByEmployeeId, where rows are
     * matched on employee_id.
     */
    protected static final HRBaseServiceHelper empRelInitServiceHelper = new HRBaseServiceHelper("hrpi_onboardempexp_init");
    /**
     * Column name that related entities use to point at their assignment; listEmpExpByDepIds,
     * listEmpExpAllByDepIds and listByDepIdsAndEntityName filter on it.
     */
    private static final String FIELD_DEP_EMP_ID = "depemp_id";

    /**
     * 根据id获取任职经历信息
     *
     * @param depempId
     * @return
     */
    public static DynamicObject getDepemp(Long depempId) {
        // Matches on the row id rather than boid. The getCurrentQf and getInitStatusFinish filters
        // are added as well, so an id that fails either filter returns null rather than a row.
        QFilter qf = new QFilter("id", QCP.equals, depempId);
        // Builds the select list from the entity's own property string, so the row comes back with
        // every field DynamicTransformUtil reports for hrpi_depemp.
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(depempServiceHelper.getEntityName());
        return depempServiceHelper.queryOne(dynamicPropString, new QFilter[]{qf, QFilterUtil.getCurrentQf(),
                QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据id获取任职经历信息
     *
     * @param depempIds
     * @return
     */
    public static DynamicObject[] listDepemps(Collection<Long> depempIds) {
        // Same filters as getDepemp, but for many ids at once. An id that fails getCurrentQf or
        // getInitStatusFinish is simply left out of the array.
        QFilter qf = new QFilter("id", QCP.in, depempIds);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(depempServiceHelper.getEntityName());
        return depempServiceHelper.query(dynamicPropString, new QFilter[]{qf, QFilterUtil.getCurrentQf(),
                QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listDepempsByVid (Collection<Long> depVids){
        // Unlike listDepemps, this adds no getCurrentQf. Only getInitStatusFinish narrows the id
        // match, and the select list is extended with modifier, modifytime, hisversion,
        // iscurrentversion and sourcevid.
        QFilter qf = new QFilter("id", QCP.in, depVids);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(depempServiceHelper.getEntityName());
        return depempServiceHelper.query(dynamicPropString + ",modifier,modifytime,hisversion,iscurrentversion,sourcevid", new QFilter[]{qf, QFilterUtil.getInitStatusFinish()});

    }

    public static DynamicObject[] listDepempIds(List<Long> depempIds, String selectProps) {
        // The caller picks the fields; only the id list and getInitStatusFinish constrain the
        // rows.
        QFilter qFilter = new QFilter("id", QCP.in, depempIds);
        return depempServiceHelper.query(selectProps, new QFilter[]{qFilter, QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据boid获取任职经历信息
     *
     * @param depEmpIds
     * @return
     */
    public static DynamicObject[] listDepByDepIds(Collection<Long> depEmpIds, String selectProps) {
        // Matches on boid, not id, and requires the current, data status and init finished filters
        // together.
        QFilter qFilter = new QFilter("boid", QCP.in, depEmpIds);
        return depempServiceHelper.query(selectProps, new QFilter[]{qFilter, QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listDepByEmployeeIds(Collection<Long> employeeIds, String selectProps) {
        // Same filter set as listDepByDepIds, but keyed on employee and read with
        // queryOriginalArray instead of query.
        QFilter qFilter = new QFilter("employee", QCP.in, employeeIds);
        return depempServiceHelper.queryOriginalArray(selectProps, new QFilter[]{qFilter, QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据boid获取任职经历信息,不根据初始化状态过滤
     * @param depEmpIds
     * @return
     */
    public static DynamicObject[] listDepByDepIdsNotInitFinish(Collection<Long> depEmpIds, String selectProps) {
        // Identical to listDepByDepIds except that getInitStatusFinish is left out, so rows whose
        // initialization is not finished can also be returned.
        QFilter qFilter = new QFilter("boid", QCP.in, depEmpIds);
        return depempServiceHelper.query(selectProps, new QFilter[]{qFilter, QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter()});
    }

    /**
     * 根据任职id获取hrpi_empposorgrel
     *
     * @param depEmpIds
     * @param selectProps
     * @return
     */
    public static DynamicObject[] listEmpExpByDepIds(Collection<Long> depEmpIds, String selectProps) {
        // Filters hrpi_empposorgrel by depemp_id with current and data status filters;
        // getInitStatusFinish is not applied here.
        QFilter qFilter = new QFilter(FIELD_DEP_EMP_ID, QCP.in, depEmpIds);
        return empRelServiceHelper.query(selectProps, new QFilter[]{qFilter, QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter()});
    }
    /**
     * 根据任职id获取hrpi_emporgrelall
     *
     * @param depEmpIds
     * @param selectProps
     * @return
     */
    public static DynamicObject[] listEmpExpAllByDepIds(Collection<Long> depEmpIds, String selectProps) {
        // Same key as listEmpExpByDepIds but against hrpi_emporgrelall, and getInitStatusFinish is
        // included.
        QFilter qFilter = new QFilter(FIELD_DEP_EMP_ID, QCP.in, depEmpIds);
        return empRelAllServiceHelper.query(selectProps, new QFilter[]{qFilter, QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }
    /**
     * 根据业务实体和主表id批量查询员子表工任职经历数据
     *
     * @param entityName
     * @param depEmpIds
     * @param selectProps
     * @return
     */
    public static DynamicObject[] listByDepIdsAndEntityName(String entityName, Collection<Long> depEmpIds,
                                                            String selectProps) {
        // A new helper is built for each call, so any entity carrying a depemp_id column can be
        // queried with the standard current, data status and init filters.
        QFilter qFilter = new QFilter(FIELD_DEP_EMP_ID, QCP.in, depEmpIds);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        return helper.query(selectProps, new QFilter[]{qFilter, QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject getDepempModelIds(Long depempId) {
        // Only the ids of the linked employee, person and cmpemp are read, which keeps this lookup
        // light.
        String selects = "id,employee,person,cmpemp";

        QFilter qf = new QFilter("id", QCP.equals, depempId);

        // No getCurrentQf here, so the id is matched with only getInitStatusFinish applied.
        return depempServiceHelper.queryOriginalOne(selects, new QFilter[]{qf, QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listEmpposOrgrels(List<Long> depempIds) {
        // Matches relation rows by depemp.id and stacks all five QFilterUtil filters, including
        // getStatusFilters.
        QFilter qf = new QFilter("depemp.id", QCP.in, depempIds);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(empRelServiceHelper.getEntityName());
        return empRelServiceHelper.queryOriginalArray(dynamicPropString, new QFilter[]{qf, QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listEmpposOrgrelsById(List<Long> empPosIds) {
        QFilter qf = new QFilter("id", QCP.in, empPosIds);
        // Loads whole objects by id with no other filter at all, so rows are returned whatever
        // their version or status.
        return empRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qf});
    }


    public static DynamicObject[] listDataEmpposOrgrels(List<Long> depempIds) {
        // Same as listEmpposOrgrels but without getStatusFilters, so the result can hold more rows
        // for the same depemp ids.
        QFilter qf = new QFilter("depemp.id", QCP.in, depempIds);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(empRelServiceHelper.getEntityName());
        return empRelServiceHelper.queryOriginalArray(dynamicPropString, new QFilter[]{qf, QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(),QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listEmpposOrgrelDys(List<Long> depempIds) {
        // Same filters as listEmpposOrgrels, read with query rather than queryOriginalArray.
        QFilter qf = new QFilter("depemp.id", QCP.in, depempIds);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(empRelServiceHelper.getEntityName());
        return empRelServiceHelper.query(dynamicPropString, new QFilter[]{qf, QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listDataEmpposOrgrelDys(List<Long> depempIds) {
        // Same filters as listDataEmpposOrgrels, read with query rather than queryOriginalArray.
        QFilter qf = new QFilter("depemp.id", QCP.in, depempIds);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(empRelServiceHelper.getEntityName());
        return empRelServiceHelper.query(dynamicPropString, new QFilter[]{qf, QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf()
                ,QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listDepEmpDysByPerson(List<Long> personIds, String selectProps) {
        // Filters on the person_id column with data status, current and init finished filters; the
        // caller chooses the fields.
        QFilter qf = new QFilter("person_id", QCP.in, personIds);
        return depempServiceHelper.query(selectProps, new QFilter[]{qf, QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(),QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listDepEmps(QFilter qf,String selectProps) {
        // The caller's filter is passed as one more array element next to the standard three, so
        // all of them must hold for a row to match.
        return depempServiceHelper.query(selectProps, new QFilter[]{qf, QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(),QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listDepEmpDysByPerson(List<Long> personIds) {
        // Full-property variant of listDepEmpDysByPerson, with the same filters.
        QFilter qf = new QFilter("person_id", QCP.in, personIds);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(depempServiceHelper.getEntityName());
        return depempServiceHelper.query(dynamicPropString, new QFilter[]{qf, QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(),QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listEmpposOrgrelDysByPerson(List<Long> personIds) {
        // Same person_id filter and filter set, but on hrpi_empposorgrel with its full property
        // string.
        QFilter qf = new QFilter("person_id", QCP.in, personIds);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(empRelServiceHelper.getEntityName());
        return empRelServiceHelper.query(dynamicPropString, new QFilter[]{qf, QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(),QFilterUtil.getInitStatusFinish()});
    }

    public static Map<Long, Set<Long>> getAllUsersOfOrg(String posType, List<Long> orgIds) {
        // Restricts rows to the given admin orgs with businessstatus "1". A posType of "1" skips
        // the postype filter; any other value must match postype.number. For example, posType "2"
        // adds postype.number = "2", while "1" keeps all position types.
        QFilter orgFilter = new QFilter("adminorg.id", QCP.in, orgIds);
        orgFilter.and(new QFilter("businessstatus", QCP.equals, "1"));
        if (!"1".equals(posType)) {
            orgFilter.and(new QFilter("postype.number", QCP.equals, posType));
        }
        // Results are grouped by adminorg.id, so each org maps to the set of person ids assigned
        // to it.
        return getUsers(new QFilter[]{orgFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()}, "adminorg.id");
    }

    public static Map<Long, Set<Long>> getAllUsersOfOrgteam(String posType, List<Long> orgteamIds) {
        // Same rules as getAllUsersOfOrg, but keyed and grouped on orgteam.id.
        QFilter orgFilter = new QFilter("orgteam.id", QCP.in, orgteamIds);
        orgFilter.and(new QFilter("businessstatus", QCP.equals, "1"));
        if (!"1".equals(posType)) {
            orgFilter.and(new QFilter("postype.number", QCP.equals, posType));
        }
        return getUsers(new QFilter[]{orgFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()}, "orgteam.id");
    }

    public static Map<Long, Set<Long>> getAllUsersOfPosition(String posType, List<Long> positionIds) {
        // Same rules as getAllUsersOfOrg, but keyed and grouped on position.id.
        QFilter orgFilter = new QFilter("position.id", QCP.in, positionIds);
        orgFilter.and(new QFilter("businessstatus", QCP.equals, "1"));

        if (!"1".equals(posType)) {
            orgFilter.and(new QFilter("postype.number", QCP.equals, posType));
        }
        return getUsers(new QFilter[]{orgFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()}, "position.id");
    }

    public static Map<Long, Set<Long>> getAllUsersOfDutyworkroles(String posType, List<Long> dutyworkrolesIds) {
        // Same rules as getAllUsersOfOrg, but keyed and grouped on dutyworkroles.id.
        QFilter orgFilter = new QFilter("dutyworkroles.id", QCP.in, dutyworkrolesIds);
        orgFilter.and(new QFilter("businessstatus", QCP.equals, "1"));

        if (!"1".equals(posType)) {
            orgFilter.and(new QFilter("postype.number", QCP.equals, posType));
        }
        return getUsers(new QFilter[]{orgFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()}, "dutyworkroles.id");
    }

    /**
     * The key argument must be one of the five fields selected below, since its value is read from
     * each row to pick the group.
     */
    public static Map<Long, Set<Long>> getUsers(QFilter[] filters, String key) {

        Map<Long, Set<Long>> userMap = new HashMap(16);
        // All five possible grouping fields are selected, so any of the getAllUsersOf methods can
        // reuse this single query.
        DynamicObject[] dynamicObjects = depempServiceHelper.queryOriginalArray("person.id,position.id,adminorg.id,orgteam.id,dutyworkroles.id", filters);
        Long keyId;
        Long personId;
        Set<Long> userSet;

        // Builds the map by looking up the set for each row's key and creating it on first sight.
        // For example, rows (person 7, org 3), (person 8, org 3), (person 7, org 3) and (person 7,
        // org 4) give {3=[7,8], 4=[7]}; a person repeated under one key is stored once. Empty
        // input gives an empty map.
        for (DynamicObject userDy : dynamicObjects) {
            keyId = userDy.getLong(key);
            personId = userDy.getLong("person.id");
            userSet = (Set) userMap.get(keyId);
            if (userSet == null) {
                userSet = new HashSet();
                userSet.add(personId);
                userMap.put(keyId, userSet);
            } else {
                userSet.add(personId);
            }
        }
        return userMap;
    }

    public static DynamicObject[] getEmpposOrgrelByPersonIds(List<Long> personIds) {
        // Filters relation rows by person id plus the standard filters, and a businessstatus equal
        // to "1" filter despite the variable name.
        QFilter qf = new QFilter("person.id", QCP.in, personIds);

        QFilter postTypeFlter = new QFilter("businessstatus",QCP.equals, "1");
        // Returns the ids and names needed to describe each position assignment, including
        // isprimary and apositiontype.
        return empRelServiceHelper.queryOriginalArray("depemp.id,id,adminorg.id,postype.id,position.id,position.name,person.id,cmpemp.id,employee.id,stdposition.id," +
                "darkposition.id,darkposition.name,isprimary, apositiontype", new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish(),postTypeFlter});
    }

    public static DynamicObject[] getEmpposOrgrelByEmployeeIds(List<Long> employeeIds) {
        // Same filters and fields as getEmpposOrgrelByPersonIds, keyed on employee.id.
        QFilter qf = new QFilter("employee.id", QCP.in, employeeIds);

        QFilter postTypeFlter = new QFilter("businessstatus",QCP.equals, "1");
        return empRelServiceHelper.queryOriginalArray("depemp.id,id,adminorg.id,postype.id,position.id,position.name,person.id,cmpemp.id,employee.id,stdposition.id," +
                "darkposition.id,darkposition.name,isprimary, apositiontype", new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish(), postTypeFlter});
    }

    public static DynamicObject[] getDepEmpByPersonIds(List<Long> personIds) {
        QFilter qf = new QFilter("person.id", QCP.in, personIds);
        QFilter statusFilter = new QFilter("businessstatus",QCP.equals, "1");
        // Reads only the assignment ids, the linked person, cmpemp, employee and postype ids, and
        // isprimary, for rows whose businessstatus is "1".
        return depempServiceHelper.queryOriginalArray("id,person.id,cmpemp.id,employee.id,postype.id,isprimary", new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish(),statusFilter});
    }

    public static DynamicObject[] getCurrentPersonByAdminOrgs(List<Long> adminOrgIds, Date queryDate) {
        // Thin wrapper that sets the organization field to adminorg.id.
        return getCurrentPersonByOrgs("adminorg.id",adminOrgIds,queryDate);
    }

    public static DynamicObject[] getCurrentPersonByOrgteams(List<Long> orgteamIds, Date queryDate) {
        // Thin wrapper that sets the organization field to orgteam.id.
        return getCurrentPersonByOrgs("orgteam.id",orgteamIds,queryDate);
    }

    /**
     * proper names the organization field to match against orgIds. A null queryDate, or one that
     * DateUtil.dayEquals finds on the same day as now, takes the fast path that filters on the
     * employee's labor status. Any other date takes a date-range path that checks employee status
     * as of that date in a second query.
     */
    public static DynamicObject[] getCurrentPersonByOrgs(String proper, List<Long> orgIds, Date queryDate) {
        //指派任职信息查询
        QFilter orgQf = new QFilter(proper, QCP.in, orgIds);
        //在职人员
        QFilter currentQf = new QFilter("employee.laborrelstatus.labrelstatusprd", QCP.equals, HRPIValueConstants.LABRELSTATUSPRD_ING);
        // Decides which filter set applies; the same flag later decides whether the second
        // employee query runs.
        boolean queryDateEmpty = (null == queryDate||DateUtil.dayEquals(queryDate, new Date()));
        QFilter[] qFilters  ;
        if (queryDateEmpty) {
            // Today's path: employees whose labrelstatusprd equals LABRELSTATUSPRD_ING, together
            // with getStatusFilters and the usual current, data status and init filters.
            qFilters = new QFilter[]{orgQf, currentQf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getStatusFilters(),QFilterUtil.getInitStatusFinish()};
        }else{
            // Other dates: the assignment must cover the date on both ends, startdate <= date <=
            // enddate. Labor status is not filtered here because it is checked per date below.
            QFilter startQf = new QFilter("startdate", QCP.less_equals, queryDate);
            QFilter endDateQf = new QFilter("enddate", QCP.large_equals, queryDate);
            qFilters  = new QFilter[]{orgQf, startQf,endDateQf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()};
        }
        DynamicObject[] depempsTmp = depempServiceHelper.queryOriginalArray("id,orgteam.id,otclassify.id,adminorg.id,employee.id,person.id,person.name,person.number,postype.name,postype.number", qFilters);
        // Skipped when there are no rows, which avoids a second query with an empty boid list.
        if (!queryDateEmpty&&depempsTmp.length>0){
           //过滤未入职的
            Map<Long, List<DynamicObject>> empDepMap = Arrays.stream(depempsTmp).collect(Collectors.groupingBy(depemp -> depemp.getLong("employee.id")));
            QFilter activeFilter = new QFilter("laborrelstatus.labrelstatusprd", QCP.equals, HRPIValueConstants.LABRELSTATUSPRD_ING);
            QFilter boidFilter = new QFilter("boid", QCP.in, empDepMap.keySet());
            QFilter startQf = new QFilter("startdate", QCP.less_equals, queryDate);
            QFilter endDateQf = new QFilter("enddate", QCP.large_equals, queryDate);
            // Finds employee versions with the given boids whose labor status is
            // LABRELSTATUSPRD_ING and whose own start and end dates cover the query date.
            DynamicObject[] activeEmployeeArr = HRPIEmployeeRepository.employeeServiceHelper.queryOriginalArray("id,boid", new QFilter[]{
                    boidFilter,
                    activeFilter,
                    startQf,endDateQf,
                    QFilterUtil.getInitStatusFinish()});
            if (activeEmployeeArr.length>0){
                List<Long> activeEmployeeBoids = Arrays.stream(activeEmployeeArr).map(employee -> employee.getLong("boid")).collect(Collectors.toList());
                // Drops every employee group whose id is not among the active boids. For example,
                // rows for employees 5, 5 and 9 with only 5 active return the two rows of 5. Order
                // follows the grouping map, not the original query.
                empDepMap.keySet().removeIf(employeeid -> !activeEmployeeBoids.contains(employeeid));
                return empDepMap.values().stream().flatMap(Collection::stream).toArray(DynamicObject[]::new);
            }
            // No employee was active on that date, so no assignment rows are returned.
            return new DynamicObject[0];
        }
        return depempsTmp;
    }





    public static DynamicObject[] listDepempByDutyworkroles(List<Long> dutyworkrolesIdList) {
        QFilter qFilter = new QFilter("dutyworkroles.id", QCP.in, dutyworkrolesIdList);
        // Chains the three shared filters onto the one QFilter, then passes it as an array; the
        // effect is the same as listing them separately.
        qFilter.and(QFilterUtil.getCurrentQf()).and(QFilterUtil.getDataStatusFilter()).and(QFilterUtil.getInitStatusFinish());
        return depempServiceHelper.queryOriginalArray("id,person.id,employee.id,dutyworkroles.id,dutyworkroles.number,position.id,position.number,postype.id,postype.number", qFilter.toArray());
    }

    public static DynamicObject[] getDepEmpByEmployeeIds(List<Long> employeeIds, QFilter qFilter) {
        // A non-null qFilter is ANDed into the employee filter; null means no extra condition.
        QFilter qf = new QFilter("employee", QCP.in, employeeIds);
        if (qFilter!= null){
            qf.and(qFilter);
        }
        // Returns fully loaded objects rather than a chosen field list.
        return depempServiceHelper.loadDynamicObjectArray(new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] getDepEmpByDepEmpIds(List<Long> empIds, QFilter qFilter) {
        // Same as getDepEmpByEmployeeIds but matches row ids and adds getStatusFilters.
        QFilter qf = new QFilter("id", QCP.in, empIds);
        if (qFilter!= null){
            qf.and(qFilter);
        }
        return depempServiceHelper.loadDynamicObjectArray(new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getStatusFilters(), QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] getLabRelRecordByRecordIds(List<Long> recordIds) {
        // Finds assignments linked to the given labor relation records, returning only the
        // assignment, employee and record ids.
        QFilter qf = new QFilter("laborrelrecord", QCP.in, recordIds);
        return depempServiceHelper.queryOriginalArray("id,employee.id,laborrelrecord.id", new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getStatusFilters(),
                QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据员工ID集合，查询指派经历信息
     * @param employeeIds
     * @return
     */
    public static DynamicObject[] getDepEmpByEmployeeId(List<Long> employeeIds) {
        String depEmpProp = DynamicTransformUtil.getDynamicPropString(depempServiceHelper.getEntityName());
        QFilter empIdFilter = new QFilter("employee.id", QCP.in, employeeIds);
        // Only getInitStatusFinish is applied, so every version of each employee's assignments can
        // come back, sorted by startdate and then createtime ascending. The added boid and version
        // fields let callers tell the versions apart.
        return depempServiceHelper.query(depEmpProp + ",modifier,modifytime,hisversion,iscurrentversion,sourcevid,boid",
                new QFilter[]{empIdFilter, QFilterUtil.getInitStatusFinish()}, "startdate asc,createtime asc");
    }

    /**
     * 根据指派任职ID集合，获取任职记录
     * @param depIds
     * @return
     */
    public static DynamicObject[] getEmpPosByDepId(List<Long> depIds) {
        String depEmpProp = DynamicTransformUtil.getDynamicPropString(empRelServiceHelper.getEntityName());
        // No getCurrentQf here, so every version of the relation rows for those depemp ids that
        // passes data status and init finished is returned, with modifytime and sourcevid added.
        return empRelServiceHelper.query(depEmpProp + ",modifytime,sourcevid", new QFilter[]{new QFilter("depemp.id", QCP.in, depIds), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] loadEmpPosByBoId(Collection<Long> boid) {
        // The values are matched against id, and getInitStatusFinish is the only other condition.
        QFilter boFilter = new QFilter("id", QCP.in, boid);
        return empRelServiceHelper.loadDynamicObjectArray(new QFilter[]{boFilter,QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据任职id集合，矩阵加载信息
     *
     * @param depempIds 任职id
     * @return Map<模型名字,result>
     */
    public static Map<String,Map<Long, DynamicObject>> loadDepempInfo(Set<Long> depempIds){
        // The outer map is keyed by entity name, and each inner map goes from the key field's
        // value to its row.
        Map<String,Map<Long, DynamicObject>> result = new HashMap<>(depempIds.size());

        // Loads whole assignment objects by primary key.
        DynamicObject[] depempDyArray = depempServiceHelper.loadDynamicObjectArray(depempIds.toArray());
        // Related entities are loaded only if at least one assignment was found; otherwise the map
        // comes back empty.
        if (!HRArrayUtils.isEmpty(depempDyArray)){
            RepositoryUtil.wrapResultFromSources(result, depempDyArray, "hrpi_depemp", "id");
           loadDepempDys(depempIds,result);
        }
        return result;
    }
    /**
     * Fills result with the rows of each entity in DEPEMPENTITYS that refer to the given
     * assignment ids, keyed by depemp.id.
     */
    private static void loadDepempDys(Collection<Long> depIds,Map<String,Map<Long, DynamicObject>> result){
        QFilter idQf = new QFilter("depemp", QCP.in, depIds);
        // One filter array is built up front and reused for every entity in the loop.
        final QFilter[] qFilters = {idQf,QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()};
        DynamicObject[] dynamicObjects;

        for (String depeEntity : HRPIPageConstants.DEPEMPENTITYS) {
            // hrpi_depemp is skipped because loadDepempInfo has already loaded it. hspm_ermanfile
            // does not go through the generic helper and is read through
            // HRPIManFileRepository.listErFileByDepIds instead.
            if(depeEntity.equals("hrpi_depemp")||depeEntity.equals("hspm_ermanfile")){
                if(depeEntity.equals("hspm_ermanfile")){
                    dynamicObjects = HRPIManFileRepository.listErFileByDepIds(depIds);
                    if (!HRArrayUtils.isEmpty(dynamicObjects)){
                        RepositoryUtil.wrapResultFromSources(result, dynamicObjects, depeEntity, "depemp.id");
                    }
                }
                continue;
            }
            // Every other entity is loaded with a fresh helper on the shared depemp filter. Empty
            // results are not added, so an entity with no rows has no key in result.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(depeEntity);
            dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilters);
            if (!HRArrayUtils.isEmpty(dynamicObjects)){
                RepositoryUtil.wrapResultFromSources(result, dynamicObjects, depeEntity, "depemp.id");
            }
        }
    }


    public static int countIntersectEmpOrgrels(List<QFilter> qFilterList){
        // Counts hrpi_depemp rows that match only the caller's filters; no shared filter is added.
        return depempServiceHelper.count("hrpi_depemp", qFilterList.toArray(new QFilter[0]));
    }


    public static DynamicObject[] loadEmpPosByEmployeeId(Collection<Long> employeeIdSet){
        // Reads hrpi_onboardempexp_init rows by employee_id with only getCurrentQf applied.
        QFilter employeeFilter = new QFilter("employee_id",QCP.in,employeeIdSet);
        return empRelInitServiceHelper.loadDynamicObjectArray(new QFilter[]{employeeFilter,QFilterUtil.getCurrentQf()});
    }

    /**
     * 根据最大id 查询下一条主任职id
     *
     * @return
     */
    public static List<Long> queryPrimaryEmpose(long id, int top) {
        // Builds a paged query for person ids. The row count comes from top, rows are limited to
        // ids greater than id, and the ORDER BY keeps pages ascending. Passing the last id of one
        // page as id fetches the next page; for example id 0 and top 100 gives the 100 lowest
        // qualifying ids.
        StringBuilder sql = new StringBuilder("SELECT top ");
        sql.append(top).append(',').append(0);
        // The left join plus "userrel.fid is null" keeps only persons with no row in
        // t_hrpi_personuserrel.
        sql.append(" empent.fpersonid from t_hrpi_empentrel empent left join t_hrpi_personuserrel userrel ");
        sql.append("on empent.fpersonid = userrel.fpersonid where empent.flabrelstatusprdid = 1010 ");
        sql.append("and empent.fiscurrentversion='1' and empent.finitstatus='2'");
        sql.append(" and userrel.fid is null");
        // id and top are numbers appended straight into the SQL text, so no parameters are bound.
        sql.append(" and empent.fpersonid > ").append(id);
        sql.append(" ORDER BY empent.fpersonid");

        // Runs on the hr route and collects fpersonid values in query order; no rows gives an
        // empty list.
        List<Long> personIds = DB.query(new DBRoute("hr"), sql.toString(),
                null,
                (ResultSet r) -> {
                    List<Long> personIdList = new ArrayList<>(10);
                    while (r.next()) {
                        personIdList.add(r.getLong("fpersonid"));
                    }
                    return personIdList;
                });
        return personIds;
    }

    public static List<QFilter> getFilters(){
        // Returns a fresh, mutable list each call, so callers can add their own filters before
        // passing it on, for example to countIntersectEmpOrgrels.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
        filters.add(new QFilter("businessstatus", QCP.equals, "1"));
        filters.add(new QFilter("isprimary", QCP.equals, "1"));
        filters.add(new QFilter("postype", QCP.equals, 1010L));
        // Uses the literal operator string "in" with a single value, next to fixed
        // iscurrentversion, businessstatus, isprimary and postype filters.
        filters.add(new QFilter("employee.laborrelstatus.labrelstatusprd", "in", 1010L));
        filters.add(QFilterUtil.getInitStatusFinish());
        return filters;
    }


    /**
     * 根据最大depempid 查询下一条配置角色信息
     * @param id
     * @param top
     * @return
     */
    public static List<Long> queryWorkRole(long id, int top){
        // Pages through depemp ids in t_hrpi_empposorgrel that are current and at init status '2'
        // but have no row in t_hrpi_personrolerel, by the same last-id scheme as
        // queryPrimaryEmpose.
        StringBuilder sql = new StringBuilder("SELECT top ");
        sql.append(top).append(',').append(0);
        sql.append(" thp.fdepempid from t_hrpi_empposorgrel thp left join t_hrpi_personrolerel th on th.fdepempid = thp.fdepempid where thp.fiscurrentversion = '1' and thp.finitstatus='2'");
        sql.append(" and th.fid is null");
        sql.append(" and thp.fdepempid > ").append(id);
        sql.append(" ORDER BY thp.fdepempid");
        List<Long> depList = DB.query(
                new DBRoute("hr"), sql.toString(),
                null,
                (ResultSet r) -> {
                    // Sized to top, the most rows one page can hold.
                    List<Long> tmpList = Lists.newArrayListWithExpectedSize(top);
                    while (r.next()) {
                        tmpList.add(r.getLong("fdepempid"));
                    }
                    return tmpList;
                });
        return depList;
    }

    /**
     * 根据任职id获取任职经历的指定字段
     *
     * @param depempIds
     * @param dynamicPropString
     * @return
     */
    public static DynamicObject[] listEmpposOrgrelDysByProps(List<Long> depempIds, String dynamicPropString) {
        // Caller-chosen fields for relation rows of the given depemp ids, with current, init
        // finished and data status filters.
        QFilter qf = new QFilter("depemp.id", QCP.in, depempIds);
        return empRelServiceHelper.query(dynamicPropString,new QFilter[] {qf,QFilterUtil.getCurrentQf(),QFilterUtil.getInitStatusFinish(),QFilterUtil.getDataStatusFilter()});
    }

    /**
     * 根据批次id判断人员是否存在
     *
     * @param batchNumber
     * @return
     */
    public static boolean existByInitBatch(Long batchNumber) {
        // Checks only the initbatch value, with no version, status or init filter.
        return depempServiceHelper.isExists(new QFilter("initbatch", "=", batchNumber));
    }

    /**
     * 人员同步专用方法
     *
     * @param depempIds
     * @return
     */
    public static DynamicObject[] queryEmpOrgRelAllForSync(List<Long> depempIds) {
        QFilter qf = new QFilter("depemp.id", QCP.in, depempIds);
        // Fixed field list; callers reading other fields from these objects will not find them
        // loaded.
        return empRelAllServiceHelper.query("person,issingle,startdate,description,enddate,sysenddate,servicelength,isprimary,isexistprobation," +
                "depemp,workplace,businessstatus,variationtype,postype,isinsystem,apositiontype,adminorg,company,position,job,startprobation," +
                "endprobation,employee,cmpemp,stdposition", new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),QFilterUtil.getInitStatusFinish()});
    }
    /**
     * 根据历史版本vid获取主表数据
     * */
    public static DynamicObject[] getDepEmpBySourceVid(Set<Long> sourceVidSet) {
        // The set is matched against the id of hrpi_empposorgrel rows with only
        // getInitStatusFinish, returning the full property string plus modifytime and sourcevid.
        String depEmpProp = DynamicTransformUtil.getDynamicPropString(empRelServiceHelper.getEntityName());
        QFilter hisFilter = new QFilter("id", QCP.in, sourceVidSet);
        return empRelServiceHelper.query(depEmpProp + ",modifytime,sourcevid", new QFilter[]{hisFilter, QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 获取指定范围行政组织的在职指定人员任职经历
     *
     * @param orgIds
     * @param personIds
     * @param queryDate
     * @return
     */
    public static DynamicObject[] getDepEmpByOrgAndPersonId(Set<Long> orgIds, Set<Long> personIds, Date queryDate) {
        // A null date is replaced by now, then the assignment must cover it with both ends
        // inclusive.
        queryDate = queryDate == null ? new Date() : queryDate;
        QFilter dateFilter = new QFilter("startdate", "<=", queryDate);
        dateFilter.and("enddate", ">=", queryDate);
        String selectField = "person, employee, adminorg, apositiontype, position, postype, stdposition";
        return getDepEmpByOrgAndPersonId(selectField, orgIds, personIds, dateFilter);
    }

    /**
     * 获取指定范围组织的在职指定人员的历史任职经历
     *
     * @param orgIds
     * @param personIds
     * @param queryDate
     * @return
     */
    public static DynamicObject[] getPastDepEmpByOrgAndPersonId(Set<Long> orgIds, Set<Long> personIds, Date queryDate) {
        // A null date is replaced by now. Only enddate >= date is required, with no startdate
        // bound, so assignments starting after the date also match. startdate and enddate are
        // added to the selected fields.
        queryDate = queryDate == null ? new Date() : queryDate;
        QFilter dateFilter = new QFilter("enddate", ">=", queryDate);
        String selectField = "person, employee, adminorg, apositiontype, position, postype, stdposition, startdate, enddate";
        return getDepEmpByOrgAndPersonId(selectField, orgIds, personIds, dateFilter);
    }

    /**
     * 获取指定范围组织的的指定人员的任职经历
     *
     * @param selectField
     * @param orgIds
     * @param personIds
     * @param otherFilter
     * @return
     */
    public static DynamicObject[] getDepEmpByOrgAndPersonId(String selectField, Set<Long> orgIds, Set<Long> personIds, QFilter otherFilter) {
        // Accepts datastatus "1" or "2" and the caller's extra filter. None of the QFilterUtil
        // filters is applied.
        QFilter orgFilter = new QFilter("adminorg", QCP.in, orgIds);
        QFilter personFilter = new QFilter("person", QCP.in, personIds);
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2"});
        return depempServiceHelper.query(selectField, new QFilter[]{orgFilter, personFilter, dataStatusFilter, otherFilter});
    }

    /**
     * 获取指定时间段，指定范围组织的的指定人员的的历史或者当前的任职经历
     *
     * @param selectField
     * @param orgId
     * @param personIds
     * @param otherFilter
     * @return
     */
    public static DynamicObject[] getDepEmpByOrgAndPersonId(String selectField, long orgId, Set<Long> personIds, QFilter otherFilter) {
        // Single-org overload; it requires iscurrentversion equal to '1' instead of the datastatus
        // list, and returns original objects.
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        QFilter personFilter = new QFilter("person", QCP.in, personIds);
        QFilter currentDataFilter = new QFilter("iscurrentversion", QCP.equals, '1');
        return depempServiceHelper.queryOriginalArray(selectField, new QFilter[]{orgFilter, personFilter, currentDataFilter, otherFilter});
    }

    /**
     * 根据组织ID集合和人员ID集合获取人员任职信息
     *
     * @param orgIdSet
     * @param personIdSet
     * @return
     */
    public static DynamicObject[] queryByOrgAndPersonId(Set<Long> orgIdSet, Set<Long> personIdSet) {
        // Matches people by id within the given admin orgs. The employee's labrelstatusprd id must
        // be 1010, the version current and initialization finished.
        QFilter orgFilter = new QFilter("adminorg.id", "in", orgIdSet);
        QFilter idFilter = new QFilter("person.id", "in", personIdSet);
        QFilter commonQFilter = new QFilter("employee.laborrelstatus.labrelstatusprd.id", "=", 1010L);
        commonQFilter.and("iscurrentversion", "=", '1').and(QFilterUtil.getInitStatusFinish());
        Date currentDate = HRDateTimeUtils.getNowDate();
        // The upper bound is strict, so an assignment whose enddate equals the current time is
        // excluded; getCurrentPersonByOrgs uses >= instead.
        commonQFilter.and("startdate", "<=", currentDate);
        commonQFilter.and("enddate", ">", currentDate);
        return depempServiceHelper.query("person,startdate,enddate,adminorg,position,stdposition,apositiontype",
                new QFilter[]{idFilter, orgFilter, commonQFilter});
    }

    /**
     * 根据组织ID集合和人员编号集合获取人员任职信息
     *
     * @param orgIdSet
     * @param personNumberSet
     * @return
     */
    public static DynamicObject[] queryByOrgAndPersonNumber(Set<Long> orgIdSet, Set<String> personNumberSet) {
        // Same filters as queryByOrgAndPersonId but matches person.number, and employee is added
        // to the selected fields.
        QFilter orgFilter = new QFilter("adminorg.id", "in", orgIdSet);
        QFilter idFilter = new QFilter("person.number", "in", personNumberSet);
        QFilter commonQFilter = new QFilter("employee.laborrelstatus.labrelstatusprd.id", "=", 1010L);
        commonQFilter.and("iscurrentversion", "=", '1').and(QFilterUtil.getInitStatusFinish());
        Date currentDate = HRDateTimeUtils.getNowDate();
        commonQFilter.and("startdate", "<=", currentDate);
        commonQFilter.and("enddate", ">", currentDate);
        return depempServiceHelper.query("person,startdate,enddate,adminorg,position,stdposition,apositiontype,employee",
                new QFilter[]{idFilter, orgFilter, commonQFilter});
    }

    /**
     * 根据人员ID集合获取人员任职信息
     *
     * @param personIdSet
     * @return
     */
    public static DynamicObject[] queryDepempByPersonId(Set<Long> personIdSet) {
        // Same current-date and labor status rules as queryByOrgAndPersonId, without any
        // organization restriction.
        QFilter idFilter = new QFilter("person.id", "in", personIdSet);
        QFilter commonQFilter = new QFilter("employee.laborrelstatus.labrelstatusprd.id", "=", 1010L);
        commonQFilter.and("iscurrentversion", "=", '1').and(QFilterUtil.getInitStatusFinish());
        Date currentDate = HRDateTimeUtils.getNowDate();
        commonQFilter.and("startdate", "<=", currentDate);
        commonQFilter.and("enddate", ">", currentDate);
        return depempServiceHelper.query("person,startdate,enddate,adminorg,position,stdposition,apositiontype",
                new QFilter[]{idFilter, commonQFilter});
    }

    /**
     * 根据人员编号集合获取人员任职信息
     *
     * @param personNumberSet
     * @return
     */
    public static DynamicObject[] queryDepempByPersonNumber(Set<String> personNumberSet) {
        // Number-based twin of queryDepempByPersonId that also returns employee.
        QFilter idFilter = new QFilter("person.number", "in", personNumberSet);
        QFilter commonQFilter = new QFilter("employee.laborrelstatus.labrelstatusprd.id", "=", 1010L);
        commonQFilter.and("iscurrentversion", "=", '1').and(QFilterUtil.getInitStatusFinish());
        Date currentDate = HRDateTimeUtils.getNowDate();
        commonQFilter.and("startdate", "<=", currentDate);
        commonQFilter.and("enddate", ">", currentDate);
        return depempServiceHelper.query("person,startdate,enddate,adminorg,position,stdposition,apositiontype, employee", new QFilter[]{idFilter, commonQFilter});
    }

    public static DynamicObjectCollection queryByPositionIds(Set<Long> positionIdSet){
        // Same status and date rules as queryDepempByPersonId, plus getDataStatusFilter, for the
        // holders of the given positions.
        QFilter positionQFilter = new QFilter("position.id", "in", positionIdSet);
        QFilter commonQFilter = new QFilter("employee.laborrelstatus.labrelstatusprd.id", "=", 1010L);
        commonQFilter.and("iscurrentversion", "=", '1').and(QFilterUtil.getInitStatusFinish());
        Date currentDate = HRDateTimeUtils.getNowDate();
        commonQFilter.and("startdate", "<=", currentDate);
        commonQFilter.and("enddate", ">", currentDate);
        QFilter dataStatusFilter = QFilterUtil.getDataStatusFilter();
        return depempServiceHelper.queryOriginalCollection("adminorg.id,id,position.id,person.id,startdate", new QFilter[]{positionQFilter, commonQFilter, dataStatusFilter});
    }

    /**
     * queryField "depemp" matches id on hrpi_depemp itself and the depemp column on other
     * entities; any other value matches employee. primary "1" adds isprimary = "1". queryField
     * must not be null, since equals is called on it.
     */
    public static DynamicObject[] listPrimaryDys(String entityName, List<Long> queryIds, String primary, String queryField) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter qf = null;
        QFilter statusFilters = QFilterUtil.getStatusFilters();
        QFilter currentQf = QFilterUtil.getCurrentQf();
        QFilter initStatusFinish=QFilterUtil.getInitStatusFinish();
        if(queryField.equals("depemp")){
            if ("hrpi_depemp".equals(entityName)){
                qf = new QFilter("id", QCP.in, queryIds);
            }else{
                qf = new QFilter("depemp", QCP.in, queryIds);
            }
        }else {
            qf = new QFilter("employee", QCP.in, queryIds);
        }
        // All conditions are ANDed onto the QFilter returned by getCurrentQf, which is then passed
        // as the only element of the filter array.
        currentQf.and(statusFilters).and(initStatusFinish).and(qf);

        if ("1".equals(primary)) {
            QFilter primaryFilter = new QFilter("isprimary", QCP.equals, "1");
            currentQf.and(primaryFilter);
        }
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(serviceHelper.getEntityName());
        return serviceHelper.query(dynamicPropString, new QFilter[]{currentQf});
    }


    public static List<DynamicObject> listDataEmpOrgrelsById(Collection<Long> queryId, String type) {
        // type is the field name the ids are matched against, chosen by the caller.
        QFilter boFilter = new QFilter(type, QCP.in, queryId);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(empRelServiceHelper.getEntityName());
        // Arrays.asList returns a fixed-size list, so add or remove on the result throws
        // UnsupportedOperationException.
        return Arrays.asList(empRelServiceHelper.query(dynamicPropString,
                new QFilter[]{boFilter, QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(),QFilterUtil.getInitStatusFinish()}));
    }

    /**
     * 根据员工ID集合，查询指派经历信息
     * @param employeeIds
     * @return
     */
    public static DynamicObject[] queryDepEmpByEmployeeId(List<Long> employeeIds, QFilter qFilter) {
        // The optional qFilter is ANDed into the employee filter. getInitStatusFinish is not
        // applied, and createtime is put ahead of the full property string.
        String depEmpProp = DynamicTransformUtil.getDynamicPropString(depempServiceHelper.getEntityName());
        QFilter empIdFilter = new QFilter("employee.id", QCP.in, employeeIds);
        if(qFilter!=null){
            empIdFilter.and(qFilter);
        }
        return depempServiceHelper.query("createtime," + depEmpProp, new QFilter[]{empIdFilter, QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter()});
    }
    
    /**
     * 根据工号查询指派信息，
     *
     * @param numbers
     * @return
     */
    public static DynamicObject[] getDepEmpByNumber(Collection<String> numbers) {
        // Looks up assignments by person.number with only getCurrentQf, so data status and init
        // status do not narrow the result.
        QFilter empIdFilter = new QFilter("person.number", QCP.in, numbers);
        String depEmpProp = DynamicTransformUtil.getDynamicPropString(depempServiceHelper.getEntityName());
        return depempServiceHelper.query(depEmpProp, new QFilter[]{empIdFilter, QFilterUtil.getCurrentQf()});
    }

    public static DynamicObject[] queryEffectingByBoIds(String selectFields,Collection<Long> boIdList){
        // Requires init finished and data status but not getCurrentQf, so more than one version of
        // a boid can be returned.
        QFilter qFilter = new QFilter("boid", QCP.in, boIdList);
        qFilter.and(QFilterUtil.getInitStatusFinish());
        qFilter.and(QFilterUtil.getDataStatusFilter());
        return depempServiceHelper.query(selectFields,qFilter.toArray());
    }

    public static void save(DynamicObject[] dynamicObjects) {
        // Passes the objects straight to the hrpi_depemp helper; validation and version handling
        // are left to the helper.
        depempServiceHelper.save(dynamicObjects);
    }
}
