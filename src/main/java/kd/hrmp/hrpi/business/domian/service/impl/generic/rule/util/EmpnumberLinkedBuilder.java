/*
 * Builds chains of employee numbers from records that pair a number with the older number it
 * replaced, each number keyed together with its start date. memoryBuild copies the records and
 * links them in memory: a record joins another when its old number equals the other's own number,
 * and each chain grows at both ends until no record fits. refreshDB rebuilds those chains and then
 * extends each one forward and backward through hrpi_empentrel rows linked by employee and
 * preemployee ids. It reports a conflict through the context when one employee has several
 * successors, and only after that does it fill the newest, earliest and all-numbers sets and the
 * new-to-old map. Chains hold the newest number first and the earliest last, and the getters
 * return the live internal collections.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.entity.reentry.EmpnumberAndStartDateEntity;

/**
 * 人员广义更新逻辑-工号链表类
 */
public class EmpnumberLinkedBuilder {

    private static final Log LOGGER = LogFactory.getLog(EmpnumberLinkedBuilder.class);

    // 存储工号-旧工号(可能存在已有的工号链)
    private final DynamicObjectCollection dyColl = new DynamicObjectCollection();

    // 源数据中的工号
    private final Set<EmpnumberAndStartDateEntity> sourceEmpnumberSet = new HashSet<>(16);

    // 以工号为key的待链接数据
    private final Map<EmpnumberAndStartDateEntity, DynamicObject> headMaps = new HashMap<>(16);

    // 以旧工号为key的待链接数据
    private final Map<EmpnumberAndStartDateEntity, DynamicObject> tailMaps = new HashMap<>(16);

    // 存储工号链表
    private final List<LinkedList<EmpnumberAndStartDateEntity>> empnumberLinkedList = new ArrayList<>(16);

    // 保存工号链表头（最新工号）
    private final Set<EmpnumberAndStartDateEntity> newestEmpnumberSet = new HashSet<>(16);

    // 保存工号链表尾（最早工号）
    private final Set<EmpnumberAndStartDateEntity> earlyEmpnumberSet = new HashSet<>(16);

    // 保存所有链表中的工号
    private final Set<EmpnumberAndStartDateEntity> allEmpnumberSet = new HashSet<>(16);

    // 新工号-旧工号映射关系
    private final Map<EmpnumberAndStartDateEntity, EmpnumberAndStartDateEntity> empnumberRelateMap =
            new HashMap<>(16);

    /**
     * 使用前必须走此方法，用于初始化数据
     */
    public static EmpnumberLinkedBuilder memoryBuild(DynamicObjectCollection dyColl) {
        // A fresh instance starts with empty maps and sets, and the caller's records are copied
        // into dyColl before init and addLinkedList read them. The index sets and the relate map
        // stay empty here, because only refreshDB calls addRecordIndexList.
        EmpnumberLinkedBuilder empnumberLinkedBuilder = new EmpnumberLinkedBuilder();
        empnumberLinkedBuilder.dyColl.addAll(dyColl);
        empnumberLinkedBuilder.init();
        empnumberLinkedBuilder.addLinkedList();
        return empnumberLinkedBuilder;
    }


    // 初始化
    void init() {
        // Each record is entered under its own number in headMaps and under its old number in
        // tailMaps. When two records share a key, the later one replaces the earlier in that map,
        // while sourceEmpnumberSet keeps each distinct own number.
        for (DynamicObject dy : dyColl) {
            headMaps.put(EmpnumberAndStartDateEntity.buildEmp(dy), dy);
            tailMaps.put(EmpnumberAndStartDateEntity.buildOldEmp(dy), dy);
            sourceEmpnumberSet.add(EmpnumberAndStartDateEntity.buildEmp(dy));
        }
    }

    // 把内存态的链表凑齐
    private void addLinkedList() {
        // The loop stops once either map is empty. A record starts a new chain only if both of its
        // keys are still unconsumed, so records already absorbed by an earlier chain are skipped.
        // Example: records A→B, B→C and X→A give the pair [A, B] at index 0. addLastLink then
        // appends C, addFirstLink prepends X, and the result is [X, A, B, C].
        for (int index = 0; (!headMaps.isEmpty() && !tailMaps.isEmpty() && index < dyColl.size()); index++) {
            DynamicObject dy = dyColl.get(index);
            EmpnumberAndStartDateEntity head = EmpnumberAndStartDateEntity.buildEmp(dy);
            EmpnumberAndStartDateEntity tail = EmpnumberAndStartDateEntity.buildOldEmp(dy);
            if (headMaps.containsKey(head) && tailMaps.containsKey(tail)) {
                LinkedList<EmpnumberAndStartDateEntity> linkedList = new LinkedList<>();
                linkedList.addFirst(head);
                linkedList.addLast(tail);
                // Removing the pair's keys marks this record as consumed, so neither the extension
                // steps nor later iterations of the loop pick it up again.
                headMaps.remove(head);
                tailMaps.remove(tail);
                // 向链表尾部添加node
                addLastLink(linkedList);
                // 向链表头部添加node
                addFirstLink(linkedList);
                empnumberLinkedList.add(linkedList);
            }
        }
    }

    // 向链表尾部添加node
    private void addLastLink(LinkedList<EmpnumberAndStartDateEntity> linkedList) {
        // Walks toward older numbers by looking up the current last element as some record's own
        // number and appending that record's old number. It ends when no record matches or
        // headMaps is empty, and the matched key is removed so no record is appended twice.
        while (!headMaps.isEmpty()) {
            EmpnumberAndStartDateEntity tail = linkedList.getLast();
            DynamicObject nextItem = headMaps.get(tail);
            if (nextItem == null) {
                return;
            }
            linkedList.addLast(EmpnumberAndStartDateEntity.buildOldEmp(nextItem));
            headMaps.remove(tail);
            tailMaps.remove(EmpnumberAndStartDateEntity.buildOldEmp(nextItem));
            tailMaps.remove(EmpnumberAndStartDateEntity.buildEmp(nextItem));
        }

    }

    // 向链表头部添加node
    private void addFirstLink(LinkedList<EmpnumberAndStartDateEntity> linkedList) {
        // Walks toward newer numbers by looking up the current first element as some record's old
        // number and prepending that record's own number. It ends when no record matches or
        // tailMaps is empty.
        while (!tailMaps.isEmpty()) {
            EmpnumberAndStartDateEntity head = linkedList.getFirst();
            DynamicObject prevItem = tailMaps.get(head);
            if (prevItem == null) {
                return;
            }
            linkedList.addFirst(EmpnumberAndStartDateEntity.buildEmp(prevItem));
            tailMaps.remove(head);
            headMaps.remove(EmpnumberAndStartDateEntity.buildEmp(prevItem));
            headMaps.remove(EmpnumberAndStartDateEntity.buildOldEmp(prevItem));
        }

    }

    // 将最新工号、最早工号、所有工号分别存入对应集合
    private void addRecordIndexList() {
        // Chains are stored newest first, so each chain's first element goes to the newest set and
        // its last element to the earliest set.
        empnumberLinkedList.forEach(empnumberLinked -> {
            newestEmpnumberSet.add(empnumberLinked.getFirst());
            earlyEmpnumberSet.add(empnumberLinked.getLast());
            allEmpnumberSet.addAll(empnumberLinked);
            // 记录链表中相邻的新工号-旧工号对应关系
            for (int i = 0; i < empnumberLinked.size() - 1; i++) {
                // Each adjacent pair maps a number to the one just older. For [X, A, B, C] this
                // records X→A, A→B and B→C.
                empnumberRelateMap.put(empnumberLinked.get(i), empnumberLinked.get(i + 1));
            }
        });

    }

    /**
     * Scans the chains in build order and matches with the entity's equals. It returns the first
     * chain holding the entry as the live list, or null when no chain holds it.
     */
    public List<EmpnumberAndStartDateEntity> getEmpnumberLinked(EmpnumberAndStartDateEntity empnumber) {
        for (LinkedList<EmpnumberAndStartDateEntity> empnumberLinked : empnumberLinkedList) {
            if (empnumberLinked.contains(empnumber)) {
                return empnumberLinked;
            }
        }
        return null;
    }

    /**
     * Matches on the number text alone through HRStringUtils.equals and ignores the start date.
     * When several chains hold the same number, the first in build order wins, and null is
     * returned when none does.
     */
    public List<EmpnumberAndStartDateEntity> getEmpnumberLinked(String empnumber) {
        for (LinkedList<EmpnumberAndStartDateEntity> empnumberLinked : empnumberLinkedList) {
            for (EmpnumberAndStartDateEntity empnumberAndStartDateEntity : empnumberLinked) {
                if (HRStringUtils.equals(empnumberAndStartDateEntity.getEmpnumber(),empnumber)) {
                    return empnumberLinked;
                }
            }
        }
        return null;
    }

    /**
     * Returns the internal collection itself, so changes made by the caller are seen by refreshDB,
     * which re-reads it in init.
     */
    public DynamicObjectCollection getDyColl() {
        return dyColl;
    }

    /**
     * True only for numbers that appear as a record's own number in dyColl; a number seen only as
     * an old number is not in the set.
     */
    public boolean containsSourceEmpnumberSet(EmpnumberAndStartDateEntity empnumber) {
        return this.sourceEmpnumberSet.contains(empnumber);
    }

    public Set<EmpnumberAndStartDateEntity> getNewestEmpnumberSet() {
        return this.newestEmpnumberSet;
    }

    public Set<EmpnumberAndStartDateEntity> getEarlyEmpnumberSet() {
        return earlyEmpnumberSet;
    }

    public Set<EmpnumberAndStartDateEntity> getAllEmpnumberSet() {
        return allEmpnumberSet;
    }

    public Map<EmpnumberAndStartDateEntity, EmpnumberAndStartDateEntity> getEmpnumberRelateMap() {
        return empnumberRelateMap;
    }

    /**
     * 清空链表及链表头、链表尾数据
     */
    private void clear() {
        // Resets the working maps, chains and head and tail sets so that init and addLinkedList
        // can rebuild everything from dyColl.
        headMaps.clear();
        tailMaps.clear();
        empnumberLinkedList.clear();
        newestEmpnumberSet.clear();
        earlyEmpnumberSet.clear();
        // sourceEmpnumberSet 不在此处重置
    }

    /**
     * 重新计算工号链，并从DB补全链表
     * @param entityNumber 实体编码
     * @param personGenericContext 人员广义更新上下文，用于记录错误信息
     */
    public void refreshDB(String entityNumber, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // 清空所有链表，重新构建链表
        this.clear();

        // Rebuilding first means both DB passes start from the in-memory chains of the current
        // dyColl.
        init();
        this.addLinkedList();
        // 查询最新工号 校验工号占位重复
        queryNewestEmpnumberFromDb(entityNumber, personGenericContext);
        // 查询最早工号
        queryEarlyEmpnumberFromDb(entityNumber, personGenericContext);

        // The index sets and the relate map are filled only after both DB passes, so they reflect
        // the extended chains.
        this.addRecordIndexList();
    }


    /**
     * 以链表头工号查询职工身份信息（hrpi_empentrel）中的后续工号，逐个添加到链表头部
     * @param personGenericContext 人员广义更新上下文
     */
    private void queryNewestEmpnumberFromDb(String entityNumber, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Each chain is keyed by its current head, and Collectors.toMap throws
        // IllegalStateException if two chains share a head. Each round extends all still-growing
        // chains with one query step, and a chain leaves the map when it gets no successor or hits
        // a conflict.
        Map<EmpnumberAndStartDateEntity, LinkedList<EmpnumberAndStartDateEntity>> newestEmpnumberMap = empnumberLinkedList.stream()
                .collect(Collectors.toMap(LinkedList::getFirst, empnumberLinked -> empnumberLinked));
        while (!newestEmpnumberMap.isEmpty()) {
            // Loads the hrpi_empentrel rows of the current heads. Their employee ids are then used
            // to find rows whose preemployee points back to them, and those rows carry the next
            // newer numbers.
            DynamicObject[] empnumberDyArr = this.queryEmpentrel(newestEmpnumberMap);
            Map<EmpnumberAndStartDateEntity, DynamicObject> existsNumberDyMap = Arrays.stream(empnumberDyArr).collect(Collectors.toMap(EmpnumberAndStartDateEntity::buildEmp, dy -> dy));
            // Ids of zero or less are left out, so rows without a linked employee cannot pull in
            // successors.
            Set<Long> employeeIdSet = Arrays.stream(empnumberDyArr).filter(empentrelDy1 -> empentrelDy1.getLong("employee.id") > 0)
                    .map(empentrelDy1 -> empentrelDy1.getLong("employee.id")).collect(Collectors.toSet());
            DynamicObject[] newestEmpnumberDyArr = queryNewestEmpnumberDyArr(employeeIdSet);
            // 下一轮待查询的链表头
            Map<EmpnumberAndStartDateEntity, LinkedList<EmpnumberAndStartDateEntity>> relaceEmpnumberLinkMap = new HashMap<>(16);
            // When no successor rows come back, relaceEmpnumberLinkMap stays empty and the loop
            // ends after this round.
            if (newestEmpnumberDyArr != null && newestEmpnumberDyArr.length > 0) {
                Map<Long, List<DynamicObject>> newestEmpnumberDyListMap = Arrays.stream(newestEmpnumberDyArr)
                        .collect(Collectors.groupingBy(dy -> dy.getLong("preemployee.id")));
                for (Map.Entry<EmpnumberAndStartDateEntity, LinkedList<EmpnumberAndStartDateEntity>> entry : newestEmpnumberMap.entrySet()) {
                    // 以当前链表头查询DB中的新工号，添加到链表头部
                    EmpnumberAndStartDateEntity oldempnumberEntity = entry.getKey();
                    LinkedList<EmpnumberAndStartDateEntity> newestEmpnumberList = entry.getValue();
                    DynamicObject empentrelDy = existsNumberDyMap.get(oldempnumberEntity);
                    // A head with no DB row of its own, or whose employee has no successor, stops
                    // growing with only a log entry.
                    List<DynamicObject> dbEmpnumberDyList = empentrelDy == null ? null : newestEmpnumberDyListMap.get(empentrelDy.getLong("employee.id"));
                    if (CollectionUtils.isEmpty(dbEmpnumberDyList)) {
                        LOGGER.info("PersonGenericService ==> EmpnumberLinkedBuilder#queryNewestEmpnumberFromDb the entityNumber: {} newestEmpnumber： {}.", entityNumber, oldempnumberEntity);
                        continue;
                    }
                    // Several rows pointing back to the same employee mean several successors. An
                    // error listing all conflicting rows is added for every number already in the
                    // chain, and that chain stops growing.
                    if (dbEmpnumberDyList.size() > 1) { // 工号占位重复
                        List<String> errorMsgList = dbEmpnumberDyList.stream().map(dy -> String.format("empnumber:%1$s，oldempnumber:%2$s，startdate:%3$s",
                                dy.getString("empnumber"), dy.getString("oldempnumber"), HRDateTimeUtils.formatDate(dy.getDate("startdate")))).collect(Collectors.toList());
                        for (EmpnumberAndStartDateEntity circulaErrrorEmpnumber : newestEmpnumberList) {
                            LOGGER.info("PersonGenericService ==> EmpnumberLinkedBuilder#queryNewestEmpnumberFromDb the entityNumber: {} circularrrorEmpnumber： {}.", entityNumber, circulaErrrorEmpnumber);
                            personGenericContext.addErrorMsg(entityNumber, circulaErrrorEmpnumber, String.format(ResManager.loadKDString("“工号_用工开始日期”（%1$s）在数据库中存在多条数据，冲突记录为：%2$s。",
                                    "EmpnumberLinkedBuilder_0", "hrmp-hrpi-business", new Object[0]), oldempnumberEntity, errorMsgList));
                        }
                        continue;
                    }
                    // With exactly one successor, its number is prepended and becomes the key for
                    // the next round. For example, [A, B] with one successor row N for A's
                    // employee becomes [N, A, B], and N is queried next.
                    DynamicObject dbDy = dbEmpnumberDyList.get(0);
                    EmpnumberAndStartDateEntity dbNewestEmpnumber = EmpnumberAndStartDateEntity.buildEmp(dbDy);
                    newestEmpnumberList.addFirst(dbNewestEmpnumber); // addFirst 指定链表头
                    relaceEmpnumberLinkMap.put(dbNewestEmpnumber, newestEmpnumberList);
                }
            }
            // 重新赋值
            newestEmpnumberMap.clear();
            newestEmpnumberMap.putAll(relaceEmpnumberLinkMap);
        }

    }

    private DynamicObject[] queryNewestEmpnumberDyArr(Set<Long> employeeIdSet) {
        // An empty id set skips the query and returns null, which the caller treats as no
        // successors.
        if (CollectionUtils.isEmpty(employeeIdSet)) {
            return null;
        }
        // Selects rows whose preemployee is one of the given employees, under the same current,
        // data-status and status filters that queryEmpentrel uses.
        return HRBaseDaoFactory.getInstance("hrpi_empentrel").query("empnumber,oldempnumber,startdate,employee,preemployee",
                new QFilter[]{new QFilter("preemployee", "in", employeeIdSet), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getStatusFilters()});
    }

    /**
     * 以链表尾工号查询职工身份信息（hrpi_empentrel）中的早工号，逐个添加到链表尾部
     *
     * @param personGenericContext 人员广义更新上下文
     */
    private void queryEarlyEmpnumberFromDb(String entityNumber, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Mirrors the newest pass but keys each chain by its tail, and the same toMap rule applies
        // to chains that share a tail.
        Map<EmpnumberAndStartDateEntity, LinkedList<EmpnumberAndStartDateEntity>> earlyEmpnumberMap = empnumberLinkedList.stream()
                .collect(Collectors.toMap(LinkedList::getLast, empnumberLinked -> empnumberLinked));
        while (!earlyEmpnumberMap.isEmpty()) {
            DynamicObject[] empnumberDyArr = this.queryEmpentrel(earlyEmpnumberMap);
            Map<EmpnumberAndStartDateEntity, DynamicObject> existsNumberDyMap = Arrays.stream(empnumberDyArr).collect(Collectors.toMap(EmpnumberAndStartDateEntity::buildEmp, dy -> dy));
            // The tails' preemployee ids are used to fetch the rows of those earlier employees by
            // their own employee id.
            Set<Long> preemployeeIdSet = Arrays.stream(empnumberDyArr).filter(empentrelDy1 -> empentrelDy1.getLong("preemployee.id") > 0)
                    .map(empentrelDy1 -> empentrelDy1.getLong("preemployee.id")).collect(Collectors.toSet());
            DynamicObject[] earlyEmpnumberDyArr = queryEarlyEmpnumberDyArr(preemployeeIdSet);

            // 早工号map
            Map<EmpnumberAndStartDateEntity, LinkedList<EmpnumberAndStartDateEntity>> relaceEmpnumberLinkMap = new HashMap<>(16);
            if (earlyEmpnumberDyArr != null && earlyEmpnumberDyArr.length > 0) {
                // Keyed by employee id through toMap, so two returned rows for the same employee
                // make this throw IllegalStateException.
                Map<Long, DynamicObject> earlyEmpnumberDyMap = Arrays.stream(earlyEmpnumberDyArr).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy));
                for (Map.Entry<EmpnumberAndStartDateEntity, LinkedList<EmpnumberAndStartDateEntity>> entry : earlyEmpnumberMap.entrySet()) {
                    EmpnumberAndStartDateEntity empnumberEntity = entry.getKey();
                    LinkedList<EmpnumberAndStartDateEntity> earlyEmpnumberList = entry.getValue();
                    DynamicObject empentrelDy = existsNumberDyMap.get(empnumberEntity);
                    // A tail with no DB row of its own, or with no earlier employee row, stops
                    // growing with only a log entry.
                    DynamicObject dbDy = empentrelDy == null ? null : earlyEmpnumberDyMap.get(empentrelDy.getLong("preemployee.id"));
                    if (dbDy == null) {
                        LOGGER.info("PersonGenericService ==> EmpnumberLinkedBuilder#queryEarlyEmpnumberFromDb the entityNumber: {} earlyEmpnumber： {}.", entityNumber, empnumberEntity);
                        continue;
                    }
                    EmpnumberAndStartDateEntity dbEarlyEmpnumber = EmpnumberAndStartDateEntity.buildEmp(dbDy);
                    // The earlier number becomes the new tail and is the key queried in the next
                    // round.
                    earlyEmpnumberList.addLast(dbEarlyEmpnumber); // 早工号
                    relaceEmpnumberLinkMap.put(dbEarlyEmpnumber, earlyEmpnumberList);
                }
            }
            // 重新赋值
            earlyEmpnumberMap.clear();
            earlyEmpnumberMap.putAll(relaceEmpnumberLinkMap);
        }

    }

    private DynamicObject[] queryEmpentrel(Map<EmpnumberAndStartDateEntity, LinkedList<EmpnumberAndStartDateEntity>> empnumberMap) {
        // Builds the number-and-start-date filter from the map's keys, so only rows for the chain
        // ends currently being extended are read.
        QFilter empQfilter = EmpnumberAndStartDateEntity.getEmpQfilter(empnumberMap.keySet());
        return HRBaseDaoFactory.getInstance("hrpi_empentrel").query(
                "empnumber,startdate,enddate,oldempnumber,preemployee,employee",
                new QFilter[]{empQfilter,  QFilterUtil.getCurrentQf(),
                        QFilterUtil.getDataStatusFilter(), QFilterUtil.getStatusFilters()});
    }

    private DynamicObject[] queryEarlyEmpnumberDyArr(Set<Long> preemployeeIdSet) {
        // An empty id set skips the query and returns null, which the caller treats as no earlier
        // number.
        if (CollectionUtils.isEmpty(preemployeeIdSet)) {
            return null;
        }
        return HRBaseDaoFactory.getInstance("hrpi_empentrel").query("empnumber,oldempnumber,startdate,employee,preemployee",
                new QFilter[]{new QFilter("employee", "in", preemployeeIdSet), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getStatusFilters()});
    }

}
