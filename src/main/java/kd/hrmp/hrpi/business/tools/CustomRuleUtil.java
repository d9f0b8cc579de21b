/*
 * Sets the islatestrecord flag ('1' or '0') on person records being inserted by comparing each
 * with that person's current latest stored record. processOfLatestRecord treats rows whose boid is
 * null or 0 as inserts and loads at most one latest record per person. For each insert it runs
 * compareAndSet, which decides by start date. When an incoming row displaces a stored latest
 * record, createDataFromDatabase puts a copy of that record flagged '0' into the per-thread list.
 * processOfLatestRecord appends that list to the batch before removing it.
 */
package kd.hrmp.hrpi.business.tools;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

public class CustomRuleUtil {

    private final static Log LOGGER = LogFactory.getLog(CustomRuleUtil.class);
    /**
     * Maps an entity number to the copies made by createDataFromDatabase during the current
     * processOfLatestRecord call; it is reset at the start of each call, so it only holds data
     * within that call.
     */
    public static ThreadLocal<Map<String, List<DynamicObject>>> threadLocal = new ThreadLocal<>();

    /**
     * 本方法须放在PreparePropertyListener 中， 或者use them in 同事务
     * 本方法处理的是 建档、同步人员 逻辑时使用的， 不要对其他场景滥用
     *
     * @param entityNumber
     * @param dyColl  Note: this is not null, or impossible, so this no null-check action logic
     * @throws KDBizException
     */
    public static void processOfLatestRecord(String entityNumber, DynamicObjectCollection dyColl) throws KDBizException {
        try {
            // 初始化,记录当前操作的实体记录, 需要在preparepropertylistener中设置,否则在其他监听器放到队列会在这里被重置为null
            Map<String, List<DynamicObject>> map = new HashMap<>();
            map.put(entityNumber, new ArrayList<>());
            threadLocal.set(map);

            // Only rows without a boid count as inserts; getPersonId throws if such a row carries
            // no person.
            Set<Long> personIds = dyColl.stream().filter(dy -> dy.get("boid") == null || (Long) dy.get("boid") == 0).map(CustomRuleUtil::getPersonId).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(personIds)) {
                LOGGER.info("this batch has no data to insert");
                return;
            }
            DynamicObject[] latestDys = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(
                    new QFilter[]{new QFilter("person", "in", personIds),
                            QFilterUtil.getInitStatusFinish(),
                            QFilterUtil.isLatestRecord(),
                            QFilterUtil.getStatusFilters(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf()
                    });
            // 判断识别为无数据，直接标识措施最新然后返回
            if (latestDys == null || latestDys.length == 0) {
                dyColl.stream().filter(dy -> dy.get("boid") == null || (Long) dy.get("boid") == 0).forEach(dy -> dy.set("islatestrecord", '1'));
                LOGGER.info("this batch , all the data need to be inserted has no latest data in database");
                return;
            }
            // 有数据行的情况，做错误行处理
            List<Long> repeatPersonIds = Arrays.stream(latestDys).collect(Collectors.groupingBy(CustomRuleUtil::getPersonId)).entrySet().stream()
                    .filter(entry -> entry.getValue().size() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(repeatPersonIds)) {
                throw new KDBizException("the personIds in this batch found two match error data in database , one person match one more latest_record employee : " + JSONObject.toJSONString(repeatPersonIds));
            }
            // below logic is the normal flow
            Map<Long, DynamicObject> personIdWithObj = Arrays.stream(latestDys).collect(Collectors.toMap(CustomRuleUtil::getPersonId, dy -> dy));
            // when compare and set may have more update actions to the db employee dy with latest flag
            List<Long> needToBeUpdated = dyColl.stream().filter(dy -> dy.get("boid") != null && (Long)dy.get("boid") != 0).filter(dy -> personIdWithObj.containsKey(getPersonId(dy)))
                    .map(CustomRuleUtil::getPersonId).collect(Collectors.toCollection(CopyOnWriteArrayList::new));
            // here need not to use personWithList , so just make a filter, and set value, for it changed only itself value
            dyColl.stream().filter(dy -> dy.get("boid") == null || (Long) dy.get("boid") == 0).forEach(dy -> {
                // compare dy with latest, set the islatestdata flag
                DynamicObject databaseObj = personIdWithObj.get(getPersonId(dy));
                // An insert whose person has no stored latest record becomes latest.
                if (databaseObj == null) {
                    dy.set("islatestrecord", '1');
                } else {
                    compareAndSet(dy, databaseObj, dyColl, needToBeUpdated);
                }
            });
            // Appends the copies of displaced stored records, already flagged '0' with fresh ids,
            // so they travel with the batch.
            dyColl.addAll(threadLocal.get().get(entityNumber));
        } finally {
            // The map itself stays in the ThreadLocal; only this entity's entry is removed, and
            // this also runs after an exception.
            Map<String, List<DynamicObject>> empMap = threadLocal.get();
            Optional.ofNullable(empMap).ifPresent(map -> {
                List list = map.remove(entityNumber);
            });
        }
    }

    /**
     * Prefers a non-zero person_id. Otherwise it reads person as a referenced object's primary key
     * or as a raw Long, and throws for anything else, including null.
     */
    public static long getPersonId(DynamicObject dy) {
        if (dy.containsProperty("person_id") && 0 != dy.getLong("person_id")) {
            return dy.getLong("person_id");
        }
        Object o = dy.get("person");
        if (o instanceof DynamicObject) {
            return (long) ((DynamicObject) o).getPkValue();
        } else if (o instanceof Long) {
            return (long) o;
        } else {
            throw new KDBizException("this dy cannot find the id of person");
        }
    }

    private static void compareAndSet(DynamicObject storageDy, DynamicObject databaseDy,
                                      DynamicObjectCollection dyColl, List<Long> needToBeUpdated) {
        Date databaseStartDate = databaseDy.getDate("startdate");
        Date storageStartDate = storageDy.getDate("startdate");
        boolean storageBeforeDatabase;
        // On equal start dates, a non-null bred date marks the incoming row as the earlier one;
        // otherwise the earlier start date decides. For example, an incoming row starting before
        // the stored one gives true, and so the incoming row is flagged '0'.
        if (databaseStartDate.compareTo(storageStartDate) == 0) {
            // 相等为准，判断红冲插入 入职这个字段对比
            storageBeforeDatabase = Objects.nonNull(storageDy.getDate("bred"));
        } else {
            storageBeforeDatabase = storageStartDate.before(databaseStartDate);
        }
        doCompareAndSet(storageDy, dyColl, needToBeUpdated, databaseDy, storageBeforeDatabase);
    }

    private static void doCompareAndSet(DynamicObject storageDy, DynamicObjectCollection dyColl, List<Long> needToBeUpdated, DynamicObject databaseDy, boolean storageBeforeDatabase) {
        // For a person who also has a boid row in the batch, the comparison is made against that
        // row as well.
        if (needToBeUpdated.contains(getPersonId(storageDy))) {
            // db dy is another new inserted dy, need to be compared again;
            DynamicObject object = dyColl.stream()
                    .filter(dy -> dy.get("boid") != null && (Long)dy.get("boid") != 0 && getPersonId(dy) == getPersonId(storageDy)).findFirst().get();
            // When that batch row and the stored record start on the same day, the two rows get
            // opposite flags: the incoming one is latest exactly when it is not the earlier one.
            if (DateUtil.isSameDay(object.getDate("startdate"), databaseDy.getDate("startdate"))) {
                // 当前插入信息与本批次其他的信息同日期冲突，其中之一的更新可能会影响此插入判断
                object.set("islatestrecord", booleanToChar(storageBeforeDatabase));
                storageDy.set("islatestrecord", booleanToChar(!storageBeforeDatabase));
            } else {
                // Removing one occurrence of the person before recursing lets the next comparison,
                // against the batch row, fall to the else branch when the person was listed once.
                needToBeUpdated.remove(getPersonId(storageDy));
                compareAndSet(storageDy, object, dyColl, needToBeUpdated);
            }
        } else {
            storageDy.set("islatestrecord", booleanToChar(!storageBeforeDatabase));
            // 判断数据库需要更新的记录，当前插入信息在前面，那么取出来，先查到，然后赋值为最新，插入时候不用赋值为最新
            // 这里生成需要修改的数据时，需要通过不同的方式去获取对应的ID
            if (!storageBeforeDatabase) {
                createDataFromDatabase(databaseDy);
            }
        }
    }

    /**
     * Needs a list registered in the thread-local map under the record's type name, so it only
     * works inside processOfLatestRecord and when that name equals the entity number passed there.
     */
    private static void createDataFromDatabase(DynamicObject databaseDy) {
        //这种方式只用来执行复制
        DynamicObject instance = (DynamicObject) databaseDy.getDataEntityType().createInstance();
        HRDynamicObjectUtils.copy(databaseDy, instance);
        String entityName = databaseDy.getDynamicObjectType().getName();
        // The copy gets a newly generated id for this entity rather than the stored record's id.
        instance.set("id", new ORMImpl().genLongId(entityName));
        instance.set("islatestrecord", '0');
        threadLocal.get().get(entityName).add(instance);
    }

    private static char booleanToChar(boolean b) {
        return b ? '1' : '0';
    }

    /**
     * Normalises a switch value to an int: null gives 0 and a Boolean gives 1 or 0 by its value. A
     * String gives 1 for "1" or any case of "true". An Integer is returned unchanged, so 5 gives
     * 5, and any other type, such as Long, gives 0.
     */
    public static int convertSwitch2Int(Object switchValue){
        if (Objects.isNull(switchValue)){
            return 0;
        }
        if (switchValue instanceof Boolean){
            return Boolean.TRUE == switchValue ? 1 : 0;
        }
        if (switchValue instanceof String){
            return HRStringUtils.equals("1",switchValue.toString()) ||
                    HRStringUtils.equalsIgnoreCase("true", switchValue.toString()) ? 1 : 0;
        }
        if (switchValue instanceof Integer){
            return (Integer)switchValue;
        }
        return 0;
    }
}
