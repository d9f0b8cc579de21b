/*
 * Static helpers for data-initialization imports that group HR records by a key property, link
 * each record to its employee and person, check date ranges and add the resulting errors. Lookups
 * query current employee records through HRBaseServiceHelper or HRPIEmployeeRepository, group them
 * by empnumber, and then write the employee and person back onto the input DynamicObjects.
 * Per-record checks append localized messages, one per line, to a caller-owned StringBuilder.
 * Group checks return a Boolean per group key, which checkTime turns into messages. checkGroup and
 * wrapSuccessPkIds read and extend the InitOutParam results through idMap, which maps each row id
 * to a set of source ids.
 */
package kd.hrmp.hrpi.business.init.common;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.i18n.api.model.TelephoneParseResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

public class CommonServiceUtil {

    private static final Log LOGGER = LogFactory.getLog(CommonServiceUtil.class);
    /**
     * Fields selected from hrpi_employee by getEmployeeInfoByPerson.
     */
    private static String EMPLOYEE_STRING = "person,enterprise,empnumber,startdate,enddate";

    /**
     * <pre>
     *
     * @param sb  StringBuilder
     * @param msg String
     */
    public static void addErrorMsg(StringBuilder sb, String msg) {
        // The trailing newline keeps each error on its own line when several checks append to the
        // same builder.
        sb.append(msg);
        sb.append('\n');
    }

    /**
     * <pre>
     *     按入参的开始时间有序添加列表元素
     * </pre>
     * @param array 列表
     * @param item  元素
     */
    public static <T> void addItemAndSort(List<T> array, T item) {
        // Finds the first element whose start date is strictly later than item; equal dates are
        // passed over, so ties keep their arrival order. Example: existing start dates [1 Jan, 5
        // Jan] and an item of 5 Jan give index 2, so the item is appended after the existing 5 Jan
        // entry. Each insert is a linear scan.
        Comparator<T> comparator = getComparator();
        int targetIndex = 0;
        Iterator<T> iterator = array.iterator();
        while (iterator.hasNext()) {
            T cur = iterator.next();
            if (comparator.compare(item, cur) < 0)
                break;
            targetIndex++;
        }

        // When no later element exists, targetIndex equals the list size, so the item is appended;
        // an empty list gives index 0.
        array.add(targetIndex, item);
    }

    /**
     * <pre>
     *     获得自定义比较器
     * </pre>
     * @return Comparator<T>
     */
    public static <T> Comparator<T> getComparator() {
        return new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                Date startDate1,startDate2;
                // The branch is chosen by the type of the first argument only, and the second
                // argument is cast to the same kind.
                if (o1 instanceof DynamicObject) {
                    startDate1 = ((DynamicObject) o1).getDate("startdate");
                    startDate2 = ((DynamicObject) o2).getDate("startdate");
                    return startDate1.compareTo(startDate2);
                }
                if (o1 instanceof Map) {
                    startDate1 = (Date)((Map)o1).get("startdate");
                    startDate2 = (Date)((Map)o2).get("startdate");
                    return startDate1.compareTo(startDate2);
                }

                // Any other type compares as smaller, so addItemAndSort stops at index 0 and
                // inserts such items at the front.
                return -1;
            }
        };
    }

    /**
     * <pre>
     *     dy集合按propKey属性分组
     * </pre>
     * @param propKey     String 分组属性
     * @param list List<DynamicObject>
     * @return Map<String, List<DynamicObject>>
     */
    public static Map<String, List<DynamicObject>> getGroup(String propKey, List<DynamicObject> list) {
        // An empty list, as judged by CollectionUtils.isEmpty, yields a new empty map.
        if (CollectionUtils.isEmpty(list)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        // Records whose key value is empty are dropped rather than grouped; each group keeps the
        // input order.
        return list.stream().filter(dy -> HRStringUtils.isNotEmpty(dy.getString(propKey))).collect(Collectors.groupingBy(dy -> dy.getString(propKey)));
    }

    public static DynamicObject buildDy(DynamicObjectType type, DynamicObject source, String[] props) {
        // Builds a fresh instance of the target type, copies the listed properties from source,
        // and then applies the common-field initialization to the new object.
        DynamicObject dy = (DynamicObject) type.createInstance();
        InitValidateUtil.wrapPropsFromSourceToDy(props, source, dy);
        InitValidateUtil.wrapCommonFieldInit(dy);
        return dy;
    }

    /**
     * <pre>
     *
     * @param  personIds List<Long>
     * @return Map<String, DynamicObject>
     */
    public static Map<String, DynamicObject> getEmployeeInfoByPerson(List<Long> personIds) {
        if (CollectionUtils.isEmpty(personIds)) {
            return  Maps.newHashMapWithExpectedSize(0);
        }
        // getInfo adds the current-version filter and keys the result by empnumber, so each
        // employee number maps to a single record.
        QFilter qFilter = new QFilter("person", "in", personIds);
        return getInfo(qFilter,EMPLOYEE_STRING,"empnumber","hrpi_employee");
    }

    /**
     * <pre>
     *
     * @param data         List<DynamicObject>
     * @param propertyName String
     * @param laborRelId   Long
     * @return Map<String, List < DynamicObject>>
     */
    private static Map<String, List<DynamicObject>> getEmpMap(List<DynamicObject> data, String propertyName, Long laborRelId) {
        // Empty input returns an empty map without querying.
        if (CollectionUtils.isEmpty(data)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // The values read through propertyName are matched against the employee's empnumber field,
        // whatever property the caller names.
        Set<String> empNumberSet = data.stream().map(dy -> dy.getString(propertyName)).collect(Collectors.toSet());
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        filter.and(QFilterUtil.getCurrentQf());
        if (laborRelId != null) {
          // A null laborRelId leaves the status unfiltered, so employees in every labor-relation
          // status are returned.
          filter.and("laborrelstatus.labrelstatusprd", "=", laborRelId);
        }
        DynamicObject[] empDys = HRPIEmployeeRepository.employeeServiceHelper.query("person,empnumber,startdate,enddate,laborreltype_id,laborrelstatus_id", filter.toArray());
        // Several employee records can share one empnumber, so each map value is a list.
        return Arrays.stream(empDys).collect(Collectors.groupingBy(dy -> dy.getString("empnumber")));

    }

    /**
     * <pre>
     *
     * @param propKey String
     * @param data    List<DynamicObject>
     * @return Map<String, List < DynamicObject>>
     */
    public static Map<String, List<DynamicObject>> getGroupSortMap(String propKey, List<DynamicObject> data) {
        // Like getGroup, but each group is sorted ascending by startdate with List.sort, which is
        // stable for equal dates.
        return data.stream().filter(dy -> HRStringUtils.isNotEmpty(dy.getString(propKey))).collect(Collectors.groupingBy(
                dy -> dy.getString(propKey),
                Collectors.collectingAndThen(Collectors.toList(), list -> {
                    list.sort(Comparator.comparing(dy -> dy.getDate("startdate")));
                    return list;
                }))
        );
    }

    public static Set<Long> existsEmpIdByData(List<DynamicObject> data, String entityName) {
        // An employee id of 0 means no employee is set, so such rows are left out before the
        // lookup.
        Set<Long> empIds = data.stream().filter(dy -> dy.getLong("employee.id") != 0).map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet());
        return existsEmpIdByEmp(empIds, entityName);
    }

    public static Set<Long> existsEmpIdByEmp(Set<Long> empIds, String entityName) {
        if (CollectionUtils.isEmpty(empIds)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        // Returns the subset of the given employee ids that have current records in entityName; an
        // empty input returns an empty set without querying.
        QFilter qFilter = new QFilter("employee", "in", empIds);
        qFilter.and(QFilterUtil.getCurrentQf());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.queryOriginalCollection("employee.id", qFilter.toArray()).stream().map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet());
    }

    /**
     * <pre>
     *     给定人员
     * </pre>
     * @param data 接口入参
     * @param propertyName 员工工号
     * @param laborRelId 等于Null，所有关系，否则用工关系
     */
    public static void initNewPerson(List<DynamicObject> data, String propertyName, Long laborRelId) {
        // Unlike the initEmpAndNewPerson overloads, only person is updated here; the employee
        // field is left untouched.
        Map<String, List<DynamicObject>> empMap = getEmpMap(data, propertyName, laborRelId);
        for (DynamicObject item : data) {
            List<DynamicObject> empDyList = empMap.get(item.getString(propertyName));
            if (CollectionUtils.isEmpty(empDyList)) {
                // No matching employee clears the person reference on the row.
                item.set("person", null);
            } else {
                // Picks the employee record with the latest enddate. Example: records ending 31
                // Dec and at the maximum end date give the open-ended one.
                DynamicObject empDy = empDyList.stream().max(Comparator.comparing(dy -> dy.getDate("enddate"))).orElse(null);
                if (empDy != null && empDy.getLong("person.id") != item.getLong("person.id")) {
                    item.set("person", empDy.getDynamicObject("person"));
                }
            }
        }

    }

    public static void initEmpAndNewPerson(List<DynamicObject> data, String dateProperty, boolean isQuit){
        // Quit rows look up employees in the ended labor-relation status, other rows in the
        // ongoing one.
        Long laborRelId = isQuit ? HRPIValueConstants.LABRELSTATUSPRD_END : HRPIValueConstants.LABRELSTATUSPRD_ING;
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // 离职数据带工号时按工号加载员工，否则按人员编号加载
        DynamicObject dynamicObject = data.get(0);
        // Only the first row is inspected, and its shape decides the lookup key for the whole
        // list.
        if (isQuit && dynamicObject.containsProperty("empnumber") && null != dynamicObject.get("empnumber")){
            initEmpAndNewPersonOneToMore(data,dateProperty,laborRelId);
        }else{
            initEmpAndNewPerson(data,dateProperty,laborRelId);
        }
    }

    // 按工号加载员工
    public static void initEmpAndNewPersonOneToMore(List<DynamicObject> data, String dateProperty, Long laborRelId){
        // The rows' own empnumber is the lookup key.
        initEmpAndNewPerson(data,"empnumber",dateProperty, laborRelId);
    }

    /**
     * <pre>
     *     初始化员工信息
     * </pre>
     *
     * @param data List<DynamicObject>
     */
    public static void initEmpAndNewPerson(List<DynamicObject> data, String dateProperty, Long laborRelId) {
        // The rows' person.number value is the lookup key.
        initEmpAndNewPerson(data, "person.number", dateProperty, laborRelId);
    }

    /**
     * <pre>
     *
     * @param data         List<DynamicObject>
     * @param propertyName String 入参加载人员的属性名
     * @param laborRelId   Long   用工关系状态 为Null，所有关系，否则用工关系
     */
    public static void initEmpAndNewPerson(List<DynamicObject> data, String propertyName, String dateProperty, Long laborRelId) {
        // Rows whose key has no employees are skipped and keep their current employee value.
        Map<String, List<DynamicObject>> empMap = getEmpMap(data, propertyName, laborRelId);
        for (DynamicObject item : data) {
            List<DynamicObject> empDyList = empMap.get(item.getString(propertyName));
            if (empDyList == null) {
                continue;
            }
            // The row's date is dereferenced in the filter, so dateProperty must be set on every
            // row that has a match.
            Date date = item.getDate(dateProperty);
            // Picks the first employee whose startdate to enddate range contains the date, with
            // both ends inclusive. Example: date 10 Mar with records 1 Jan–28 Feb and 1 Mar–max
            // gives the second record.
            DynamicObject empDy = empDyList.stream().filter(dy -> date.compareTo(dy.getDate("startdate")) >= 0 && date.compareTo(dy.getDate("enddate")) <= 0).findFirst().orElse(null);
            // Set even when no range matches, which clears any employee already on the row.
            item.set("employee", empDy);
            // person is replaced only when the ids differ, so an already correct person reference
            // is kept.
            if (empDy != null && empDy.getLong("person.id") != item.getLong("person.id")) {
                item.set("person", empDy.getDynamicObject("person"));
            }

        }

    }

    /**
     * <pre>
     *
     * @param msg   StringBuilder
     * @param empDy 员工任职信息
     */
    public static void checkIsEmployee(StringBuilder msg, DynamicObject empDy) {
        // Adds the message under key CommonServiceUtil_1 when no employee is given.
        if (empDy == null) {
            addErrorMsg(msg, ResManager.loadKDString("\u6ca1\u6709\u6b64\u5458\u5de5\u7684\u4f01\u4e1a\u4eba\u4fe1\u606f\u3002", "CommonServiceUtil_1", "hrmp-hrpi-business", new Object[0]));
        }
    }

    public static void setEmpAndNewPerson(DynamicObject newDy, DynamicObject dataDy) {
        // The employee read from dataDy is dereferenced for its person id, so dataDy must carry an
        // employee.
        DynamicObject employeeDy = dataDy.getDynamicObject("employee");
        newDy.set("employee", employeeDy);
        if (employeeDy.getLong("person.id") != newDy.getLong("person.id")) {
            newDy.set("person", employeeDy.getDynamicObject("person"));
        }
    }

    /**
     * <pre>
     *
     * @param msg       StringBuilder
     * @param dynamicObject DynamicObject
     */
    public static void checkEndDate(StringBuilder msg, DynamicObject dynamicObject) {
        DynamicObject empDy = dynamicObject.getDynamicObject("employee");
        Date endDate = dynamicObject.getDate("enddate");
        // A missing employee or end date means there is nothing to compare, so no error is added.
        if (empDy == null || endDate == null) {
            return;
        }

        // An end date equal to the employee's end date passes; only a later one adds message
        // CommonServiceUtil_5.
        if (endDate.compareTo(empDy.getDate("enddate")) > 0) {
            addErrorMsg(msg, ResManager.loadKDString("\u7ed3\u675f\u65e5\u671f\u4e0d\u80fd\u665a\u4e8e\u7528\u5de5\u7ed3\u675f\u65e5\u671f", "CommonServiceUtil_5", "hrmp-hrpi-business", new Object[0]));
        }

    }

    /**
     * <pre>
     *
     * @param msg          StringBuilder
     * @param employeeInfo Map<String, DynamicObject>
     *                         员工信息
     * @param employeeNumber String
     *                         员工工号
     * @return DynamicObject
     */
    public static DynamicObject checkIsEmployee(StringBuilder msg, Map<String, DynamicObject> employeeInfo, String employeeNumber) {
        // An empty map or a missing or null entry adds the same CommonServiceUtil_1 message and
        // returns null, so callers can stop on null.
        if (CollectionUtils.isEmpty(employeeInfo) || Objects.isNull(employeeInfo.get(employeeNumber)) ) {
            addErrorMsg(msg, ResManager.loadKDString("\u6ca1\u6709\u6b64\u5458\u5de5\u7684\u4f01\u4e1a\u4eba\u4fe1\u606f\u3002", "CommonServiceUtil_1", "hrmp-hrpi-business", new Object[0]));
            return null;
        } else {
            return employeeInfo.get(employeeNumber);
        }
    }


    /**
     * <pre>
     *
     * @param msg       StringBuilder
     * @param startDate Date
     */
    public static void checkStartDate(StringBuilder msg,Date startDate){
        // Converting to LocalDate in the system zone compares calendar days only, so any time
        // today passes and only tomorrow or later adds CommonServiceUtil_4.
        LocalDate start = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate now   = LocalDate.now();
        if (start.isAfter(now)){
            addErrorMsg(msg, ResManager.loadKDString("\u5f00\u59cb\u65e5\u671f\u5fc5\u987b\u65e9\u4e8e\u6216\u7b49\u4e8e\u5f53\u524d\u65e5\u671f\u3002", "CommonServiceUtil_4", "hrmp-hrpi-business", new Object[0]));
        }

    }

    /**
     * <pre>
     *
     * @param filter           QFilter
     * @param selectProperties String
     * @param keyProperty      String
     * @param entityName       String
     * @return Map<String, DynamicObject>
     */
    public static Map<String, DynamicObject> getInfo(QFilter filter, String selectProperties, String keyProperty, String entityName) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // The current-version filter is always added alongside the caller's filter.
        DynamicObject[] employees = serviceHelper.query(selectProperties, new QFilter[]{filter,QFilterUtil.getCurrentQf()});
        if (HRArrayUtils.isEmpty(employees)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // When two records share a key, the merge function keeps the later one instead of
        // throwing. Example: two rows with key E001 leave only the second.
        return Arrays.asList(employees).stream().collect(Collectors.toMap(dy -> dy.getString(keyProperty), dy -> dy, (k1, k2) -> k2));

    }

    /**
     * <pre>
     *
     * @param bDate    Date
     * @param SDate    Date
     * @param msg      StringBuilder
     * @param errorMsg String
     */
    public static void checkDate(Date bDate, Date SDate, StringBuilder msg, String errorMsg,String compare){
        // If either date is missing, the check is skipped.
        if (Objects.isNull(bDate) || Objects.isNull(SDate)) {
            return;
        }
        // Code "0" requires bDate strictly before SDate, so equal dates add errorMsg.
        if (HRStringUtils.equals("0",compare)){
            if (DateUtil.compareDate(bDate, SDate) >= 0) {
                addErrorMsg(msg, errorMsg);
            }
        }
        // Code "1" allows equal dates and adds errorMsg only when bDate is later; any other code
        // performs no check.
        if (HRStringUtils.equals("1",compare)){
            if (DateUtil.compareDate(bDate, SDate) > 0) {
                addErrorMsg(msg, errorMsg);
            }
        }

    }

    /**
     * 校验身份证是否正确
     * @param countryId
     * @param number
     * @param identityNo
     * @return
     */
    public static boolean validIdentityCardNo(Long countryId, String number, String identityNo) {
        // Defaults to false so that any failure, including a missing isSuccess key, is reported as
        // invalid.
        boolean isSuccess= false;
        try {
            // The remote result is expected to be a map that holds an isSuccess value, parsed from
            // its string form.
            Object result = DispatchServiceHelper.invokeBOSService("bos",
                            "IIdentityService",
                            "validIdentityCardNo",
                           countryId, number, identityNo);
            Map<String, Object> results = (Map<String, Object>) result;

            isSuccess=Boolean.parseBoolean(results.get("isSuccess").toString());
        }catch (Exception e){
            // Exceptions are logged and swallowed, so callers see only false.
            LOGGER.error("invoke IIdentityService.validIdentityCardNo failed!",e);
        }
        return isSuccess;
    }

    /**
     * <pre>
     *  data中的数据进行分组校验
     * </pre>
     * @param data 所有数据
     * @param sortGroup 分组后的数据
     * @param initOutParam 异常信息
     * @param idMap 原单id信息
     */
    public static void checkGroup(List<DynamicObject> data, Map<String, List<DynamicObject>> sortGroup, InitOutParam initOutParam, Map<Long, HashSet<Long>> idMap) {
        checkGroup(data, sortGroup, initOutParam, idMap, "person.number");
    }

    /**
     * <pre>
     *  data中的数据进行分组校验
     * </pre>
     * @param data 所有数据
     * @param sortGroup 分组后的数据
     * @param initOutParam 异常信息
     * @param idMap 原单id信息
     * @param  propKey 数据校分组的属性
     */
    public static void checkGroup(List<DynamicObject> data, Map<String, List<DynamicObject>> sortGroup, InitOutParam initOutParam, Map<Long, HashSet<Long>> idMap, String propKey){
        // Each row id must be present in idMap with a non-empty set, since its first source id is
        // taken without a check.
        Map<Long, InitOutMessage> validateMap = initOutParam.getData();
        data.stream().forEach(dy -> {
            Long midId = idMap.get(dy.getLong("id")).iterator().next();
            InitOutMessage initOutMessage = validateMap.get(midId);
            List<DynamicObject> list = sortGroup.get(dy.getString(propKey));
            // Rows with no group, or rows that already failed, get no extra message.
            if (CollectionUtils.isEmpty(list) || (Objects.nonNull(initOutMessage) && !initOutMessage.getSuccess())) {
                return;
            }
            // AtomicBoolean lets the lambda record a failure, since a plain local cannot be
            // reassigned inside it.
            AtomicBoolean flag = new AtomicBoolean(false);
            // The row itself is excluded by id, so only its siblings in the same group are
            // inspected.
            list.stream().filter(dynamicObject -> dy.getLong("id")!= dynamicObject.getLong("id")).forEach(dynamicObject -> {
                Long empMidId = idMap.get(dynamicObject.getLong("id")).iterator().next();
                InitOutMessage message = validateMap.get(empMidId);
                if (Objects.nonNull(message) && !message.getSuccess()){
                    flag.set(true);
                }
            });

            // Example: a group holds rows A and B and B has a failed message; A, still without an
            // error, then gets CommonServiceUtil_2.
            if (flag.get()){
                // 合格数据组中有有不合格的数据
                InitValidateUtil.addMsg(initOutParam,midId, ResManager.loadKDString("\u8be5\u5458\u5de5\u5b58\u5728\u5176\u4ed6\u9519\u8bef\u6570\u636e\u3002","CommonServiceUtil_2","hrmp-hrpi-business",new Object[0]));
            }
        });

    }

    /**
     * <pre>
     *     连续校验，返回每个分组的时间是否连续
     * </pre>
     * @param map 排序后的数据
     * @return Map<String, Boolean>
     */
    public static Map<String, Boolean> checkTimeContinuity(Map<String, List<DynamicObject>> map) {
        // An empty map returns an empty result; otherwise each group's list is checked
        // independently.
        if (CollectionUtils.isEmpty(map)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        Map<String, Boolean> reMap = new HashMap<>(map.size());

        map.forEach((key, value) -> reMap.put(key, checkTimeContinuity(value)));
        return reMap;
    }

    /**
     * <pre>
     *     非重叠校验，返回每个分组的时间是否不重叠
     * </pre>
     * @param map 排序后的数据
     * @return Map<String, Boolean>
     */
    public static Map<String, Boolean> checkTimeNonOverlap(Map<String, List<DynamicObject>> map) {
        if (CollectionUtils.isEmpty(map)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        // Map keys are unique, so the collector never meets a duplicate key.
        return map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, dy -> checkTimeNonOverlap(dy.getValue())));

    }

    /**
     * <pre>
     *     非重叠校验
     * </pre>
     * @param sortList List<DynamicObject>
     * @return Boolean
     */
    private static Boolean checkTimeNonOverlap(List<DynamicObject> sortList){
        // Expects the list sorted by startdate; an empty list counts as non-overlapping.
        if (CollectionUtils.isEmpty(sortList)) {
            return true;
        }
        Date preEndDate = null;
        for (DynamicObject dy : sortList) {
            if (preEndDate == null) {
                preEndDate = dy.getDate("enddate");
                continue;
            }

            // A start on or before the previous end is an overlap. Example: 1–10 Jan followed by a
            // start of 10 Jan gives false, while 11 Jan passes.
            if (dy.getDate("startdate").compareTo(preEndDate) <= 0) {
                return Boolean.FALSE;
            }

            preEndDate = dy.getDate("enddate");
        }
        return Boolean.TRUE;
    }


    /**
     * <pre>
     *     连续校验
     *         结束时间不能早于开始时间，且每条的开始时间须为上一条结束时间的下一天
     * </pre>
     * @param list List<DynamicObject> 按开始时间排序的数据
     * @return boolean
     */
    public static boolean checkTimeContinuity(List<DynamicObject> list) {
        // Expects the list sorted by startdate; an empty list counts as continuous.
        if (CollectionUtils.isEmpty(list)) {
            return true;
        }
        Date tempEndDate = null;
        for (DynamicObject dy : list) {

            Date starDate = dy.getDate("startdate");
            Date endDate = dy.getDate("enddate");
            // A range whose end date equals its start date is allowed; only an end before the
            // start fails.
            if (endDate.before(starDate)) {
                return false;
            }

            if (tempEndDate == null) {
                tempEndDate = endDate;
                continue;
            }

            // Example: 1–31 Jan followed by a start of 1 Feb passes, while 2 Feb (a gap) or 31 Jan
            // (an overlap) returns false.
            if (!DateUtil.isNextDay(starDate, tempEndDate)) {
                return false;
            }

            tempEndDate = endDate;
        }

        return true;
    }

    /**
     * <pre>
     *     取组自定义插入排序
     * </pre>
     * @param propKey String
     * @param list    List<DynamicObject>
     * @return Map<String, List < DynamicObject>>
     */
    public static Map<String, List<DynamicObject>> getSortGroup(String propKey, List<DynamicObject> list) {
        // Groups by propKey, then rebuilds each group through addItemAndSort, so every list is
        // ascending by startdate with ties in input order.
        Map<String, List<DynamicObject>> groupMap = getGroup(propKey, list);

        Map<String, List<DynamicObject>> newGroupMap = new HashMap<>(groupMap.size());
        groupMap.forEach((key, value) -> {
            List<DynamicObject> newList = new ArrayList<>(value.size());
            value.stream().forEach(item -> addItemAndSort(newList, item));
            newGroupMap.put(key, newList);
        });

        return newGroupMap;
    }

    /**
     * <pre>
     *     结束时间等于最大结束时间的记录不是恰好一条时，返回false
     * </pre>
     * @param map Map<String, List<DynamicObject>>
     * @param isQuit boolean 是否是离职的时间校验
     * @return Map<String, Boolean>
     */
    public static Map<String, Boolean> checkEndDate(Map<String, List<DynamicObject>> map, boolean isQuit) {
        // Quit data skips the check by returning an empty map, and checkTime then adds nothing.
        if (isQuit || CollectionUtils.isEmpty(map)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<String, Boolean> reMap = new HashMap<>(map.size());
        map.forEach((key, value) -> {
            // A group passes only when exactly one record ends on the maximum end date. Example:
            // two open-ended records, or none, give false.
            long count = value.stream().filter(dy -> DateUtil.compareDate(dy.getDate("enddate"), HRBaseUtils.getMaxEndDate()) == 0).count();
            reMap.put(key, count == 1);
        });

        return reMap;
    }

    /**
     * <pre>
     *     增加时间错误的异常信息
     * </pre>
     * @param msg StringBuilder
     * @param map Map<String, Boolean> 各工号的校验结果
     * @param empNumber String 工号
     */
    public static void checkTime(StringBuilder msg, Map<String, Boolean> map, String empNumber) {
        // Both a missing key and an empty map are treated as passing; only an explicit false adds
        // CommonServiceUtil_3.
        if (!CollectionUtils.isEmpty(map) && Objects.nonNull(map.get(empNumber)) && !map.get(empNumber)) {
            addErrorMsg(msg, ResManager.loadKDString("\u5f00\u59cb\u65f6\u95f4\u548c\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u91cd\u53e0\u3002", "CommonServiceUtil_3", "hrmp-hrpi-business", new Object[0]));

        }
    }

    /**
     * <pre>
     *  返回成功的id
     * </pre>
     * @param idMap idMap
     * @param dysData 入参
     * @param param 成功与失败信息
     */
    public static void wrapSuccessPkIds(Map<Long, HashSet<Long>> idMap, List<DynamicObject> dysData, InitOutParam param){
        // Must run after all validations, because success is inferred from the absence of any
        // message for the source id.
        Map<Long, InitOutMessage> messageMap = param.getData();
        dysData.forEach(item -> {
            Long id = (Long) item.get("id");
            Long midId = idMap.get(id).iterator().next();
            InitOutMessage message = messageMap.get(midId);
            if (message == null){
                // The success entry is keyed by source id and carries the row id as text.
                param.addSuccessMsg(midId,String.valueOf(id)," ");
            }
        });

    }

    /**
     * <pre>
     *  校验电话号码
     *      使用bos提供的api，校验
     * </pre>
     * @param phone 电话
     * @return boolean 成功 失败
     */
    public static boolean validatePhone(String phone){
        // Parses the number first and then verifies its format against the countries found by the
        // parse.
        final TelephoneParseResult res = I18nServiceHelper.parseTelephone(phone);
        if (!res.isSuccess()){
            // A parse failure is logged at info level and reported as invalid without calling the
            // verifier.
            LOGGER.info("invoke I18nServiceHelper.parseTelephone failed , and errorMsg is " + res.getErrorMsg());
            return false;
        }
        final List<String> countryList = res.getCountryList();
        final Map<String, String> result = I18nServiceHelper
            .verifyTelephoneNumberFormat(res.getTelephone(), countryList.toArray(new String[0]));
        // Valid only when the verifier returns a non-empty map whose code equals "true".
        return !HRObjectUtils.isEmpty(result)
            && HRStringUtils.equals(Boolean.TRUE.toString(), result.get("code"));
    }

    /**
     * <pre>
     *  不为空的值不是恰好一个时返回true
     * </pre>
     * @param values String...
     * @return boolean
     */
    public static boolean isOverOneInput(String... values) {
        // Counts the non-empty values. Example: ("a", "", null) gives 1 and so false, while ("a",
        // "b") or no values at all gives true.
        int i = 0;
        for (int k = 0; k < values.length; k++) {
            if (HRStringUtils.isNotEmpty(values[k])) {
                i++;
            }
        }
        return i>1 || i==0;
    }


}
