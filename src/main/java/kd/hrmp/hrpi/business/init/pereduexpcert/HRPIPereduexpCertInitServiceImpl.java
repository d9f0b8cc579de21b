/*
 * Validates and saves initialization rows for education experiences and their certificate entries.
 * businessValidate checks each input row's dates, resolves its person through the employee number,
 * enforces one highest-degree record per person, and rejects certificate entries that lack a type
 * or duplicate a stored certificate. It then writes one message per mapped middle-table id.
 * businessSave builds hrpi_pereduexp records and their hrpi_pereduexpcert children from rows that
 * pass the status check, and saves them in one batch. rollbackAll and changeStatus extend the
 * inherited handling to the certificate table.
 */
package kd.hrmp.hrpi.business.init.pereduexpcert;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * Runs as an init service: the inherited flow supplies dysMap with "data" (input rows, each with
 * an "entryentity" collection of certificate entries) and "idmapping" (row id to middle-table
 * ids).
 */
public class HRPIPereduexpCertInitServiceImpl extends HRPICommonInitService {

    private static final Log LOGGER = LogFactory.getLog(HRPIPereduexpCertInitServiceImpl.class);

    /**
     * Field keys read from input rows; ADMISSION_DATE, GRADUTION_DATE and GRADUATE_SCHOOL_ID are
     * also prefixed with "pereduexp." to read the same values through a stored certificate's
     * education record.
     */
    private static String EMP_NUMBER = "empnumber";
    private static String ADMISSION_DATE = "admissiondate";
    private static String GRADUTION_DATE = "gradutiondate";
    private static String GRADUATE_SCHOOL = "graduateschool";
    private static String GRADUATE_SCHOOL_ID = "graduateschool.id";

    private static String CERT_TYPE = "certtype";
    private static String CERT_TYPE_ID = "certtype.id";
    private static String NUMBER = "number";

    /**
     * Collects every row's problems into one message string and records it against every
     * middle-table id mapped to that row. Errors are appended, not returned early, so one row can
     * report several problems at once.
     */
    @Override
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        LOGGER.info("HRPIPereduexpCertInitServiceImpl#businessValidate start");
        List<DynamicObject> data = (List<DynamicObject>)dysMap.get("data");
        Map<Long, HashSet<Long>> midIdMap = (Map<Long, HashSet<Long>>)dysMap.get("idmapping");
        // Duplicate employee numbers are kept here; the lookups below only use them as keys.
        List<String> empNumberList = data.stream().map(dyn -> dyn.getString(EMP_NUMBER)).collect(Collectors.toList());
        Map<String, DynamicObject> combineKeyVsCertDynMap = getCombineKeyVsCertDynMap(empNumberList);
        DynamicObject[] employeeDynArr = HRPIEmployeeRepository.listEmpEntByNumbers("id, person, empnumber", empNumberList);
        // If several employee records share a number, the merge function keeps the first one's
        // person, so the lookup never throws on duplicates.
        Map<String, Long> empNumberVsPeronIdMap = Arrays.stream(employeeDynArr).collect(Collectors
            .toMap(dyn -> dyn.getString(EMP_NUMBER), dyn -> dyn.getLong("person.id"), (o1, o2) -> o1));
        Collection<Long> personIdCollection =  empNumberVsPeronIdMap.values();
        // Holds a true entry only for persons who already have a stored highest-degree record; a
        // missing entry means none.
        Map<Long, Boolean> pereduExpIdVsIsHighestDegreeMap = getExpIdVsHighestDegreedMap(personIdCollection);
        // 相同的工号如果有多条数据，则ishighestdegree只能有一条为true
        Map<String, List<DynamicObject>> empNumberVsIsHighestDegreeMap = data.stream()
            .filter(dyn -> dyn.getBoolean("ishighestdegree"))
            .collect(Collectors.groupingBy(dyn -> dyn.getString(EMP_NUMBER)));
        for (DynamicObject item : data) {
            StringBuilder msg = new StringBuilder();
            Long id = (Long)item.get("id");
            // Both dates are normalized with dateFormatDate, the same way as in the duplicate key,
            // so the key strings built later compare equal.
            Date admissionDate = HRDateTimeUtils.dateFormatDate(item.getDate(ADMISSION_DATE));
            if (!HRDateTimeUtils.isBeforeOrEqualNow(admissionDate)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("入学日期必须早于当前日期。",
                    "HRPIPereduexpCertInitServiceImpl_1", "hrmp-hrpi-business"));
            }
            Date graduateDate = HRDateTimeUtils.dateFormatDate(item.getDate(GRADUTION_DATE));
            // Equal dates pass; only a graduation day strictly before the admission day is an
            // error.
            if (HRDateTimeUtils.dayBefore(graduateDate, admissionDate)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("毕业日期必须晚于等于入学日期。",
                    "HRPIPereduexpCertInitServiceImpl_2", "hrmp-hrpi-business"));
            }
            String empNumber = item.getString(EMP_NUMBER);
            Long personId = empNumberVsPeronIdMap.get(empNumber);
            // A person id of 0 is treated the same as no match.
            if (Objects.isNull(personId) || personId.equals(0L)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("根据工号查找不到对应的自然人信息。",
                    "HRPIPereduexpCertInitServiceImpl_3", "hrmp-hrpi-business"));
            } else {
                boolean isHighestDegree = item.getBoolean("ishighestdegree");
                if (isHighestDegree) {
                    Boolean flag = pereduExpIdVsIsHighestDegreeMap.get(personId);
                    if (Objects.nonNull(flag) && flag) {
                        CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("该人员下已有最高学历教育经历，请修改。",
                                "HRPIPereduexpCertInitServiceImpl_4", "hrmp-hrpi-business"));
                    }
                }
                List<DynamicObject> inputDynListForIsHighestDegree = empNumberVsIsHighestDegreeMap.get(empNumber);
                // When two or more input rows of one employee number are flagged, each of those
                // rows gets this message, not just the later ones.
                if (!CollectionUtils.isEmpty(inputDynListForIsHighestDegree) && inputDynListForIsHighestDegree.size() > 1) {
                    CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("该人员请勿初始化多条有最高学历教育经历，请修改。",
                            "HRPIPereduexpCertInitServiceImpl_5", "hrmp-hrpi-business"));
                }
            }
            DynamicObjectCollection certEntryDynCol = item.getDynamicObjectCollection("entryentity");
            // An entry without a type is only checked for stray values and skips the duplicate
            // check, because the duplicate key needs the type id.
            for (DynamicObject certDynEntry : certEntryDynCol) {
                // 如果证件类型没有值，则判断其他字段有没有值，有的话提示，无的话忽略该行数据
                Object certType = certDynEntry.get(CERT_TYPE);
                if (Objects.isNull(certType)) {
                    validateCertTypeMustInput(msg, certDynEntry);
                    continue;
                }
                // 自然人+入学日期+毕业日期+毕业院校+证件类型，后台搞一下重复判重
                validateSameTypeForDB(combineKeyVsCertDynMap, msg, item, certDynEntry);
            }
            // Runs for every row, including rows where no error was added.
            addMsgForAllId(midIdMap, msg, id);
        }
    }

    /**
     * Fans one row's message out to all middle-table ids that idmapping lists for that row id.
     */
    private void addMsgForAllId(Map<Long, HashSet<Long>> midIdMap, StringBuilder msg, Long id) {
        Set<Long> setIdSet = midIdMap.get(id);
        for (Iterator<Long> iterator = setIdSet.iterator(); iterator.hasNext();) {
            Long midId = iterator.next();
            InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), msg.toString());
        }
    }

    /**
     * Matches the row's key against keys built from stored certificates of the same persons.
     * Example: employee number E1, school id 12 and cert type 34 give
     * "E1_<admission>_<graduation>_12_34".
     */
    private void validateSameTypeForDB(Map<String, DynamicObject> combineKeyVsCertDynMap,
        StringBuilder msg, DynamicObject item, DynamicObject certDynEntry) {
        String empNumber = item.getString(EMP_NUMBER);
        Date admissionDate = HRDateTimeUtils.dateFormatDate(item.getDate(ADMISSION_DATE));
        Date graduateDate = HRDateTimeUtils.dateFormatDate(item.getDate(GRADUTION_DATE));
        long graduateSchoolId = item.getLong(GRADUATE_SCHOOL_ID);
        long certTypeId = certDynEntry.getLong(CERT_TYPE_ID);
        StringBuilder sb = new StringBuilder();
        // The order, separators and date normalization must stay identical to getCombineKey, or
        // stored duplicates are no longer found.
        sb.append(empNumber).append("_").append(admissionDate).append("_").append(graduateDate).append("_")
            .append(graduateSchoolId).append("_").append(certTypeId);
        String combineKey = sb.toString();
        DynamicObject certDynFromDB = combineKeyVsCertDynMap.get(combineKey);
        if (Objects.nonNull(certDynFromDB)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("该工号存在相同入学日期与毕业日期及毕业院校的数据信息。",
                    "HRPIPereduexpCertInitServiceImpl_6", "hrmp-hrpi-business"));
        }
    }

    /**
     * Flags an entry that has any certificate field filled while its type is empty; an entry with
     * every field empty passes silently.
     */
    private void validateCertTypeMustInput(StringBuilder msg, DynamicObject certDynEntry) {
        List<String> certFieldList = getCertFieldList();
        Boolean hasValueFlag = Boolean.FALSE;
        for (String certField : certFieldList) {
            // The raw local value is read for every field but only used for the non-multilingual
            // branch.
            Object certFieldValue = certDynEntry.getDataStorage()
                .getLocalValue(certDynEntry.getDynamicObjectType().getProperty(certField));
            if (certDynEntry.getDynamicObjectType().getProperty(certField) instanceof MuliLangTextProp) {
                // A multilingual value is read as a map of language to text, and a non-empty map
                // counts as filled.
                if (Objects.nonNull(certDynEntry.get(certField)) && ((Map<String, String>)certDynEntry.get(certField)).size()>0) {
                    hasValueFlag =  Boolean.TRUE;
                }
            } else {
                if (Objects.nonNull(certFieldValue)) {
                    hasValueFlag =  Boolean.TRUE;
                }
            }
        }
        // The flag is never reset inside the loop, so one filled field is enough to raise the
        // error.
        if (hasValueFlag) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("教育证件字段有值时，证件类型必填。",
                    "HRPIPereduexpCertInitServiceImpl_7", "hrmp-hrpi-business"));
        }
    }

    /**
     * Delegates to the shared helper, passing "startdate" and null as its settings.
     */
    @Override
    public void initData(List<DynamicObject> data) {
        CommonServiceUtil.initEmpAndNewPerson(data, "startdate", null);
    }

    /**
     * Returns a new mutable list on each call, which lets isEntryHasValue append to it without
     * changing what validation sees; subclasses can override it to change which fields count.
     */
    protected List<String> getCertFieldList() {
        // The size 16 is only a capacity hint; the list holds four names.
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add("number");
        fieldList.add("isauthenticated");
        fieldList.add("authcertnumber");
        fieldList.add("certdescription");
        return fieldList;
    }

    /**
     * 获取当前数据库中存在的证件信息
     */
    private Map<String, DynamicObject> getCombineKeyVsCertDynMap(List<String> empNumberList) {
        // Builds keys as "empNumber_admission_graduation_schoolId_certTypeId" for every stored
        // current certificate of the persons behind the input employee numbers.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexpcert");
        DynamicObject[] employeeDynArr = HRPIEmployeeRepository.listEmpEntByNumbers("id, person, empnumber", empNumberList);
        // A person can have several employee numbers, so each stored certificate is keyed once per
        // number. Example: person 5 with E1 and E2 gives keys starting "E1_" and "E2_", and input
        // under either number matches.
        Map<Long, List<String>> personIdVsEmpNumberListMap = Arrays.stream(employeeDynArr).collect(Collectors
            .groupingBy(dyn -> dyn.getLong("person.id"), Collectors.mapping(dyn -> dyn.getString(EMP_NUMBER), Collectors.toList())));
        // Stored certificates are matched by the persons of the input employee numbers, limited
        // to current records, and keyed by each of those employee numbers.
        QFilter numberFilter = new QFilter("person", "in", personIdVsEmpNumberListMap.keySet());
        numberFilter.and(QFilterUtil.getCurrentQf());
        // pereduexp is selected so getCombineKey can read the admission date, graduation date and
        // school through that reference.
        DynamicObject[] certDynArr = helper.query("id, number, person, pereduexp, certtype", new QFilter[]{numberFilter});
        Map<String, DynamicObject> combineKeyVsCertDynMap = Maps.newHashMapWithExpectedSize(certDynArr.length);
        for (DynamicObject dyn : certDynArr) {
            for (String empNumber : personIdVsEmpNumberListMap.getOrDefault(dyn.getLong("person.id"), Collections.emptyList())) {
                // When two stored certificates give the same key the first is kept; callers only
                // test whether a key exists.
                combineKeyVsCertDynMap.putIfAbsent(getCombineKey(empNumber, dyn), dyn);
            }
        }
        return combineKeyVsCertDynMap;
    }

    /**
     * Key builder for stored certificates; the dates and school come from the linked education
     * record and the type from the certificate itself.
     */
    private String getCombineKey(String number, DynamicObject dyn){
        StringBuilder sb = new StringBuilder();
        try {
            Date admissionDate = HRDateTimeUtils.dateFormatDate(dyn.getDate("pereduexp."+ADMISSION_DATE));
            Date graduationDate = HRDateTimeUtils.dateFormatDate(dyn.getDate("pereduexp." + GRADUTION_DATE));
            Long graduateSchoolId = dyn.getLong("pereduexp." + GRADUATE_SCHOOL_ID);
            Long certTypeId = dyn.getLong(CERT_TYPE_ID); // 证件类型
            // Appending starts only after all four reads, so a read failure leaves the builder
            // empty rather than half-filled.
            sb.append(number).append("_").append(admissionDate).append("_").append(graduationDate)
                    .append("_").append(graduateSchoolId).append("_").append(certTypeId);
        } catch (Exception ex) {
            // Failures are logged and swallowed, so a bad stored record does not stop validation.
            LOGGER.error("getCombineKey error!", ex);
        }
        return sb.toString();
    }

    /**
     * 根据现有自然人id，获取当前是否存在最高教育经历
     */
    private Map<Long, Boolean> getExpIdVsHighestDegreedMap(Collection<Long> personIdCollection) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexp");
        // Unlike the certificate query, no current-record filter is added, so every stored
        // education record of these persons is considered.
        QFilter personIdFilter = new QFilter("person", "in", personIdCollection);
        DynamicObject[] pereduExpDynArr = helper.query("id, person, ishighestdegree", new QFilter[]{personIdFilter});
        Map<Long, Boolean> pereduExpIdVsIsHighestDegreeMap = Maps.newHashMapWithExpectedSize(pereduExpDynArr.length);
        for (DynamicObject pereduExpDyn : pereduExpDynArr) {
            long personIdFromPereduExpDyn = pereduExpDyn.getLong("person.id");
            boolean isHighestDegree = pereduExpDyn.getBoolean("ishighestdegree");
            // Only true values are stored; a person with only non-highest records gets no entry.
            if (isHighestDegree) {
                pereduExpIdVsIsHighestDegreeMap.put(personIdFromPereduExpDyn, true);
            }
        }
        return pereduExpIdVsIsHighestDegreeMap;
    }

    /**
     * Builds one education record per accepted row and one certificate per filled entry, then
     * saves both through personGenericService in one batch and returns its "success" flag.
     */
    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        // 初始化数据到主表，并保存返回值，主表的id即为中间表的pereduexp属性值
        List<DynamicObject> data = (List<DynamicObject>)dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>)dysMap.get("idmapping");
        DynamicObjectType pereduexpType = EntityMetadataCache.getDataEntityType("hrpi_pereduexp");
        DynamicObjectCollection pereduexpCollection = new DynamicObjectCollection(pereduexpType, null);
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
        List<String> empNumberList = data.stream().map(dyn -> dyn.getString(EMP_NUMBER)).collect(Collectors.toList());
        DynamicObject[] employeeDynArr = HRPIEmployeeRepository
            .listEmployeeByNumbers("id, person, empnumber, laborrelstatus", empNumberList);
        Map<String, List<DynamicObject>> empNumberVsEmployeeDynListMap = Arrays.stream(employeeDynArr)
            .collect(Collectors.groupingBy(dyn -> dyn.getString(EMP_NUMBER)));
        DynamicObjectType pereduexpCertType = EntityMetadataCache.getDataEntityType("hrpi_pereduexpcert");
        // These field names decide which values buildDy copies from the input row onto the new
        // education record.
        String[] needImpPros = getImportFields(pereduexpType);
        DynamicObjectCollection pereduexpCertCollection = new DynamicObjectCollection(pereduexpCertType, null);
        // 批量获取ID
        Integer entryEntityCount = getEntryEntityCount(data);
        // Reserves one id per certificate entry across all rows. Example: rows with 2, 0 and 1
        // entries reserve 3 ids. Skipped rows and empty entries leave some ids unused.
        long[] longIds = ORM.create().genLongIds("hrpi_pereduexpcert", entryEntityCount);
        int idCount = 0;
        for (int i = 0; i < data.size(); i++) {
            DynamicObject item = data.get(i);
            // Only rows for which checkDateStatus returns true are built; the others are left out
            // of the save.
            if (InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
                // The certificate link below reads this record's id, so buildDy must already have
                // set it.
                DynamicObject pereduExpNewDy = CommonServiceUtil.buildDy(pereduexpType, data.get(i), needImpPros);
                pereduExpNewDy.set("initbatch", getInitInParam().getBatchNumber());
                DynamicObjectCollection certDynCol = item.getDynamicObjectCollection("entryentity");
                Long personId = getPersonId(empNumberVsEmployeeDynListMap, item);
                pereduExpNewDy.set("isoverseas", item.get("isoverseas"));
                // Stays 0 when no employee record matches the number.
                pereduExpNewDy.set("person", personId);
                for (DynamicObject certDyn : certDynCol) {
                    // 保存教育经历证件中间表
                    Boolean hasValue = isEntryHasValue(certDyn);
                    // Entries with none of the five checked fields filled are dropped instead of
                    // saved as empty certificates.
                    if (!hasValue) {
                        continue;
                    }
                    DynamicObject newCertDy = (DynamicObject)pereduexpCertType.createInstance();
                    InitValidateUtil.wrapCommonFieldInit(newCertDy);
                    // idCount only advances for saved entries, and longIds is sized for all
                    // entries, so it cannot run past the array.
                    newCertDy.set("id", longIds[idCount++]);
                    newCertDy.set("pereduexp", pereduExpNewDy.getLong("id"));
                    newCertDy.set("number", certDyn.get("number"));
                    newCertDy.set("person", personId);
                    newCertDy.set("certtype", certDyn.get("certtype"));
                    newCertDy.set("authcertnumber", certDyn.get("authcertnumber"));
                    newCertDy.set("isauthenticated", certDyn.get("isauthenticated"));
                    // The input field certdescription is stored under description on the
                    // certificate table.
                    newCertDy.set("description", certDyn.get("certdescription"));
                    // Every saved certificate gets businessstatus "1" and the current batch
                    // number.
                    newCertDy.set("businessstatus", "1");
                    newCertDy.set("initbatch", getInitInParam().getBatchNumber());
                    pereduexpCertCollection.add(newCertDy);
                }
                pereduexpCollection.add(pereduExpNewDy);
            }
        }
        // With no accepted rows nothing is saved and the method reports success.
        if (!CollectionUtils.isEmpty(pereduexpCollection)) {
            Map<String, Object> paramMap = buildDatasByCollection(pereduexpCollection, pereduexpCertCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            return (Boolean)result.get("success");
        }
        return true;
    }

    /**
     * Picks the person for an employee number. It prefers an employee record whose laborrelstatus
     * id is 1020 and otherwise takes the first record. Example: records (1010, person 5) and
     * (1020, person 7) yield 7.
     */
    private Long getPersonId(Map<String, List<DynamicObject>> empNumberVsEmployeeDynListMap, DynamicObject item) {
        String empNumber = item.getString(EMP_NUMBER);
        Long personId = 0L;
        List<DynamicObject> employeeDynList = empNumberVsEmployeeDynListMap.get(empNumber);
        if (!CollectionUtils.isEmpty(employeeDynList)) {
            DynamicObject employeeDyn = employeeDynList.stream()
                .filter(dyn -> dyn.getLong("laborrelstatus.id") == 1020L).findFirst().orElse(null);
            if (Objects.nonNull(employeeDyn)) {
                personId = employeeDyn.getLong("person.id");
            } else {
                personId = employeeDynList.get(0).getLong("person.id");
            }
        }
        return personId;
    }

    /**
     * 判断分录是否有值，除id外的所有字段来判断有无值
     */
    private Boolean isEntryHasValue(DynamicObject certDyn) {
        // Adds certtype to the fresh list, so here a type alone also counts as a value, unlike
        // validateCertTypeMustInput.
        List<String> certFieldList = getCertFieldList();
        certFieldList.add("certtype");
        Boolean hasValueFlag = Boolean.FALSE;
        for (String certField : certFieldList) {
            Object certFieldValue = certDyn.getDataStorage()
                .getLocalValue(certDyn.getDynamicObjectType().getProperty(certField));
            if (certDyn.getDynamicObjectType().getProperty(certField) instanceof MuliLangTextProp) {
                if (Objects.nonNull(certDyn.get(certField)) && ((Map<String, String>)certDyn.get(certField)).size()>0) {
                    hasValueFlag =  Boolean.TRUE;
                }
            } else {
                if (Objects.nonNull(certFieldValue)) {
                    hasValueFlag =  Boolean.TRUE;
                }
            }
        }
        return hasValueFlag;
    }

    /**
     * 获取整个文件中教育证件分录的数量
     * @param data
     * @return
     */
    private Integer getEntryEntityCount(List<DynamicObject> data) {
        // Gathers all entries only to count them; the result equals the sum of every row's entry
        // count.
        List<DynamicObject> countDynList = Lists.newArrayListWithExpectedSize(data.size());
        for (DynamicObject item : data) {
            countDynList.addAll(item.getDynamicObjectCollection("entryentity"));
        }
        return countDynList.size();
    }

    /**
     * Rolls back the inherited tables first, then the certificate table, which is not covered by
     * the base handling.
     */
    @Override
    protected void rollbackAll() {
        super.rollbackAll();
        rollbackOtherTableAll("hrpi_pereduexpcert");
    }

    /**
     * Changes status on the inherited tables, then does the same for the certificate table.
     */
    @Override
    public void changeStatus() {
        super.changeStatus();
        changeOtherTableStatus("hrpi_pereduexpcert");
    }
}
