/*
 * Synchronizes HR person and employee records into platform system users through IUserService, and
 * keeps the HR person-user relation records and a sync log in step with them. Raw rows first go
 * through groupParamListMap, which validates them and groups them by lower-cased synctype. The
 * handle* methods then resolve persons and find already related users. handleJoinPerson builds
 * full user data (base info, contacts, assignments, direct superiors), saves the users and then
 * the relations; the quit, disable/enable and rollback handlers only switch user status and
 * relation enable flags. syncHRPersonToSysUser is a separate employee-driven path: it splits
 * employees into update and add groups, disables conflicting users and logs one row per employee.
 * A caller-supplied errorMap keyed by number gathers per-row failures; status calls run in a new
 * transaction, while user saves run under TX.notSupported.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.service.ext.ISyncUserService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.ext.SyncParamModel;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;
import kd.hrmp.hrpi.business.domian.service.IPersonRoleService;
import kd.hrmp.hrpi.business.domian.service.IPersonService;
import kd.hrmp.hrpi.business.domian.service.ISyncPersonToUserService;
import kd.hrmp.hrpi.business.helper.SyncPersonToUserServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.tools.PersonModelConfigUtil;
import kd.hrmp.hrpi.common.util.ResultUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 系统用户信息
 *
 */
public class SyncPersonToUserServiceImpl implements ISyncPersonToUserService {

    private static final Log LOGGER =  LogFactory.getLog(SyncPersonToUserServiceImpl.class);

    /**
     * Lazily created shared instance; volatile so that the double-checked creation in getInstance
     * publishes a fully constructed object to threads that read it without taking the lock.
     */
    private static volatile ISyncPersonToUserService syncPersonToUserService = null;

    /**
     * Scene key handed to HRPluginProxy in updateSyncUserParam; extension plugins registered under
     * this key may replace the per-person sync parameters.
     */
    private static final String SCENCE = "kd.hrmp.hrpi.business.domian.service.impl.SyncPersonToUserServiceImpl#updateSyncUserParam";

    /**
     * Double-checked locking creates the instance at most once. Any Throwable from construction or
     * from the check is logged and swallowed, so if construction fails the caller receives null
     * rather than an exception and must be ready for it.
     */
    public static ISyncPersonToUserService getInstance() {
        try {
            if (null == syncPersonToUserService) {
                synchronized (SyncPersonToUserServiceImpl.class) {
                    if (null == syncPersonToUserService) {
                        try {
                            syncPersonToUserService = new SyncPersonToUserServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-SyncPersonToUserServiceImpl()-success");
                        }catch (Throwable t){
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-SyncPersonToUserServiceImpl()-fail",t);
                        }
                    }
                }
            }
        }catch (Throwable t){
            LOGGER.error("HRPIServiceFactory-dependency-check,SyncPersonToUserServiceImpl-getInstance()-fail",t);
        }
        return syncPersonToUserService;
    }


    /**
     * 人员和系统用户数据切换
     *
     * @param tempUserList
     * @param status       0,离职,员工停用.
     * @param syncType     同步类型
     */
    @Override
    public Map<String, Object> handleQuitPerson(List<Map<String, Object>> tempUserList, String status, String taskType, String syncType, Map<String, String> errorMap) {
        //获取数据
        List<DynamicObject> personInfo = getPersonInfo(tempUserList, syncType);
        // Persons are resolved by id or by number and name. Users are touched only through
        // relations that already exist, so a person who was never synced ends in the "not have
        // personuserrel data." failure rather than creating anything.
        List<Long> personIdsList = personInfo.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Relations are matched on the "person" field and filtered by syncType inside the
        // repository; the array is kept whole because the relation-disable step below needs the
        // loaded records, not just their user ids.
        DynamicObject[] beforeSavePersonUserRel = HRPIBosUserRepository.getPersonUserRel("person", personIdsList, syncType);
        //根据已存在关系获取user
        List<Long> dbUserIds = Arrays.stream(beforeSavePersonUserRel).map(dy -> dy.getLong("user")).collect(Collectors.toList());
        // bosUser stays null when no relation was found, so the isEmpty check below covers both
        // "no relation" and "relations pointing to users that no longer load".
        DynamicObject[] bosUser = null;
        if (!CollectionUtils.isEmpty(dbUserIds)) {
            bosUser = HRPIBosUserRepository.getBosUserById("id,enable,number,name", dbUserIds);
        }
        //判断是否 存在已经做过关系的bosUser
        if (HRArrayUtils.isEmpty(bosUser)) {
            // buildEmptyError writes the tip under only one row's number and only when errorMap is
            // still empty; the method returns before any user-service call.
            buildEmptyError(tempUserList, errorMap, "not have personuserrel data.");
            return HRPIOperationServiceImpl.getResult(false, "not have personuserrel data.", errorMap);
        }
        // Filled by setDisableUserInfo with user id to user number for every loaded user,
        // including skipped ones, so buildErrorInfo can key service failures by user number
        // instead of raw id.
        Map<Long, String> dbUserMap = new HashMap<>(16);
        //构造状态切换参数
        List<UserParam> paramList = setDisableUserInfo(status, errorMap, bosUser, dbUserMap);
        IUserService userService = ServiceFactory.getService(IUserService.class);
        //进行错误 行管理
        if (paramList.size() <= 0) {
            buildEmptyError(tempUserList, errorMap, "not have success data.");
            return HRPIOperationServiceImpl.getResult(false, "not have success data.", errorMap);
        }

        // Receives the ids the status call reported as successful when status is "0"; only its
        // size is read below, to decide whether relations may be disabled.
        List<Long> userIds = new ArrayList<>(10);
        //更新状态
        if(!"personuserreldisable".equals(syncType)){
            updateUserInfoStatus(status, errorMap, dbUserMap, paramList, userService, userIds, syncType);
        }
        //处理关系
        if ("0".equals(status) && (userIds.size() > 0 || "personuserreldisable".equals(syncType)) && !"userdisable".equals(syncType)) {
            SyncPersonToUserServiceHelper.disableRel(beforeSavePersonUserRel);
        }
        // errorMap can hold same-status entries and per-user service failures at once, so the call
        // reports failure even when some users did change status.
        if (errorMap.size() > 0) {
            return HRPIOperationServiceImpl.getResult(false, "user result error.", errorMap);
        }
        return HRPIOperationServiceImpl.getSuccess(null);
    }

    /**
     * 人员回溯 数据同步
     *
     * @param tempUserList 人员入参信息
     * @param syncType     同步类型
     */
    @Override
    public Map<String, Object> handleBackPerson(List<Map<String, Object>> tempUserList, String syncType, Map<String, String> errorMap) {
        //获取数据
        List<DynamicObject> personInfo = getPersonInfo(tempUserList, syncType);

        //人员行为和雇佣关系的映射
        Map<Long, List<Long>> personEmpListMap = tempUserList.stream()
                .filter(map -> (null != map.get("employeeid") && (long) map.get("employeeid") > 0))
                .collect(Collectors.toMap(map -> (long) map.get("personid"), map -> new ArrayList<>(Collections.singletonList((Long) map.get("employeeid"))), (list1, list2) -> {
                    // Rows sharing a personid merge their employee lists, e.g. rows (5,11) and
                    // (5,12) give 5 -> [11,12]; without this merge toMap would throw on the
                    // duplicate key. Rows with a missing or non-positive employeeid are dropped
                    // before this, and the casts expect personid and employeeid as Long.
                    list1.addAll(list2);
                    return list1;
                }));

        //获取人员行为关系
        List<Long> personIdsList = personInfo.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

        //查询和人员、雇佣关系有关系的用户人员关系信息
        DynamicObject[] beforeSavePersonUserRel = getRollBackUserRelate(personEmpListMap, personIdsList, syncType);

        //根据已存在关系获取user
        List<Long> dbUserIds = Arrays.stream(beforeSavePersonUserRel).map(dy -> dy.getLong("user")).collect(Collectors.toList());
        DynamicObject[] bosUser = null;
        if (!CollectionUtils.isEmpty(dbUserIds)) {
            // Unlike the quit path, users are also filtered by syncType here, so a relation whose
            // user does not match the type is treated as missing.
            bosUser = HRPIBosUserRepository.getBosUserByIdAndSyn("id,enable,number,name", dbUserIds, syncType);
        }
        //判断是否 存在已经做过关系的bosUser
        if (HRArrayUtils.isEmpty(bosUser)) {
            buildEmptyError(tempUserList, errorMap, "not have personuserrel data.");
            return HRPIOperationServiceImpl.getResult(false, "not have personuserrel data.", errorMap);
        }
        Map<Long, String> dbUserMap = new HashMap<>(16);
        //构造状态切换参数
        List<UserParam> paramList = setBackUserInfo(bosUser, dbUserMap);
        IUserService userService = ServiceFactory.getService(IUserService.class);
        //进行错误 行管理
        if (CollectionUtils.isEmpty(paramList)) {
            buildEmptyError(tempUserList, errorMap, "not have success data.");
            return HRPIOperationServiceImpl.getResult(false, "not have success data.", errorMap);
        }
        List<Long> userIds = new ArrayList<>(10);
        //更新状态
        updUserInfoStatus(errorMap, dbUserMap, paramList, userService, userIds, syncType);

        //在无业人员回溯流程，将用户和人员的关系激活回来
        if ("back_quit".equals(syncType)) {
            // Only "back_quit" re-enables relations and only "back_join" disables them; any other
            // syncType changes user status without touching relations.
            enableRel(beforeSavePersonUserRel);
        } else if ("back_join".equals(syncType)) {
            //离职人员回溯流程中，禁用用户和人员的关系
            SyncPersonToUserServiceHelper.disableRel(beforeSavePersonUserRel);
        }
        if (errorMap.size() > 0) {
            return HRPIOperationServiceImpl.getResult(false, "user result error.", errorMap);
        }
        return HRPIOperationServiceImpl.getSuccess(null);
    }

    /**
     * 获取回溯人员用户关系
     *
     * @param personEmpListMap 人员行为中的人员和雇佣关系的映射
     * @param personIdsList    人员IDlist
     * @param syncType         同步类型
     * @return 所有人员关联的用户人员关系
     */
    private DynamicObject[] getRollBackUserRelate(Map<Long, List<Long>> personEmpListMap, List<Long> personIdsList, String syncType) {
        // Employee-based lookup takes precedence: persons that came with employee ids are removed
        // from personIdsList, which is the caller's list, and their relations are fetched by
        // employee. Example: persons [1,2] with map {1:[10]} yield the relations of employee 10
        // plus those found for person 2 under syncType.
        List<DynamicObject> relate = new ArrayList<>();
        //如果有雇佣关系，则先使用雇佣关系查询用户人员关系
        if (null != personEmpListMap && personEmpListMap.size() > 0) {
            List<Long> employeeIds = personEmpListMap.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            //减少需要查询的人员行为关系
            personIdsList.removeAll(Arrays.asList(personEmpListMap.keySet().toArray()));
            QFilter empQFilter = new QFilter("employee", "in", employeeIds);
            relate.addAll(Arrays.asList(HRPIBosUserRepository.getUserRelateByPersonInfo(empQFilter)));
        }
        //再根据剩余人员查询关系表，和前面的查询结果合并
        DynamicObject[] personUserRelate = HRPIBosUserRepository.getPersonUserRelBySynType("person", personIdsList, syncType);
        relate.addAll(Arrays.asList(personUserRelate));
        // Results of both lookups are concatenated in query order; when the map is empty only the
        // person-based lookup contributes.
        return relate.toArray(new DynamicObject[relate.size()]);
    }


    /**
     * 禁用人员的系统用户同步
     *
     * @param status       禁用状态
     * @param tempUserList 同步参数
     * @param errorMap     错误信息
     */
    @Override
    public Map<String, Object> handleDisEnablePerson(String status, List<Map<String, Object>> tempUserList, String syncType, Map<String, String> errorMap) {
        //直接禁用和启用 所有数据
        List<DynamicObject> personInfo = getPersonInfo(tempUserList, syncType);
        // Same lookup chain as the quit path but through the syncType-aware repository calls and
        // with isforbidden loaded. status only decides which users are skipped as already having
        // that enable value; the service call itself is chosen by syncType in updUserInfoStatus.
        List<Long> personIdsList = personInfo.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] beforeSavePersonUserRel = HRPIBosUserRepository.getPersonUserRelBySynType("person", personIdsList, syncType);
        //根据关系中的用户id，查询是否存在系统用户
        List<Long> dbUserIds = Arrays.stream(beforeSavePersonUserRel).map(dy -> dy.getLong("user")).collect(Collectors.toList());
        DynamicObject[] bosUser = null;
        if (!CollectionUtils.isEmpty(dbUserIds)) {
            bosUser = HRPIBosUserRepository.getBosUserByIdAndSyn("id,enable,isforbidden,number,name", dbUserIds, syncType);
        }
        //判断是否 存在已经做过关系的bosUser
        if (HRArrayUtils.isEmpty(bosUser)) {
            buildEmptyError(tempUserList, errorMap, "not have personuserrel data.");
            return HRPIOperationServiceImpl.getResult(false, "not have personuserrel data.", errorMap);
        }

        Map<Long, String> dbUserMap = new HashMap<>(16);
        //构造状态切换参数
        List<UserParam> paramList = setDisableUserInfo(status, errorMap, bosUser, dbUserMap);
        IUserService userService = ServiceFactory.getService(IUserService.class);
        //进行错误 行管理
        if (paramList.size() <= 0) {
            buildEmptyError(tempUserList, errorMap, "not have success data.");
            return HRPIOperationServiceImpl.getResult(false, "not have success data.", errorMap);
        }

        List<Long> userIds = new ArrayList<>(10);
        //更新状态
        updUserInfoStatus(errorMap, dbUserMap, paramList, userService, userIds, syncType);
        if (errorMap.size() > 0) {
            return HRPIOperationServiceImpl.getResult(false, "user result error.", errorMap);
        }
        return HRPIOperationServiceImpl.getSuccess(null);
    }


    /**
     * Writes tip under the first row's number only, and only when errorMap is empty at the start;
     * rows A and B with an empty map give {A: tip}, while a map that already has entries is left
     * unchanged. A row without a number puts the tip under a null key.
     */
    private void buildEmptyError(List<Map<String, Object>> tempUserList, Map<String, String> errorMap, String tip) {
        //处理错误
        for (Map<String, Object> tmp : tempUserList) {
            String number = (String) tmp.get("number");
            if (errorMap.size() == 0) {
                errorMap.put(number, tip);
            }
        }
    }

    /**
     * Status "0" calls disableUser, and for "userdisable" additionally disable; status "1" calls
     * enableUser; any other status makes no call. Afterwards it reads the outcome the service
     * leaves on each UserParam.
     */
    private void updateUserInfoStatus(String status, Map<String, String> errorMap, Map<Long, String> dbUserMap, List<UserParam> paramList, IUserService userService, List<Long> userIds, String syncType) {

        // The status calls run in a new transaction of their own. Any failure rolls them back and
        // is rethrown as KDBizException carrying at most 1800 characters of stack trace.
        TXHandle txHandle = TX.requiresNew();
        try {
            long startTime = System.currentTimeMillis();
            // The two "0" branches differ only in the extra disable call for "userdisable"; the
            // order disableUser then disable is kept for that type.
            if ("0".equals(status) && !"userdisable".equals(syncType)){
                userService.disableUser(paramList);
            } else if ("0".equals(status) && "userdisable".equals(syncType)) {
                userService.disableUser(paramList);
                //禁用系统用户
                userService.disable(paramList);
            } else if ("1".equals(status)) {
                userService.enableUser(paramList);
            }
            LOGGER.info(MessageFormat.format("disableUserUseTime:{0}", System.currentTimeMillis() - startTime));
            // Failed parameters go to buildErrorInfo with type "0", so errors are keyed by the
            // user number from dbUserMap; successes are collected only when disabling, since only
            // that case feeds the relation step in handleQuitPerson.
            for (UserParam result : paramList) {
                if (!result.isSuccess()) {
                    buildErrorInfo(errorMap, result, result.getDataMap(), "0", dbUserMap);
                } else {
                    if ("0".equals(status)) {
                        userIds.add(result.getId());
                    }
                }
            }
        } catch (Exception esc) {
            txHandle.markRollback();
            LOGGER.error("invokeStatusUpdateError", esc);
            throw new KDBizException("invoke status update error." + subStringErrorInfo(esc));
        } finally {
            txHandle.close();
        }
    }


    /**
     * Chooses the calls by syncType: "back_quit" enables, "back_join" disables and forbids,
     * "enble_bos_user" enables, "disble_bos_user" forbids; any other type makes no call. The same
     * transaction rules apply as in updateUserInfoStatus, and every reported success is added to
     * userIds.
     */
    private void updUserInfoStatus(Map<String, String> errorMap, Map<Long, String> dbUserMap, List<UserParam> paramList, IUserService userService, List<Long> userIds, String syncType) {
        LOGGER.info("==updUserInfoStatus.parmas{}:==", paramList);
        TXHandle txHandle = TX.requiresNew();
        try {
            long startTime = System.currentTimeMillis();
            if ("back_quit".equals(syncType)) {
                userService.enableUser(paramList);
                //判断之前是否为禁用状态
                List<UserParam> disableUserList = paramList.stream().filter(userParam -> ((String) userParam.getDataMap().get("backenable")).equals("0")).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(disableUserList)) {
                    //存在之前为禁用状态的用户时，启用系统用户
                    userService.enable(disableUserList);
                }
            }
            //离职人员回溯，需要禁用系统用户
            if ("back_join".equals(syncType)) {
                userService.disableUser(paramList);
                //禁用系统用户
                userService.disable(paramList);
            }

            if ("enble_bos_user".equals(syncType)) {
                //启用系统用户
                userService.enable(paramList);
            }

            if ("disble_bos_user".equals(syncType)) {
                //禁用系统用户
                userService.disable(paramList);
            }
            LOGGER.info(MessageFormat.format("==updUserInfoStatus:{0}", System.currentTimeMillis() - startTime));
            // Failures are keyed through dbUserMap by user number; unlike the quit variant,
            // successes are recorded for every syncType.
            for (UserParam result : paramList) {
                if (!result.isSuccess()) {
                    buildErrorInfo(errorMap, result, result.getDataMap(), "0", dbUserMap);
                } else {
                    userIds.add(result.getId());
                }
            }
        } catch (Exception esc) {
            txHandle.markRollback();
            LOGGER.error("invokeStatusUpdateError", esc);
            throw new KDBizException("invoke status update error." + subStringErrorInfo(esc));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Puts every loaded user into dbUserMap first, then skips those whose enable string equals
     * status. Example: status "1" with users enabled "1" and "0" gives one same-status error and
     * one parameter. status must not be null, since equals is called on it.
     */
    private List<UserParam> setDisableUserInfo(String status, Map<String, String> errorMap, DynamicObject[] bosUser, Map<Long, String> dbUserMap) {
        List<UserParam> paramList = new ArrayList<>();
        //构造状态切换参数
        for (DynamicObject dy : bosUser) {
            //如果状态一致，则不处理
            String number = dy.getString("number");
            String name = dy.getString("name");
            dbUserMap.put(dy.getLong("id"), number);
            if (status.equals(dy.getString("enable"))) {
                errorMap.put(number, "has the same user status.");
            } else {
                // The parameter carries the id plus name and number in its data map;
                // buildErrorInfo reads that map back only to check for presence, as the number
                // comes from dbUserMap.
                UserParam user = new UserParam();
                //用户id
                user.setId(dy.getLong("id"));
                Map<String, Object> temMap = new HashMap<>(16);
                temMap.put("name", name);
                temMap.put("number", number);
                user.setDataMap(temMap);
                paramList.add(user);
            }
        }
        return paramList;
    }

    /**
     * 人员回溯
     *
     * @param bosUser
     * @param dbUserMap
     * @return
     */
    private List<UserParam> setBackUserInfo(DynamicObject[] bosUser, Map<Long, String> dbUserMap) {
        // Null or empty input returns an empty list, which the caller turns into the "not have
        // success data." failure.
        if (bosUser == null || bosUser.length == 0) {
            return new ArrayList<>(1);
        }
        //构造状态切换参数
        List<UserParam> paramList = new ArrayList<>(bosUser.length);
        for (DynamicObject dy : bosUser) {
            String number = dy.getString("number");
            String name = dy.getString("name");
            dbUserMap.put(dy.getLong("id"), number);
            UserParam user = new UserParam();
            //用户id
            user.setId(dy.getLong("id"));
            // Four slots fit the three keys written below without resizing.
            Map<String, Object> temMap = Maps.newHashMapWithExpectedSize(4);
            temMap.put("name", name);
            temMap.put("number", number);
            //记录用户原来的使用状态
            temMap.put("backenable", dy.getString("enable"));
            user.setDataMap(temMap);
            paramList.add(user);
        }
        return paramList;
    }


    /**
     * Sets every relation to enabled with a fresh modify time and the current user as modifier,
     * then saves them in one saveUser call; a null array does nothing. Any failure is rethrown as
     * KDBizException carrying the truncated stack trace.
     */
    private void enableRel(DynamicObject[] personUserRelDys) {
        try {
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            if (personUserRelDys != null) {
                for (DynamicObject dy : personUserRelDys) {
                    dy.set("enable", "1");
                    dy.set("modifytime", new Date());
                    dy.set("modifier", RequestContext.get().getCurrUserId());
                    dynamicObjects.add(dy);
                }
                HRPIBosUserRepository.saveUser(dynamicObjects);
            }
        } catch (Exception esc) {
            LOGGER.error("handleStatusError", esc);
            throw new KDBizException("handle status error." + subStringErrorInfo(esc));
        }
    }

    /**
     * 人员入司，请假，复职
     *
     * @param tempUserList 人员ID
     * @param taskType     是否为重试
     * @param syncType     同步类型
     * @return 同步结果
     */
    @Override
    public Map<String, Object> handleJoinPerson(List<Map<String, Object>> tempUserList, String taskType, String syncType, Map<String, String> errorMap) {
        // Steps run in a fixed order: resolve persons, load existing relations and same-number
        // users into the two maps, build user parameters, save users, optionally enable them, then
        // save relations. Relations come last because they need the user ids that addOrUpdate
        // returns, and buildUserInfo needs both maps already filled.
        long startTime = System.currentTimeMillis();
        List<UserParam> userParams = new ArrayList<>(10);
        // Starts as success and is replaced when errors are found; a later error check overwrites
        // the earlier failure message.
        Map<String, Object> resultMap = HRPIOperationServiceImpl.getSuccess(null);
        //获取人员信息
        List<DynamicObject> personsByNumberList = getPersonInfo(tempUserList, syncType);
        Map<String, Long> personNumberUserMap = new HashMap<>(16);
        Map<Long, Long> personUserIdMap = new HashMap<>(16);

        //通过人员构造userRelate map
        DynamicObject[] beforeSavePersonUserRel = buildPersonAndUserRel(tempUserList, syncType, personsByNumberList, personNumberUserMap, personUserIdMap);
        //设置保存参数
        Map<Long, Map<String, Long>> personModelIds = buildUserInfo(userParams, errorMap, personsByNumberList, syncType, personNumberUserMap, personUserIdMap, null);

        LOGGER.warn(MessageFormat.format("syncPersonToSysUerQueryTime->{0}", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime)));
        //处理参数
        if (errorMap.size() > 0) {
            resultMap = HRPIOperationServiceImpl.getResult(false, "check data error.", errorMap);
        }


        //保存用户信息
        Map<Long, Long> successPersonAndBosIdRel = saveUserInfo(userParams, errorMap, personsByNumberList);

        // A run where no user was saved returns here, before any relation is written or any user
        // is enabled.
        if (successPersonAndBosIdRel.size() == 0) {
            buildEmptyError(tempUserList, errorMap, "not have success data.");
            return HRPIOperationServiceImpl.getResult(false, "not have success data.", errorMap);
        }

        //用户更新同步后，启用系统用户
        if ("userupdate".equals(syncType)) {
            // Only "userupdate" re-enables the saved users; for other types a saved user keeps
            // whatever enable and forbidden state it had.
            enableBosUser(successPersonAndBosIdRel);
        }

        //保存人员和系统用户的关系
        savePersonUserRelInfo(personModelIds, successPersonAndBosIdRel, beforeSavePersonUserRel);

        if (errorMap.size() > 0) {
            resultMap = HRPIOperationServiceImpl.getResult(false, "validate data error.", errorMap);
        }

        LOGGER.warn(MessageFormat.format("syncPersonToSysUerTotalTime:{0}", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime)));
        return resultMap;
    }

    /**
     * 根据保存结果获取系统用户id并启用
     *
     * @param successPersonAndBosIdRel
     */
    private void enableBosUser(Map<Long, Long> successPersonAndBosIdRel) {
        // Reloads the saved users, then enables those whose enable is "0" or "false" and
        // re-enables those whose isforbidden is "1" or "true"; a user may fall into both lists and
        // get both calls. Both calls run under TX.notSupported and any failure is rethrown as
        // KDBizException.
        List<Long> bosUserId = successPersonAndBosIdRel.values().stream().collect(Collectors.toList());
        DynamicObject[] bosUser = null;
        if (!CollectionUtils.isEmpty(bosUserId)) {
            bosUser = HRPIBosUserRepository.getBosUserById("id,enable,number,name,isforbidden", bosUserId);
        }
        // A null array means the id list was empty or the load returned nothing; the method logs
        // and returns without enabling anyone.
        if (Objects.isNull(bosUser)) {
            LOGGER.error("SyncPersonToUserServiceImpl#enableBosUser error, bosUser is null");
            return;
        }
        IUserService userService = ServiceFactory.getService(IUserService.class);
        List<DynamicObject> disableUser = Arrays.asList(bosUser).stream().filter(user -> HRStringUtils.equals(user.getString("enable"), "0") || HRStringUtils.equals(user.getString("enable"), "false")).collect(Collectors.toList());
        List<DynamicObject> forbiddenUser = Arrays.asList(bosUser).stream().filter(user -> HRStringUtils.equals(user.getString("isforbidden"), "1") || HRStringUtils.equals(user.getString("isforbidden"), "true")).collect(Collectors.toList());
        if (Objects.nonNull(disableUser) && disableUser.size() > 0) {
            List<UserParam> enableList = buildSyncStatusUserList(disableUser);
            //启用禁用人员
            try (TXHandle txHandle = TX.notSupported()) {
                userService.enable(enableList);
            } catch (Exception ex) {
                LOGGER.error("SyncPersonToUserServiceImpl#enableBosUser syncEnable error", ex);
                throw new KDBizException("enable bos user error." + subStringErrorInfo(ex));
            }
        }
        if (Objects.nonNull(forbiddenUser) && forbiddenUser.size() > 0) {
            List<UserParam> enableUserList = buildSyncStatusUserList(forbiddenUser);
            //启用禁用用户
            try (TXHandle txHandle = TX.notSupported()) {
                userService.enableUser(enableUserList);
            } catch (Exception ex) {
                LOGGER.error("SyncPersonToUserServiceImpl#enableBosUser syncUserStatus error", ex);
                throw new KDBizException("enable bos user status error." + subStringErrorInfo(ex));
            }
        }
    }

    /**
     * 根据系统用户构造启用用户参数
     *
     * @param bosUser
     * @return
     */
    private List<UserParam> buildSyncStatusUserList(List<DynamicObject> bosUser) {
        // Builds one parameter per user with its id and a data map holding name and number, the
        // shape the IUserService status calls receive elsewhere in this class.
        List<UserParam> paramList = new ArrayList<>(10);
        for (DynamicObject dy : bosUser) {
            String number = dy.getString("number");
            String name = dy.getString("name");

            UserParam user = new UserParam();
            //用户id
            user.setId(dy.getLong("id"));
            Map<String, Object> temMap = new HashMap<>(16);
            temMap.put("name", name);
            temMap.put("number", number);
            user.setDataMap(temMap);
            paramList.add(user);
        }
        return paramList;
    }


    /**
     * Fills personUserIdMap (person id to user id) and personNumberUserMap (number to user id) for
     * buildUserInfo and returns the relation records found for the persons. For "useraddnew" both
     * maps stay empty, so no UserParam receives an id.
     */
    private DynamicObject[] buildPersonAndUserRel(List<Map<String, Object>> tempUserList, String syncType, List<DynamicObject> personsByNumberList, Map<String, Long> personNumberUserMap, Map<Long, Long> personUserIdMap) {
        if (HRStringUtils.equals(syncType, "useraddnew")) {
            // 新建系统用户的情况，不查询已有的关系，需要剔除“useraddnew”的情况
            return new DynamicObject[0];
        }
        //需要进一步查询人员和用户的关系
        List<Long> personIdsList = personsByNumberList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] beforeSavePersonUserRel = null;
        // When no person was resolved the relation array stays null and is returned as null at the
        // end.
        if (!CollectionUtils.isEmpty(personIdsList)) {
            //数据库人员系统用户关系查询，判断已经绑定用户的关系
            beforeSavePersonUserRel = HRPIBosUserRepository.getPersonUserRel("person", personIdsList, syncType);
            //创建人员、系统用户关系Map
            if (HRArrayUtils.isNotEmpty(beforeSavePersonUserRel)) {
                for (DynamicObject dy : beforeSavePersonUserRel) {
                    personUserIdMap.put(dy.getLong("person"), dy.getLong("user"));
                }
            }
            if ("disableupdate".equals(syncType)) {
                //禁用的情况，如果没有personUserIdMap的key则需要剔除
                LOGGER.info(MessageFormat.format("buildPersonAndUserRel:{0}", personNumberUserMap));
                // Removes persons without a relation from the caller's list, so "disableupdate"
                // only updates users that are already related.
                personsByNumberList.removeIf(dy -> !personUserIdMap.containsKey(dy.getLong("id")));
            } else if ("userupdate".equals(syncType)) {
                //如果是人员绑定，看下新人员之前有没有系统用户
                //查询原来的人员，看下有没有关系
                //oldPersonid 作为key，制作关系Map
                Map<Long, Long> oldPersonNewPersonMap = new HashMap<>();
                //过滤掉无参数，空参数的情况，并且oldPerson不为空
                List<Long> oldPersonList = new ArrayList<>();
                for (Map<String, Object> tempUser : tempUserList) {
                    if (tempUser != null && tempUser.get("oldpersonid") != null) {
                        oldPersonNewPersonMap.put((Long) tempUser.get("oldpersonid"), (Long) tempUser.get("personid"));
                        oldPersonList.add((Long) tempUser.get("oldpersonid"));
                    }
                }
                //处理人员和系统用户关系
                if (oldPersonList.size() > 0) {
                    DynamicObject[] oldPersonUserRel = HRPIBosUserRepository.getPersonUserRel("person", oldPersonList, syncType);
                    //建立原来的人员的关系
                    if (HRArrayUtils.isNotEmpty(oldPersonUserRel)) {
                        for (DynamicObject dy : oldPersonUserRel) {
                            if (oldPersonNewPersonMap.get(dy.getLong("person")) != null) {
                                personUserIdMap.put(oldPersonNewPersonMap.get(dy.getLong("person")), dy.getLong("user"));
                            }
                        }
                    }
                }
            }
        }
        //根据编号、姓名获取已存在的系统用户
        List<String> numbers = tempUserList.stream().map(tempMap -> (String) tempMap.get("number")).collect(Collectors.toList());
        QFilter nameFilter = null;
        if (!"update".equals(syncType)) {
            //获取name
            List<String> nameList = tempUserList.stream().map(tempMap -> (String) tempMap.get("name")).collect(Collectors.toList());
            nameFilter = new QFilter("name", "in", nameList);
        }
        // When several users share a number, the last one loaded wins in personNumberUserMap.
        DynamicObject[] bosUser = HRPIBosUserRepository.getBosUser("id,enable,number,name", numbers, nameFilter);
        //key:number,value:userid
        if (HRArrayUtils.isNotEmpty(bosUser)) {
            for (DynamicObject userDy : bosUser) {
                personNumberUserMap.put(userDy.getString("number"), userDy.getLong("id"));
            }
        }
        if (HRArrayUtils.isEmpty(beforeSavePersonUserRel)) {
            return beforeSavePersonUserRel;
        }
        //RelMap
        Map<Long, DynamicObject> personMap = Arrays.stream(beforeSavePersonUserRel).collect(Collectors.toMap(dy -> dy.getLong("user"), dy -> dy, (dy1, dy2) -> dy1));
        DynamicObject[] bosUserById = HRPIBosUserRepository.getBosUserById("id,name,number", new ArrayList<>(personMap.keySet()));
        if (HRArrayUtils.isEmpty(bosUserById)) {
            return beforeSavePersonUserRel;
        }

        // For each user already related to a resolved person, its number is mapped to it if the
        // number had no user yet, and the relation's person is mapped to it again. The value named
        // personId read from personNumberUserMap is a user id.
        for (DynamicObject userDy : bosUserById) {
            long userId = userDy.getLong("id");
            String number = userDy.getString("number");
            //根据number判断是否有关系
            Long personId = personNumberUserMap.get(number);
            if (personId == null || personId == 0) {
                personNumberUserMap.put(number, userDy.getLong("id"));
            }
            //根据userid判断是否有关系
            DynamicObject userPersonDy = personMap.get(userId);
            if (userPersonDy != null) {
                long relPersonId = userPersonDy.getLong("person");
                personUserIdMap.put(relPersonId, userId);
            }
        }
        return beforeSavePersonUserRel;
    }

    /**
     * Rows with a non-zero Long personid are looked up by id; the others are looked up by number
     * and name, and only if both are non-empty, so rows lacking both are dropped silently. Results
     * of both lookups are concatenated, so a person reached by two different rows can appear
     * twice.
     */
    private List<DynamicObject> getPersonInfo(List<Map<String, Object>> tempUserList, String syncType) {
        List<DynamicObject> personsByNumberList = new ArrayList<>(10);
        //personId 不为空时直接根据personId去人员表查询信息
        List<Map<String, Object>> personIdList = new ArrayList<>(10);
        //获取number 、name 两个字段都不为空的数据作为numberList
        List<Map<String, Object>> numberList = new ArrayList<>(10);
        //根据personId 查询人员信息，或着根据number 和 name 查询
        for (Map<String, Object> tempMap : tempUserList) {
            if (tempMap.containsKey("personid")) {
                //判断personid 是否不为零
                Object persObj = tempMap.get("personid");
                // A personid of any other type, for example an Integer or a String, is not used as
                // an id; the row falls back to the number and name lookup.
                if (persObj instanceof Long) {
                    if (((long) persObj) != 0) {
                        //判断不为空时，需要去人员表查询姓名
                        personIdList.add(tempMap);
                    } else {
                        addNotEmptyData(numberList, tempMap);
                    }
                } else {
                    addNotEmptyData(numberList, tempMap);
                }
            } else {
                addNotEmptyData(numberList, tempMap);
            }
        }

        //根据personId 去人员表查询name 和 number，补充到入参中
        List<Long> personIds = personIdList.stream().map(tempMap -> (Long) tempMap.get("personid")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(personIds)) {
            //查询人员，如果为离职回溯过来的，则单独对离职回溯的人员进行查询
            DynamicObject[] allPerson = null;
            // "back_join" uses getAllPersonById instead of getAllPerson for the id lookup; the
            // returned records are handled the same way.
            if ("back_join".equals(syncType)) {
                allPerson = HRPIPersonRepository.getAllPersonById(new QFilter("id", "in", personIds));
            } else {
                allPerson = HRPIPersonRepository.getAllPerson(new QFilter("id", "in", personIds));
            }
            if (HRArrayUtils.isNotEmpty(allPerson)) {
                personsByNumberList.addAll(Arrays.asList(allPerson));
                //对number 进行补充
                Map<Long, DynamicObject> numberMap = Arrays.stream(allPerson).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (dy1, dy2) -> dy1));
                for (Map<String, Object> tempMap : tempUserList) {
                    if (!tempMap.containsKey("personid")) {
                        continue;
                    }
                    Object persObj = tempMap.get("personid");
                    if (persObj instanceof Long) {
                        long personId = (long) tempMap.get("personid");
                        DynamicObject dynamicObject = numberMap.get(personId);
                        if (dynamicObject == null) {
                            continue;
                        }
                        // Overwrites the caller's row in place; buildPersonAndUserRel and
                        // buildEmptyError later read these number and name values.
                        tempMap.put("number", dynamicObject.getString("number"));
                        //添加，用于直接同步数据
                        tempMap.put("name", dynamicObject.getString("name"));
                    }
                }
            }
        }
        //根据number和name查询人员
        List<String> numbers = numberList.stream().map(tempMap -> (String) tempMap.get("number")).collect(Collectors.toList());
        List<String> nameList = new ArrayList<>();
        // For "update" the name list stays empty, so persons are matched by number only.
        if (!"update".equals(syncType)) {
            nameList = numberList.stream().map(tempMap -> (String) tempMap.get("name")).collect(Collectors.toList());
        }
        DynamicObject[] personsByNumbers = HRPIPersonRepository.getPersonsByNumber("id,name,number,personindexid", numbers, nameList);
        if (HRArrayUtils.isNotEmpty(personsByNumbers)) {
            personsByNumberList.addAll(Arrays.asList(personsByNumbers));
        }
        return personsByNumberList;
    }

    //判断number 和 name 是否为空数据
    private void addNotEmptyData(List<Map<String, Object>> numberList, Map<String, Object> tempMap) {
        // Both values are cast to String, so a row whose number or name is not a String fails with
        // ClassCastException here.
        if (HRStringUtils.isNotEmpty((String) tempMap.get("number")) && HRStringUtils.isNotEmpty((String) tempMap.get("name"))) {
            numberList.add(tempMap);
        }
    }

    /**
     * Loads everything the user record needs in batches keyed by person id (non-time-series
     * properties, documents, contacts, addresses), then assignments by employee ids when given and
     * otherwise by person, their employee and position caches, charge flags and superiors. It then
     * builds one UserParam per person and returns the model ids that savePersonUserRelInfo needs.
     */
    private Map<Long, Map<String, Long>> buildUserInfo(List<UserParam> userParams, Map<String, String> errorMap, List<DynamicObject> personsByNumberList, String syncType, Map<String, Long> personNumberUserMap, Map<Long, Long> personUserIdMap, List<Long> employeeId) {
        long startTime = System.currentTimeMillis();
        // Persons are deduplicated by id with the first record kept, but the loop below walks
        // personsByNumberList, so a duplicated person is processed again.
        Map<Long, DynamicObject> personMap = personsByNumberList.stream().collect(Collectors.toMap(appDy -> appDy.getLong("id"), appDy -> appDy, (key1, key2) -> key1));


        //准备参数列表
        ArrayList<Long> personIdList = new ArrayList<>(personMap.keySet());

        //人员非时序属性附加
        Map<Long, DynamicObject> timePersonMap = transferPersonDyToMap(personIdList, "hrpi_pernontsprop", null);

        //人员证件附加
        Map<Long, DynamicObjectCollection> perceMap = transferPersonDyToListMap(personIdList, "hrpi_percre");

        //人员联系方式附加
        Map<Long, DynamicObject> contactAttMap = transferPersonDyToMap(personIdList, "hrpi_percontact", null);
        Map<Long, DynamicObjectCollection> addressMap = transferPersonDyToListMap(personIdList, "hrpi_peraddress");

        //任职经历，传入雇佣关系id时按雇佣关系查询，否则按人员查询
        DynamicObject[] empposeDys = null;
        // Only the employee-driven path passes employee ids; handleJoinPerson passes null, so
        // assignments are then read for all of the person's employments.
        if (!CollectionUtils.isEmpty(employeeId)) {
            empposeDys = HRPIDepempRepository.getEmpposOrgrelByEmployeeIds(employeeId);
        } else if (!CollectionUtils.isEmpty(personIdList)) {
            empposeDys = HRPIDepempRepository.getEmpposOrgrelByPersonIds(personIdList);
        }
        LOGGER.warn(MessageFormat.format("syncPersonToSysUerQueryBaseTime->{0}", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime)));


        Map<Long, DynamicObject> employeeMap = buildEmpPosePersonCache(empposeDys, "employee");

        //岗位
        Map<Long, DynamicObject> postMap = buildEmpPosePersonCache(empposeDys, "hbpm_positionhr");

        //标准岗位
        Map<Long, DynamicObject> stdPostMap = buildEmpPosePersonCache(empposeDys, "hbpm_stposition");

        // Stays empty when the flag is off; setPositionValueOld, used in that case, does not read
        // it.
        List<Long> bosPositionIdList = Lists.newArrayListWithExpectedSize(0);
        // bosPositionIdList is only filled when the flag reads true at this point. If loading
        // fails, the sync stops with an error instead of rejecting every position-type assignment.
        if (getPosSynPlatParam()) {
            try {
                HRBaseServiceHelper bosPositionHelper = new HRBaseServiceHelper("bos_position");
                DynamicObject[] allBosPositionDynArr = bosPositionHelper.loadDynamicObjectArray(new QFilter[]{QFilterUtil.alwaysEqualsFilter()});
                bosPositionIdList = Arrays.stream(allBosPositionDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            } catch (Exception ex) {
                LOGGER.error("buildUserInfo query bosposition error!", ex);
                throw new KDBizException("query bos position error." + subStringErrorInfo(ex));
            }
        }
        LOGGER.warn(MessageFormat.format("syncPersonToSysUerQueryIdTime->{0}", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime)));
        /* 批量判断所有人员所有组织在职雇佣关系中是否为任职部门负责人 */
        HRPIChargePersonRepository chargePersonRepository = HRPIChargePersonRepository.getInstance();
        // Keyed by department employment id; stays empty when there are no assignments, so
        // isincharge is then null for every entry.
        Map<Long, Boolean> depEmpAreChargeMap = new HashMap<>(personsByNumberList.size());
        if (HRArrayUtils.isNotEmpty(empposeDys)) {
            Set<Long> depIds = Arrays.stream(empposeDys).map(dy -> dy.getLong("depemp.id")).collect(Collectors.toSet());
            depEmpAreChargeMap = chargePersonRepository.isDepEmpAreCharge(depIds);
        }

        LOGGER.warn(MessageFormat.format("syncPersonToSysUerQueryMainTime->{0}", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime)));
        Map<Long, Map<String, Long>> personModelIds = new HashMap<>(16);
        // Groups assignments by person and records model ids (person, index id, employee, mid,
        // company employment) for persons with a primary assignment.
        Map<Long, DynamicObjectCollection> empPosMap = assessMultParams(empposeDys, personModelIds, employeeMap, personMap);
        //直接上级
        Map<Long, Long> superUserMap = buildSuperior(empposeDys, syncType);
        LOGGER.info("SyncPersonToUserServiceImpl.buildUserInfo.superUserMap={}", superUserMap);
        //构造联系方式，邮箱，地址，手机号等
        Map<String, DynamicObject> contactTypeMap = genContactDy();
        // Persons without any assignment are collected here; handleEmpDep later fills their model
        // ids from department employment so they can still get a relation.
        List<Long> personSet = new ArrayList<>(10);
        for (DynamicObject personDy : personsByNumberList) {
            StringBuilder errorStr = new StringBuilder();
            String number = personDy.getString("number");
            long dbPid = personDy.getLong("id");
            UserParam userParam = new UserParam();
            // The related user wins over a same-number user; an id of 0 counts as absent in both
            // lookups.
            Long userId = personUserIdMap.get(dbPid);
            //表中不存在，则判断是否存在同编号用户
            if (userId == null || userId == 0) {
                userId = personNumberUserMap.get(number);
            }
            //存在，则重新设置保存参数
            if (userId != null && userId != 0) {
                userParam.setId(userId);
            } else if ("update".equals(syncType)) {
                errorStr.append(ResManager.loadKDString("系统用户不存在或系统用户使用状态为“禁用”，请新增或修改使用状态后更新。", "SyncPersonToUserServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
                errorMap.put(number, errorStr.toString());
            }
            //基础信息
            Map<String, Object> dataMap = buildBaseInfo(personMap, timePersonMap, contactAttMap, perceMap, personDy, errorStr);
            //雇佣关系系统用户信息
            long personId = personDy.getLong("id");
            DynamicObjectCollection empPoseRelDys = empPosMap.get(personId);
            if (CollectionUtils.isEmpty(empPoseRelDys)) {
                personSet.add(personId);
            }
            //雇佣关系
            buildEmpposeRel(empPoseRelDys, dataMap, errorStr, superUserMap, postMap, stdPostMap, depEmpAreChargeMap, bosPositionIdList);
            //联系方式
            buildContact(addressMap, dataMap, contactAttMap, personDy, contactTypeMap);
            // Only persons without any error text are sent; otherwise the whole accumulated text
            // replaces any earlier errorMap entry for that number.
            if (HRStringUtils.isEmpty(errorStr.toString())) {
                userParam.setDataMap(dataMap);
                userParams.add(userParam);
            } else {
                errorMap.put(number, errorStr.toString());
            }
            // Runs for each person, whether or not it passed validation, with the UserParam and
            // the person record.
            updateSyncUserParam(new SyncParamModel(userParam, personDy));
        }
        //处理没有任职经历的人员
        handleEmpDep(personModelIds, personSet, personMap);
        return personModelIds;
    }

    /**
     * 通过扩展插件调整同步用户参数
     * @param param
     */
    private void updateSyncUserParam(SyncParamModel param) {
        // Hands the model to the plugin proxy for the SCENCE key; the lambda returns null because
        // only the plugin's side effect on the model matters.
        HRPluginProxy<ISyncUserService> pluginProxy = new HRPluginProxy(null, ISyncUserService.class, SCENCE, null);
        pluginProxy.callReplace((syncService) -> {
            syncService.updateSyncUserParam(param);
            return null;
        });
    }


    /**
     * Reads the configuration record numbered isPositionSyncPlatform and returns true only when
     * its value is exactly "1"; a missing record or any exception yields false. Each call queries
     * again.
     */
    private boolean getPosSynPlatParam() {
        try {
            HRBaseServiceHelper odcConfigParamHelper = new HRBaseServiceHelper("haos_odcconfigparam");
            QFilter synPlatFormFilter = new QFilter("number", "=", "isPositionSyncPlatform");
            DynamicObject odcConfigParamDyn = odcConfigParamHelper.loadDynamicObject(new QFilter[]{synPlatFormFilter});
            if (Objects.isNull(odcConfigParamDyn)) {
                return false;
            }
            String paramValue = odcConfigParamDyn.getString("value");
            return HRStringUtils.equals("1", paramValue);
        } catch (Exception ex) {
            LOGGER.error("getPosSynPlatParam error!", ex);
            return false;
        }
    }

    /**
     * For persons without assignments, loads department employment and builds model ids from
     * primary records only; a later primary record for the same person replaces an earlier one.
     */
    private void handleEmpDep(Map<Long, Map<String, Long>> personModelIds, List<Long> personSet, Map<Long, DynamicObject> personIdMaps) {
        if (personSet.size() == 0) {
            return;
        }
        //获取人员的部门雇佣关系
        DynamicObject[] depDys = HRPIDepempRepository.getDepEmpByPersonIds(personSet);
        if (depDys == null || depDys.length == 0) {
            return;
        }
        Map<Long, DynamicObject> employeeMap = buildEmpPosePersonCache(depDys, "employee");
        for (DynamicObject dynamicObject : depDys) {
            long personId = dynamicObject.getLong("person.id");
            boolean primary = dynamicObject.getBoolean("isprimary");
            if (primary) {
                buildPersonModelIds(personModelIds, employeeMap, personIdMaps, dynamicObject, personId);
            }
        }
    }

    /**
     * @param empposeDys
     * @return
     */
    private Map<Long, Long> buildSuperior(DynamicObject[] empposeDys, String syncType) {
        // Maps department employment id to the user id of a direct superior. It gets superior
        // persons per employment, turns those persons into users, and takes the first superior in
        // list order that has a non-zero user. Example: employment 100 with superiors [8,9], where
        // 8 has no user and 9 has user 55, gives 100 -> 55.
        long startTime = System.currentTimeMillis();
        if (empposeDys == null || empposeDys.length == 0) {
            return new HashMap<>(16);
        }
        List<Long> empId = Arrays.stream(empposeDys).map(dy -> dy.getLong("depemp.id")).collect(Collectors.toList());
        Map<Long, Long> personMap = new HashMap<>(empId.size());
        IPersonRoleService personRoleService = PersonRoleServiceImpl.getInstance();
        LOGGER.info("SyncPersonToUserServiceImpl#buildSuperior.empId:{}", empId);
        Map<Long, List<Map<String, Object>>> directSuperiorMap = personRoleService.getDirectSuperiorByDepempId(empId);
        LOGGER.info("SyncPersonToUserServiceImpl#buildSuperior.directSuperiorMap:{}", directSuperiorMap);
        LOGGER.warn(MessageFormat.format("syncPersonToSysUerQuerySuperiorTime->{0}", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime)));
        Map<Long, List<Long>> supPersonIdMap = new HashMap<>(empId.size());
        List<Long> personIds = new ArrayList<>(empId.size());
        //empId--> personId
        for (Map.Entry<Long, List<Map<String, Object>>> directSuperior : directSuperiorMap.entrySet()) {
            List<Map<String, Object>> superiors = directSuperior.getValue();
            if (superiors == null || superiors.size() <= 0) {
                continue;
            }
            Long emp = directSuperior.getKey();
            // The superior's person id is read from the "person.id" key and cast to Long.
            List<Long> superIds = superiors.stream().map(tempMap -> (Long) tempMap.get("person.id")).collect(Collectors.toList());
            supPersonIdMap.put(emp, superIds);
            personIds.addAll(superIds);
        }
        LOGGER.info("SyncPersonToUserServiceImpl#buildSuperior.supPersonIdMap:{}, personIds:{}", supPersonIdMap, personIds);
        if (supPersonIdMap.size() == 0) {
            return new HashMap<>(16);
        }
        //personId --> userid
        Map<String, List<Long>> personIdMap = new HashMap<>();
        personIdMap.put("person", personIds);
        IPersonService personService = PersonServiceImpl.getInstance();
        Map<String, Object> personUserInfo = personService.getUserIdByPersonInfo(personIdMap);
        if (personUserInfo != null && personUserInfo.size() > 0) {
            // The person service answer carries a "data" map keyed by person id whose entries hold
            // the user under "user"; entries without data are skipped.
            Map<Long, Map<String, Object>> dataMap = (Map<Long, Map<String, Object>>) personUserInfo.get("data");
            if (dataMap != null && dataMap.size() > 0) {
                for (Map.Entry<Long, Map<String, Object>> data : dataMap.entrySet()) {
                    Map<String, Object> value = data.getValue();
                    if (value == null || value.size() <= 0) {
                        continue;
                    }
                    personMap.put(data.getKey(), (Long) value.get("user"));
                }
            }
        }
        LOGGER.info("SyncPersonToUserServiceImpl#buildSuperior.personMap:{}", personMap);
        //empid ---> userid
        HashMap<Long, Long> retMap = new HashMap<>(supPersonIdMap.size());
        for (Map.Entry<Long, List<Long>> supMap : supPersonIdMap.entrySet()) {
            List<Long> superIds = supMap.getValue();
            for (Long superId : superIds) {
                Long userId = personMap.get(superId);
                if (userId == null || userId == 0) {
                    continue;
                }
                // Breaking after the first match keeps the earliest listed superior that has a
                // user.
                retMap.put(supMap.getKey(), userId);
                break;
            }
        }
        LOGGER.info("SyncPersonToUserServiceImpl#buildSuperior.retMap:{}", retMap);
        //非重试则记录直接上级映射失败的人员, 生成重试日志
        if (!"2".equals(syncType)) {
            recordErrorLogRetrySync(empposeDys, empId, supPersonIdMap, retMap);
        }
        return retMap;
    }

    /**
     * 记录直接上级映射失败的人, 并生成重试同步日志
     *
     * @param empposeDys
     * @param empId
     * @param supPersonIdMap
     * @param retMap
     */
    private void recordErrorLogRetrySync(DynamicObject[] empposeDys, List<Long> empId, Map<Long, List<Long>> supPersonIdMap, HashMap<Long, Long> retMap) {
        //直接上级全部映射成功, 直接返回
        if (supPersonIdMap.size() == retMap.size()) {
            return;
        }
        List<Map<String, Object>> userList = new ArrayList<>(10);
        //empId --> personId
        Map<Long, Long> depEmpAndPersonIdMap = Arrays.stream(empposeDys).collect(Collectors.toMap(dy -> dy.getLong("depemp.id"), dy -> dy.getLong("person.id"), (k1, k2) -> k1));
        Set<Long> syncPersonSet = new HashSet<>(16);
        for (Long depEmpId : empId) {
            List<Long> superPersonIds = supPersonIdMap.get(depEmpId);
            if (CollectionUtils.isEmpty(superPersonIds)) {
                continue;
            }
            Long superUserId = retMap.get(depEmpId);
            if (superUserId == null || superUserId == 0) {
                Long syncPersonId = depEmpAndPersonIdMap.get(depEmpId);
                //添加下级和直接上级的重试同步, 防止重复日志
                addSyncPerson(userList, syncPersonSet, syncPersonId);
                // Only the first listed superior is queued, together with the subordinate, so that
                // both are synced again later.
                addSyncPerson(userList, syncPersonSet, superPersonIds.get(0));
            }
        }
        if (!CollectionUtils.isEmpty(userList)) {
            // recordLog with a null validateError takes the validation branch, so these rows get
            // status "0" and the fixed "validate date not pass" text.
            recordLog(userList, new HashMap<>(), null, null, "0", "0");
        }
    }

    /**
     * 添加待重试同步的人员
     *
     * @param userList
     * @param syncPersonSet
     * @param syncPersonId
     */
    private void addSyncPerson(List<Map<String, Object>> userList, Set<Long> syncPersonSet, Long syncPersonId) {
        // Set.add returns false for a person already queued, so each person gets at most one log
        // row per call.
        if (syncPersonSet.add(syncPersonId)) {
            Map<String, Object> tmpMap = new HashMap<>(16);
            tmpMap.put("personid", syncPersonId);
            tmpMap.put("synctype", "join");
            userList.add(tmpMap);
        }
    }


    /**
     * Builds an id-keyed cache for the named target by collecting the assignment references to it
     * and loading them in one query; unknown names and empty input give an empty map.
     */
    private Map<Long, DynamicObject> buildEmpPosePersonCache(DynamicObject[] empposeDys, String entityName) {
        if (HRArrayUtils.isEmpty(empposeDys)) {
            return new HashMap<>(16);
        } else if ("person".equals(entityName)) {
            Set<Long> personIds = Arrays.stream(empposeDys).map(dy -> dy.getLong("person.id")).collect(Collectors.toSet());
            DynamicObject[] personDys = HRPIPersonRepository.listPersons(new ArrayList<>(personIds));
            return buildDataMap(personDys);
        } else if ("employee".equals(entityName)) {
            Set<Long> employeeIds = Arrays.stream(empposeDys).map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet());
            DynamicObject[] employeeDys = HRPIEmployeeRepository.listEmployeeIds(employeeIds);
            return buildDataMap(employeeDys);
        } else if ("hbpm_positionhr".equals(entityName)) {
            Set<Long> postIds = Arrays.stream(empposeDys).map(dy -> dy.getLong("position.id")).collect(Collectors.toSet());
            // Non-zero darkposition ids are loaded too, so the cache also covers those positions.
            Set<Long> stfPostIds = Arrays.stream(empposeDys).filter(dy -> dy.getLong("darkposition.id") != 0L).map(dy -> dy.getLong("darkposition.id")).collect(Collectors.toSet());
            if (stfPostIds.size() > 0) {
                postIds.addAll(stfPostIds);
            }
            return setBaseDataMap("id,name,job.name", postIds, "hbpm_positionhr");
        } else if ("hbpm_stposition".equals(entityName)) {
            Set<Long> stdPostIds = Arrays.stream(empposeDys).map(dy -> dy.getLong("stdposition.id")).collect(Collectors.toSet());
            return setBaseDataMap("id,name", stdPostIds, "hbpm_stposition");
        }
        return new HashMap<>(16);
    }

    /**
     * Keys by id with the first record kept; null or empty input gives an empty map.
     */
    private Map<Long, DynamicObject> buildDataMap(DynamicObject[] employeeDys) {
        if (employeeDys != null && employeeDys.length > 0) {
            return Arrays.stream(employeeDys).collect(Collectors.toMap(appDy -> appDy.getLong("id"), appDy -> appDy, (v1, v2) -> v1));
        }
        return new HashMap<>(16);
    }

    /**
     * Loads only the requested properties of the given ids from entityName, without building full
     * entity objects.
     */
    private Map<Long, DynamicObject> setBaseDataMap(String props, Set<Long> postIds, String entityName) {
        //岗位
        HRBaseServiceHelper postHelper = new HRBaseServiceHelper(entityName);
        QFilter qFilter = new QFilter("id", "in", postIds);
        DynamicObject[] postDys = postHelper.queryOriginalArray(props, new QFilter[]{qFilter});
        return buildDataMap(postDys);
    }

    /**
     * For each person whose user was saved: skips persons without model ids, updates the person's
     * existing relation with the new user and model ids as type "0", or fills a new empty relation
     * as type "1". All records are saved in one call and any failure becomes KDBizException.
     */
    private void savePersonUserRelInfo(Map<Long, Map<String, Long>> personModelIds, Map<Long, Long> successPersonAndBosIdRel, DynamicObject[] personUserRel) {
        try {
            // Existing relations keyed by person id, the first kept per person.
            Map<Long, DynamicObject> personUserRelMap = Arrays.stream(personUserRel).collect(Collectors.toMap(appDy -> appDy.getLong("person"), appDy -> appDy, (k1, k2) -> k1));
            //person和user关系save
            HRBaseServiceHelper personUserRelHelper = HRPIBosUserRepository.getPersonUserRelHelper();
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            for (Map.Entry<Long, Long> tempIdMap : successPersonAndBosIdRel.entrySet()) {
                long personId = tempIdMap.getKey();
                Long userId = tempIdMap.getValue();
                Map<String, Long> idMapValue = personModelIds.get(personId);
                // Persons with neither a primary assignment nor a primary department employment
                // have no model ids and get no relation, even though their user was saved.
                if (idMapValue == null) {
                    continue;
                }
                DynamicObject tmpDy = personUserRelHelper.generateEmptyDynamicObject();
                DynamicObject userDy = personUserRelMap.get(personId);
                if (userDy != null) {
                    userDy.set("id", userDy.getLong("id"));
                    userDy.set("user", userId);
                    setDyInfo(dynamicObjects, userDy, idMapValue, "0");
                } else {
                    tmpDy.set("user", userId);
                    setDyInfo(dynamicObjects, tmpDy, idMapValue, "1");
                }
            }
            HRPIBosUserRepository.saveUser(dynamicObjects);
        } catch (Exception ex) {
            LOGGER.error("handleRelationError", ex);
            throw new KDBizException("handle relation error." + subStringErrorInfo(ex));
        }
    }

    private Map<Long, Long> saveUserInfo(List<UserParam> userParams, Map<String, String> errorMap, List<DynamicObject> personsByNumberList) {
        // Number to person id, first kept; results are matched back to persons through the number
        // in each parameter's data map.
        Map<String, Long> numberPersonIdMap = personsByNumberList.stream().collect(Collectors.toMap(appDy -> appDy.getString("number"), appDy -> appDy.getLong("id"), (key1, key2) -> key1));

        //key:personId value:userId
        Map<Long, Long> userIdAndNumber = new HashMap<>(16);

        // addOrUpdate runs outside the current transaction; its results are read from each
        // parameter afterwards. Any exception becomes KDBizException with the truncated stack
        // trace.
        try (TXHandle txHandle = TX.notSupported()) {
            if (userParams.size() > 0) {
                IUserService userService = ServiceFactory.getService(IUserService.class);
                long startTime = System.currentTimeMillis();
                userService.addOrUpdate(userParams);
                LOGGER.warn(MessageFormat.format("syncPersonToSysUerSaveTime:{0}", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime)));
            }
            for (UserParam result : userParams) {
                Map<String, Object> dataMap = result.getDataMap();
                if (result.isSuccess()) {
                    if (dataMap != null) {
                        String number = (String) dataMap.get("number");
                        // Example: a successful parameter numbered E01 that returns user id 300
                        // for person 12 gives 12 -> 300. A number that is not in the map gives a
                        // null person key.
                        Long personId = numberPersonIdMap.get(number);
                        //key:personId ; value:userId
                        userIdAndNumber.put(personId, result.getId());
                    }
                } else {
                    // Type "1" keys the error by the number inside the parameter's data map.
                    buildErrorInfo(errorMap, result, dataMap, "1", null);
                }
            }
            return userIdAndNumber;
        } catch (Exception ex) {
            LOGGER.error("handleSaveInfoSyncError", ex);
            throw new KDBizException("invoke save error." + subStringErrorInfo(ex));
        }

    }

    /**
     * Writes one sync log row per input row: number, name, synctype, a JSON copy of those plus
     * personid, status and an error text, and creator and create time. taskType "1" also sets
     * trytime to 3. Nothing is written for a null or empty list.
     */
    @Override
    public void recordLog(List<Map<String, Object>> userList, Map<String, Object> errorMap, Exception ex, String validateError, String status, String taskType) {
        HRBaseServiceHelper syncLogHelper = HRPIBosUserRepository.getSyncLogHelper();
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }
        for (Map<String, Object> tempMap : userList) {
            String number = (String) tempMap.get("number");
            String name = (String) tempMap.get("name");
            Map<String, Object> temMap = new HashMap<>(16);
            String syncType = (String) tempMap.get("synctype");
            temMap.put("number", number);
            temMap.put("name", name);
            //记录人员id
            temMap.put("personid", tempMap.get("personid"));
            temMap.put("synctype", syncType);
            DynamicObject dynamicObject = syncLogHelper.generateEmptyDynamicObject();
            dynamicObject.set("number", number);
            dynamicObject.set("synctype", syncType);
            dynamicObject.set("name", name);
            dynamicObject.set("param", SerializationUtils.toJsonString(temMap));
            dynamicObject.set("status", status);
          // errorMap comes in two shapes: with validateError "0" and entries it is a result map
          // whose "data" holds per-number messages; otherwise it is a number-keyed error map. The
          // second branch forces status "0", overriding the argument.
          if ("0".equals(validateError) && errorMap.size() > 0)
          {
            buildErrorMessage(errorMap, number, dynamicObject);
          }
          else
          {
            buildValidateError(errorMap, number, dynamicObject);
          }

            if ("1".equals(taskType)) {
                dynamicObject.set("trytime", 3);
            }
            // Runs after the rtparam branches and only for a non-null exception, adding error
            // texts without changing status.
            buildError(ex, dynamicObject);
            // A current user id of 0 falls back to 1 as creator.
            long accountId = RequestContext.get().getCurrUserId();
            long admin = 1L;
            if (accountId != 0) {
                admin = accountId;
            }
            dynamicObject.set("creator", admin);
            dynamicObject.set("createtime", new Date());
            dynamicObjects.add(dynamicObject);
        }
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            HRPIBosUserRepository.saveSyncLog(dynamicObjects);
        }
    }

    /**
     * Looks up the row's own message by number and uses the fixed text when the row has none or
     * the map is empty; status is set to "0" either way.
     */
    private void buildValidateError(Map<String, Object> errorMap, String number, DynamicObject dynamicObject) {
        if (errorMap != null && errorMap.size() > 0) {
            Object errObj = errorMap.get(number);
            if (errObj != null) {
                dynamicObject.set("rtparam", errObj);
            } else {
                dynamicObject.set("rtparam", "validate date not pass");
            }
        } else {
            dynamicObject.set("rtparam", "validate date not pass");
        }
        dynamicObject.set("status", "0");
    }

    /**
     * errorlog keeps at most 200 characters of the message; errorlog_tag gets the full message for
     * KDBizException and otherwise the stack trace cut to 1800 characters. A null message stays
     * null.
     */
    private void buildError(Exception ex, DynamicObject dynamicObject) {
        if (ex != null) {
            String message = ex.getMessage();
            int length = 200;
            //非业务异常记录异常堆栈
            if (ex instanceof KDBizException) {
                dynamicObject.set("errorlog", doSubString(length, message));
                dynamicObject.set("errorlog_tag", ex.getMessage());
            } else {
                dynamicObject.set("errorlog", doSubString(length, message));
                dynamicObject.set("errorlog_tag", subStringErrorInfo(ex));
            }
        }
    }

    //错误信息处理
    private void buildErrorMessage(Map<String, Object> errorMap, String number, DynamicObject dynamicObject) {
        //取出结果中的错误
        Object dataObj = errorMap.get("data");
        //处理结果是map
        if (dataObj instanceof Map) {
            // The result's "data" map is keyed by number; a String message for this number marks
            // the row as failed, while a number without a String entry marks it successful with an
            // empty rtparam.
            Object strObj = ((Map) dataObj).get(number);
            //处理结果是String
          if (strObj instanceof String)
          {
            String errorString = (String)strObj;
            buildEmptyMapOrErrorInfo(dynamicObject, errorString);
          }
          else
          {
            dynamicObject.set("status", "1");
            dynamicObject.set("rtparam", "");
          }
        } else {
            // When "data" is not a Map, for example when a success result carries null, it is
            // stored as is and the status set by the caller stays.
            dynamicObject.set("rtparam", dataObj);
        }
    }

    /**
     * Keeps at most the first 2000 characters, e.g. a 2500-character message is cut to 2000, and
     * marks the row failed.
     */
    private void buildEmptyMapOrErrorInfo(DynamicObject dynamicObject, String errorString) {
        if (HRStringUtils.isNotEmpty(errorString) && errorString.length() > 2000) {
            dynamicObject.set("rtparam", errorString.substring(0, 2000));
        } else {
            dynamicObject.set("rtparam", errorString);
        }
        dynamicObject.set("status", "0");
    }

    /**
     * Takes the full stack trace text through commons-lang3 and cuts it to 1800 characters so it
     * fits the exception message and log fields.
     */
    private String subStringErrorInfo(Exception exception) {
        //截取异常堆栈
        int length = 1800;
        String stackTrace = ExceptionUtils.getStackTrace(exception);
        return doSubString(length, stackTrace);
    }

    /**
     * Returns the text unchanged when it is null or no longer than length; a text of exactly
     * length characters is kept whole.
     */
    private String doSubString(int length, String stackTrace) {
        if (stackTrace != null && stackTrace.length() > length) {
            return stackTrace.substring(0, length);
        }
        return stackTrace;
    }

    /**
     * Type "0" keys errors by the user number from dbUserMap, falling back to the id as text; type
     * "1" keys them by the number in dataMap. A new message is appended to an existing entry
     * without a separator, e.g. "has the same user status." followed by the service text.
     */
    private void buildErrorInfo(Map<String, String> errorMap, UserParam result, Map<String, Object> dataMap, String type, Map<Long, String> dbUserMap) {
        // Nothing is recorded when the parameter has no data map and the service gave no message.
        if (dataMap != null || HRStringUtils.isNotEmpty(result.getMsg())) {
            String number = null;
            if ("0".equals(type)) {
                number = dbUserMap.get(result.getId());
                if (HRStringUtils.isEmpty(number)) {
                    number = String.valueOf(result.getId());
                }
            } else if ("1".equals(type) && dataMap != null) {
                number = (String) dataMap.get("number");
            }
            String error = errorMap.get(number);
            String msg = result.getMsg();
            if (HRStringUtils.isNotEmpty(error)) {
                error = error + msg;
            } else {
                error = msg;
            }
            errorMap.put(number, error);
        }
    }

    /**
     * Copies the five model ids onto the relation and sets enable to "1" only when it is null, so
     * an existing disabled relation stays disabled. Type "0" stamps the modifier and modify time;
     * other types stamp creator, create time and modify time. A current user id of 0 is replaced
     * by 1.
     */
    private void setDyInfo(DynamicObjectCollection dynamicObjects, DynamicObject userDy, Map<String, Long> idMapValue, String type) {
        long currUserId = RequestContext.get().getCurrUserId();
        userDy.set("person", idMapValue.get("person"));
        userDy.set("personindexid", idMapValue.get("personindexid"));
        userDy.set("employee", idMapValue.get("employee"));
        userDy.set("mid", idMapValue.get("mid"));
        userDy.set("cmpemp", idMapValue.get("cmpemp"));
        if (null == userDy.getString("enable")) {
            userDy.set("enable", "1");
        }
        if ("0".equals(type)) {
            userDy.set("modifytime", new Date());
            if (currUserId == 0) {
                userDy.set("modifier", 1);
            } else {
                userDy.set("modifier", currUserId);
            }
        } else {
            userDy.set("modifytime", new Date());
            userDy.set("createtime", new Date());
            if (currUserId == 0) {
                userDy.set("creator", 1);
            } else {
                userDy.set("creator", currUserId);
            }
        }
        dynamicObjects.add(userDy);
    }

    /**
     * Maps each position type id found in the assignments to its postcategory id; empty input
     * returns an empty map without querying.
     */
    public static Map<Long, Long> getDepCateGory(DynamicObject[] empposeDys) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_postype");
        Map<Long, Long> retMap = new HashMap<>(16);
        if (HRArrayUtils.isEmpty(empposeDys)) {
            return retMap;
        }
        Set<Long> pstypeSet = Arrays.stream(empposeDys).map(dy -> dy.getLong("postype.id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(pstypeSet)) {
            return retMap;
        }
        QFilter qFilter = new QFilter("id", "in", pstypeSet);
        DynamicObject[] dys = serviceHelper.query("postcategory", new QFilter[]{qFilter});
        if (HRArrayUtils.isNotEmpty(dys)) {
            //key为 postype，value 为category
            retMap = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("postcategory.id")));
        }
        return retMap;
    }

    /**
     * 按人员归集任职经历，主任职时构造人员模型id
     *
     * @param empposeDys
     * @param personModelIds
     * @param employeeMap
     * @param personIdMap
     * @return
     */
    private Map<Long, DynamicObjectCollection> assessMultParams(DynamicObject[] empposeDys, Map<Long, Map<String, Long>> personModelIds, Map<Long, DynamicObject> employeeMap, Map<Long, DynamicObject> personIdMap) {
        // Groups assignments by person in input order, and for each primary one records the
        // person's model ids; with two primary assignments the later one wins.
        if (empposeDys == null || empposeDys.length == 0) {
            return new HashMap<>(16);
        }
        Map<Long, DynamicObjectCollection> retMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : empposeDys) {
            long personId = dynamicObject.getLong("person.id");
            String primary = dynamicObject.getString("isprimary");
            DynamicObjectCollection oldList = retMap.get(personId);
            if (oldList == null || oldList.size() == 0) {
                oldList = new DynamicObjectCollection();
            }
            //如果是主任职的情况下，构造map
            if ("1".equals(primary)) {
                buildPersonModelIds(personModelIds, employeeMap, personIdMap,
                        dynamicObject, personId);
            }
            oldList.add(dynamicObject);
            retMap.put(personId, oldList);
        }
        return retMap;
    }

    /**
     * Collects person, index id, employee, mid and company employment ids for the relation record;
     * index id and mid fall back to 0 when the person or employee record is missing.
     */
    private void buildPersonModelIds(Map<Long, Map<String, Long>> personModelIds, Map<Long, DynamicObject> employeeMap, Map<Long, DynamicObject> personIdMap, DynamicObject dynamicObject, long personId) {
        Map<String, Long> tempMap = new HashMap<>(16);
        tempMap.put("person", personId);
        DynamicObject perDy = personIdMap.get(personId);
        if (perDy != null) {
            tempMap.put("personindexid", perDy.getLong("personindexid"));
        } else {
            tempMap.put("personindexid", 0L);
        }
        long employeeId = dynamicObject.getLong("employee.id");
        tempMap.put("employee", employeeId);
        //mid
        DynamicObject empDy = employeeMap.get(employeeId);
        if (empDy != null) {
            tempMap.put("mid", empDy.getLong("mid"));
        } else {
            tempMap.put("mid", 0L);
        }
        tempMap.put("cmpemp", dynamicObject.getLong("cmpemp.id"));
        personModelIds.put(personId, tempMap);
    }

    /**
     * 从人员的地址信息中获取地址，从人员的联系信息中获取邮箱手机号
     *
     * @param addressMap
     * @param dataMap
     * @param contactAttMap
     * @param personDy
     * @param contactTypeMap
     */
    private void buildContact(Map<Long, DynamicObjectCollection> addressMap, Map<String, Object> dataMap, Map<Long, DynamicObject> contactAttMap, DynamicObject personDy, Map<String, DynamicObject> contactTypeMap) {
        // Builds contact entries for mobile, mail, office phone and address in that order,
        // numbering seq by the order added; e.g. a person with only a mobile and an address gets
        // seq 0 and 1. The contact type is looked up by fixed id keys.
        long personId = personDy.getLong("id");
        HRBaseServiceHelper bosUserHelper = HRPIBosUserRepository.getBosUserHelper();
        DynamicObjectCollection contactDys = new DynamicObjectCollection();
        DynamicObject contactDy = contactAttMap.get(personId);
        int index = 0;
        if (contactDy != null) {
            String phone = contactDy.getString("phone");
            //手机
            if (HRStringUtils.isNotEmpty(phone)) {
                DynamicObject contactEntryDy = bosUserHelper.generateEmptyEntryDynamicObject("contactentity");
                contactEntryDy.set("contacttype", contactTypeMap.get("3"));
                contactEntryDy.set("contact", phone);
                contactEntryDy.set("seq", index);
                index++;
                contactDys.add(contactEntryDy);
            }
            String mail = contactDy.getString("peremail");
            //邮箱
            if (HRStringUtils.isNotEmpty(mail)) {
                DynamicObject contactEntryDy = bosUserHelper.generateEmptyEntryDynamicObject("contactentity");
                contactEntryDy.set("contacttype", contactTypeMap.get("2"));
                contactEntryDy.set("contact", mail);
                contactEntryDy.set("seq", index);
                index++;

                contactDys.add(contactEntryDy);
            }
            String workPhone = contactDy.getString("workphone");
            //办公电话
            if (HRStringUtils.isNotEmpty(workPhone)) {
                DynamicObject contactEntryDy = bosUserHelper.generateEmptyEntryDynamicObject("contactentity");
                contactEntryDy.set("contacttype", contactTypeMap.get("4"));
                contactEntryDy.set("contact", workPhone);
                contactEntryDy.set("seq", index);
                index++;
                contactDys.add(contactEntryDy);
            }
        }

        DynamicObjectCollection addDys = addressMap.get(personId);
        if (addDys != null && addDys.size() > 0) {
            //使用第一个地址
            DynamicObject addDy = (DynamicObject) addDys.get(0);
            long countryCode = addDy.getLong("countrycode.id");
            dataMap.put("country", countryCode);
            String addressInfo = addDy.getString("addressinfo");
            if (HRStringUtils.isNotEmpty(addressInfo)) {
                DynamicObject contactEntryDy = bosUserHelper.generateEmptyEntryDynamicObject("contactentity");
                contactEntryDy.set("contacttype", contactTypeMap.get("1"));
                contactEntryDy.set("contact", addressInfo);
                contactEntryDy.set("seq", index);
                contactDys.add(contactEntryDy);
            }
        } else {
            // country is always present in the data map, null when the person has no address.
            dataMap.put("country", null);
        }
        // contactentity is only put when at least one entry was built, so a person with no contact
        // data has no such key.
        if (contactDys.size() > 0) {
            dataMap.put("contactentity", contactDys);
        }
    }

    /**
     * 获取联系方式的bos基础资料
     *
     * @return
     */
    private Map<String, DynamicObject> genContactDy() {
        // Loads all contact types with a positive id, keyed by the id as a string; an empty load
        // gives an empty map, so entries then carry a null type.
        HRBaseServiceHelper contactTypeHelper = new HRBaseServiceHelper("bos_user_contacttype");
        QFilter qFilter = new QFilter("id", ">", 0L);
        DynamicObject[] dynamicObjects = contactTypeHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return new HashMap<>(4);
        }
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy));
    }

    /**
     * Builds one entry per assignment with position fields, department, charge flag, superior user
     * and part-time flag. Because errorStr is shared with buildBaseInfo, any earlier error also
     * ends the loop after the first assignment, leaving entryentity unset.
     */
    private void buildEmpposeRel(DynamicObjectCollection empPoseRelDys, Map<String, Object> dataMap, StringBuilder errorStr, Map<Long, Long> superUserMap, Map<Long, DynamicObject> postMap, Map<Long, DynamicObject> stdPostMap, Map<Long, Boolean> depEmpAreChargeMap, List<Long> bosPositionIdList) {
        if (CollectionUtils.isEmpty(empPoseRelDys)) {
            return;
        }
        List<Map<String, Object>> posList = new ArrayList<>();
        for (DynamicObject empPose : empPoseRelDys) {
            Map<String, Object> entryMap = new HashMap<>(16);
            long adminOrg = empPose.getLong("adminorg.id");
            long positionLong = empPose.getLong("position.id");
            // The flag is read again for each assignment, so each assignment uses the value
            // current at that moment.
            if (getPosSynPlatParam()) {
                setPositionValueNew(errorStr, bosPositionIdList, postMap, empPose, entryMap, adminOrg, positionLong);
            } else {
                setPositionValueOld(errorStr, postMap, stdPostMap, empPose, entryMap, adminOrg, positionLong);
            }
            if (HRStringUtils.isNotEmpty(errorStr.toString())) {
                break;
            }
            if (depEmpAreChargeMap != null) {
                // Assignments whose department employment is missing from the charge map get a
                // null isincharge.
                entryMap.put("isincharge", depEmpAreChargeMap.get(empPose.getLong("depemp.id")));
            }
            entryMap.put("dpt", adminOrg);
            // Null when no superior user was found for this department employment.
            entryMap.put("superior", superUserMap.get(empPose.getLong("depemp.id")));
            String primary = empPose.getString("isprimary");
            if ("1".equals(primary)) {
                entryMap.put("ispartjob", "0");
            } else {
                entryMap.put("ispartjob", "1");
            }
            posList.add(entryMap);
        }
        if (posList.size() > 0) {
            dataMap.put("entryentity", posList);
        }
    }

    /**
     * Requires both department and position. For an assignment type of "1" the position must be in
     * the platform list and in postMap; the entry then gets the post id and the job name, or the
     * position name when the job name is empty. Other types take the position name from the
     * assignment without checks.
     */
    private void setPositionValueNew(StringBuilder errorStr, List<Long> bosPositionIdList, Map<Long, DynamicObject> postMap, DynamicObject empPose, Map<String, Object> entryMap, long adminOrg, long positionLong) {
        if (adminOrg == 0) {
            errorStr.append("department is empty.");
        }
        if (positionLong == 0) {
            errorStr.append("position is empty.");
        }
        if (!HRStringUtils.isEmpty(errorStr.toString())) {
            return;
        }
        String aPositionType = empPose.getString("apositiontype");
        //任职类型为岗位时，岗位需要存在于平台，否则报错
        if (HRStringUtils.equals(aPositionType, "1")) {
            LOGGER.info("setPositionValueNew aPositionType:position");
            if (bosPositionIdList.contains(positionLong)) {
                LOGGER.info("setPositionValueNew bosPositionIdList contains positionLong");
                entryMap.put("post", positionLong);
                DynamicObject positionDyn = postMap.get(positionLong);
                if (Objects.isNull(positionDyn)) {
                    errorStr.append("position is not exist.");
                    return;
                } else {
                    String jobName = positionDyn.getString("job.name");
                    if (!HRStringUtils.isEmpty(jobName)) {
                        entryMap.put("position", jobName);
                    } else {
                        String positionName = positionDyn.getString("name");
                        entryMap.put("position", positionName);
                    }
                }
            } else {
                errorStr.append("position is not in platform.");
            }
        } else {
            LOGGER.info("setPositionValueNew aPositionType: not position");
            entryMap.put("position", empPose.getString("position.name"));
        }
    }

    /**
     * Falls back to the standard position when the assignment has no position, taking its name
     * from stdPostMap; e.g. position 0 with stdposition 44 gives the name of 44. An error is added
     * only when the department or both position ids are 0, and only the name reaches the entry.
     */
    private void setPositionValueOld(StringBuilder errorStr, Map<Long, DynamicObject> postMap, Map<Long, DynamicObject> stdPostMap, DynamicObject empPose, Map<String, Object> entryMap, long adminOrg, long positionLong) {
        boolean std = false;
        if (positionLong == 0) {
            positionLong = empPose.getLong("stdposition.id");
            std = true;
        }
        if (adminOrg == 0) {
            errorStr.append("department is empty.");
        }
        if (positionLong == 0) {
            errorStr.append("position is empty.");
        } else {
            String postName = null;
            long postId = positionLong;
            if (std) {
                //标准岗位
                DynamicObject dynamicObject = stdPostMap.get(positionLong);
                if (dynamicObject != null) {
                    postName = dynamicObject.getString("name");
                }
                postId = empPose.getLong("darkposition.id");
            } else {
                DynamicObject dynamicObject = postMap.get(positionLong);
                if (dynamicObject != null) {
                    postName = dynamicObject.getString("name");
                }
            }
            entryMap.put("position", postName);
        }
    }

    /**
     * Validates name and number, then fills name, number, usertype, the first document number,
     * birthday, picture, gender, phone, email and source "HR". Fields whose source record is
     * missing are put as null rather than left out.
     */
    private Map<String, Object> buildBaseInfo(Map<Long, DynamicObject> personMap, Map<Long, DynamicObject> timePersonMap, Map<Long, DynamicObject> contactAttMap, Map<Long, DynamicObjectCollection> perceMap, DynamicObject personDy, StringBuilder errorStr) {
        //准备数据
        Map<String, Object> dataMap = new HashMap<>(16);
        long personId = personDy.getLong("id");
        //基础属性：人员
        DynamicObject personMapDy = personMap.get(personId);
        // A person missing from personMap skips the name and number checks and gets no name,
        // number or usertype.
        if (personMapDy != null) {
            String name = personMapDy.getString("name");
            if (HRStringUtils.isEmpty(name)) {
                errorStr.append("name is empty.");
            }
            String number = personMapDy.getString("number");
            if (HRStringUtils.isEmpty(number)) {
                errorStr.append("number is empty.");
            }
            if (HRStringUtils.isNotEmpty(errorStr.toString())) {
                return dataMap;
            }
            dataMap.put("name", name);
            dataMap.put("number", number);
            dataMap.put("usertype", 1);
        }

        //证件信息
        DynamicObjectCollection perceMapDys = perceMap.get(personId);
        if (perceMapDys != null && perceMapDys.size() > 0) {
            DynamicObject perceDy = (DynamicObject) perceMapDys.get(0);
            if (perceDy != null) {
                dataMap.put("idcard", perceDy.getString("number"));
            }
        } else {
            dataMap.put("idcard", null);
        }

        //人员基本信息
        DynamicObject timePersonDy = timePersonMap.get(personId);
        if (timePersonDy != null) {
            dataMap.put("birthday", timePersonDy.get("birthday"));
            dataMap.put("picturefield", timePersonDy.getString("headsculpture"));
            long genderId = timePersonDy.getLong("gender.id");
            // Gender ids other than the two listed map to "0".
            String genderStr = "0";
            if (genderId == 1010L) {
                //男
                genderStr = "1";
            } else if (genderId == 1020L) {
                //女
                genderStr = "2";
            }
            dataMap.put("gender", genderStr);
        } else {
            dataMap.put("picturefield", null);
            dataMap.put("gender", null);
            dataMap.put("birthday", null);
        }


        //联系方式
        DynamicObject contactMap = contactAttMap.get(personId);
        if (contactMap != null) {
            String phone = contactMap.getString("phone");
            //手机
            dataMap.put("phone", phone);
            //邮箱
            dataMap.put("email", contactMap.getString("peremail"));
        } else {
            dataMap.put("phone", null);
            dataMap.put("email", null);
        }
        dataMap.put("source", "HR");
        return dataMap;
    }

    /**
     * 人员非时序属性、联系方式、角色关系数据处理
     *
     * @param personIdList
     * @param entityName
     * @return
     */
    private Map<Long, DynamicObject> transferPersonDyToMap(List<Long> personIdList, String entityName, List<Long> adminOrgIds) {
        // Loads the requested attachment for all persons in one query and keys it by person id
        // with the first record kept; an unknown entity name gives an empty map.
        if ("hrpi_pernontsprop".equals(entityName)) {
            //根据人员ID查询数据
            DynamicObject[] timePersons = HRPIPersonRepository.listPernontspropsByProp("nameen,birthday,headsculpture,gender.id,person.id", personIdList);
            return Arrays.stream(timePersons).collect(Collectors.toMap(appDy -> appDy.getLong("person.id"), appDy -> appDy, (v1, v2) -> v1));
        } else if ("hrpi_percontact".equals(entityName)) {
            //联系方式
            DynamicObject[] contactAtts = HRPIPersonRepository.getPersonAttachs("phone,peremail,workphone,person.id", personIdList, "hrpi_percontact", null);
            return Arrays.stream(contactAtts).collect(Collectors.toMap(appDy -> appDy.getLong("person.id"), appDy -> appDy, (v1, v2) -> v1));
        } else if ("hrpi_personrolerel".equals(entityName)) {
            //人员角色关系数据
            DynamicObject[] rolesByPersonId = HRPIPersonRolerelRepository.getPersonRoleByPersonIds(
                    "mainpeoincharge,person.id", personIdList, adminOrgIds);
            return Arrays.stream(rolesByPersonId)
                    .collect(Collectors.toMap(appDy -> appDy.getLong("person.id"), appDy -> appDy, (v1, v2) -> v1));
        }
        return new HashMap<>(16);
    }

    /**
     * 人员证件、地址数据处理
     *
     * @return
     */
    private Map<Long, DynamicObjectCollection> transferPersonDyToListMap(List<Long> persons, String entityName) {
        // Only documents and addresses are supported; each gets its own property list and a fixed
        // type filter, and any other entity gives an empty map.
        String selectProperties = null;
        QFilter otherFilter = null;
        if ("hrpi_percre".equals(entityName)) {
            otherFilter = new QFilter("credentialstype", "=", 1010);
            selectProperties = "number,person.id";
        } else if ("hrpi_peraddress".equals(entityName)) {
            selectProperties = "addressinfo,countrycode.id,person.id,createtime";
            otherFilter = new QFilter("addresstype", "=", 1010L);
        }
        if (HRStringUtils.isEmpty(selectProperties)) {
            return new HashMap<>(16);
        } else {
            DynamicObject[] perAttachs = HRPIPersonRepository.getPersonAttachs(selectProperties, persons, entityName, otherFilter);
            return assessAbleMultMap(perAttachs, entityName);
        }
    }

    /**
     * Groups records by person; addresses are first sorted by create time ascending and then
     * walked backwards, so each person's list runs newest first. Example: addresses created at t1
     * < t2 give the list [t2, t1].
     */
    private Map<Long, DynamicObjectCollection> assessAbleMultMap(DynamicObject[] dynamicObjects, String entityName) {
        Map<Long, DynamicObjectCollection> retMap = new HashMap<>(16);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return retMap;
        }
        if ("hrpi_peraddress".equals(entityName)) {
            //按创建时间倒序，优先使用最新的地址
            List<DynamicObject> sortCollection = Arrays.stream(dynamicObjects).sorted(Comparator.comparing(dy -> dy.getDate("createtime"))).collect(Collectors.toList());
            for (int i = sortCollection.size() - 1; i >= 0; i--) {
                DynamicObject dynamicObject = sortCollection.get(i);
                buildData(retMap, dynamicObject);
            }
            return retMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            buildData(retMap, dynamicObject);
        }
        return retMap;
    }

    /**
     * Appends the record to its person's collection, creating the collection on first use.
     */
    private void buildData(Map<Long, DynamicObjectCollection> retMap, DynamicObject dynamicObject) {
        long personIds = dynamicObject.getLong("person.id");
        DynamicObjectCollection oldList = retMap.get(personIds);
        if (oldList == null || oldList.size() == 0) {
            oldList = new DynamicObjectCollection();
        }
        oldList.add(dynamicObject);
        retMap.put(personIds, oldList);
    }

    @Override
    @Deprecated
    public Map<String, List<Map<String, Object>>> groupParamListMap(List<Map<String, Object>> userList, SyncPersonToUserServiceImpl syncService, Map<String, String> checkErrMap) {
        // The syncService argument is ignored; the call delegates to the two-argument form.
        return this.groupParamListMap(userList, checkErrMap);
    }

    @Override
    public Map<String, List<Map<String, Object>>> groupParamListMap(List<Map<String, Object>> userList, Map<String, String> checkErrMap) {
        // Validates each row: lower-cases synctype with the English locale, requires personid to
        // be a Long when present, and requires number, synctype and name when there is no
        // personid. Failures go into checkErrMap, which the caller sees, and into a sync log;
        // valid rows are grouped by synctype in first-seen order.
        List<Map<String, Object>> errorList = new ArrayList<>(10);
        Map<String, Object> checkErrObjMap = new HashMap<>(16);
        Map<String, List<Map<String, Object>>> groupMap = new LinkedHashMap<>(16);
        for (Map<String, Object> tempMap : userList) {
            StringBuilder errorStr = new StringBuilder();
            String number = (String) tempMap.get("number");
            String name = (String) tempMap.get("name");

            String syncType = (String) tempMap.get("synctype");
            if (HRStringUtils.isNotEmpty(syncType)) {
                // Lower-casing lets "JOIN" and "join" fall into one group, which the handlers then
                // compare with lower-case names.
                syncType = syncType.toLowerCase(Locale.ENGLISH);
            }
            //personid处理，接口参数是否传入数字类型
            long personId = 0;
            if (tempMap.containsKey("personid")) {
                Object persObj = tempMap.get("personid");
                // personid must be a boxed Long. Any other non-null type makes the row skip
                // grouping and be recorded as a validation error.
                if (persObj instanceof Long) {
                    personId = (long) persObj;
                } else if (persObj != null) {
                    errorStr.append("personid type error");
                    checkErrMap.put(number, errorStr.toString());
                    checkErrObjMap.put(number, errorStr.toString());
                    errorList.add(tempMap);
                    continue;
                }
            }
            if (HRStringUtils.isEmpty(syncType)) {
                errorStr.append("synctype is empty");
            }

            //如果人员ID为零，且其他参数为空，则不允许进行同步
            if (personId == 0 && (HRStringUtils.isEmpty(number) || HRStringUtils.isEmpty(syncType) || HRStringUtils.isEmpty(name))) {
                errorStr.append(String.format(Locale.ROOT, "param is empty, %s,%s,%s", number, syncType, name));
            }

            //personId不为零 且同步类型为空 则错误，也不处理
            if (personId != 0 && HRStringUtils.isEmpty(syncType)) {
                errorStr.append(String.format(Locale.ROOT, "inparam is empty, %s,%s,%s,%s", personId, number, syncType, name));
            }

            if (HRStringUtils.isNotEmpty(errorStr.toString())) {
                checkErrMap.put(number, errorStr.toString());
                checkErrObjMap.put(number, errorStr.toString());
                errorList.add(tempMap);
                continue;
            }
            // Groups are created on first use; the LinkedHashMap keeps the order in which sync
            // types first appeared.
            List<Map<String, Object>> list = groupMap.get(syncType);
            if (list == null || list.size() == 0) {
                list = new ArrayList<>();
            }
            list.add(tempMap);
            groupMap.put(syncType, list);
        }
        //记录校验失败的人员信息
        if (!CollectionUtils.isEmpty(errorList)) {
            LOGGER.warn("validateDateError--->{}", checkErrMap);
            // The log rows take the validation branch, with status "0" and taskType "1", which
            // also sets trytime to 3.
            recordLog(errorList, checkErrObjMap, null, "1", "0", "1");
        }
        return groupMap;
    }

    @Override
    public Map<String, Object> syncHRPersonToSysUser(List<Map<String, Object>> params) {
        // Steps run in order: resolve employees, load their relations, split into update and add
        // groups, update existing users, add new ones, then write one log row per employee. Update
        // runs before add, and both report into the shared errorMap.
        LOGGER.info("syncHRPersonToSysUser begin:{}", params);
        Map<String, Object> resultMap = ResultUtils.buildSuccess(null);
        Map<String, String> errorMap = new HashMap<>();
        // 构造员工Map
        Map<Long, Map<String, Object>> empParamMap = convert2EmployeeMap(params);
        // No resolvable employee ends the call with a failure and no log rows.
        if (empParamMap.size() == 0) {
            String errorInfo = "The request parameter is illegal, and valid employee data cannot be found";
            LOGGER.error("syncHRPersonToSysUser error {}", errorInfo);
            return ResultUtils.buildFail(errorInfo);
        }
        // 获取人员和用户关联关系
        Map<Long, DynamicObject> userRelateMap = findUserRelate(empParamMap.keySet());
        // 区分需要更新和新增的员工
        Set<Long> toUpdateEmployeeIds = new HashSet<>();
        Set<Long> toAddEmployeeIds = new HashSet<>();
        Map<String, Long> personNumberUserMap = new HashMap<>(16);
        // Moves employees between the two groups, and fills personNumberUserMap with users matched
        // by number or by an earlier employee version.
        groupByEmployee(empParamMap, userRelateMap, personNumberUserMap, toUpdateEmployeeIds, toAddEmployeeIds);
        // 更新系统用户
        syncToUpdateUserInfo(empParamMap, userRelateMap, personNumberUserMap, toUpdateEmployeeIds, errorMap);
        // 新增系统用户
        syncNewUserInfo(empParamMap, userRelateMap, toAddEmployeeIds, errorMap);
        if (errorMap.size() > 0) {
            resultMap = ResultUtils.buildResult(Boolean.FALSE, "has not success data", errorMap);
        }
        // 记录同步日志
        recordSyncLog(empParamMap, resultMap);
        return resultMap;
    }

    /**
     * 构造员工Map
     *
     * @param params
     * @return
     */
    private Map<Long, Map<String, Object>> convert2EmployeeMap(List<Map<String, Object>> params) {
        // Resolves employees from three kinds of input, employee id, person id and employee
        // number, each through the helper into one map keyed by employee id. Later steps read
        // "empDy", "param", "number" and "name" from each entry and write "syncType" into it.
        Map<Long, Map<String, Object>> employeeMap = new HashMap<>();
        if (CollectionUtils.isEmpty(params)) {
            LOGGER.error("syncHRPersonToSysUser error, params is empty");
            return employeeMap;
        }
        // 员工id查找员工
        SyncPersonToUserServiceHelper.populateEmployeeMap(params, "employeeId", "id",
                SyncPersonToUserServiceHelper.filterEmpParams(),
                SyncPersonToUserServiceHelper.queryEmpArrByEmployeeIdStrs(), employeeMap);
        // 人员id查找员工
        SyncPersonToUserServiceHelper.populateEmployeeMap(params, "personId", "person.id",
                SyncPersonToUserServiceHelper.filterPersonIdParams(),
                SyncPersonToUserServiceHelper.queryEmpArrByPersonIdStrs(), employeeMap);
        // 员工编号查找员工
        SyncPersonToUserServiceHelper.populateEmployeeMap(params, "number", "empnumber",
                SyncPersonToUserServiceHelper.filterNumberParams(),
                SyncPersonToUserServiceHelper.queryEmpArrByNumbers(), employeeMap);
        employeeMap.values().stream()
                .map(map -> ((DynamicObject) map.get("empDy")).getLong("person.id"))
                .collect(Collectors.toList());
        return employeeMap;
    }

    /**
     * Relations keyed by employee id; when an employee has several relations, the last one loaded
     * replaces earlier ones.
     */
    private Map<Long, DynamicObject> findUserRelate(Collection employeeIds) {
        Map<Long, DynamicObject> empUserRelateMap = new HashMap<>();
        QFilter empQFilter = new QFilter("employee", "in", employeeIds);
        DynamicObject[] userRelateArr = HRPIBosUserRepository.getUserRelateByPersonInfo(empQFilter);
        if (HRArrayUtils.isNotEmpty(userRelateArr)) {
            Arrays.stream(userRelateArr).forEach(userRelate -> {
                DynamicObject object = empUserRelateMap.put(userRelate.getLong("employee"), userRelate);
            });
        }
        return empUserRelateMap;
    }

    /**
     * 根据是否已有用户关系，重组需要更新或者新增用户信息的员工
     */
    private void groupByEmployee(Map<Long, Map<String, Object>> empParamMap, Map<Long, DynamicObject> userRelateMap,
            Map<String, Long> personNumberUserMap, Set<Long> toUpdateEmployeeIds, Set<Long> toAddEmployeeIds) {
        // Employees with a relation are updated and the rest are added; two more steps then move
        // add candidates to update. Example: employees {1,2,3} with a relation for 1 give update
        // {1} and add {2,3} before those steps.
        toUpdateEmployeeIds.addAll(userRelateMap.keySet());
        toAddEmployeeIds.addAll(empParamMap.keySet());
        toAddEmployeeIds.removeAll(toUpdateEmployeeIds);
        associationHrUserAndBosUser(empParamMap, personNumberUserMap, toUpdateEmployeeIds, toAddEmployeeIds);
        filterUseOldBosUserEmp(empParamMap, userRelateMap, personNumberUserMap, toUpdateEmployeeIds, toAddEmployeeIds);
    }

    /**
     * 配置开启后，使用老的系统用户和hr的映射关系
     *
     * @param empParamMap
     * @param personNumberUserMap
     * @param toUpdateEmployeeIds
     * @param toAddEmployeeIds
     */
    private void filterUseOldBosUserEmp(Map<Long, Map<String, Object>> empParamMap,
            Map<Long, DynamicObject> userRelateMap, Map<String, Long> personNumberUserMap, Set<Long> toUpdateEmployeeIds,
            Set<Long> toAddEmployeeIds) {
        //先获取开关的配置，如果开启并且对应的操作不创建新用户，则使用老的映射关系
        Map<Long, Boolean> createNewUserMap = new HashMap<>();
        // A default entry under key 0 holds the inverse of the global switch; actions with their
        // own createnewbosuser value override it for their employees.
        boolean useOldPersonStrategy = PersonModelConfigUtil.useOldBosUserConfigOn();
        //默认值
        createNewUserMap.put(0L, !useOldPersonStrategy);
        //获取action
        Set<Long> actionIds = new HashSet<>();
        toAddEmployeeIds.forEach(employeeId -> {
            Map<String, Object> paramMap = empParamMap.get(employeeId);
            // Employees whose request has no readable action id fall under key 0, the default.
            actionIds.add(getParamMapActionId(paramMap, 0L));
        });
        //按action配置是否创建新用户
        if (!CollectionUtils.isEmpty(actionIds)) {
            HRBaseServiceHelper actionHelper = new HRBaseServiceHelper("hpfs_chgaction");
            DynamicObject[] actionDys = actionHelper.loadDynamicObjectArray(
                    new QFilter[] { new QFilter("id", "in", actionIds) });
            if (HRArrayUtils.isNotEmpty(actionDys)) {
                Arrays.asList(actionDys).stream().filter(action -> Objects.nonNull("createnewbosuser"))
                        .forEach(action -> {
                            Boolean b = createNewUserMap.put(action.getLong("id"),
                                    action.getBoolean("createnewbosuser"));
                        });
            }
        }
        Map<Long, Long> midEmpIdMap = new HashMap<>();
        //需新增的员工根据mid获取上一次雇员再次查询一次关系
        toAddEmployeeIds.stream().forEach(employeeId -> {
            Map<String, Object> paramMap = empParamMap.get(employeeId);
            //获取当前员工的action
            Boolean createNewBosUser = createNewUserMap.getOrDefault(getParamMapActionId(paramMap, 0L), createNewUserMap.get(0L));
            if (!createNewBosUser) {
                DynamicObject empDy = (DynamicObject) empParamMap.get(employeeId).get("empDy");
                //非首个版本的雇员才处理
                if (empDy.getLong("id") != empDy.getLong("mid")) {
                    midEmpIdMap.put(empDy.getLong("mid"), empDy.getLong("id"));
                }
            }
        });
        //根据mid获取上一次的employeeid
        Map<Long, Long> midLastEmpIdMap = SyncPersonToUserServiceHelper.getLasterEmployeeIdByMid(midEmpIdMap);
        List<Long> lasterEmpIds = midLastEmpIdMap.values().stream().collect(Collectors.toList());
        //查询上一次雇员的用户关系
        QFilter empQFilter = new QFilter("employee", "in", lasterEmpIds);
        DynamicObject[] userRelateByPersonInfo = HRPIBosUserRepository.getUserRelateByPersonInfo(empQFilter);
        //处理新的用户关系
        Arrays.asList(userRelateByPersonInfo).stream().forEach(relate -> {
            long mid = relate.getLong("mid");
            Long employeeId = midEmpIdMap.get(mid);
            DynamicObject empDy = (DynamicObject) empParamMap.get(employeeId).get("empDy");
            //从老雇员建立映射关系
            personNumberUserMap.put(empDy.getString("empnumber"), relate.getLong("user"));
            //已有老雇员的用户，置为更新
            toAddEmployeeIds.remove(employeeId);
            toUpdateEmployeeIds.add(employeeId);
        });

    }

    /**
     * Reads actionId from the request map under "param" and parses it as a long; any failure, such
     * as a missing map, a missing key or non-numeric text, logs and returns defaultValue. Example:
     * actionId "123" gives 123.
     */
    private Long getParamMapActionId(Map<String, Object> paramMap, Long defaultValue) {
        try {
            LOGGER.info("SyncPersonToUserServiceImpl#getParamMapActionId requestParam is {}", paramMap.get("param"));
            Map<String, Object> requestParam = (Map<String, Object>) paramMap.get("param");
            Object actionId = requestParam.get("actionId");
            return Long.parseLong(actionId.toString());
        } catch (Exception ex) {
            LOGGER.error("SyncPersonToUserServiceImpl#getParamMapActionId error", ex);
            return defaultValue;
        }
    }

    /**
     * hr系统用户和bos系统用户关联
     */
    private void associationHrUserAndBosUser(Map<Long, Map<String, Object>> empParamMap,
            Map<String, Long> personNumberUserMap, Set<Long> toUpdateEmployeeIds, Set<Long> toAddEmployeeIds) {
        //判空
        if (CollectionUtils.isEmpty(toAddEmployeeIds)) {
            // Nothing to match when every employee already has a relation.
            LOGGER.info("SyncPersonToUserServiceImpl#associationHrUserAndBosUser toAddEmployeeIds is empty");
            return;
        }
        //需要建立的系统用户的employee
        List<DynamicObject> empDys = toAddEmployeeIds.stream()
                .map(toAddEmployeeId -> (DynamicObject) empParamMap.get(toAddEmployeeId).get("empDy"))
                .collect(Collectors.toList());
        //获取需要建立的系统用户列表
        List<String> numberList = empDys.stream().map(dy -> dy.getString("empnumber")).collect(Collectors.toList());
        List<String> nameList = empDys.stream().map(dy -> dy.getString("person.name")).collect(Collectors.toList());
        QFilter nameQFilter = new QFilter("name", "in", nameList);
        //具备相同编号和名称的用户
        DynamicObject[] exitBosUser = HRPIBosUserRepository.getBosUser("id,enable,number,name", numberList, nameQFilter);
        List<Long> exitBosUserId = Arrays.asList(exitBosUser).stream().map(user -> user.getLong("id"))
                .collect(Collectors.toList());
        //获取和hr已经有关系的系统用户
        DynamicObject[] hrAndBosUserRelate = SyncPersonToUserServiceHelper
                .getHRAndBosUserRelateByBosUserIds(exitBosUserId);
        //已经有关系的系统用户id列表
        List<Long> exitRelateBosUserIds = Arrays.asList(hrAndBosUserRelate).stream()
                .map(relate -> relate.getLong("user")).collect(Collectors.toList());
        // 与HR人员未建立关系的系统用户
        for (DynamicObject bosUser : exitBosUser) {
            long userId = bosUser.getLong("id");
            if (!exitRelateBosUserIds.contains(userId)) { //没关系的更新系统用户，否则创建新用户
                personNumberUserMap.put(bosUser.getString("number"), bosUser.getLong("id"));
            }
        }
        //需要更新的系统用户
        Set<String> updateNumbers = personNumberUserMap.keySet();
        if (!CollectionUtils.isEmpty(updateNumbers)) {
            //更新现有的
            empDys.forEach(emp -> {
                String empNumber = emp.getString("empnumber");
                if (updateNumbers.contains(empNumber)) {
                    long empId = emp.getLong("id");
                    toUpdateEmployeeIds.add(empId);
                    toAddEmployeeIds.remove(empId);
                }
            });
        }
    }

    /**
     * 更新已有系统用户，并按劳动关系状态启用或禁用
     */
    private void syncToUpdateUserInfo(Map<Long, Map<String, Object>> empParamMap, Map<Long, DynamicObject> userRelateMap,
            Map<String, Long> personNumberUserMap, Set<Long> toUpdateEmployeeIds, Map<String, String> errorMap) {
        // Splits update employees by labor status: id 1010 goes to the enable and sync list, any
        // other id to the disable list, and the loaded relation's enable is set to match. Users
        // are disabled first, then enabled, then data is synced for the enable list only, and
        // relation flags are saved last.
        List<DynamicObject> toUpdateEmployeeDy = new ArrayList<>();
        List<DynamicObject> toDisableUserStatusEmployeeDy = new ArrayList<>();
        empParamMap.forEach((employeeId, param) -> {
            if (toUpdateEmployeeIds.contains(employeeId)) {
                DynamicObject empDy = (DynamicObject) param.get("empDy");
                DynamicObject relate = userRelateMap.get(employeeId);
                // Written into the caller's entry so recordSyncLog can store it as the row's
                // synctype.
                param.put("syncType", "update");
                //判断雇员是否为在职状态
                DynamicObject laborelStatusDy = empDy.getDynamicObject("laborrelstatus");
                String enable = "1";
                if (laborelStatusDy.getLong("labrelstatusprd.id") == 1010L) {
                    toUpdateEmployeeDy.add(empDy);
                } else {
                    toDisableUserStatusEmployeeDy.add(empDy);
                    enable = "0";
                }
                if (null != relate) {
                    // The loaded relation follows; syncUserRelateEnable below saves the change.
                    relate.set("enable", enable);
                }
            }
        });
        //禁用状态
        SyncPersonToUserServiceHelper.disableUserStatus(userRelateMap, personNumberUserMap,
                toDisableUserStatusEmployeeDy, errorMap);

        //启用状态
        SyncPersonToUserServiceHelper.enableUser(userRelateMap, personNumberUserMap, toUpdateEmployeeDy, errorMap);
        // Employees in the disable list get their status changed but their user data is not
        // rewritten.
        syncSyncUserByEmployee(userRelateMap, toUpdateEmployeeDy, personNumberUserMap,
                "update", errorMap);
        syncUserRelateEnable(toUpdateEmployeeDy, toDisableUserStatusEmployeeDy);
    }

    /**
     * Reloads the relations of both lists and flips enable only where it differs from the target,
     * e.g. an updated employee whose relation reads "0" is set to "1". Only changed records are
     * saved.
     */
    private void syncUserRelateEnable(List<DynamicObject> toUpdateEmployeeDy,
            List<DynamicObject> toDisableUserStatusEmployeeDy) {
        List<Long> employeeIds = new ArrayList<>();
        List<Long> updateEmployeeId = toUpdateEmployeeDy.stream().map(employee -> employee.getLong("id"))
                .collect(Collectors.toList());
        List<Long> disableEmployeeId = toDisableUserStatusEmployeeDy.stream().map(employee -> employee.getLong("id"))
                .collect(Collectors.toList());
        employeeIds.addAll(updateEmployeeId);
        employeeIds.addAll(disableEmployeeId);
        QFilter qFilter = new QFilter("employee", "in", employeeIds);
        DynamicObject[] userRelateByPersonInfo = HRPIBosUserRepository.getUserRelateByPersonInfo(qFilter);
        DynamicObjectCollection updateCollection = new DynamicObjectCollection();
        for (DynamicObject relate : userRelateByPersonInfo) {
            long employeeId = relate.getLong("employee");
            if (updateEmployeeId.contains(employeeId) && HRStringUtils.equals("0", relate.getString("enable"))) {
                relate.set("enable", "1");
                updateCollection.add(relate);
            } else if (disableEmployeeId.contains(employeeId) && HRStringUtils.equals("1", relate.getString("enable"))) {
                relate.set("enable", "0");
                updateCollection.add(relate);
            }
        }
        if (updateCollection.size() > 0) {
            HRPIBosUserRepository.saveUser(updateCollection);
        }

    }

    /**
     * Runs the same build, save and relation chain as handleJoinPerson, but passes the employee
     * ids so assignments are read per employee. Related users of these employees seed
     * personUserIdMap, and their relations are updated in place.
     */
    private void syncSyncUserByEmployee(Map<Long, DynamicObject> userRelateMap, List<DynamicObject> toSyncEmployeeDy,
            Map<String, Long> personNumberUserMap, String syncType, Map<String, String> errorMap) {
        if (CollectionUtils.isEmpty(toSyncEmployeeDy)) {
            LOGGER.info("SyncPersonToUserServiceImpl#syncSyncUserByEmployee toSyncEmployeeDy is empty");
            return;
        }
        List<UserParam> userParams = new ArrayList<>(10);
        List<Long> employeeIds = toSyncEmployeeDy.stream().map(map -> map.getLong("id")).collect(Collectors.toList());

        List<Long> personIds = toSyncEmployeeDy.stream().map(map -> map.getLong("person.id"))
                .collect(Collectors.toList());

        List<DynamicObject> beforeSavePersonUserRelList = new ArrayList<>();
        // 查出需要更新的人员
        List<DynamicObject> personsByNumberList = Arrays
                .asList(HRPIPersonRepository.getAllPerson(new QFilter("id", "in", personIds)).clone());
        //需要更新的用户关系
        Map<Long, Long> personUserIdMap = new HashMap<>(16);
        userRelateMap.forEach((employeeId, relate) -> {
            if (employeeIds.contains(employeeId)) {
                personUserIdMap.put(relate.getLong("person"), relate.getLong("user"));
                beforeSavePersonUserRelList.add(relate);
            }
        });
        // Errors from this build go into the shared errorMap keyed by number.
        Map<Long, Map<String, Long>> personModelIds = buildUserInfo(userParams, errorMap, personsByNumberList, syncType,
                personNumberUserMap, personUserIdMap, employeeIds);
        //保存用户信息
        Map<Long, Long> successPersonAndBosIdRel = saveUserInfo(userParams, errorMap, personsByNumberList);
        // 保存人员和系统用户的关系
        savePersonUserRelInfo(personModelIds, successPersonAndBosIdRel,
                beforeSavePersonUserRelList.toArray(new DynamicObject[beforeSavePersonUserRelList.size()]));
    }

    /**
     * 新增系统用户
     */
    private void syncNewUserInfo(Map<Long, Map<String, Object>> empParamMap, Map<Long, DynamicObject> userRelateMap,
            Set<Long> toAddEmployeeIds, Map<String, String> errorMap) {

        // New employees are synced after conflicting users are handled; those with labor status id
        // 1020 are then disabled. disableConflictBosUser may drop employees from toAddEmployeeDy,
        // and those dropped are not synced.
        if (CollectionUtils.isEmpty(toAddEmployeeIds)) {
            LOGGER.info("SyncPersonToUserServiceImpl#syncNewUserInfo toAddEmployeeIds is empty");
            return;
        }
        List<DynamicObject> toAddEmployeeDy = new ArrayList<>();
        List<DynamicObject> toDisableUserStatusEmployeeDy = new ArrayList<>();
        empParamMap.forEach((employeeId, param) -> {
            if (toAddEmployeeIds.contains(employeeId)) {
                DynamicObject empDy = (DynamicObject) param.get("empDy");
                // Recorded in the caller's entry for recordSyncLog.
                param.put("syncType", "add");
                // 保存雇员实体
                toAddEmployeeDy.add(empDy);
                //判断雇员是否为离职状态
                DynamicObject laborelStatusDy = empDy.getDynamicObject("laborrelstatus");
                if (laborelStatusDy.getLong("labrelstatusprd.id") == 1020L) {
                    // 保存需要禁用的雇员实体
                    toDisableUserStatusEmployeeDy.add(empDy);
                }
            }
        });
        // 禁用冲突的系统用户
        disableConflictBosUser(toAddEmployeeDy, errorMap);
        //新增同步后，禁用离职人员的用户状态
        syncSyncUserByEmployee(userRelateMap, toAddEmployeeDy, new HashMap<>(16), "add",
                errorMap);
        // Relations are queried again here because the sync above has just created them.
        SyncPersonToUserServiceHelper.disableUserStatus(findUserRelate(toAddEmployeeIds), new HashMap<>(), toDisableUserStatusEmployeeDy,
                errorMap);
    }

    /**
     * 记录同步日志
     *
     * @param empParamMap
     * @param resultMap
     */
    public void recordSyncLog(Map<Long, Map<String, Object>> empParamMap, Map<String, Object> resultMap) {
        // Writes one log row per employee with the overall result as status, then lets
        // buildErrorMessage set each row's message and, where it finds a per-number entry, its
        // status.
        HRBaseServiceHelper syncLogHelper = HRPIBosUserRepository.getSyncLogHelper();
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        String status = (Boolean) resultMap.get("success") ? "1" : "0";
        empParamMap.forEach((empId, map) -> {
            String number = (String) map.get("number");
            String name = (String) map.get("name");
            DynamicObject dynamicObject = syncLogHelper.generateEmptyDynamicObject();
            dynamicObject.set("number", number);
            dynamicObject.set("synctype", map.get("syncType"));
            dynamicObject.set("name", name);
            dynamicObject.set("param", map.get("param"));
            dynamicObject.set("status", status);
            buildErrorMessage(resultMap, number, dynamicObject);
            long accountId = RequestContext.get().getCurrUserId();
            long admin = 1L;
            if (accountId != 0) {
                admin = accountId;
            }
            dynamicObject.set("creator", admin);
            dynamicObject.set("createtime", new Date());
            dynamicObjects.add(dynamicObject);
        });
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            HRPIBosUserRepository.saveSyncLog(dynamicObjects);
        }
    }

    /**
     * 同编号或有历史关系的系统用户若已和HR人员建立关系，则禁用；若未建立关系，则对应人员不再同步
     *
     * @param employeeList
     */
    private void disableConflictBosUser(List<DynamicObject> employeeList, Map<String, String> errorMap) {
        // Conflicting users are enabled users that share an employee's number or appear in older
        // relations of the same persons or mids. Conflicting users already related to HR persons
        // are disabled; for conflicting users with no relation, employees with that number are
        // removed from the caller's list. Example: enabled user E9 related to another person is
        // disabled and employee E9 is still synced.
        List<Long> personIdList = employeeList.stream().map(emp -> emp.getLong("person.id"))
                .collect(Collectors.toList());
        List<Long> midList = employeeList.stream().map(emp -> emp.getLong("mid")).collect(Collectors.toList());
        //具有历史人员关系的系统用户
        DynamicObject[] oldRelateData = SyncPersonToUserServiceHelper
                .getHRAndBosUserRelateByPersonIdOrMid(personIdList, midList);
        List<Long> bosUserId = new ArrayList<>();
        if (HRArrayUtils.isNotEmpty(oldRelateData)) {
            bosUserId.addAll(Arrays.asList(oldRelateData).stream().map(relate -> relate.getLong("user"))
                    .collect(Collectors.toList()));
        }
        List<String> numberList = employeeList.stream().map(emp -> emp.getString("empnumber"))
                .collect(Collectors.toList());
        //获取编号相同或有历史关系的启用系统用户
        DynamicObject[] conflictBosUser = getConflictBosUserByNumberOrBosUserId(numberList, bosUserId);
        List<String> cannotSyncNumber = new ArrayList<>();
        // No conflicting user means nothing is disabled and the list stays as given.
        if (HRArrayUtils.isEmpty(conflictBosUser)) {
            LOGGER.info("SyncPersonToUserService#disableConflictBosUser getConflictBosUserByNumber result is empty");
            return;
        }
        // 查询已经建立关联的bos用户
        List<Long> bosUserIds = Arrays.asList(conflictBosUser).stream().map(bosUser -> bosUser.getLong("id"))
                .collect(Collectors.toList());
        DynamicObject[] conflictBosUserRelate = SyncPersonToUserServiceHelper
                .getHRAndBosUserRelateByBosUserIds(bosUserIds);
        // 已经和HR人员建立的系统用户id
        List<Long> exitHRBosUser = Arrays.asList(conflictBosUserRelate).stream().map(dy -> dy.getLong("user"))
                .collect(Collectors.toList());
        // 需要禁用的系统用户
        DynamicObject[] needToDisableUser = Arrays.asList(conflictBosUser).stream()
                .filter(user -> exitHRBosUser.contains(user.getLong("id"))).toArray(DynamicObject[]::new);
        // 禁用系统用户
        SyncPersonToUserServiceHelper.disableUserByBosUserInfo(needToDisableUser, errorMap);

        // 如果建立关联了的系统用户和冲突系统用户数量不一致，表示有系统用户未建立关联，从人员列表中移除
        if (needToDisableUser.length < conflictBosUser.length) {
            cannotSyncNumber.addAll(Arrays.asList(conflictBosUser).stream()
                    .filter(user -> !exitHRBosUser.contains(user.get("id"))).map(user -> user.getString("number"))
                    .collect(Collectors.toList()));
            // 从同步人员列表中移除
            employeeList.removeIf(emp -> cannotSyncNumber.contains(emp.getString("empnumber")));
        }
    }

    /**
     * 获取编号相同或指定id的启用系统用户
     *
     * @param numberList
     * @param bosUserId
     * @return
     */
    private DynamicObject[] getConflictBosUserByNumberOrBosUserId(List<String> numberList, List<Long> bosUserId) {
        // Matches enabled users whose number is in the list or, when ids are given, whose id is in
        // the list; or() adds the id condition to numberQFilter, and and() adds the enable
        // condition.
        QFilter numberQFilter = new QFilter("number", "in", numberList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        if (!CollectionUtils.isEmpty(bosUserId)) {
            QFilter bosUserIdQFilter = new QFilter("id", "in", bosUserId);
            numberQFilter.or(bosUserIdQFilter);
        }

        return HRPIBosUserRepository.getBosUserAllInfoByCustomerFilter(numberQFilter.and(enableFilter));
    }

}
