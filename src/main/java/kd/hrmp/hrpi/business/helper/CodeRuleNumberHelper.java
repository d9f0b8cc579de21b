package kd.hrmp.hrpi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 *
 * @Description 获取人员任职经历定岗定编编码规则辅助
 */
public class CodeRuleNumberHelper {
    private static final String DEP_CODE_ID = "2IGOF7P282GE";
    private static final String EMP_CODE_ID = "2CO=7QSXGI4S";
    private static final String SORT_ITEM_VALUE= "sortitemvalue";
    private static final Log LOGGER = LogFactory.getLog(CodeRuleNumberHelper.class);
    private static final DistributeSessionlessCache APP_CACHE =  CacheFactory.getCommonCacheFactory() .getDistributeSessionlessCache("hrpi", true);


    /**
     * 获取该类实例
     *
     * @return 该类实例
     */
    public static CodeRuleNumberHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 该类的单例持有内部类
     */
    private static class Holder {
        static final CodeRuleNumberHelper INSTANCE = new CodeRuleNumberHelper();
    }

    /**
     *
     * @param dyColl 当前人员任职经历
     * @param empMap 人员信息默认工号
     * @return 人员ID与工号Map
     */
    public Map<Long,String> getNumberByDepEmp(DynamicObjectCollection dyColl,Map<Long,String> empMap) {
        //查询人员详细
        List<Long> empIdList=dyColl.stream().map(dy-> HRPIDynamicObjectUtil.getBasicDataValue(dy,"employee")).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(empIdList)){
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_employee");
            QFilter qFilter=new QFilter("id", "in",empIdList).and(QFilterUtil.getDataStatusFilter()).and(QFilterUtil.getCurrentQf());
            DynamicObjectCollection depDyColl=serviceHelper.queryOriginalCollection("id,empnumber,boid",qFilter.toArray());
            if(!CollectionUtils.isEmpty(depDyColl)){
                for(DynamicObject hisDy:depDyColl){
                    long boId=hisDy.getLong("boid");
                    // A non-empty number already in empMap wins; the query only fills the gaps.
                    // Results are keyed by boid, and the same map is returned after being
                    // modified.
                    String number=empMap.get(boId);
                    if(HRStringUtils.isEmpty(number)){
                        empMap.put(boId,hisDy.getString("empnumber"));
                    }
                }
            }
        }
        return empMap;
    }

    /**
     *
     * @param dyColl 传入当前传入参数的对象
     * @param empNumberMap 人员工号Map
     * @param reSet 是否真正进行定岗定编编码规则写入
     * @return DynamicObjectCollection
     */
   public DynamicObjectCollection getAllDepOrSerialDepDys(DynamicObjectCollection dyColl,DynamicObjectCollection dirSaveDbDys,
                                                           Map<Long,String> empNumberMap,boolean reSet ) {
       Map<Long, String> inDepMap = new HashMap<>(16);
       Map<Long, String> assignAndSerialNoMap = new HashMap<>(16);
       DynamicObjectCollection totalDys = new DynamicObjectCollection();
       sortDepEmpByDbAndParam(totalDys, dyColl, inDepMap);
       // The order matters: setAssignNo relies on the merged, sorted list and on the input markers
       // from sortDepEmpByDbAndParam.
       DynamicObjectCollection serialNoDys = setAssignNo(empNumberMap, inDepMap,dirSaveDbDys, totalDys, assignAndSerialNoMap);
       //正式进行相关工号编号写入
       if (reSet) {
           reBuildAssignNoAndSerialNo(dyColl, empNumberMap, inDepMap, assignAndSerialNoMap);
           return totalDys;
       } else {
           return serialNoDys;
       }
   }

    /**
     * Entries expire after 30 seconds, so the maximum must be reseeded from the database
     * afterwards.
     */
    public void putCacheAssignNo(String cacheNumber,String assignNo){
        APP_CACHE.put(getCacheKey(cacheNumber),assignNo, 30, TimeUnit.SECONDS);
    }

    /**
     * The "cache" and "lock" infixes keep the value key and the lock key for the same number
     * apart.
     */
    private String getCacheKey(String cacheNumber){
        String lock="cache";
        return "hrpiassignno"+lock+cacheNumber;
    }

    private String getLockKey(String cacheNumber){
        String lock="lock";
        return "hrpiassignno"+lock+cacheNumber;
    }

    public Map<Long,List<DynamicObject>>  setAssignNoMapAndSerial( DynamicObjectCollection dyColl,Map<Long,String> numberByDepEmp ) {
        Map<Long,List<DynamicObject>> employDyMap=dyColl.stream().collect(Collectors.groupingBy(dy-> HRPIDynamicObjectUtil.getBasicDataValue(dy,"employee")));
        Map<Long,List<DynamicObject>> mainDyMap=new HashMap<>(16);
        for(Map.Entry<Long, List<DynamicObject>> eveDys:employDyMap.entrySet()){
            List<DynamicObject> contextDepDys=eveDys.getValue();
            Long employeeIdKey=eveDys.getKey();
            // Serializes the read, increment and write of the cached maximum for one employee
            // number across nodes. An employee with no number gets a key ending in "null", so all
            // such employees share one lock.
            DLock dl = DLock.create(getLockKey(numberByDepEmp.get(employeeIdKey)));
            dl.lock();
            try{
                handlerSingleAssignNo(numberByDepEmp, contextDepDys, employeeIdKey, mainDyMap);
            }catch (Exception esc){
                LOGGER.error("setAssignNoMapAndSerial error:",esc);
                throw esc;
            }finally {
                dl.unlock();
            }
        }
        return mainDyMap;
    }

    private void handlerSingleAssignNo(Map<Long,String> numberByDepEmp, List<DynamicObject> contextDepDys,  Long employeeIdKey, Map<Long,List<DynamicObject>> mainDyMap) {
        List<DynamicObject> currentEmployeeDepEmp=new ArrayList<>(10);
        // Queries by this employee's number only, and repeats the query for each locked employee so
        // it sees rows written in the meantime.
        DynamicObject[] depEmpByNumber =HRPIDepempRepository.getDepEmpByNumber(Collections.singletonList(numberByDepEmp.get(employeeIdKey)));
        if(HRArrayUtils.isNotEmpty(depEmpByNumber)) {
            Map<Long, List<DynamicObject>> allDepEmpByNumberMap = Arrays.stream(depEmpByNumber).collect(Collectors.groupingBy(dy -> dy.getLong("employee.id")));
            if (!HRMapUtils.isEmpty(allDepEmpByNumberMap)) {
                currentEmployeeDepEmp = allDepEmpByNumberMap.get(employeeIdKey);
            }
        }
        String cacheNumber=numberByDepEmp.get(employeeIdKey);
        String mainAssignNo=  getDbOrCacheMaxAssignNo(cacheNumber,currentEmployeeDepEmp,depEmpByNumber);
        for(DynamicObject dynamicObject:contextDepDys){
            long conEmployeeId=HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject,"employee");

            boolean primary= dynamicObject.getBoolean("isprimary");
            String number=dynamicObject.getString("number");
            // Records that already have a real number are left untouched; only blank numbers and
            // the "FIXED_NUMBER" placeholder get one.
            if(HRStringUtils.isNotEmpty(number) && !"FIXED_NUMBER".equals(number)){
                continue;
            }
            String empNumber=numberByDepEmp.get(conEmployeeId);
            if(primary){
                //如果有任职经历，则沿用原有效主任职经历编号
                if(!CollectionUtils.isEmpty(currentEmployeeDepEmp)){
                    if(StringUtils.isEmpty(dynamicObject.getString("assignno"))){
                        dynamicObject.set("assignno",mainAssignNo);
                    }

                    mainDyMap.put(conEmployeeId,Collections.singletonList(dynamicObject));
                }else{
                    if(HRArrayUtils.isEmpty(depEmpByNumber)){
                        String assignNo= StringUtils.isEmpty(dynamicObject.getString("assignno"))? "1":dynamicObject.getString("assignno");
                        dynamicObject.set("assignno",assignNo);
                        dynamicObject.set("number", empNumber +"-"+ assignNo);
                    }else{
                         putDepMaxAssignNo(cacheNumber, dynamicObject, empNumber);
                    }
                }
            }else{
                putDepMaxAssignNo(cacheNumber, dynamicObject, empNumber);
            }
        }
    }

    private void putDepMaxAssignNo(String cacheNumber, DynamicObject dynamicObject, String empNumber) {
        String assignNo=   getAssignNoByEmployeeId(cacheNumber);
        // The cache entry must already exist here, because a missing value makes parseInt fail;
        // getDbOrCacheMaxAssignNo seeds it just before and it lives only 30 seconds. The next
        // number is the cached maximum plus one.
        int assignNoInt=Integer.parseInt(assignNo)+1;
        // A record that already has an assign number keeps it and only raises the cached maximum
        // when it is larger. For example, with cache "3" the next value is 4: a record holding "4"
        // or "6" sets the cache to 4 or 6 and gets number, and a record holding "2"
        // leaves the cache at 3 and gets X-2.
        if(!StringUtils.isEmpty(dynamicObject.getString("assignno"))){
            Integer depempAssignNo=  Integer.valueOf(dynamicObject.getString("assignno"));
            if(depempAssignNo>=assignNoInt){
                putCacheAssignNo(cacheNumber,depempAssignNo.toString());
            }
            assignNoInt=depempAssignNo;
        }else{
            putCacheAssignNo(cacheNumber, String.valueOf(assignNoInt));
            dynamicObject.set("assignno",assignNoInt);
        }
        dynamicObject.set("number", empNumber +"-"+ assignNoInt);
    }

    private String getAssignNoByEmployeeId(String cacheNumber) {
        return (String) APP_CACHE.get(getCacheKey(cacheNumber));
    }

    /**
     * Returns the number of the employee's effective primary assignment, which is the first
     * primary record with an assign number and business status "1", or "1" when there is none. As
     * a side effect it seeds or resets the cached maximum for the employee number.
     */
    private String getDbOrCacheMaxAssignNo(String lockAndCacheKey,List<DynamicObject> dbDepEmpDys,DynamicObject[] dbDepNumberEmpDys){
       String effectMainAssignNo="1";
       boolean rePutFlag=false;
        //如果以前有其他任职经历，并且合并的时候，则要判定任职经历是否有序号
        if(!CollectionUtils.isEmpty(dbDepEmpDys)){
            List<DynamicObject> effectMainDys=dbDepEmpDys.stream().filter(dep->dep.getBoolean("isprimary") &&HRStringUtils.isNotEmpty(dep.getString("assignno"))
                    && "1".equals(dep.getString("businessstatus"))).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(effectMainDys)){
                //如果任职经历已经存在任职主任职，则获取现在有效的主任职经历是第多少任职经历
                String dbAssignNo=effectMainDys.get(0).getString("assignno");
                if(HRStringUtils.isNotEmpty(dbAssignNo)){
                    effectMainAssignNo=dbAssignNo;
                }
            }
        }else{
            rePutFlag=true;
        }
        if(!HRArrayUtils.isEmpty(dbDepNumberEmpDys)) {
            String cacheKey = getCacheKey(lockAndCacheKey);
            // cache中没有最大assignNo时，从已有任职经历中获取
            if (APP_CACHE.get(cacheKey) == null) {
                // Only records without a serial number count toward the maximum. Assign numbers
                // are sorted numerically in descending order, so "10" beats "9", and a non-numeric
                // value makes the sort fail.
                List<DynamicObject> sortedDys = Arrays.stream(dbDepNumberEmpDys).filter(dy -> HRStringUtils.isNotEmpty(dy.getString("assignno"))).filter(dy -> HRStringUtils.isEmpty(dy.getString("serialno"))).sorted(Comparator.comparing( dy -> Integer.parseInt(dy.getString("assignno")) , Comparator.reverseOrder()))
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(sortedDys)) {
                    //获取最大的任职经历编号，作为增量起点
                    String dbMaxAssignNo = sortedDys.get(0).getString("assignno");
                    if (HRStringUtils.isNotEmpty(dbMaxAssignNo)) {
                        putCacheAssignNo(lockAndCacheKey, dbMaxAssignNo);
                    } else {
                        putCacheAssignNo(lockAndCacheKey, "1");
                    }
                    rePutFlag=false;
                }else{
                    rePutFlag=false;
                    putCacheAssignNo(lockAndCacheKey, "1");
                }
            }
        }else{
            rePutFlag=true;
        }
        // When the employee has no records of their own, or no record carries the number, the
        // cached maximum is forced back to "1", even if an entry was already cached.
        if(rePutFlag) {
            putCacheAssignNo(lockAndCacheKey, "1");
        }
        return effectMainAssignNo;
    }

    private void sortDepEmpByDbAndParam(DynamicObjectCollection totalDys, DynamicObjectCollection dyColl, Map<Long, String> inParamUpdateBoIdMap) {
        List<Long> employeeIds=dyColl.stream().map(dy-> HRPIDynamicObjectUtil.getBasicDataValue(dy,"employee")).collect(Collectors.toList());
        DynamicObject[] depEmpByEmployeeIds=null;
        Map<Long,List<DynamicObject>> dbEmployDyMap=new HashMap<>(16);
        if(!CollectionUtils.isEmpty(employeeIds)) {
            depEmpByEmployeeIds =HRPIDepempRepository.getDepEmpByEmployeeIds( employeeIds, null);
            dbEmployDyMap=Arrays.stream(depEmpByEmployeeIds).collect(Collectors.groupingBy(dy->HRPIDynamicObjectUtil.getBasicDataValue(dy,"employee")));
        }
            Map<Long, List<DynamicObject>> employDyMap = dyColl.stream().collect(Collectors.groupingBy(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "employee")));
            for (Map.Entry<Long, List<DynamicObject>> groupMapDys : employDyMap.entrySet()) {
                DynamicObjectCollection tmpDys = new DynamicObjectCollection();
                Long employeeId = groupMapDys.getKey();
                List<DynamicObject> groupDys = groupMapDys.getValue();
                for (DynamicObject dynamicObject : groupDys) {
                    long boId = dynamicObject.getLong("boid");
                    long pkId = dynamicObject.getLong("id");
                    //记录入参中的任职经历
                    if (boId == 0) {
                        inParamUpdateBoIdMap.put(pkId, String.valueOf(pkId));
                    } else {
                        inParamUpdateBoIdMap.put(boId, String.valueOf(boId));
                    }
                    //入参任职经历放入待排序集合
                    tmpDys.add(dynamicObject);
                }
                if (dbEmployDyMap != null && dbEmployDyMap.size() > 0) {
                    List<DynamicObject> dbDepEmpDys = dbEmployDyMap.get(employeeId);
                    if (!CollectionUtils.isEmpty(dbDepEmpDys)) {
                        // A stored record is skipped when the input holds the same boid or id, so
                        // the input version wins over the database copy.
                        for (DynamicObject dy : dbDepEmpDys) {
                            long boId = dy.getLong("boid");
                            long pkId = dy.getLong("id");
                            if (boId == 0) {
                                if (HRStringUtils.isEmpty(inParamUpdateBoIdMap.get(pkId))) {
                                    tmpDys.add(dy);
                                }
                            } else {
                                if (HRStringUtils.isEmpty(inParamUpdateBoIdMap.get(boId))) {
                                    tmpDys.add(dy);
                                }
                            }
                        }
                    }
                }

                if (tmpDys.size() > 0) {
                    // Both startdate and createtime must be present; createtime breaks ties
                    // between records with the same start date.
                    tmpDys.sort(Comparator.comparingLong((DynamicObject dy) -> dy.getDate("startdate").getTime())
                            .thenComparingLong(dy -> dy.getDate("createtime").getTime()));
                    totalDys.addAll(tmpDys);
                }
            }
        LOGGER.info("reBuildAssignNo==>reBuildAssignNo==>size==>{},{},{}",totalDys.size(),employDyMap.size(),inParamUpdateBoIdMap);
    }

    private DynamicObjectCollection setAssignNo(Map<Long,String> empMap,Map<Long,String> inParamUpdateBoIdMap,
                                                DynamicObjectCollection dirSaveDbDys,DynamicObjectCollection totalDys,
                                                Map<Long,String> assignAndSerialNoMap) {
        DynamicObjectCollection serialNoDys=new DynamicObjectCollection();
        Map<Long,Long> postCateGory= getPostCateGory(totalDys);
        Map<Long,List<DynamicObject>> employDyMap=totalDys.stream().collect(Collectors.groupingBy(dy-> HRPIDynamicObjectUtil.getBasicDataValue(dy,"employee")));
        for(Map.Entry<Long, List<DynamicObject>> eveDys:employDyMap.entrySet()){
            List<DynamicObject> groupEmpDys=eveDys.getValue();
            // Assign number 1 is reserved for the main full-time primary record, so other records
            // count up from 2 in start-date order. For example, a primary full-time record
            // followed by two part-time records gives 1, 2, 3.
            int count=2;
            int mainPostype=1;
            for(DynamicObject dynamicObject:groupEmpDys){

                long boId=dynamicObject.getLong("boid");
                long pk=dynamicObject.getLong("id");
                boolean primary=dynamicObject.getBoolean("isprimary");
                long postypeId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "postype");
                String incValue=String.valueOf(count);
                if (postCateGory != null && postCateGory.size() > 0) {
                    Long postypeCateId = postCateGory.get(postypeId);
                    // For records whose post type category is POS_CATEGORY_FULL, only the update
                    // map is touched here. Their number is left alone and they are never queued in
                    // dirSaveDbDys.
                    if (HRPIValueConstants.POS_CATEGORY_FULL.equals(postypeCateId)) {
                        if (primary) {
                            if (mainPostype == 1) {
                                mainPostype++;
                            } else {
                                setSerialNoMap(assignAndSerialNoMap, boId, pk, "1");
                                serialNoDys.add(dynamicObject);
                            }
                            setAssignNoMap(inParamUpdateBoIdMap, boId, pk, "1");
                        } else {
                            setAssignNoMap(inParamUpdateBoIdMap, boId, pk, incValue);
                            count++;
                        }
                        continue;
                    }
                }
                //判定编号是否需要更新，需要更新则进入数据对象更新对象集合
                if(incValue.equals(dynamicObject.getString("assignno"))){
                    setAssignNoMap(inParamUpdateBoIdMap, boId, pk, incValue);
                    count++;
                    continue;
                }
                long employeeId=HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject,"employee");
                dynamicObject.set("assignno",incValue);
                String number=empMap.get(employeeId);
                if(number!=null){
                    dynamicObject.set("number",number+"-"+incValue);
                }
                // Records from the input only update the map and are written later by
                // reBuildAssignNoAndSerialNo. Database-only records are changed in place and
                // queued in dirSaveDbDys, even when reSet is false.
                if(boId==0){
                    if(HRStringUtils.isNotEmpty(inParamUpdateBoIdMap.get(pk))){
                        inParamUpdateBoIdMap.put(pk,incValue);
                    }else {
                        dirSaveDbDys.add(dynamicObject);
                    }
                }else{
                    if(HRStringUtils.isNotEmpty(inParamUpdateBoIdMap.get(boId))){
                        inParamUpdateBoIdMap.put(boId,incValue);
                    }else{
                        dirSaveDbDys.add(dynamicObject);
                    }
                }
                count++;
            }
        }
        return serialNoDys;
    }

    private void reBuildAssignNoAndSerialNo(DynamicObjectCollection dyColl, Map<Long,String> empNumberMap, Map<Long,String> inParamUpdateBoIdMap, Map<Long,String> assignAndSerialNoMap) {
        for(DynamicObject dynamicObject:dyColl){
            long boId=dynamicObject.getLong("boid");
            long pkId=dynamicObject.getLong("id");
            long employeeId=HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject,"employee");
            String assignNo="";
            if(boId==0){
                assignNo= inParamUpdateBoIdMap.get(pkId);
            }else{
                assignNo= inParamUpdateBoIdMap.get(boId);
            }
            dynamicObject.set("assignno",assignNo);
            // The number is rebuilt only for records not flagged in the serial map. It is also
            // left unchanged when the employee has no entry in empNumberMap.
            if(HRStringUtils.isEmpty(assignAndSerialNoMap.get(boId)) &&
                    HRStringUtils.isEmpty(assignAndSerialNoMap.get(pkId))){
                String number=empNumberMap.get(employeeId);
                if(number!=null){
                    dynamicObject.set("number",number+"-"+assignNo);
                }
            }
        }
    }

    private void setSerialNoMap(Map<Long,String> assignAndSerialNoMap,long boId,long pk,String incValue){
        if(boId==0){
            assignAndSerialNoMap.put(pk,incValue);
        }else{
            assignAndSerialNoMap.put(boId,incValue);
        }
    }

    private void setAssignNoMap(Map<Long,String> inParamUpdateBoIdMap,long boId,long pk,String incValue){
        // Only keys already marked by sortDepEmpByDbAndParam are overwritten, so database-only
        // records never enter this map.
        if(boId==0){
            if(HRStringUtils.isNotEmpty(inParamUpdateBoIdMap.get(pk))){
                inParamUpdateBoIdMap.put(pk,incValue);
            }
        }else{
            if(HRStringUtils.isNotEmpty(inParamUpdateBoIdMap.get(boId))){
                inParamUpdateBoIdMap.put(boId,incValue);
            }
        }
    }

    /**
     * Maps post type id to post category id; the result is empty, never null, when there are no
     * post types.
     */
    public Map<Long,Long> getPostCateGory(DynamicObjectCollection dyColl){
        Set<Long> pstypeSet=dyColl.stream().map(dy->HRPIDynamicObjectUtil.getBasicDataValue(dy,"postype")).collect(Collectors.toSet());
        Map<Long,Long> retMap=new HashMap<>(16);
        if(CollectionUtils.isEmpty(pstypeSet)){
            return retMap;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_postype");
        DynamicObject[] postTypeDys=serviceHelper.query("postcategory",new QFilter[]{new QFilter("id","in",pstypeSet)});
        if(HRArrayUtils.isNotEmpty(postTypeDys)){
            retMap= Arrays.stream(postTypeDys).collect(Collectors.toMap(dy->dy.getLong("id"),dy->dy.getLong("postcategory.id")));
        }
        return retMap;
    }

    /**
     * Only the types "depemp" and "empentrel" are handled; any other type, an empty list or a map
     * with no numbers does nothing.
     */
    public void cleanNumber(List<DynamicObject> needGenNumDeps,String type){
        if(CollectionUtils.isEmpty(needGenNumDeps)){
            return;
        }
        Map<Long,String> empMap=new HashMap<>(16);
        String depCodeId=null;
        DynamicObjectCollection dys=new DynamicObjectCollection();
        dys.addAll(needGenNumDeps);
        Map<Long,String>  numberByDepEmp;
        if("depemp".equals(type)){
            depCodeId=DEP_CODE_ID;
            numberByDepEmp = getNumberByDepEmp(dys,empMap);
        }else if("empentrel".equals(type)){
            depCodeId=EMP_CODE_ID;
            // For duplicate boids the first employee number is kept.
            numberByDepEmp=needGenNumDeps.stream().collect(Collectors.toMap(dy->dy.getLong("boid"),dy->dy.getString("empnumber"),(k1,k2)->k1));
        }else {
            return;
        }
        if(HRMapUtils.isEmpty(numberByDepEmp)){
            return;
        }

        Collection<String> clenNumbers=numberByDepEmp.values();
        if(!CollectionUtils.isEmpty(clenNumbers)){
            QFilter qFilter=new QFilter("coderuleid","=",depCodeId);
            QFilter firstFist =null;
            // Each non-empty number becomes a prefix match combined with OR, so a number also
            // matches longer sort item values that start with it.
            for(String indNumber:clenNumbers){
                if(HRStringUtils.isEmpty(indNumber)){
                    continue;
                }
                if(firstFist==null){
                    firstFist=new QFilter(SORT_ITEM_VALUE,"like",indNumber+"%");
                }else{
                    QFilter nextNumber=new QFilter(SORT_ITEM_VALUE,"like",indNumber+"%");
                    firstFist.or(nextNumber);
                }
            }
            if(firstFist==null){
                return;
            }
            qFilter.and(firstFist);
            // Every matching max-serial row for the code rule is cleaned by its sort item value.
            DynamicObject[] dynamicObjectArr =  BusinessDataServiceHelper.load("bos_coderule_maxserial",
                    "id,coderuleid, sortitemvalue, maxserial", qFilter.toArray());
            if (HRArrayUtils.isNotEmpty(dynamicObjectArr)) {
                for (DynamicObject dynamicObject : dynamicObjectArr) {
                    CodeRuleSigner codeRuleSigner= CodeRuleSignerFactory.newInstance(depCodeId);
                    codeRuleSigner.clean(depCodeId,dynamicObject.getString(SORT_ITEM_VALUE));
                }
            }
        }
    }

    /**
     * Returns enabled labor relation statuses in the LABRELSTATUSPRD_ING period keyed by id, or an
     * empty map instead of null.
     */
    public Map<Object,DynamicObject> getPrdStatus(){
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter qFilter = new QFilter("labrelstatusprd", "=",HRPIValueConstants.LABRELSTATUSPRD_ING);
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus", "id",
                new QFilter[]{qFilter, enableFilter});
        if(!CollectionUtils.isEmpty(entityCfMap)){
            return entityCfMap;
        }
        return new HashMap<>(16);
    }
}
