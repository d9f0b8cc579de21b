/*
 * Looks up person and employee data for blacklist checks in three ways. The certificate and phone
 * lookups ask the person service for candidates. assembleResultList then keeps only records whose
 * number or phone equals the input and whose labor relation status class is 1040 or 1050, and
 * turns each one into a flat map tagged with hit type "1" or "2". The employee-id lookup builds a
 * base map per employee from the employee info query and overlays quit bill fields. For employees
 * whose quit bill has no quit application, it then replaces organization, position and job with
 * history ids taken from the current primary position relation and the roster.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.business.application.IEmployeeInfoQueryService;
import kd.hrmp.hrpi.business.application.impl.EmployeeInfoQueryServiceImpl;
import kd.hrmp.hrpi.business.domian.service.BlackListEmpInfoService;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 黑名单员工信息服务实现类
 *
 */
public class BlackListEmpInfoServiceImpl
  implements BlackListEmpInfoService {

  private static final Log LOGGER = LogFactory.getLog(
    kd.hrmp.hrpi.business.domian.service.impl.BlackListEmpInfoServiceImpl.class);

  /**
   * Wraps the single card number in a list for the certificate query; a null response is logged
   * and gives an empty list, and a missing or non-list data entry also gives an empty list.
   */
  public List<Map<String, Object>> queryOutEmpInfoByCardInfo(Long cardType, String cardNumber) {
    Map<String, Object> paramMap = new HashMap<>(2);
    paramMap.put("credentialsType", cardType);
    paramMap.put("numbers", Lists.newArrayList(cardNumber));
    Map<String, Object> personMap = HRPIServiceFactory.personService.getPersonInfoByCert(paramMap);
    if (personMap == null) {
      LOGGER.error("queryOutEmployeeInfoByCert error");
      return new ArrayList<>();
    }
    List<Map<String, Object>> resultList = new ArrayList<>();
    Object data = personMap.get("data");
    if (data instanceof List) {
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> dataList = (List<Map<String, Object>>) data;
      // Hit type "1" marks a certificate match, checked against each record's number field.
      resultList = assembleResultList(dataList, cardNumber, "number", "1");
    }
    return resultList;
  }

  public List<Map<String, Object>> queryOutEmpInfoByPhone(String phone) {
    List<Map<String, Object>> resultList = new ArrayList<>();
    if (StringUtils.isBlank(phone)) {
      // 手机号为空，认为没命中
      return resultList;
    }
    //模糊查询人员
    Map<String, Object> fuzzyParam = Maps.newHashMapWithExpectedSize(3);
    fuzzyParam.put("phone", phone);
    fuzzyParam.put("fuzzyFlag", Boolean.FALSE);
    Map<String, Object> personInfoFuzzy = HRPIServiceFactory.personService.getPersonInfoFuzzy(fuzzyParam);
    //查询失败则返回空
    if (personInfoFuzzy == null || Boolean.FALSE.equals(personInfoFuzzy.get("success"))) {
      // Only an explicit FALSE under success counts as failure; a response without a success key
      // goes on to read data.
      LOGGER.error("getPersonInfoFuzzyDedupByPhoneAndName is error");
      return resultList;
    }
    //根据返回结果组装为map返回
    Object data = personInfoFuzzy.get("data");
    if (data instanceof List) {
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> dataLists = (List<Map<String, Object>>) data;
      // Hit type "2" marks a phone match, checked against each record's phone field.
      resultList = assembleResultList(dataLists, phone, "phone", "2");
    }
    return resultList;
  }


  /**
   * The three steps must run in this order: the second writes into the per-employee maps built by
   * the first and returns the ids the third rewrites. Result keys are employee ids as strings, and
   * an employee the info query did not return maps to null.
   */
  public Map<String, Object> queryOutEmpInfoByEmpId(List<Long> empidList) {
    //根据花名册获取返回值的字段（员工，姓名，组织，岗位，职务，出站人员状态，出站时间，邮箱）
    Map<String, Object> returnMap = getQuitBaseInfoFromErman(empidList);
    //根据quitbill获取邮箱，手机号，组织，职务，岗位，职务，离职原因
    List<Long> misOrgEmployeeId = getFieldFromHtmAdvance(empidList, returnMap);
    //根据人员岗位任职经历获取组织，岗位，职务，并重新设置管理组织
    getFieldFromErmanAfterHtm(returnMap, misOrgEmployeeId);
    return returnMap;
  }

  private List<Long> getFieldFromHtmAdvance(List<Long> empidList, Map<String, Object> returnMap) {
    // 存储离职单组织或其他字段缺失的人原始组织缺失的员工id
    List<Long> misOrgId = new ArrayList<>();
    // 根据离职单返回值的字段（手机号，邮箱，离职原因，组织人员，兼任管理组织，任职岗位，任职职务）
    // 离职申请为空，则放到misOrgId中
    @SuppressWarnings("unchecked")
    Map<Long, Object> quitMap = (Map<Long, Object>) HRMServiceHelper.invokeHRService("htm", "IQuitBillQuery",
      "queryQuitBillByEmployeeIds", new Object[]{empidList, ""});
    // quitMap is keyed by Long employee id while returnMap uses the string form. Employees with a
    // null base entry or no quit bill map are skipped, so every id added to misOrgId has a Map
    // entry, which the cast in getFieldFromErmanAfterHtm relies on.
    empidList.forEach(empId -> {
      Object quitObj = quitMap.get(empId);
      if (quitObj instanceof Map && returnMap.get(String.valueOf(empId)) instanceof Map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> quitDyMap = (Map<String, Object>) quitObj;
        Object quitapply = quitDyMap.get("quitapply");
        // An employee with no quit application is still overlaid below, and its organization,
        // position and job may be replaced later.
        if (HRObjectUtils.isEmpty(quitapply)) {
          misOrgId.add(empId);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) returnMap.get(String.valueOf(empId));
        // Phone and email keep the roster values unless the quit bill has a non-empty one, while
        // the fields below are overwritten even when the quit bill value is null.
        if (!HRObjectUtils.isEmpty(quitDyMap.get("aphone"))) {
          map.put("phone", quitDyMap.get("aphone"));
        }
        if (!HRObjectUtils.isEmpty(quitDyMap.get("aemail"))) {
          map.put("email", quitDyMap.get("aemail"));
        }
        map.put("quitdate", quitDyMap.get("contractenddate"));
        map.put("quitreason", quitDyMap.get("quitreason"));
        map.put("quittype", quitDyMap.get("quittype"));
        map.put("adminororg", quitDyMap.get("aaffiliateadminorg"));
        map.put("adminorg", quitDyMap.get("dephis"));
        map.put("position", quitDyMap.get("poshis"));
        map.put("job", quitDyMap.get("jobhis"));
      }
    });
    return misOrgId;
  }

  private void getFieldFromErmanAfterHtm(Map<String, Object> returnMap, List<Long> misOrgEmployeeId) {
    // 查询原始组织缺失的员工的原始组织
    if (CollectionUtils.isEmpty(misOrgEmployeeId)) {
      return;
    }
    // 根据员工id查询机构关系返回值的字段（员工，职务，岗位，行政组织）
    DynamicObject[] empposorgrelDys = getOrgRelateFieldsFromEmpposorgrel(misOrgEmployeeId);
    // If an employee has several relation records, the merge function keeps the last one returned.
    Map<Long, DynamicObject> empDyMap = Arrays.stream(empposorgrelDys)
      .collect(Collectors.toMap((dy) -> dy.getLong("employee.id"), (dy) -> dy, (oldDy, newDy) -> newDy));
    List<Long> departIds = new ArrayList<>(empDyMap.size());
    List<Long> positionIds = new ArrayList<>(empDyMap.size());
    List<Long> jobIds = new ArrayList<>(empDyMap.size());
    Set<Map.Entry<Long, DynamicObject>> entries = empDyMap.entrySet();
    // Ids are gathered into lists so that each kind of history id is fetched in one batch call,
    // keyed by the current id, rather than once per employee.
    for (Iterator<Map.Entry<Long, DynamicObject>> iterator = entries.iterator(); iterator.hasNext(); ) {
      Map.Entry<Long, DynamicObject> next = iterator.next();
      DynamicObject value = next.getValue();
      long adminorgId = value.getLong("adminorg.id");
      long positionId = value.getLong("position.id");
      long jobId = value.getLong("job.id");
      departIds.add(adminorgId);
      positionIds.add(positionId);
      jobIds.add(jobId);
    }
    Map<Long, Long> adminOrgHisMap = HbpmServiceImpl.getInstance().getAdminOrgHis(departIds);
    Map<Long, Long> hisPosMap = HbpmServiceImpl.getInstance().getPosHis(positionIds);
    Map<Long, Long> jobHisMap = HbpmServiceImpl.getInstance().getJobHis(jobIds);
    //查询人员花名册数据
    HRBaseServiceHelper ermanfileServiceHelper = new HRBaseServiceHelper("hspm_ermanfile");
    QFilter isPrimaryFilter = new QFilter("empposrel.isprimary", "=", true);
    QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
    QFilter businessFilter = new QFilter("businessstatus", "=", "1");
    QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
    QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
    QFilter employeeFilter = new QFilter("employee", "in", misOrgEmployeeId);
    // Roster rows give the affiliated admin organization of each employee's primary current
    // record; duplicate employees again keep the last row.
    DynamicObject[] ermanfileDys = ermanfileServiceHelper.query(
      "employee,affiliateadminorg",
      new QFilter[]{isPrimaryFilter, isCurrentFilter, businessFilter, dataStatusFilter, initStatusFilter,
        employeeFilter});
    LOGGER.info("getFieldFromErmanAfterHtm.ermanfileServiceHelper.query.result={}", ermanfileDys);

    Map<Long, Long> empAndAdminOrgDyMap = Arrays.stream(ermanfileDys)
      .collect(Collectors.toMap((dy) -> dy.getLong("employee.id"), (dy) -> dy.getLong("affiliateadminorg.id"),
        (oldDy, newDy) -> newDy));
    // Only employees with a relation record are rewritten; the others keep the quit bill values.
    // Each current adminorg, position and job id is swapped for the id its history map returns,
    // which is null when the map has no entry, and adminororg is null when no roster row matched.
    misOrgEmployeeId.forEach(empId -> {
      Object empObj = empDyMap.get(empId);
      if (empObj instanceof DynamicObject) {
        DynamicObject empDy = (DynamicObject) empObj;
        long adminorgId = empDy.getLong("adminorg.id");
        long positionId = empDy.getLong("position.id");
        long jobId = empDy.getLong("job.id");
        Long adminOrgHisId = adminOrgHisMap.get(adminorgId);
        Long positionHisId = hisPosMap.get(positionId);
        Long jobHisId = jobHisMap.get(jobId);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) returnMap.get(String.valueOf(empId));
        map.put("adminororg", empAndAdminOrgDyMap.get(empId));
        map.put("adminorg", adminOrgHisId);
        map.put("position", positionHisId);
        map.put("job", jobHisId);
      }
    });
  }

  /**
   * Returns the latest, current, primary relation records of the given employees, with only the
   * employee, adminorg, position and job fields loaded.
   */
  private DynamicObject[] getOrgRelateFieldsFromEmpposorgrel(List<Long> misOrgId) {
    HRBaseServiceHelper empposorgrelServiceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
    QFilter dataFilter = new QFilter("datastatus", "=", "1");
    QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
    QFilter isprimaryFilter = new QFilter("isprimary", "=", "1");
    QFilter islatestrecordFilter = new QFilter("islatestrecord", "=", true);
    QFilter empFilter = new QFilter("employee", "in", misOrgId);
    return empposorgrelServiceHelper.query("employee,adminorg,position,job",
      new QFilter[]{islatestrecordFilter, dataFilter, isCurrentFilter, isprimaryFilter, empFilter});
  }

  private Map<String, Object> getQuitBaseInfoFromErman(List<Long> empidList) {
    //查询返回字段的json
    List<String> empIdStrList = empidList.stream().map(String::valueOf).collect(Collectors.toList());
    Set<String> searchTypeSet = new HashSet<>(3);
    // Search types 001, 003 and 007 are passed as given; the code below reads hrpi_pernontsprop,
    // hrpi_percontact, hrpi_percre, empnumber and person_id from each result.
    searchTypeSet.addAll(new ArrayList<>(ImmutableList.of("001", "003", "007")));
    IEmployeeInfoQueryService employeeInfoQueryService = new EmployeeInfoQueryServiceImpl();
    Map<String, Map<String, Object>> resultMaps = employeeInfoQueryService.queryEmployeeInfo("EMPID", empIdStrList, searchTypeSet, null);
    // An empty response returns an empty map, so the later steps find no entries and update
    // nothing.
    if (MapUtils.isEmpty(resultMaps)) {
      return new HashMap<>();
    }
    Map<String, Object> returnMap = new HashMap<>(empidList.size());
    empIdStrList.forEach(empIdStr -> {
      Map<String, Object> map = new HashMap<>();
      Map<String, Object> resultMap = resultMaps.get(empIdStr);
      if (MapUtils.isEmpty(resultMap)) {
        returnMap.put(empIdStr, null);
        return;
      }
      //非任职经历
      Map<String, Object> hrpiPernontspropMap = getObjectToMap(resultMap, "hrpi_pernontsprop");
      //联系方式
      Map<String, Object> hrpiPercontactMap = getObjectToMap(resultMap, "hrpi_percontact");
      // Gender and nationality are stored only if the referenced record exists and is enabled;
      // otherwise the key is left absent.
      setEnableValue(hrpiPernontspropMap, "gender_id", "hbss_sex", "gender", map);
      map.put("empnumber", resultMap.getOrDefault("empnumber", ""));
      map.put("name", hrpiPernontspropMap.get("name"));
      map.put("employee", Long.valueOf(empIdStr));
      //证件信息
      Object hrpi_percre = resultMap.getOrDefault("hrpi_percre", "");
      if (hrpi_percre instanceof List) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> valueList = (List<Map<String, Object>>) hrpi_percre;
        // The major certificate fills maincardtype and maincardnumber; every other certificate
        // writes cardtype and cardnumber, so with several of them the last one wins.
        for (Map<String, Object> stringObjectMap : valueList) {
          // 拿到主证件的枚举值
          Object ismajor = stringObjectMap.get("ismajor");
          if (ismajor instanceof Boolean && ((Boolean) ismajor)) {
            setEnableValue(stringObjectMap, "credentialstype_id", "hbss_credentialstype", "maincardtype", map);
            map.put("maincardnumber", stringObjectMap.get("number"));
          } else {
            setEnableValue(stringObjectMap, "credentialstype_id", "hbss_credentialstype", "cardtype", map);
            map.put("cardnumber", stringObjectMap.get("number"));
          }
        }
      }
      // A missing phone, email or picture falls back to an empty string, and the quit bill overlay
      // can later replace phone and email.
      map.put("phone", hrpiPercontactMap.getOrDefault("phone", ""));
      map.put("email", hrpiPercontactMap.getOrDefault("peremail", ""));
      setEnableValue(hrpiPernontspropMap, "nationality_id", "hbss_nationality", "nation", map);
      map.put("emppicture", hrpiPernontspropMap.getOrDefault("headsculpture", ""));
      map.put("person", resultMap.get("person_id"));
      returnMap.put(empIdStr, map);
    });
    return returnMap;
  }

  /**
   * Takes the first element of the list under key only when the value is an ArrayList; any other
   * value or an empty list gives a new empty map. The returned map is that element itself, not a
   * copy.
   */
  private Map<String, Object> getObjectToMap(Map<String, Object> resultMap, String key) {
    Map<String, Object> finalResultMap = Maps.newHashMapWithExpectedSize(16);
    Object value = resultMap.get(key);
    if (value instanceof ArrayList) {
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> valueList = (List<Map<String, Object>>) resultMap.get(key);
      if (CollectionUtils.isNotEmpty(valueList)) {
        finalResultMap = valueList.get(0);
      }
    }
    return finalResultMap;
  }

  private void setEnableValue(Map<String, Object> map, String key, String entityName, String realKey,
                              Map<String, Object> returnMap) {
    // 获取数据id
    Object value = map.getOrDefault(key, 0L);
    // 判断数据处于启用状态
    List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
    qFilters.add(new QFilter("id", "=", value));
    qFilters.add(new QFilter("enable", "=", "1"));
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
    // Each call runs one existence query, so each base map costs two queries plus one per
    // certificate.
    boolean flag = serviceHelper.isExists(qFilters.toArray(new QFilter[0]));
    if (flag) {
      returnMap.put(realKey, value);
    }
  }

  /**
   * 根据传入的前端条件组装返回结果
   *
   * @param dataList      传入的前端条件
   * @param number        标识条件中手机号码或证件号码
   * @param numberType    传入条件中手机号码字段名称或证件号码字段名称
   * @param hitType       命中类型
   * @return 返回组装结果
   */
  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> assembleResultList(List<Map<String, Object>> dataList, String number,
                                                       String numberType, String hitType) {
    List<Map<String, Object>> resultList = new ArrayList<>();
    // A record is skipped when its field under numberType, turned into a string, differs from the
    // input; for example, input 12345 matches a stored Long or String holding the same digits.
    for (Map<String, Object> stringObjectMap : dataList) {
      //判断此条数据手机号或证件号与传入的条件是否相同
      if (!number.equals(String.valueOf(stringObjectMap.get(numberType)))) {
        continue;
      }
      //人员经历信息
      Object empentrel = stringObjectMap.get("hrpi_empentrel");
      // Records without an hrpi_empentrel map are dropped as well.
      if (empentrel instanceof Map) {
        Map<String, Object> empentrelMap = ((Map<String, Object>) empentrel);
        Object labrelstatuscls = empentrelMap.get("laborrelstatus_labrelstatuscls_id");
        //劳动关系状态分类不是1040或1050时不返回
        if (!Long.valueOf(1040L).equals(labrelstatuscls) && !Long.valueOf(1050L).equals(labrelstatuscls)) {
          continue;
        }
        //添加返回结果
        Map<String, Object> result = new HashMap<>(16);
        // 任职经历id（期望返回雇员id）
        result.put("employeeid", empentrelMap.get("employee_id"));
        // 雇员(期望返回组织人员id类型)
        result.put("employee", empentrelMap.get("employee"));
        // 雇用类型 laborreltype_id（期望返回laborreltype）
        result.put("emptype", empentrelMap.get("laborreltype_id"));
        //人员
        if (stringObjectMap.get("hrpi_person") instanceof Map) {
          // Person fields are copied only when hrpi_person is a map; otherwise the result has no
          // name, number or person id.
          Map<String, Object> person = ((Map<String, Object>) stringObjectMap.get("hrpi_person"));
          //人员标识、姓名、工号、头像、id
          result.put("personindexid", person.get("personindexid"));
          result.put("name", person.get("name"));
          result.put("empnumber", person.get("number"));
          result.put("emppicture", person.get("headsculpture"));
          Object personId = person.get("id");
          result.put("person", personId);
          //证件信息，没有时取人员的主证件
          if (stringObjectMap.get("hrpi_percre") instanceof Map) {
            //国籍、证件类型，证件号码
            Map<String, Object> percre = ((Map<String, Object>) stringObjectMap.get("hrpi_percre"));
            result.put("nation", percre.get("nationality"));
            result.put("cardtype", percre.get("credentialstype_id"));
            result.put("cardnumber", percre.get("number"));
          } else if (personId instanceof Long) {
            List<DynamicObject> cardList = HRPIServiceFactory.personService
              .listPersonAttachs((Long) personId, "hrpi_percre");
            Optional<DynamicObject> majorCardDy = cardList.stream()
              .filter(cardDy -> cardDy.getBoolean("ismajor")).findFirst();
            if (majorCardDy.isPresent()) {
              DynamicObject dynamicObject = majorCardDy.get();
              result.put("cardtype", dynamicObject.getLong("credentialstype_id"));
              result.put("cardnumber", dynamicObject.getString("number"));
            }
          }
        }
        //非任职
        if (stringObjectMap.get("hrpi_pernontsprop") instanceof Map) {
          // Gender is taken as the raw gender_id, with none of the enabled check used in the
          // employee-id path.
          Map<String, Object> pernontsprop = ((Map<String, Object>) stringObjectMap.get("hrpi_pernontsprop"));
          //性别
          result.put("gender", pernontsprop.get("gender_id"));
        }
        //联系方式，邮箱，手机号
        if (stringObjectMap.get("hrpi_percontact") instanceof Map) {
          Map<String, Object> percontact = ((Map<String, Object>) stringObjectMap.get("hrpi_percontact"));
          result.put("phone", percontact.get("phone"));
          result.put("email", percontact.get("peremail"));
        }
        //命中类型
        result.put("hittype", hitType);
        // Each kept record yields exactly one result map, in the order of dataList.
        resultList.add(result);
      }
    }
    return resultList;
  }

}
