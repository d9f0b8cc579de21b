/*
 * Resolves HR employees from request maps and switches the platform user accounts linked to them
 * between enabled and disabled. Callers fill an employee map with populateEmployeeMap, pairing one
 * of the three mutually exclusive predicates with its matching query function, so each request map
 * is resolved by employee id, else by person id, else by number. The status methods turn employees
 * into platform user ids through a relation map or a number-to-user map, load those users, keep
 * only those whose enable or isforbidden field differs from the target value, and pass them to the
 * platform user service. The remaining helpers query person-user relations, disable relation
 * records and pick an employee per mid.
 */
package kd.hrmp.hrpi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.util.HRPIMapUtils;

public class SyncPersonToUserServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SyncPersonToUserServiceHelper.class);


    /**
     * Matches maps with a positive employeeId. The three filters exclude each other, and a map
     * whose employeeId is negative matches none of them.
     */
    public static Predicate<Map<String, Object>> filterEmpParams() {
        return map -> HRPIMapUtils.getLongValueFromMap(map, "employeeId") > 0;
    }


    /**
     * Matches only when employeeId reads as 0 and personId is positive, so these maps are never
     * also picked up by the employee id path.
     */
    public static Predicate<Map<String, Object>> filterPersonIdParams() {
        return map -> HRPIMapUtils.getLongValueFromMap(map, "employeeId") == 0
        && HRPIMapUtils.getLongValueFromMap(map, "personId") > 0;
    }


    /**
     * Last fallback: both ids read as 0 and a number is present; queryEmpArrByNumbers then passes
     * the number on in its toString form.
     */
    public static Predicate<Map<String, Object>> filterNumberParams() {
        return map -> HRPIMapUtils.getLongValueFromMap(map, "employeeId") == 0
        && HRPIMapUtils.getLongValueFromMap(map, "personId") == 0
                && Objects.nonNull(map.get("number"));
    }


    /**
     * Each key is parsed from its toString, so a non-numeric key throws NumberFormatException;
     * duplicate ids collapse in the Set.
     */
    public static Function<Set<Object>, DynamicObject[]> queryEmpArrByEmployeeIdStrs() {
        return empIdStrs -> {
            Set<Long> empIds = empIdStrs.stream().map(value -> Long.parseLong(value.toString()))
                    .collect(Collectors.toSet());
            return HRPIEmployeeRepository.listEmployeeById(empIds);
        };
    }


    /**
     * Parses keys like the employee id query, but keeps the person ids in a List for the
     * repository call.
     */
    public static Function<Set<Object>, DynamicObject[]> queryEmpArrByPersonIdStrs() {
        return empIdStrs -> {
            List<Long> personIds = empIdStrs.stream().map(value -> Long.parseLong(value.toString()))
                    .collect(Collectors.toList());
            return HRPIEmployeeRepository.listEmpByPersonIds(personIds);
        };
    }


    public static Function<Set<Object>, DynamicObject[]> queryEmpArrByNumbers() {
        return empIdStrs -> {
            List<String> numbers = empIdStrs.stream().map(value -> value.toString())
                    .collect(Collectors.toList());
            return HRPIEmployeeRepository.listEmployeeByNumber(numbers);
        };
    }


    /**
     * Changes only the isforbidden flag to "0": the null enable value makes updateBosUserStatus
     * build an empty enable list, so the enable field is left as it is.
     */
    public static void disableUserStatus(
            Map<Long, DynamicObject> userRelateMap,
            Map<String, Long> personNumberUserMap,
            List<DynamicObject> toUpdateStatusEmpDyList,
            Map<String, String> errorMap
    ) {
        LOGGER.info("SyncPersonToUserServiceHelper#disableUserStatus");
        updateBosUserStatus(userRelateMap, personNumberUserMap, toUpdateStatusEmpDyList, null, "0", errorMap);
    }


    /**
     * Targets both the enable and the isforbidden flag at "0" for the users linked to the given
     * employees.
     */
    public static void disableUser(
            Map<Long, DynamicObject> userRelateMap,
            Map<String, Long> personNumberUserMap,
            List<DynamicObject> toUpdateStatusEmpDyList,
            Map<String, String> errorMap
    ) {
        updateBosUserStatus(userRelateMap, personNumberUserMap, toUpdateStatusEmpDyList, "0", "0", errorMap);
    }


    /**
     * Works on users that are already loaded and skips the employee-to-user lookup; both local
     * constants hold "0", so both flags are targeted at "0".
     */
    public static void disableUserByBosUserInfo(DynamicObject[] bosUser,
                                                Map<String, String> errorMap){
        final String ENABLE_STATUS= "0";
        final String DISABLE_STATUS= "0";
        // Collectors.toMap has no merge function here, so two users with the same id throw
        // IllegalStateException.
        Map<Long,String> dbUserMap = Arrays.asList(bosUser).stream().collect(
                Collectors.toMap(user -> user.getLong("id"),user -> user.getString("number")));
        List<UserParam> updateEnableUser = getUpdateStatusUserInfo(ENABLE_STATUS, "enable", errorMap,
                bosUser, dbUserMap);
        List<UserParam> updateIsForbiddenUser = getUpdateStatusUserInfo(DISABLE_STATUS, "isforbidden", errorMap,
                bosUser, dbUserMap);
        //更新账号的启停用状态
        updateUserInfoStatus(ENABLE_STATUS, DISABLE_STATUS, updateEnableUser, updateIsForbiddenUser);
    }


    /**
     * Targets both flags at "1", which updateUserInfoStatus turns into the enable and enableUser
     * service calls.
     */
    public static void enableUser(Map<Long, DynamicObject> userRelateMap,
                                  Map<String, Long> personNumberUserMap,
                                  List<DynamicObject> toUpdateStatusEmpDyList,
                                  Map<String, String> errorMap
    ) {
        updateBosUserStatus(userRelateMap, personNumberUserMap, toUpdateStatusEmpDyList, "1", "1", errorMap);
    }


    /**
     * Adds to employeeMap, keyed by employee id, an entry for each employee found for the request
     * maps that pass the predicate; the employee is looked up through the value under paramKey.
     */
    public static void populateEmployeeMap(List<Map<String, Object>> params,
                                           String paramKey, String empProperty,
                                           Predicate<Map<String, Object>> predicate,
                                           Function<Set<Object>, DynamicObject[]> queryEmployee,
                                           Map<Long, Map<String, Object>> employeeMap) {
        // Keys are the raw paramKey values; for duplicate keys the merge keeps the first map, so a
        // later duplicate request is dropped.
        Map<Object, Map<String, Object>> tmpParamMap = params.stream()
                .filter(map -> predicate.test(map))
                .collect(Collectors.toMap(map -> map.get(paramKey), map -> map, (v1, v2) -> v1));

        if (HRPIMapUtils.isNotEmpty(tmpParamMap)) {
            DynamicObject[] empDyArr = queryEmployee.apply(tmpParamMap.keySet());
            // The request map is found again through empDy.get(empProperty) using equals, so that
            // property must return the same type as the request key or "param" ends up null.
            // putIfAbsent keeps any entry an earlier call already stored for the same employee.
            Arrays.asList(empDyArr)
            .forEach(
                    empDy -> employeeMap.putIfAbsent(empDy.getLong("id"), buildTmpParamMap(tmpParamMap.get(empDy.get(empProperty)), empDy))
            );
        }
    }

    /**
     * Builds the value stored per employee: the employee object, its number, person id and person
     * name, plus the request map it came from.
     */
    private static Map<String, Object> buildTmpParamMap(Map<String, Object> param, DynamicObject employeeDy) {
        Map<String, Object> tmpMap = new HashMap<>();
        tmpMap.put("empDy", employeeDy);
        tmpMap.put("number", employeeDy.getString("empnumber"));
        tmpMap.put("personid", employeeDy.getLong("person.id"));
        tmpMap.put("name", employeeDy.getString("person.name"));
        tmpMap.put("param", param);
        return tmpMap;
    }


    /**
     * Shared body of the enable and disable entry points; a null enable or isforbidden value
     * leaves that flag untouched.
     */
    private static void updateBosUserStatus(
            Map<Long, DynamicObject> userRelateMap,
            Map<String, Long> personNumberUserMap,
            List<DynamicObject> toUpdateStatusEmpDyList,
            String enable,
            String isforbidden,
            Map<String, String> errorMap) {

        if (CollectionUtils.isEmpty(toUpdateStatusEmpDyList)) {
            LOGGER.info("SyncPersonToUserServiceImpl#disable toDisableEmployeeDy is empty");
            return;
        }

        // An employee is kept if it has a relation record under its id, or a positive user id
        // under its empnumber. The relation record wins: an employee with id 10 related to user
        // 500 gives 500 even if its number maps to 600. The list can hold the same user id more
        // than once.
        List<Long> dbUserIds = toUpdateStatusEmpDyList.stream()
                .filter(emp -> Objects.nonNull(userRelateMap.get(emp.getLong("id")))
                        || (Objects.nonNull(personNumberUserMap.get(emp.getString("empnumber"))) && personNumberUserMap.get(emp.getString("empnumber")) > 0))
                .map(emp -> {
                    DynamicObject relateDy = userRelateMap.get(emp.getLong("id"));
                    return Objects.nonNull(relateDy) ? relateDy.getLong("user") : personNumberUserMap.get(emp.getString("empnumber"));
                }).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(dbUserIds)) {
            LOGGER.info("SyncPersonToUserServiceImpl#disable dbUserIds is empty");
            return;
        }

        DynamicObject[] bosUser = null;
        if (!CollectionUtils.isEmpty(dbUserIds)) {
            bosUser = HRPIBosUserRepository.getBosUserAllInfoById(dbUserIds);
        }

        // Stops when none of the user ids loads, so no service call is made.
        if (HRArrayUtils.isEmpty(bosUser)) {
            LOGGER.error("SyncPersonToUserServiceImpl#disable toDisableEmployeeDy error, queryBosUserResult is empty");
            return;
        }

        // Filled with id to number for every loaded user as getUpdateStatusUserInfo walks the
        // array.
        Map<Long, String> dbUserMap = new HashMap<>(16);
        List<UserParam> updateEnableUser = Objects.isNull(enable) ? new ArrayList<>() :
                getUpdateStatusUserInfo(enable,
                        "enable", errorMap, bosUser, dbUserMap);

        List<UserParam> updateIsForbiddenUser = Objects.isNull(isforbidden) ? new ArrayList<>() :
                getUpdateStatusUserInfo(isforbidden,
                        "isforbidden", errorMap, bosUser, dbUserMap);

        LOGGER.info("SyncPersonToUserServiceHelper#updateBosUserStatus enable {}, updateEnableUser {}, isforbidden : {}, updateIsForbiddenUser {}"
                ,enable,updateEnableUser,isforbidden,updateIsForbiddenUser);

        // Both lists go to the service in one call so they share one separate transaction.
        updateUserInfoStatus(enable, isforbidden, updateEnableUser, updateIsForbiddenUser);
    }

    /**
     * Sets enable to "0" and stamps the modify time and the current user on each relation record,
     * then saves them all in one call. A null array does nothing, and any exception is logged and
     * swallowed.
     */
    public static void disableRel(DynamicObject[] personUserRelDys) {
        try {
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            if (personUserRelDys != null) {
                for (DynamicObject dy : personUserRelDys) {
                    dy.set("enable", "0");
                    dy.set("modifytime", new Date());
                    dy.set("modifier", RequestContext.get().getCurrUserId());
                    dynamicObjects.add(dy);
                }
                HRPIBosUserRepository.saveUser(dynamicObjects);
            }
        }catch (Exception esc){
            LOGGER.error("handleStatusError", esc);
        }
    }


    /**
     * Returns only the users whose statusTag field differs from status, so users already in the
     * target state cause no service call. It also records every user's id and number in dbUserMap
     * as a side effect.
     */
    public static List<UserParam> getUpdateStatusUserInfo(String status, String statusTag,
                                                          Map<String, String> errorMap,
                                                          DynamicObject[] bosUser,
                                                          Map<Long,String> dbUserMap){
        List<UserParam> paramList = new ArrayList<>();
        UserParam user;
        String number;
        String name;
        for(DynamicObject dy : bosUser){
            number = dy.getString("number");
            name = dy.getString("name");
            dbUserMap.put(dy.getLong("id"), number);
            // With status "0" and statusTag "enable", a user whose enable is "1" is included and
            // one already at "0" is skipped. The status argument must not be null, which the
            // callers guard against.
            if(!status.equals(dy.getString(statusTag))){
                user = new UserParam();
                user.setId(dy.getLong("id"));
                Map<String, Object> temMap = new HashMap(16);
                temMap.put("name", name);
                temMap.put("number", number);
                user.setDataMap(temMap);
                paramList.add(user);
            }
        }
        return paramList;
    }


    private static void updateUserInfoStatus(String enable, String isforbidden, List<UserParam> updateEnableUser, List<UserParam> updateIsForbiddenUser) {
        IUserService userService = (IUserService) ServiceFactory.getService(IUserService.class);
        // Runs in its own new transaction, so the status calls commit or roll back apart from the
        // caller's transaction. Any exception rolls them back and is logged and swallowed, and the
        // caller is never told the update failed.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The enable list calls enable for "1" and disable for any other value, including "0".
            if (!CollectionUtils.isEmpty(updateEnableUser)) {
                if (HRStringUtils.equals("1", enable)) {
                    userService.enable(updateEnableUser);
                } else {
                    userService.disable(updateEnableUser);
                }
            }
            // The isforbidden list calls enableUser for "1" and disableUser otherwise, which are
            // separate service methods from the enable list.
            if (!CollectionUtils.isEmpty(updateIsForbiddenUser)) {
                if(HRStringUtils.equals("1", isforbidden)){
                    userService.enableUser(updateIsForbiddenUser);
                }else{
                    userService.disableUser(updateIsForbiddenUser);
                }
            }
        }catch (Exception esc){
            txHandle.markRollback();
            LOGGER.error("invokeStatusUpdateError", esc);
        } finally {
            txHandle.close();
        }
    }


    /**
     * Loads the relation records whose user field is in the given platform user ids.
     */
    public static DynamicObject[] getHRAndBosUserRelateByBosUserIds(List<Long> bosUserIds) {
        //通过bosUserIds获取HR与bos用户的关联关系
        QFilter bosQFilter = new QFilter("user", "in", bosUserIds);
        DynamicObject[] hrAndBosUserRelate = HRPIBosUserRepository.getUserRelateByPersonInfo(bosQFilter);
        return hrAndBosUserRelate;
    }

    /**
     * Matches relation records by person id or by mid, combining the two in filters with OR so a
     * record that meets either is returned.
     */
    public static DynamicObject[] getHRAndBosUserRelateByPersonIdOrMid(List<Long> personIdList, List<Long> midList) {
        QFilter personIdQFilter = new QFilter("person", "in", personIdList);
        QFilter midQFilter = new QFilter("mid", "in", midList);
        DynamicObject[] hrAndBosUserRelate = HRPIBosUserRepository.getUserRelateByPersonInfo(personIdQFilter.or(midQFilter));
        return hrAndBosUserRelate;
    }

    /**
     * For each mid key, finds an employee that shares the mid but whose id is not among the map's
     * values, limited to current and historical records; an empty map returns an empty result.
     */
    public static Map<Long, Long> getLasterEmployeeIdByMid(Map<Long, Long> midEmpMap) {
        Set<Long> mid = midEmpMap.keySet();
        List<Long> empId = midEmpMap.values().stream().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(mid)) {
            return new HashMap<>();
        }
        String selectProp = "id, startdate, mid";
        QFilter midQFilter = new QFilter("mid", "in", mid);
        QFilter idQFilter = new QFilter("id", "not in", empId);
        DynamicObject[] dynamicObjects = HRPIEmployeeRepository.listEmployeeByCustomerQFilter(selectProp,
                new QFilter[]{midQFilter, idQFilter, QFilterUtil.getCurrentAndHisEffectFilter()});
        // When several employees share a mid, the merge keeps dy1 if HRDateTimeUtils.dayAfter is
        // true for its startdate against dy2's, otherwise dy2.
        Map<Long, DynamicObject> midLasterEmpMap = Arrays.asList(dynamicObjects)
                .stream().collect(Collectors.toMap(
                        dy -> dy.getLong("mid"), dy -> dy,
                        (dy1, dy2) -> HRDateTimeUtils.dayAfter(dy1.getDate("startdate"), dy2.getDate("startdate")) ? dy1 : dy2
                ));
        Map<Long, Long> midLasterEmpIdMap = new HashMap<>();
        if (HRPIMapUtils.isNotEmpty(midLasterEmpMap)) {
            midLasterEmpMap.forEach(
                    (key, value) -> midLasterEmpIdMap.put(key, value.getLong("id"))
            );
        }
        return midLasterEmpIdMap;
    }
}
