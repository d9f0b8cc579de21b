/*
 * Pushes department-head (charge person) changes into system user sync. It turns charge records
 * into user maps tagged "directorupdate" and hands them to
 * IHRPIOperationService.diffTypeSyncPersonToSysUer. The model-based add and remove methods sync on
 * the caller's thread. The list-based ones go through synCharge, which builds the payload on the
 * caller's thread and runs the sync on a shared cached thread pool. Add and remove send identical
 * payloads with the same sync type. A single instance is shared through getInstance.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.service.IHRPIOperationService;
import kd.hrmp.hrpi.business.domian.service.ISynChargeToUserService;
import kd.hrmp.hrpi.common.HRPIChargePersonConstants;
import kd.hrmp.hrpi.common.model.charge.SynChargeToUserModel;

public class SynChargeToUserService implements ISynChargeToUserService, HRPIChargePersonConstants {
    private static final Log logger = LogFactory.getLog(SynChargeToUserService.class);

    private static volatile ISynChargeToUserService SYNCHARGETOUSERSERVICE;


    /**
     * Uses the same lazy double-checked locking as the other services. A constructor failure is
     * logged and yields null until a later call succeeds.
     */
    public static ISynChargeToUserService getInstance(){
        try {
            if (null == SYNCHARGETOUSERSERVICE) {
                //加锁
                synchronized (SynChargeToUserService.class) {
                    if (null == SYNCHARGETOUSERSERVICE) {
                        try {
                            SYNCHARGETOUSERSERVICE = new SynChargeToUserService();
                            logger.info("HRPIServiceFactory-dependency-check,new-SynChargeToUserService()-success");
                        } catch (Throwable t) {
                            logger.error("HRPIServiceFactory-dependency-check,new-SynChargeToUserService()-fail",t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("HRPIServiceFactory-dependency-check,SynChargeToUserService-getInstance()-fail",t);
        }
        return SYNCHARGETOUSERSERVICE;
    }

    @Override
    public void addCharge(SynChargeToUserModel model) {

        IHRPIOperationService hrpiOperationService = HRPIOperationServiceImpl.getInstance();

        hrpiOperationService.diffTypeSyncPersonToSysUer(
            getUserMapList(model.getChargePersonList()), "directorupdate");

    }

    @Override
    public void removeCharge(SynChargeToUserModel model) {

        IHRPIOperationService hrpiOperationService = HRPIOperationServiceImpl.getInstance();

        hrpiOperationService.diffTypeSyncPersonToSysUer(
                getUserMapList(model.getChargePersonList()), "directorupdate");

    }

    @Override
    public void addCharge(List<DynamicObject> chargePersonList) {
        this.synCharge(chargePersonList);
    }

    @Override
    public void removeCharge(List<DynamicObject> chargePersonList) {
        this.synCharge(chargePersonList);
    }


    /**
     * 入参是集合，可能类型有多种
     *
     * @param chargePersonList {@link List< DynamicObject >}
     */
    private void synCharge(List<DynamicObject> chargePersonList) {
        // 如果是空的话则无需处理
        if (CollectionUtils.isEmpty(chargePersonList)) {
            return;
        }
        try {
            IHRPIOperationService hrpiOperationService = HRPIOperationServiceImpl.getInstance();
            // 如果当前的id类型是数字，则表示是负责人相关的叶子节点
            List<Map<String, Object>> userMapList;
            // The type of the first element's "chargeperson" value decides the path for the whole
            // list, so every element is read as if it had that same type.
            Object chargePerson = chargePersonList.get(0).get("chargeperson");

            // A Long means the list holds depemp ids. These are looked up again with the
            // "id,person" fields, so the maps can include "personid".
            if (chargePerson instanceof Long) {
                // 转换为集合，根据id类型来进行兼容化处理
                List<Long> idList = chargePersonList.stream()
                    .map(dy -> dy.getLong("chargeperson")).collect(Collectors.toList());
                // 使用id去查询对应的person信息
                DynamicObject[] array = HRPIDepempRepository.listDepempIds(idList, "id,person");
                userMapList = getUserMapList(array);
            } else {
                // The non-Long path reads names and numbers through "chargeperson.person" and
                // produces maps without "personid".
                SynChargeToUserModel model = new SynChargeToUserModel();
                model.setChargePersonList(chargePersonList);
                userMapList = getUserMapList(model.getChargePersonList());
            }
            // 在线程池中同步目录系统
            THREAD_POOL.execute(
                    () -> {
                        // This runs on a pool thread, so an exception from the sync is outside the
                        // surrounding catch and is not logged here.
                        logger.info("SynChargeToUserService synCharge begin!");
                        hrpiOperationService.diffTypeSyncPersonToSysUer(
                            userMapList, "directorupdate");
                        logger.info("SynChargeToUserService synCharge end!");
                    }
            );
        } catch (Exception e) {
            // Payload-building errors are logged with their stack trace and not rethrown, so the caller
            // sees a normal return.
            logger.error("SynChargeToUserService synCharge build payload fail", e);
        }
    }

    /**
     * 所开线程池
     */
    static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("SynChargeToUserService");

    /**
     * 封装要同步的人员信息
     *
     * @param array 记录集合
     * @return List< Map < String, Object> >
     */
    private List<Map<String, Object>> getUserMapList(DynamicObject[] array) {
        // Builds one map per row. A null array makes Arrays.stream throw, and synCharge catches
        // and logs that. "personid" comes from get rather than getLong, so it keeps whatever type
        // the row holds.
        return Arrays.stream(array).map(dy -> {
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("name", dy.getString("person.name"));
            userMap.put("number", dy.getString("person.number"));
            userMap.put("personid", dy.get("person.id"));
            userMap.put("synctype", "directorupdate");
            return userMap;
        }).collect(Collectors.toList());
    }

    /**
     * 封装list 中的负责人信息
     *
     * @param chargePersonList {@link List < DynamicObject > }
     * @return List<Map < String, Object>>
     */
    private List<Map<String, Object>> getUserMapList(List<DynamicObject> chargePersonList) {
        // A null list makes stream() throw. On the model-based path that exception reaches the
        // caller, since nothing there catches it.
        return chargePersonList.stream().map(dy -> {
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("name", dy.getString("chargeperson.person.name"));
            userMap.put("number", dy.getString("chargeperson.person.number"));
            userMap.put("synctype", "directorupdate");
            return userMap;
        }).collect(Collectors.toList());
    }
}
