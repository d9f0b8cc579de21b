/*
 * Runs a batch save of person data across a list of entity numbers, each handled by a strategy
 * whose rule and validate services do the per-entity work. execute first runs rule initData for
 * each entity, then validation for every entity, then special rules for every entity. Unless
 * onlyValidate is set, it then merges related data, hands saveContext to the data-operate service,
 * runs the after or rollback hooks, and queues an asynchronous sync of persons and employees to
 * system users. Every phase shares saveContext, which setContext must supply before execute, and
 * validate, rule and hook failures are recorded on the context instead of thrown. SaveExecutor
 * runs each step on the calling thread, while ThreadSaveExecutor submits them to a shared pool,
 * capping concurrency with a semaphore and waiting on a count-down latch after each phase.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.execute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.generic.dataoperate.IPersonGenericDataOperateService;
import kd.hrmp.hrpi.business.domian.service.generic.execute.IPersonGenericExecuteService;
import kd.hrmp.hrpi.business.domian.service.generic.rule.IPersonGenericRuleService;
import kd.hrmp.hrpi.business.domian.service.generic.strategy.IPersonGenericStrategy;
import kd.hrmp.hrpi.business.domian.service.generic.validate.IPersonGenericValidateService;
import kd.hrmp.hrpi.business.domian.service.impl.SyncPersonToUserServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.AbstractPersonGenericSaveRuleService;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.context.PersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericMergeRelateDataTypeEnums;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.time.StopWatch;

/**
 * @Description 人员批量保存的执行实现类
 */
public class PersonGenericExecuteSaveBatchServiceImpl extends AbstractPersonGenericExecuteService {
    private static final Log LOGGER = LogFactory.getLog(PersonGenericExecuteSaveBatchServiceImpl.class);
    /**
     * Sets the core size of both pools and also caps the semaphore permits of ThreadSaveExecutor.
     */
    protected static final int CORE_THREAD = Runtime.getRuntime().availableProcessors();
    protected static final int MAX_THREAD = CORE_THREAD * 10;
    /**
     * Static, so every instance shares it; the threaded executor submits validation, special-rule
     * and merge tasks here, while user sync uses the separate SYNC_THREAD_POOL.
     */
    protected static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool(
        "ThreadSaveExecutor-Thread",
        CORE_THREAD, MAX_THREAD, "hr");
    // 同步人员到系统用户  线程池
    protected static final ThreadPool SYNC_THREAD_POOL = ThreadPools.newCachedThreadPool(
            "SyncBosUserExecutor-Thread",
            CORE_THREAD, MAX_THREAD, "hr");
    /**
     * Fixed at construction: a ThreadSaveExecutor when useThread is true, otherwise the sequential
     * SaveExecutor; every phase of execute goes through it.
     */
    private final SaveExecutor executor;
    /**
     * The same object as the inherited context, held with its save-entity type so phases can read
     * the PersonGenericSaveEntity without casting; assigned only in setContext.
     */
    private PersonGenericContext<PersonGenericSaveEntity> saveContext;
    /**
     * When true, execute stops after the validation and special-rule phases, so nothing is merged,
     * written, hooked or synced.
     */
    private boolean onlyValidate;

    /**
     * Leaves onlyValidate false; when useThread is true the inherited strategy map is a
     * ConcurrentHashMap, matching the executor that runs work on pool threads.
     */
    public PersonGenericExecuteSaveBatchServiceImpl(boolean useThread) {
        personGenericStrategyServiceMap = useThread ? new ConcurrentHashMap<>(16) : new HashMap<>(16);
        executor = useThread ? new ThreadSaveExecutor() : new SaveExecutor();
        this.useThread = useThread;
    }

    /**
     * Same setup as the single-argument constructor, plus the onlyValidate switch checked in
     * execute.
     */
    public PersonGenericExecuteSaveBatchServiceImpl(boolean useThread, boolean onlyValidate) {
        personGenericStrategyServiceMap = useThread ? new ConcurrentHashMap<>(16) : new HashMap<>(16);
        executor = useThread ? new ThreadSaveExecutor() : new SaveExecutor();
        this.useThread = useThread;
        this.onlyValidate = onlyValidate;
    }

    /**
     * Fixed order: init, doExecute, then buildDataAndOperate unless onlyValidate; destory runs in
     * the finally block even when a phase throws. Each split is measured from start, so the second
     * logged time includes the first phase.
     */
    @Override
    public void execute() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            init();
            doExecute();
            stopWatch.split();
            LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#execute doExecute time is: {} ms.", stopWatch.getSplitTime());
            if (!onlyValidate) {
                buildDataAndOperate();
                stopWatch.split();
                LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#execute buildDataAndOperate time is: {} ms.", stopWatch.getSplitTime());
            }
        } finally {
            destory();
            stopWatch.stop();
            LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#execute time is: {} ms.", stopWatch.getTime());
        }
    }

    /**
     * doInit runs first so the threaded executor can size its semaphore and latch from the data
     * size; doInitData then runs on the calling thread in both modes.
     */
    private void init() {
        executor.doInit();
        doInitData();
    }

    /**
     * Walks the entity numbers in list order and lets each entity's rule service prepare its data
     * in saveContext before any validation starts.
     */
    private void doInitData() {
        List<String> entityNumberList =
            getContext().getPersonGenericEntity().getEntityNumberList();
        for (String entityNumber : entityNumberList) {
            IPersonGenericStrategy personGenericStrategyService =
                getPersonGenericStrategyService(entityNumber);
            IPersonGenericRuleService personGenericRuleService =
                personGenericStrategyService.getPersonGenericRuleService();
            personGenericRuleService.initData(entityNumber, saveContext);
        }
    }

    /**
     * The executor decides whether the validate and rule passes run inline or on THREAD_POOL; in
     * both cases this returns only after both passes finish.
     */
    private void doExecute() {
        List<String> entityNumberList =
            getContext().getPersonGenericEntity().getEntityNumberList();
        LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#doExecute entityNumberList: {}.", entityNumberList);
        executor.doExecutor(entityNumberList);
    }

    /**
     * No data-operate service means there is nothing to write, so the method returns before
     * merging, hooks or user sync.
     */
    private void buildDataAndOperate() {
        IPersonGenericDataOperateService personGenericDataOperateService = getPersonGenericDataOperateService();
        if (HRObjectUtils.isEmpty(personGenericDataOperateService)) {
            LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#buildDataAndOperate, operateType is validateOnly.");
            return;
        }
        // 所有数据有一条是错的，就不操作数据库
        boolean mustAllSuccess = saveContext.getPersonGenericEntity().isMustAllSuccess();
        // With mustAllSuccess, one failed row anywhere skips the database write, both hook sets
        // and the user sync; without it, failed rows are left to the data-operate service.
        if (mustAllSuccess && saveContext.hasFailData()) {
            return;
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Merging comes first so the data-operate service reads the merged collections from
        // saveContext; an exception from either step leaves this method, skipping both hook sets.
        try {
            // 合并扩展数据
            mergeOperateDyCollDataList();
            boolean operateResult = personGenericDataOperateService.buildDataAndOperate(saveContext);
            stopWatch.split();
            LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#buildDataAndOperate buildDataAndOperate time is: {} ms.", stopWatch.getSplitTime());
            // A true result runs afterRuleExecute for each entity and then queues the user sync; a
            // false result runs only the rollback hooks, so no user sync is queued.
            if (operateResult) {
                // 成功
                afterExecute();
                syncBosUser();
                stopWatch.split();
                LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#buildDataAndOperate afterExecute time is: {} ms.", stopWatch.getSplitTime());
            } else {
                // 数据库操作失败
                afterRollbackExecute();
                stopWatch.split();
                LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#buildDataAndOperate afterRollbackExecute time is: {} ms.", stopWatch.getSplitTime());
            }
        } finally {
            stopWatch.stop();
            LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#buildDataAndOperate time is: {} ms.", stopWatch.getTime());
        }
    }

    /**
     * Runs the after hooks sequentially in both modes, since ThreadSaveExecutor does not override
     * afterExecute.
     */
    private void afterExecute() {
        List<String> entityNumberList =
            getContext().getPersonGenericEntity().getEntityNumberList();
        LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#afterExecute entityNumberList: {}.", entityNumberList);
        executor.afterExecute(entityNumberList);
    }

    /**
     * 同步 人员至 系统用户
     */
    private void syncBosUser() {
        // Builds a personId to employeeId-set map from the saved rows in resultData, flattens it
        // into one parameter map per person and employee pair, and hands the list to
        // SYNC_THREAD_POOL; execute does not wait for that task.
        LOGGER.info("PersonGenericExecuteSaveBatchServiceImpl#execute syncBosUser begin");
        PersonGenericSaveEntity saveEntity = saveContext.getPersonGenericEntity();
        // 是否同步系统用户
        if (!saveEntity.isSyncBosUser()) {
            LOGGER.info("PersonGenericExecuteSaveBatchServiceImpl#execute isSyncBosUser is false");
            return;
        }

        // 消息参数
        Long chgActionId = saveEntity.getChgActionId();
        LOGGER.info("PersonGenericExecuteSaveBatchServiceImpl#execute syncBosUser chgActionId {}", chgActionId);
        List<Map<String, Object>> resultData = saveContext.getResultData();
        Map<Long, Set<Long>> personEmpMap = new HashMap<>();
        resultData.forEach(resultMap -> {
            // Each result entry is expected to hold a data map with versionChangeRespDataList;
            // entries whose list is empty add nothing, and so do items without newDynamicObjects.
            Map<String, Object> dataMap = (Map<String, Object>) resultMap.get("data");
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataMap.get("versionChangeRespDataList");
            if (CollectionUtils.isEmpty(dataList)) {
                return;
            }
            dataList.stream()
                    .filter(data -> HRArrayUtils.isNotEmpty((DynamicObject[]) data.get("newDynamicObjects")))
                    .forEach(data -> {
                        DynamicObject[] dynamicObject = (DynamicObject[]) data.get("newDynamicObjects");
                        String entitynumber = (String) data.get("entitynumber");
                        List<DynamicObject> dynamicObjects = Arrays.asList(dynamicObject);
                        dynamicObjects.stream().forEach(dy -> {
                            // An hrpi_person row supplies the person id as its own boid, and any
                            // other row supplies it through its person reference; employee ids
                            // follow the same rule for hrpi_employee. Example: an hrpi_employee
                            // row with boid 200 and person_id 100 gives personId 100 and
                            // employeeId 200.
                            Long personId = HRStringUtils.equals("hrpi_person", entitynumber) ? Long.valueOf(dy.getLong("boid")) : getBasicPropByPropName(dy, "person");
                            Long employeeId = HRStringUtils.equals("hrpi_employee", entitynumber) ? Long.valueOf(dy.getLong("boid")) : getBasicPropByPropName(dy, "employee");
                            // getBasicPropByPropName returns 0 when no reference is found, so rows
                            // with no person are dropped here.
                            if (Objects.isNull(personId) || personId <= 0) {
                                return;
                            }
                            // compute creates the set on a person's first row; only positive
                            // employee ids are added, so a person whose rows carry no employee
                            // keeps an empty set, and repeated employee ids collapse in the
                            // HashSet.
                            personEmpMap.compute(personId, (k, val) -> {
                                Set<Long> useVal;
                                if (Objects.isNull(val)) {
                                    useVal = new HashSet<>();
                                } else {
                                    useVal = val;
                                }
                                if (employeeId > 0) {
                                    useVal.add(employeeId);
                                }
                                return useVal;
                            });
                        });

                    });
        });

        // personId、employeeId 封装入参
        List<Map<String, Object>> paramList = new ArrayList<>();
        if (MapUtils.isNotEmpty(personEmpMap)) {
            // Example: person 100 with employees {200, 201} and actionId 5 yields {personId=100,
            // actionId=5, employeeId=200} and the same map with 201; person 101 with an empty set
            // yields one map {personId=101, actionId=5}.
            personEmpMap.forEach((personId, empIds) -> {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("personId", personId);
                if (Objects.nonNull(chgActionId)) {
                    paramMap.put("actionId", chgActionId);
                }
                // 不存在雇佣
                if (CollectionUtils.isEmpty(empIds)) {
                    paramList.add(paramMap);
                } else {
                    empIds.stream().forEach(empId -> {
                        HashMap<String, Object> empParamMap = new HashMap<>();
                        // Each pair gets its own copy of the base map, so adding employeeId does
                        // not alter the maps already added to paramList.
                        empParamMap.putAll(paramMap);
                        empParamMap.put("employeeId", empId);
                        paramList.add(empParamMap);
                    });
                }
            });

        }
        // When no row produced a person, nothing is submitted to the sync pool.
        if (!CollectionUtils.isEmpty(paramList)) {
            SYNC_THREAD_POOL.execute(() -> {
                LOGGER.info("PersonGenericExecuteSaveBatchServiceImpl#execute syncBosUser, eventId {}, paramList is {}", saveEntity.getEventId(), paramList);
                SyncPersonToUserServiceImpl.getInstance().syncHRPersonToSysUser(paramList);
            });
        }
    }

    /**
     * Lookup order: the propName_id field when it exists and is non-zero, then the propName field
     * if it holds a DynamicObject (its primary key) or a Long; anything else yields 0. Example:
     * for person it tries person_id before person.
     */
    private Long getBasicPropByPropName(DynamicObject dy, String propName) {
        // 优先使用id
        String propNameId = String.format("%s_id", propName);
        if (dy.containsProperty(propNameId) && 0 != dy.getLong(propNameId)) {
            return dy.getLong(propNameId);
        }
        if (dy.containsProperty(propName)) {
            Object o = dy.get(propName);
            if (o instanceof DynamicObject) {
                return (Long) ((DynamicObject) o).getPkValue();
            } else if (o instanceof Long) {
                return (Long) o;
            }
        }
        return 0L;
    }

    /**
     * Runs the rollback hooks sequentially in both modes, since ThreadSaveExecutor does not
     * override afterRollbackExecute.
     */
    private void afterRollbackExecute() {
        List<String> entityNumberList =
                getContext().getPersonGenericEntity().getEntityNumberList();
        LOGGER.info("PersonGenericService ==> PersonGenericExecuteSaveBatchServiceImpl#afterRollbackExecute entityNumberList: {}.", entityNumberList);
        executor.afterRollbackExecute(entityNumberList);
    }

    /**
     * 合并扩展数据
     */
    private void mergeOperateDyCollDataList() {
        // Three merges in fixed order: history data into the context, rows to update in the
        // database, then removals from the context. In threaded mode each call waits for its own
        // tasks, so two kinds never run at once.
        PersonGenericSaveEntity personGenericSaveEntity = saveContext.getPersonGenericEntity();
        executor.doMergeRelateDyns(personGenericSaveEntity.getMergeRelateHisDynsMap(),
            PersonGenericMergeRelateDataTypeEnums.CONTEXT);
        executor.doMergeRelateDyns(personGenericSaveEntity.getMergeRelateDbDynsMap(),
            PersonGenericMergeRelateDataTypeEnums.UPDATEDB);
        executor.doMergeRelateDyns(personGenericSaveEntity.getMergeRelateHisDynsRemoveMap(),
            PersonGenericMergeRelateDataTypeEnums.CONTEXTREMOVE);
    }

    /**
     * Both executors do nothing here, so no per-run resource is released; the pools are static and
     * outlive the instance.
     */
    private void destory() {
        executor.doDestory();
    }

    @Override
    public Map<String, Object> result() {
        return super.result();
    }

    /**
     * Stores the context twice: the base class keeps the generic reference, and saveContext keeps
     * the cast one used by every phase. The cast is unchecked, so the context must really carry a
     * PersonGenericSaveEntity.
     */
    @Override
    public void setContext(IPersonGenericContext<?> context) {
        super.setContext(context);
        saveContext = (PersonGenericContext<PersonGenericSaveEntity>) context;
    }

    /**
     * @Description personValidate 的执行者
     */
    class SaveExecutor implements IPersonGenericExecuteService.Executor {
        /**
         * Sequential executor: each step runs on the calling thread, and ThreadSaveExecutor
         * overrides the entry points to run the same per-entity steps on THREAD_POOL. It needs no
         * concurrency state, so there is nothing to initialise.
         */
        @Override
        public void doInit() {
            // no init
        }

        @Override
        public void doExecutor(List<String> entityNumberList) {
            doSimpleExecutor(entityNumberList);
        }

        /**
         * Two passes in list order: every entity is validated before any special rule runs. A
         * failing entity only has its message recorded, so the remaining entities still run.
         */
        protected void doSimpleExecutor(List<String> entityNumberList) {
            for (String entityNumber : entityNumberList) {
                IPersonGenericStrategy personGenericStrategyService =
                    getPersonGenericStrategyService(entityNumber);
                doValidateExecute(entityNumber, personGenericStrategyService);
            }
            for (String entityNumber : entityNumberList) {
                IPersonGenericStrategy personGenericStrategyService =
                    getPersonGenericStrategyService(entityNumber);
                doRuleExecute(entityNumber, personGenericStrategyService);
            }
        }

        /**
         * initRuleExecute, validate and filterRuleExecute run in that order; an exception in any
         * of them skips the rest for that entity and is recorded on the context, not rethrown. The
         * logged split times are cumulative from the start of this method.
         */
        protected void doValidateExecute(String entityNumber,
            IPersonGenericStrategy personGenericStrategyService) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            IPersonGenericValidateService personGenericValidateService =
                personGenericStrategyService.getPersonGenericValidateService();
            IPersonGenericRuleService personGenericRuleService =
                personGenericStrategyService.getPersonGenericRuleService();
            try {
                personGenericRuleService.initRuleExecute(entityNumber, saveContext);
                stopWatch.split();
                LOGGER.info("PersonGenericService ==> SaveExecutor#doValidateExecute {} initRuleExecute time is: {} ms.", entityNumber, stopWatch.getSplitTime());
                personGenericValidateService.validate(entityNumber, saveContext);
                stopWatch.split();
                LOGGER.info("PersonGenericService ==> SaveExecutor#doValidateExecute {} validate time is: {} ms.", entityNumber, stopWatch.getSplitTime());
                personGenericRuleService.filterRuleExecute(entityNumber, saveContext);
                stopWatch.split();
                LOGGER.info("PersonGenericService ==> SaveExecutor#doValidateExecute {} filterRuleExecute time is: {} ms.", entityNumber, stopWatch.getSplitTime());
            } catch (Exception ex) {
                LOGGER.error(
                    "PersonGenericService ==> SaveExecutor#doValidateExecute error!", ex);
                context.addExceptionMessage(entityNumber, ex.getMessage());
            } finally {
                stopWatch.stop();
                LOGGER.info("PersonGenericService ==> SaveExecutor#doValidateExecute {} time is: {} ms.", entityNumber, stopWatch.getTime());
            }
        }

        /**
         * If specialRuleExecute throws, its message is recorded and specialExceptionRuleExecute
         * runs for the same entity; a failure there is recorded too, so this method never throws.
         */
        protected void doRuleExecute(String entityNumber,
            IPersonGenericStrategy personGenericStrategyService) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            IPersonGenericRuleService personGenericRuleService =
                personGenericStrategyService.getPersonGenericRuleService();
            try {
                personGenericRuleService.specialRuleExecute(entityNumber, saveContext);
            } catch (Exception ex) {
                LOGGER.error(
                    "PersonGenericService ==> SaveExecutor#doRuleExecute error ,the entityNumber is {}, the exception:{}",
                    entityNumber, ex);
                context.addExceptionMessage(entityNumber, ex.getMessage());
                try {
                    personGenericRuleService.specialExceptionRuleExecute(entityNumber,
                        saveContext);
                } catch (Exception ex1) {
                    LOGGER.error(
                        "PersonGenericService ==> SaveExecutor#doRuleExecute specialExceptionRuleExecute error ,the entityNumber is {}, the exception:{}",
                        entityNumber, ex1);
                    context.addExceptionMessage(entityNumber, ex1.getMessage());
                }
            } finally {
                stopWatch.stop();
                LOGGER.info("PersonGenericService ==> SaveExecutor#doRuleExecute {} time is: {} ms.", entityNumber, stopWatch.getTime());
            }
        }

        /**
         * For each entity key, the target collection is the save entity's history data for that
         * entity. For UPDATEDB an empty target is replaced by a new one from addData so the merged
         * rows have somewhere to go. The overload called at the end is virtual, so the threaded
         * subclass runs it on the pool.
         */
        protected <T> void doMergeRelateDyns(Map<String, List<T>> mergeRelateDynsMap,
            PersonGenericMergeRelateDataTypeEnums dataTypeEnums) {
            PersonGenericSaveEntity personGenericSaveEntity = saveContext.getPersonGenericEntity();
            if (!mergeRelateDynsMap.isEmpty()) {
                for (Map.Entry<String, List<T>> entry : mergeRelateDynsMap.entrySet()) {
                    String entityNumber = entry.getKey();
                    DynamicObjectCollection hisDynsDyColl =
                        personGenericSaveEntity.getHisDyns(entityNumber);
                    if (PersonGenericMergeRelateDataTypeEnums.UPDATEDB == dataTypeEnums
                            && CollectionUtils.isEmpty(hisDynsDyColl)) {
                        hisDynsDyColl = personGenericSaveEntity.addData(entityNumber);
                    }
                    // The rule service must extend AbstractPersonGenericSaveRuleService, since
                    // mergeRelateData is only reached through that type.
                    AbstractPersonGenericSaveRuleService personGenericRuleService =
                        (AbstractPersonGenericSaveRuleService) getPersonGenericStrategyService(
                            entityNumber).getPersonGenericRuleService();
                    doMergeRelateDyns(personGenericRuleService, entityNumber, entry.getValue(),
                        hisDynsDyColl, dataTypeEnums);
                }
            }
        }

        /**
         * Hook for one entity's merge; in this class it runs inline, and ThreadSaveExecutor
         * overrides it to submit a pool task.
         */
        protected <T> void doMergeRelateDyns(
            AbstractPersonGenericSaveRuleService personGenericRuleService, String entityNumber,
            List<T> relateDataList, DynamicObjectCollection hisDynsDyColl,
            PersonGenericMergeRelateDataTypeEnums dataTypeEnums) {
            doSimpleMergeRelateDyns(personGenericRuleService, entityNumber, relateDataList,
                hisDynsDyColl, dataTypeEnums);
        }

        private <T> void doSimpleMergeRelateDyns(
            AbstractPersonGenericSaveRuleService personGenericRuleService, String entityNumber,
            List<T> relateDataList, DynamicObjectCollection hisDynsDyColl,
            PersonGenericMergeRelateDataTypeEnums dataTypeEnums) {
            personGenericRuleService.mergeRelateData(entityNumber, relateDataList, hisDynsDyColl,
                dataTypeEnums, saveContext);
        }

        @Override
        public void afterExecute(List<String> entityNumberList) {
            doSimpleAfterExecute(entityNumberList);
        }

        /**
         * Entities run in list order; doAfterExecute records each failure, so later entities still
         * get their hooks.
         */
        private void doSimpleAfterExecute(List<String> entityNumberList) {
            for (String entityNumber : entityNumberList) {
                IPersonGenericStrategy personGenericStrategyService =
                    getPersonGenericStrategyService(entityNumber);
                doAfterExecute(entityNumber, personGenericStrategyService);
            }
        }

        /**
         * An afterRuleExecute failure is recorded on the context and not rethrown, so execute does
         * not report it as an exception.
         */
        protected void doAfterExecute(String entityNumber,
            IPersonGenericStrategy personGenericStrategyService) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            IPersonGenericRuleService personGenericRuleService =
                personGenericStrategyService.getPersonGenericRuleService();
            try {
                personGenericRuleService.afterRuleExecute(entityNumber, saveContext);
            } catch (Exception ex) {
                LOGGER.error(
                    "PersonGenericService ==> SaveExecutor#doAfterExecute error!", ex);
                context.addExceptionMessage(entityNumber, ex.getMessage());
            } finally {
                stopWatch.stop();
                LOGGER.info("PersonGenericService ==> SaveExecutor#doAfterExecute {} time is: {} ms.", entityNumber, stopWatch.getTime());
            }
        }

        @Override
        public void afterRollbackExecute(List<String> entityNumberList) {
            doSimpleAfterRollbackExecute(entityNumberList);
        }

        /**
         * Entities run in list order; each rollback hook failure is recorded and the loop goes on.
         */
        private void doSimpleAfterRollbackExecute(List<String> entityNumberList) {
            for (String entityNumber : entityNumberList) {
                IPersonGenericStrategy personGenericStrategyService =
                        getPersonGenericStrategyService(entityNumber);
                doAfterRollbackExecute(entityNumber, personGenericStrategyService);
            }
        }

        /**
         * Same error handling as doAfterExecute, calling afterRollbackRuleExecute after a failed
         * database operation.
         */
        protected void doAfterRollbackExecute(String entityNumber,
                                              IPersonGenericStrategy personGenericStrategyService) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            IPersonGenericRuleService personGenericRuleService =
                    personGenericStrategyService.getPersonGenericRuleService();
            try {
                personGenericRuleService.afterRollbackRuleExecute(entityNumber, saveContext);
            } catch (Exception ex) {
                LOGGER.error(
                        "PersonGenericService ==> SaveExecutor#doAfterRollbackExecute error!", ex);
                context.addExceptionMessage(entityNumber, ex.getMessage());
            } finally {
                stopWatch.stop();
                LOGGER.info("PersonGenericService ==> SaveExecutor#doAfterRollbackExecute {} time is: {} ms.", entityNumber, stopWatch.getTime());
            }
        }

        @Override
        public void doDestory() {
            // no doDestory
        }
    }

    /**
     * @Description 多线程编排
     */
    class ThreadSaveExecutor extends SaveExecutor {
        /**
         * Permits equal min(dataSize, CORE_THREAD); the submitting thread blocks in acquire while
         * that many tasks are still running.
         */
        private Semaphore semaphore;
        /**
         * A latch cannot be reset, so a new one is created for each phase; await returns only
         * after countDown has been called as many times as the count it was created with.
         */
        private CountDownLatch countDownLatch;
        /**
         * Written by a pool thread when a merge task throws and read by the submitting thread
         * after the latch opens; if several tasks fail, only the last write is kept.
         */
        private volatile RuntimeException mergeException;

        /**
         * Must run before any phase, because the semaphore and first latch it creates are used by
         * the validation tasks.
         */
        @Override
        public void doInit() {
            initThreadControl();
        }

        private void initThreadControl() {
            int dataSize = saveContext.getPersonGenericEntity().getDataSize();
            initSemaphore(dataSize);
            initCountDownLaunch(dataSize);
        }

        /**
         * Example: with 8 processors, dataSize 20 gives 8 permits and dataSize 3 gives 3 permits.
         */
        private void initSemaphore(int dataSize) {
            if (dataSize > CORE_THREAD) {
                this.semaphore = new Semaphore(CORE_THREAD);
            } else {
                this.semaphore = new Semaphore(dataSize);
            }
        }

        private void initCountDownLaunch(int dataSize) {
            this.countDownLatch = new CountDownLatch(dataSize);
        }

        /**
         * Blocks the calling thread until the current latch reaches zero. An interruption or any
         * other failure while waiting is rethrown as a KDException whose error code is this
         * class's simple name.
         */
        private void unBlockMainThread() {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            try {
                long lastThreadCount = countDownLatch.getCount();
                LOGGER.info("PersonGenericService ==> ThreadSaveExecutor#unBlockMainThread lastThreadCount: {}", lastThreadCount);
                countDownLatch.await();
            } catch (Exception exp) {
                LOGGER.error(
                    "PersonGenericService ==> ThreadSaveExecutor#unBlockMainThread has exception!",
                    exp);
                throw new KDException(exp,
                    new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
            } finally {
                stopWatch.stop();
                LOGGER.info("PersonGenericService ==> ThreadSaveExecutor#unBlockMainThread finish, use time is: {} ms.", stopWatch.getTime());
            }
        }

        @Override
        public void doExecutor(List<String> entityNumberList) {
            doThreadExecutor(entityNumberList);
        }

        /**
         * Submits every validation task, waits, creates a new latch, then submits every rule task
         * and waits again; the first wait keeps all validation ahead of any special rule, the same
         * order as the sequential executor.
         */
        private void doThreadExecutor(List<String> entityNumberList) {
            for (String entityNumber : entityNumberList) {
                IPersonGenericStrategy personGenericStrategyService =
                    getPersonGenericStrategyService(entityNumber);
                doThreadValidateExecute(entityNumber, personGenericStrategyService);
            }
            unBlockMainThread();

            // The first latch is already at zero, so a new one sized by the data size is needed
            // before the rule tasks can be counted.
            initCountDownLaunch(saveContext.getPersonGenericEntity().getDataSize());
            for (String entityNumber : entityNumberList) {
                IPersonGenericStrategy personGenericStrategyService =
                    getPersonGenericStrategyService(entityNumber);
                doThreadRuleExecute(entityNumber, personGenericStrategyService);
            }
            unBlockMainThread();
        }

        /**
         * The permit is taken on the submitting thread, so submission pauses once the limit is
         * reached. RequestContext.get() passes the caller's request context to the task.
         * doValidateExecute catches its own exceptions, so the countDown and release after it are
         * still reached.
         */
        private void doThreadValidateExecute(String entityNumber,
            IPersonGenericStrategy personGenericStrategyService) {
            try {
                semaphore.acquire();
                THREAD_POOL.execute(() -> {
                    doValidateExecute(entityNumber, personGenericStrategyService);
                    countDownLatch.countDown();
                    semaphore.release();
                }, RequestContext.get());
            } catch (InterruptedException exp) {
                LOGGER.error(
                    String.format(
                        "PersonGenericService ==> ThreadSaveExecutor#doThreadValidateExecute, entityNumber：%s, has exception!",
                        entityNumber),
                    exp);
                throw new KDException(exp,
                    new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
            }
        }

        /**
         * Same pattern as doThreadValidateExecute for the special-rule pass; doRuleExecute also
         * records its own exceptions, so the task still counts down and releases its permit.
         */
        private void doThreadRuleExecute(String entityNumber,
            IPersonGenericStrategy personGenericStrategyService) {
            try {
                semaphore.acquire();
                THREAD_POOL.execute(() -> {
                    doRuleExecute(entityNumber, personGenericStrategyService);
                    countDownLatch.countDown();
                    semaphore.release();
                }, RequestContext.get());
            } catch (InterruptedException exp) {
                LOGGER.error(
                    String.format(
                        "PersonGenericService ==> ThreadSaveExecutor#doThreadRuleExecute, entityNumber：%s, has exception!",
                        entityNumber),
                    exp);
                throw new KDException(exp,
                    new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
            }
        }

        /**
         * One task per entity key, so the latch is sized by the map size; an empty map gives a
         * zero count and the wait returns at once. super loops over the entries and routes each
         * one through the overridden overload below.
         */
        @Override
        protected <T> void doMergeRelateDyns(Map<String, List<T>> mergeRelateDynsMap,
            PersonGenericMergeRelateDataTypeEnums dataTypeEnums) {
            initCountDownLaunch(mergeRelateDynsMap.size());
            super.doMergeRelateDyns(mergeRelateDynsMap, dataTypeEnums);
            unBlockMainThread();
            // A merge that failed on the pool fails the save, as it does without threads.
            if (mergeException != null) {
                throw mergeException;
            }
        }

        /**
         * Sends each entity's merge to the pool instead of running it inline.
         */
        @Override
        protected <T> void doMergeRelateDyns(
            AbstractPersonGenericSaveRuleService personGenericRuleService, String entityNumber,
            List<T> relateDataList, DynamicObjectCollection hisDynsDyColl,
            PersonGenericMergeRelateDataTypeEnums dataTypeEnums) {
            doThreadMergeRelateData(personGenericRuleService, entityNumber, relateDataList,
                hisDynsDyColl, dataTypeEnums);
        }

        /**
         * mergeRelateData may throw, unlike the validate and rule steps, so the finally block
         * makes sure the latch counts down and the permit is returned; otherwise unBlockMainThread
         * would wait forever. Any RuntimeException is stored in mergeException for the submitting
         * thread to rethrow.
         */
        protected <T> void doThreadMergeRelateData(
            AbstractPersonGenericSaveRuleService personGenericRuleService, String entityNumber,
            List<T> relateDataList, DynamicObjectCollection hisDynsDyColl,
            PersonGenericMergeRelateDataTypeEnums dataTypeEnums) {
            try {
                semaphore.acquire();
                THREAD_POOL.execute(() -> {
                    try {
                        personGenericRuleService.mergeRelateData(entityNumber, relateDataList,
                            hisDynsDyColl, dataTypeEnums, saveContext);
                    } catch (RuntimeException exp) {
                        mergeException = exp;
                    } finally {
                        countDownLatch.countDown();
                        semaphore.release();
                    }
                }, RequestContext.get());
            } catch (InterruptedException exp) {
                LOGGER.error(String.format(
                    "PersonGenericService ==> ThreadSaveExecutor#threadMergeRelateData, entityNumber：%s, has exception!",
                    entityNumber), exp);
                throw new KDException(exp,
                    new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
            }
        }

        /**
         * Nothing to release: the semaphore and latches are per instance and the pool is static
         * and shared, so it is not shut down here.
         */
        @Override
        public void doDestory() {
        }
    }
}
