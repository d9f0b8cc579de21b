/*
 * Validates and then saves an import batch of employee-to-superior reporting relations for the
 * hrpi_empsuprel entity. Each import row names a subordinate and, through "parent_"-prefixed
 * fields, a superior. Both are matched to database employment records through a shared text key
 * built from employee number, administrative organisation, position type and the id chosen by that
 * type. businessValidate runs its row checks, appends the errors it finds to a StringBuilder, and
 * records the result per row through getInitOutParam. businessSave rebuilds the same lookups,
 * reads those recorded messages through InitValidateUtil.checkDateStatus to pick rows, and writes
 * new relation objects with personGenericService.saveBatch.
 */
package kd.hrmp.hrpi.business.init.empsuprel;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmpposRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * Holds no instance fields of its own. The static field names are shared by every key builder, so
 * the import row and the database record are read through the same column names.
 */
public class HRPIEmpSupRelInitServiceImpl extends HRPICommonInitService {
    private final static Log LOGGER = LogFactory.getLog(HRPIEmpSupRelInitServiceImpl.class);

    //公共字段
    private static String EMP_NUMBER = "empnumber";

    private static String ADMIN_ORG = "adminorg";

    private static String A_POSITION_TYPE = "apositiontype";

    private static String POSITION = "position";

    private static String JOB = "job";

    private static String STD_POSITION = "stdposition";

    /**
     * Added to each common field name to read the superior's columns from the same import row, for
     * example "parent_empnumber". Helpers take "" for the subordinate and this prefix for the
     * superior.
     */
    private static String PARENT_PREFIX = "parent_";

    //上级的字段
    private static String PARENT_EMP_NUMBER = PARENT_PREFIX + EMP_NUMBER;

    private static String PARENT_ADMIN_ORG = PARENT_PREFIX + ADMIN_ORG;

    private static String PARENT_A_POSITION_TYPE = PARENT_PREFIX + A_POSITION_TYPE;

    private static String PARENT_POSITION = PARENT_PREFIX + POSITION;

    private static String PARENT_JOB = PARENT_PREFIX + JOB;

    private static String PARENT_STD_POSITION = PARENT_PREFIX + STD_POSITION;

    private static String REPORT_TYPE = "reporttype";

    private static String START_DATE = "startdate";

    private static String END_DATE = "enddate";

    @Override
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        LOGGER.info("HRPITrialPeriodInitServiceImpl#businessValidate start");

        // Unchecked cast; a missing "data" entry would fail at data.size() below.
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> IdMap = (Map) dysMap.get("idmapping");

        // Runs the same preparation as the initData override before any key or lookup is built
        // from the rows.
        initData(data);
        // Sized for two numbers per row, the subordinate and the superior. Duplicates are not
        // removed, so a person named on many rows is queried with repeated numbers.
        List<String> empNumberList = Lists.newArrayListWithExpectedSize(data.size() * 2);
        data.stream().forEach(dyn -> {
            empNumberList.add(dyn.getString(EMP_NUMBER));
            empNumberList.add(dyn.getString(PARENT_EMP_NUMBER));
        });
        // One batch query serves both sides of every row, so later lookups touch no database until
        // the relation query below.
        DynamicObject[] empPosDynArr = HRPIEmpposRepository.batchQueryEmpPosByNumber(empNumberList);
        // Database employment records are grouped by a key shaped like the one getCombineKey
        // builds from an import row: number_adminOrgId_positionType_refId, for example
        // "E001_100_1_200". Lookups only match if both builders keep exactly this format. Both
        // sides take the employee number.
        Map<String, List<DynamicObject>> keyVsEmpPosDynListMap = Arrays.stream(empPosDynArr).collect(Collectors.groupingBy(dyn -> getDepEmpCombineKey(dyn)));

        // Rows sharing subordinate key, report type and superior key fall into one group
        // regardless of dates. This group is what the in-batch date overlap check compares
        // against.
        Map<String, List<DynamicObject>> combineKeyVsInputDynListMap = data.stream().collect(Collectors.groupingBy(dyn -> getCombineKeyForAllMatchWithOutDate(dyn)));
        // Adds the formatted dates to the key, so a group larger than one means two rows are
        // identical in every field used here.
        Map<String, List<DynamicObject>> combineKeyVsInputDynListMapForCache = data.stream().collect(Collectors.groupingBy(dyn -> getCombineKeyForAllMatch(dyn)));

        // Existing relations in the database, keyed as depempId_reportTypeId_superiorDepempId, for
        // the overlap check against stored data.
        Map<String, List<DynamicObject>> combineKeyVsSupRelDynListMap = getCombineKeyVsSupRelDynListMap(data, keyVsEmpPosDynListMap);
        for (DynamicObject item : data) {
            StringBuilder msg = new StringBuilder();
            Long id = (Long) item.get("id");
            // Takes the first element of the id set as the id the message is filed under. Every
            // row id must be present in idmapping.
            Long midId = (Long) IdMap.get(id).iterator().next();
            // Date and report-type checks always run and only append text; they never stop the
            // remaining checks.
            validateDate(msg, item);
            //判断汇报类型和所属任职经历行政组织业务组授权类型
            validateReportType(item, msg);
            //如果标准岗位和标准职位不选，也不需要往下进行了
            if (!checkAPositionTypeMustInput(item, msg, "")
                    || !checkAPositionTypeMustInput(item, msg, PARENT_PREFIX)) {
                InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), msg.toString());
                continue;
            }
            //判断在岗任职经历是否唯一
            boolean matchErrorFlag = matchDepEmpValidate(item, msg, keyVsEmpPosDynListMap);
            if (matchErrorFlag) {
                InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), msg.toString());
                continue;
            }
            //判断是否是同一个人
            validateSameDepEmp(item, msg, keyVsEmpPosDynListMap);
            //判断三要素、汇报类型、开始、结束时间及上级均相同的数据是否重复
            Boolean allMatchTypeError = validateAllMatchType(msg, item, combineKeyVsInputDynListMapForCache);
            if (allMatchTypeError) {
                InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), msg.toString());
                continue;
            }
            //判断时间是否重叠：相同三要素汇报类型组内时间不能重叠
            validateDateCrossForCache(msg, item, combineKeyVsInputDynListMap);

            //判断数据库里的数据是否重叠
            validateDataCrossForDb(item, msg, keyVsEmpPosDynListMap, combineKeyVsSupRelDynListMap);
            // 存储返回的错误信息
            InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), msg.toString());
        }
    }

    /**
     * Resolves both sides through getEmpPosDyn and builds the stored-relation key from the two
     * depemp ids and the row's report type. It then compares the row's period with each stored
     * relation under that key and adds one message on the first overlap. If either side does not
     * resolve, nothing is checked. Example: stored 2020-01-01 to 2020-12-31 with a row starting
     * 2020-06-01 overlaps; a row starting 2021-01-01 does not.
     */
    private void validateDataCrossForDb(DynamicObject item, StringBuilder msg, Map<String, List<DynamicObject>> keyVsEmpPosDynListMap, Map<String, List<DynamicObject>> combineKeyVsSupRelDynListMap) {
        long reportTypeId = item.getLong("reporttype.id");
        Date startDate = (Date) item.getDate(START_DATE);
        Date endDate = (Date) item.getDate(END_DATE);
        DynamicObject curEmpPosDyn = getEmpPosDyn(keyVsEmpPosDynListMap, item, "");
        DynamicObject parentEmpPosDyn = getEmpPosDyn(keyVsEmpPosDynListMap, item, PARENT_PREFIX);
        if (Objects.nonNull(curEmpPosDyn) && Objects.nonNull(parentEmpPosDyn)) {
            long depEmpId = curEmpPosDyn.getLong("depemp.id");
            long superiorDepEmpId = parentEmpPosDyn.getLong("depemp.id");
            String depEmpIdReportTypeCombineKey = getDepEmpIdReportTypeCombineKey(depEmpId, reportTypeId, superiorDepEmpId);
            List<DynamicObject> supRelDynList = combineKeyVsSupRelDynListMap.get(depEmpIdReportTypeCombineKey);
            if (!CollectionUtils.isEmpty(supRelDynList)) {
                supRelDynList.stream().sorted(Comparator.comparing(dyn -> dyn.getDate(START_DATE)));
                for (DynamicObject supRelDyn : supRelDynList) {
                    Date startDateFromDB = supRelDyn.getDate(START_DATE);
                    Date endDateFromDB = supRelDyn.getDate(END_DATE);
                    // A stored relation with no end date is treated as running until the
                    // far-future date from HisEffDateCommonService, so it overlaps any later row.
                    if (Objects.isNull(endDateFromDB)) {
                        endDateFromDB = HisEffDateCommonService.getInstance().getDate2999(null);
                    }
                    boolean isOverlap = isOverlap(startDateFromDB, endDateFromDB, startDate, endDate);
                    if (isOverlap) {
                        LOGGER.info("HRPIEmpSupRelInitServiceImpl.businessValidate.db date cross.");
                        CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("该员工在系统中与上级的该种汇报关系时间有重叠。", "HRPIEmpSupRelInitServiceImpl_6", "hrmp-hrpi-business", new Object[0]));
                        break;
                    }
                }
            }

        }
    }

    /**
     * Compares the row with the other import rows that share its key without dates, such as the
     * same subordinate, report type and superior. Any overlap adds one message. The lookup never
     * returns null, because the row itself was grouped into this map.
     */
    private void validateDateCrossForCache(StringBuilder msg, DynamicObject item, Map<String, List<DynamicObject>> combineKeyVsInputDynListMap) {
        Date startDate = (Date) item.getDate(START_DATE);
        Date endDate = (Date) item.getDate(END_DATE);
        String allMatchCombineKeyForCacheCross = this.getCombineKeyForAllMatch(item);
        String curCombineKeyWithOutDate = this.getCombineKeyForAllMatchWithOutDate(item);
        List<DynamicObject> inputDynListFromCache = (List) combineKeyVsInputDynListMap.get(curCombineKeyWithOutDate);
        inputDynListFromCache.stream().sorted(Comparator.comparing(dyn -> {
            return (Date) dyn.getDate(START_DATE);
        }));
        for (DynamicObject inputDyn : inputDynListFromCache) {
            String allMatchCombineKeyForInput = this.getCombineKeyForAllMatch(inputDyn);
            // Rows whose full key equals this row's, including the row itself and exact
            // duplicates, are skipped. Exact duplicates are already reported by
            // validateAllMatchType.
            if (!HRStringUtils.equals(allMatchCombineKeyForInput, allMatchCombineKeyForCacheCross)) {
                Date startDateFromOther = inputDyn.getDate(START_DATE);
                Date endDateFromOther = inputDyn.getDate(END_DATE);
                // An empty end date on the other row counts as the far-future date, so an
                // open-ended row overlaps every later period in its group.
                if (Objects.isNull(endDateFromOther)) {
                    endDateFromOther = HisEffDateCommonService.getInstance().getDate2999(null);
                }
                boolean isOverlap = this.isOverlap(startDateFromOther, endDateFromOther, startDate, endDate);
                if (isOverlap) {
                    LOGGER.info("HRPIEmpSupRelInitServiceImpl.businessValidate.cache date cross.");
                    CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("该员工与上级的该种汇报关系时间有重叠。", "HRPIEmpSupRelInitServiceImpl_17", "hrmp-hrpi-business", new Object[0]));
                    break;
                }
            }
        }
    }

    /**
     * The group always contains the row itself, so a size of one is normal. More than one means
     * another row is identical in employee key, report type, dates and superior key. A true result
     * makes the caller stop further checks for this row.
     */
    private boolean validateAllMatchType(StringBuilder msg, DynamicObject item, Map<String, List<DynamicObject>> combineKeyVsInputDynListMapForCache) {
        String allMatchCombineKeyForCacheCross = this.getCombineKeyForAllMatch(item);
        List<DynamicObject> sameKeyList = combineKeyVsInputDynListMapForCache.get(allMatchCombineKeyForCacheCross);
        if (!CollectionUtils.isEmpty(sameKeyList) && sameKeyList.size() > 1) {
            LOGGER.info("HRPIEmpSupRelInitServiceImpl.businessValidate.same data.");
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("同一组织人，相同汇报类型，时间不能重叠。", "HRPIEmpSupRelInitServiceImpl_4", "hrmp-hrpi-business", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Compares employee ids, not depemp ids, of the two records resolved for the import start
     * date. Two different employment records of the same employee are therefore still rejected as
     * reporting to oneself.
     */
    private void validateSameDepEmp(DynamicObject item, StringBuilder msg, Map<String, List<DynamicObject>> keyVsEmpPosDynListMap) {
        DynamicObject curEmpPosDyn = getEmpPosDyn(keyVsEmpPosDynListMap, item, "");
        DynamicObject parentEmpPosDyn = getEmpPosDyn(keyVsEmpPosDynListMap, item, PARENT_PREFIX);
        if (Objects.nonNull(curEmpPosDyn) && Objects.nonNull(parentEmpPosDyn)) {
            long depEmployeeId = curEmpPosDyn.getLong("employee.id");
            long parentEmployeeId = parentEmpPosDyn.getLong("employee.id");
            if (depEmployeeId == parentEmployeeId) {
                CommonServiceUtil.addErrorMsg(msg,
                        ResManager.loadKDString("该员工不能和自己形成汇报关系。", "HRPIEmpSupRelInitServiceImpl_3", "hrmp-hrpi-business", new Object[0]));
            }
        }
    }

    /**
     * Collects the subordinate's depemp id for every row that resolves; unresolved rows are
     * skipped. The list may repeat an id when several rows share a subordinate. Superior ids are
     * not needed, because the stored relations are queried by subordinate only.
     */
    private Map<String, List<DynamicObject>> getCombineKeyVsSupRelDynListMap(List<DynamicObject> data, Map<String, List<DynamicObject>> keyVsEmpPosDynListMap) {
        List<Long> depEmpIdList = Lists.newArrayListWithExpectedSize(data.size());
        data.stream().forEach(dyn -> {
            DynamicObject curEmpPosDyn = getEmpPosDyn(keyVsEmpPosDynListMap, dyn, "");
            if (Objects.nonNull(curEmpPosDyn)) {
                depEmpIdList.add(curEmpPosDyn.getLong("depemp.id"));
            }
        });
        return getCombineKeyVsSupRelDynListMap(depEmpIdList);
    }

    /**
     * The report type must have enable equal to "1" and status equal to "C". If it does, a
     * non-empty orgteamtype collection must contain an entry whose base data id is 1010. An empty
     * collection passes. Both failures produce the same message.
     */
    private void validateReportType(DynamicObject item, StringBuilder msg) {
        String enable = item.getString("reporttype.enable");
        String status = item.getString("reporttype.status");
        if (!HRStringUtils.equals(enable, "1") || !HRStringUtils.equals(status, "C")) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("只能填写同时满足启用、已审核、所属组织团队为行政组织的人员汇报类型。", "HRPIEmpSupRelInitServiceImpl_16", "hrmp-hrpi-business", new Object[0]));
        } else {
            DynamicObjectCollection orgTeamTypeDynCol = item.getDynamicObjectCollection("reporttype.orgteamtype");
            if (!CollectionUtils.isEmpty(orgTeamTypeDynCol)) {
                Boolean adminOrgTypeFlag = false;

                for (DynamicObject orgTeamTypeDyn : orgTeamTypeDynCol) {
                    Long orgTeamType = orgTeamTypeDyn.getLong("fbasedataid.id");
                    if (1010L == orgTeamType) {
                        adminOrgTypeFlag = true;
                        break;
                    }
                }

                if (!adminOrgTypeFlag) {
                    CommonServiceUtil.addErrorMsg(msg,
                            ResManager.loadKDString("只能填写同时满足启用、已审核、所属组织团队为行政组织的人员汇报类型。", "HRPIEmpSupRelInitServiceImpl_16", "hrmp-hrpi-business", new Object[0]));
                    return;
                }
            }

        }
    }

    /**
     * Runs three independent checks that can all add messages: start not after end, start not
     * after today, and any future end date equal to the far-future date. For example, an end date
     * next year is rejected, while one equal to getDate2999 is accepted.
     */
    private void validateDate(StringBuilder msg, DynamicObject item) {
        Date startDate = (Date) item.getDate(START_DATE);
        Date endDate = (Date) item.getDate(END_DATE);
        if (HRDateTimeUtils.dayAfter(startDate, endDate)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("开始日期必须早于等于结束日期。", "HRPIEmpSupRelInitServiceImpl_15", "hrmp-hrpi-business", new Object[0]));
        }

        if (!HRDateTimeUtils.isBeforeOrEqualNow(startDate)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("开始日期必须早于等于当前日期。", "HRPIEmpSupRelInitServiceImpl_1", "hrmp-hrpi-business", new Object[0]));
        }

        // Both conditions are needed: past or present end dates are allowed, and the far-future
        // date itself counts as "after now" but is allowed.
        if (HRDateTimeUtils.isAfterNow(endDate)
                && 0 != HisEffDateCommonService.getInstance().getDate2999(null).compareTo(endDate)) {
            Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
            // Shown in the current user's date format so the message matches what the user types.
            String dataAfterFormat = formatData(date2999);
            CommonServiceUtil.addErrorMsg(msg, String.format(ResManager.loadKDString("未来日期请填写为“%s”。", "HRPIEmpSupRelInitServiceImpl_2",
                    "hrmp-hrpi-business", new Object[0]), dataAfterFormat));
        }

    }

    /**
     * Looks up the date pattern configured for the current request's user id. A new
     * SimpleDateFormat is created per call, so no formatter instance is shared between threads.
     */
    private String formatData(Date data) {
        String dateFormat = InteServiceHelper.getDateFormat(Long.parseLong(RequestContext.get().getUserId()));
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String dataAfterFormat = sdf.format(data);
        return dataAfterFormat;
    }

    /**
     * Uses getMatchEmpPosDyn, which returns every record valid on the import start date rather
     * than the first one, so ambiguity can be detected. Returns true when either side has zero or
     * more than one match. The flag passed to the message builder selects the "not found" or
     * "multiple found" wording.
     */
    private boolean matchDepEmpValidate(DynamicObject item, StringBuilder msg, Map<String, List<DynamicObject>> keyVsEmpPosDynListMap) {
        boolean matchErrorFlag = false;
        List<DynamicObject> curEmpPosDynList = getMatchEmpPosDyn(keyVsEmpPosDynListMap, item, "");
        LOGGER.info("HRPIEmpSupRelInitServiceImpl.businessValidate.curEmpPosDynList.size={}", curEmpPosDynList.size());
        if (curEmpPosDynList.size() == 0) {
            CommonServiceUtil.addErrorMsg(msg, this.getDontFindDepEmpErrorMsg(item, "", true));
            matchErrorFlag = true;
        } else if (curEmpPosDynList.size() > 1) {
            CommonServiceUtil.addErrorMsg(msg, this.getDontFindDepEmpErrorMsg(item, "", false));
            matchErrorFlag = true;
        }

        List<DynamicObject> parentEmpPosDynList = getMatchEmpPosDyn(keyVsEmpPosDynListMap, item, PARENT_PREFIX);
        LOGGER.info("HRPIEmpSupRelInitServiceImpl.businessValidate.parentEmpPosDynList.size={}", parentEmpPosDynList.size());
        if (parentEmpPosDynList.size() == 0) {
            CommonServiceUtil.addErrorMsg(msg, this.getDontFindDepEmpErrorMsg(item, PARENT_PREFIX, true));
            matchErrorFlag = true;
        } else if (parentEmpPosDynList.size() > 1) {
            CommonServiceUtil.addErrorMsg(msg, this.getDontFindDepEmpErrorMsg(item, PARENT_PREFIX, false));
            matchErrorFlag = true;
        }
        return matchErrorFlag;
    }

    @Override
    public void initData(List<DynamicObject> data) {
        CommonServiceUtil.initEmpAndNewPerson(data, START_DATE, null);
    }

    //如果标准岗位和标准职位不选，也不需要往下进行了
    private boolean checkAPositionTypeMustInput(DynamicObject item, StringBuilder msg, String prefix) {
        DataEntityPropertyCollection properties = item.getDynamicObjectType().getProperties();
        String aPositionTypeFieldName = prefix + A_POSITION_TYPE;
        String aPositionTypeName = ((IDataEntityProperty) properties.get(aPositionTypeFieldName)).getDisplayName().getLocaleValue();
        String aPositionType = item.getString(aPositionTypeFieldName);

        if (HRStringUtils.equals("0", aPositionType)) {
            String stdPositionFieldName = prefix + STD_POSITION;
            DynamicObject stdPosition = item.getDynamicObject(stdPositionFieldName);
            String stdPositionName = ((IDataEntityProperty) properties.get(stdPositionFieldName)).getDisplayName().getLocaleValue();
            if (Objects.isNull(stdPosition)) {
                CommonServiceUtil.addErrorMsg(msg, String.format(ResManager.loadKDString("%1$s为标准岗位时，%2$s不允许为空。",
                        "HRPIEmpSupRelInitServiceImpl_7", "hrmp-hrpi-business", new Object[0]), aPositionTypeName, stdPositionName));
                return false;
            }
        } else if (HRStringUtils.equals("1", aPositionType)) {
            String positionFieldName = prefix + POSITION;
            String positionName = ((IDataEntityProperty) properties.get(positionFieldName)).getDisplayName().getLocaleValue();
            DynamicObject position = item.getDynamicObject(positionFieldName);
            if (Objects.isNull(position)) {
                CommonServiceUtil.addErrorMsg(msg,
                        String.format(ResManager.loadKDString("%1$s为岗位时，%2$s不允许为空。", "HRPIEmpSupRelInitServiceImpl_8", "hrmp-hrpi-business", new Object[0]), aPositionTypeName, positionName));
                return false;
            }

        } else if (HRStringUtils.equals("2", aPositionType)) {
            String jobFieldName = prefix + JOB;
            String jobName = ((IDataEntityProperty) properties.get(jobFieldName)).getDisplayName().getLocaleValue();
            DynamicObject job = item.getDynamicObject(jobFieldName);
            if (Objects.isNull(job)) {
                CommonServiceUtil.addErrorMsg(msg,
                        String.format(ResManager.loadKDString("%1$s为职位时，%2$s不允许为空。", "HRPIEmpSupRelInitServiceImpl_13", "hrmp-hrpi-business", new Object[0]), aPositionTypeName, jobName));
                return false;
            }
        }
        return true;
    }

    /**
     * Produces keys such as "11_22_33" from depemp 11, report type 22 and superior depemp 33. The
     * database grouping and the per-row lookup both use this method, so the formats always agree.
     */
    private String getDepEmpIdReportTypeCombineKey(Long depEmpId, Long reportTypeId, Long superiorDepEmpId) {
        StringBuilder sb = new StringBuilder();
        sb.append(depEmpId);
        sb.append("_");
        sb.append(reportTypeId);
        sb.append("_");
        sb.append(superiorDepEmpId);
        return sb.toString();
    }

    /**
     * Restricts the stored relations with the QFilterUtil current, data-status and init-finished
     * filters before grouping them by the depemp, report type and superior key.
     */
    private Map<String, List<DynamicObject>> getCombineKeyVsSupRelDynListMap(List<Long> depEmpIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_empsuprel");
        QFilter depEmpIdFilter = new QFilter("depemp", "in", depEmpIdList);
        depEmpIdFilter.and(QFilterUtil.getCurrentQf());
        depEmpIdFilter.and(QFilterUtil.getDataStatusFilter());
        depEmpIdFilter.and(QFilterUtil.getInitStatusFinish());
        DynamicObject[] empSupRelDynArr = helper.query("id, depemp, reporttype, startdate, enddate, superiordepemp", new QFilter[]{depEmpIdFilter});
        return Arrays.stream(empSupRelDynArr).collect(Collectors.groupingBy(dyn -> {
            return getDepEmpIdReportTypeCombineKey(dyn.getLong("depemp.id"), dyn.getLong("reporttype.id"), dyn.getLong("superiordepemp.id"));
        }));
    }

    /**
     * Returns the first record in the key's group that has an end not before its start and whose
     * period contains the import start date, endpoints included. Example: a record from 2020-01-01
     * to 2022-12-31 matches an import start of 2021-05-01 but not 2023-01-01. When several records
     * qualify, query order decides, which is why validation rejects rows with more than one match.
     */
    private DynamicObject getEmpPosDyn(Map<String, List<DynamicObject>> keyVsEmpPosDynListMap, DynamicObject item, String prefix) {
        String curCombineKey = this.getCombineKey(item, prefix);
        List<DynamicObject> curEmpPosDynList = keyVsEmpPosDynListMap.get(curCombineKey);
        if (CollectionUtils.isEmpty(curEmpPosDynList)) {
            return null;
        } else {
            for (DynamicObject curEmpPosDyn : curEmpPosDynList) {
                Date startDateFromImport = item.getDate(START_DATE);
                Date startDate = curEmpPosDyn.getDate(START_DATE);
                Date endDate = curEmpPosDyn.getDate(END_DATE);
                if (!HRDateTimeUtils.dayBefore(endDate, startDate) && !HRDateTimeUtils.dayAfter(startDateFromImport, endDate) && !HRDateTimeUtils.dayBefore(startDateFromImport, startDate)) {
                    return curEmpPosDyn;
                }
            }
            return null;
        }
    }

    /**
     * Applies the same date filter as getEmpPosDyn but keeps every match. It returns an empty list
     * instead of null, so callers can call size() directly.
     */
    private List<DynamicObject> getMatchEmpPosDyn(Map<String, List<DynamicObject>> keyVsEmpPosDynListMap, DynamicObject item, String prefix) {
        Date startDateFromImport = item.getDate(START_DATE);
        String curCombineKey = this.getCombineKey(item, prefix);
        List<DynamicObject> empPosDynList = keyVsEmpPosDynListMap.get(curCombineKey);
        if (CollectionUtils.isEmpty(empPosDynList)) {
            return Lists.newArrayListWithExpectedSize(0);
        } else {
            List<DynamicObject> resultDynList = Lists.newArrayListWithExpectedSize(empPosDynList.size());

            for (DynamicObject empPosDyn : empPosDynList) {
                Date startDate = empPosDyn.getDate(START_DATE);
                Date endDate = empPosDyn.getDate(END_DATE);
                if (!HRDateTimeUtils.dayBefore(endDate, startDate) && !HRDateTimeUtils.dayAfter(startDateFromImport, endDate) && !HRDateTimeUtils.dayBefore(startDateFromImport, startDate)) {
                    resultDynList.add(empPosDyn);
                }
            }

            return resultDynList;
        }
    }

    private boolean sameReportTypeIsDataCross(Long depEmpId, Long reportTypeId, Date startDate, Date endDate, List<DynamicObject> allEmpSupRelDynList) {
        Map<String, List<DynamicObject>> combineKeyVsEmpRelDynListMap = (Map) allEmpSupRelDynList.stream().collect(Collectors.groupingBy((dyn) -> {
            return "" + dyn.getLong("depemp.id") + dyn.getLong("reporttype.id");
        }));
        String curCombineKey = "" + depEmpId + reportTypeId;
        List<DynamicObject> empRelDynList = combineKeyVsEmpRelDynListMap.get(curCombineKey);
        if (CollectionUtils.isEmpty(empRelDynList)) {
            LOGGER.info("sameReportTypeIsDataCross.empRelDynList is null. depEmpId={}", depEmpId);
            return false;
        } else {
            empRelDynList.stream().sorted(Comparator.comparing((dyn) -> {
                return dyn.getDate(START_DATE);
            }));

            for (DynamicObject empRelDyn : empRelDynList) {
                Date startDateFromDB = empRelDyn.getDate(START_DATE);
                Date endDateFromDB = empRelDyn.getDate(END_DATE);
                boolean isOverLap = this.isOverlap(endDateFromDB, startDateFromDB, startDate, endDate);
                if (isOverLap) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Two periods count as overlapping unless dayBefore reports that one period's end precedes the
     * other's start. Callers replace an open end with the far-future date first, so the stored
     * side is never null here.
     */
    private boolean isOverlap(Date startDateFromDB, Date endDateFromDB, Date startDate, Date endDate) {

        if (HRDateTimeUtils.dayBefore(endDateFromDB, startDate) || HRDateTimeUtils.dayBefore(endDate, startDateFromDB)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the key from a database employment record: employee.empnumber, adminorg id, position
     * type, then the id selected by that type, for example "E001_100_1_200". A type other than
     * "0", "1" or "2" leaves a trailing "_". Any exception is logged and the partial key is still
     * returned, so that record matches only another identical partial key.
     */
    private String getDepEmpCombineKey(DynamicObject dyn) {
        StringBuilder sb = new StringBuilder();
        try {
            String number = dyn.getString("employee.empnumber");
            Long adminOrg = dyn.getLong(ADMIN_ORG + ".id");
            String aPositionType = dyn.getString(A_POSITION_TYPE);

            sb.append(number).append("_").append(adminOrg).append("_").append(aPositionType).append("_");

            if (HRStringUtils.equals("0", aPositionType)) {
                Long stdPositionId = dyn.getLong(STD_POSITION + ".id");
                sb.append(stdPositionId);
            } else if (HRStringUtils.equals("1", aPositionType)) {
                Long positionId = dyn.getLong(POSITION + ".id");
                sb.append(positionId);

            } else if (HRStringUtils.equals("2", aPositionType)) {
                Long jobId = dyn.getLong(JOB + ".id");
                sb.append(jobId);
            }
        } catch (Exception ex) {
            LOGGER.error("getCombineKey error!", ex);
        }

        return sb.toString();
    }

    /**
     * Same format as getDepEmpCombineKey, but read from an import row through the prefix, so one
     * method serves both the subordinate and the superior side.
     */
    private String getCombineKey(DynamicObject dyn, String prefix) {
        StringBuilder sb = new StringBuilder();
        try {
            String number = dyn.getString(prefix + EMP_NUMBER);
            Long adminOrg = dyn.getLong(prefix + ADMIN_ORG + ".id");
            String aPositionType = dyn.getString(prefix + A_POSITION_TYPE);

            sb.append(number).append("_").append(adminOrg).append("_").append(aPositionType).append("_");

            if (HRStringUtils.equals("0", aPositionType)) {
                Long stdPositionId = dyn.getLong(prefix + STD_POSITION + ".id");
                sb.append(stdPositionId);
            } else if (HRStringUtils.equals("1", aPositionType)) {
                Long positionId = dyn.getLong(prefix + POSITION + ".id");
                sb.append(positionId);

            } else if (HRStringUtils.equals("2", aPositionType)) {
                Long jobId = dyn.getLong(prefix + JOB + ".id");
                sb.append(jobId);
            }
        } catch (Exception ex) {
            LOGGER.error("getCombineKey error!", ex);
        }

        return sb.toString();
    }

    /**
     * Extends the subordinate key with the report type id and the whole superior key, for example
     * "E001_100_1_200_7_E002_100_1_201". Rows that differ only in dates therefore share a group.
     */
    private String getCombineKeyForAllMatchWithOutDate(DynamicObject dyn) {
        StringBuilder sb = new StringBuilder();
        try {
            //1）员工
            String number = dyn.getString(EMP_NUMBER);
            Long adminOrg = dyn.getLong(ADMIN_ORG + ".id");
            String aPositionType = dyn.getString(A_POSITION_TYPE);

            sb.append(number).append("_").append(adminOrg).append("_").append(aPositionType).append("_");

            if (HRStringUtils.equals("0", aPositionType)) {
                Long stdPositionId = dyn.getLong(STD_POSITION + ".id");
                sb.append(stdPositionId);
            } else if (HRStringUtils.equals("1", aPositionType)) {
                Long positionId = dyn.getLong(POSITION + ".id");
                sb.append(positionId);

            } else if (HRStringUtils.equals("2", aPositionType)) {
                Long jobId = dyn.getLong(JOB + ".id");
                sb.append(jobId);
            }
            //2）汇报类型
            sb.append("_");
            Long reportTypeId = dyn.getLong(REPORT_TYPE + ".id");
            sb.append(reportTypeId);
            //3）直接上级
            sb.append("_");
            sb.append(this.getParentCombineKey(dyn));

        } catch (Exception ex) {
            LOGGER.error("getCombineKey error!", ex);
        }

        return sb.toString();
    }

    /**
     * Inserts start and end dates as yyyy-MM-dd after the report type, for example
     * "..._7_2020-01-01_2020-12-31_E002...". A null end date drops its segment, so an open-ended
     * row never shares a key with a row that has an end date.
     */
    private String getCombineKeyForAllMatch(DynamicObject dyn) {
        StringBuilder sb = new StringBuilder();
        try {
            //1）员工
            String number = dyn.getString(EMP_NUMBER);
            Long adminOrg = dyn.getLong(ADMIN_ORG + ".id");
            String aPositionType = dyn.getString(A_POSITION_TYPE);

            sb.append(number).append("_").append(adminOrg).append("_").append(aPositionType).append("_");

            if (HRStringUtils.equals("0", aPositionType)) {
                Long stdPositionId = dyn.getLong(STD_POSITION + ".id");
                sb.append(stdPositionId);
            } else if (HRStringUtils.equals("1", aPositionType)) {
                Long positionId = dyn.getLong(POSITION + ".id");
                sb.append(positionId);

            } else if (HRStringUtils.equals("2", aPositionType)) {
                Long jobId = dyn.getLong(JOB + ".id");
                sb.append(jobId);
            }
            //2）汇报类型
            sb.append("_");
            Long reportTypeId = dyn.getLong(REPORT_TYPE + ".id");
            sb.append(reportTypeId);
            //3）开始时间
            sb.append("_");
            Date startDate = dyn.getDate(START_DATE);
            String startDateStr = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
            sb.append(startDateStr);
            //4）结束时间
            Date endDate = dyn.getDate(END_DATE);
            if (Objects.nonNull(endDate)) {
                sb.append("_");
                String endDateStr = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
                sb.append(endDateStr);
            }
            //5）直接上级
            sb.append("_");
            sb.append(this.getParentCombineKey(dyn));

        } catch (Exception ex) {
            LOGGER.error("getCombineKey error!", ex);
        }

        return sb.toString();

    }

    /**
     * Uses its own try block, so an error while reading the superior columns leaves only the
     * superior part of the calling key partial.
     */
    private String getParentCombineKey(DynamicObject dyn) {

        StringBuilder sb = new StringBuilder();
        try {


            String number = dyn.getString(PARENT_EMP_NUMBER);
            Long adminOrg = dyn.getLong(PARENT_ADMIN_ORG + ".id");
            String aPositionType = dyn.getString(PARENT_A_POSITION_TYPE);

            sb.append(number).append("_").append(adminOrg).append("_").append(aPositionType).append("_");

            if (HRStringUtils.equals("0", aPositionType)) {
                Long stdPositionId = dyn.getLong(PARENT_STD_POSITION + ".id");
                sb.append(stdPositionId);
            } else if (HRStringUtils.equals("1", aPositionType)) {
                Long positionId = dyn.getLong(PARENT_POSITION + ".id");
                sb.append(positionId);

            } else if (HRStringUtils.equals("2", aPositionType)) {
                Long jobId = dyn.getLong(PARENT_JOB + ".id");
                sb.append(jobId);
            }
        } catch (Exception ex) {
            LOGGER.error("getCombineKey error!", ex);
        }

        return sb.toString();
    }

    /**
     * Fills the message with the number, organisation name, a localised position-type label, the
     * matching position name and the import start date. The flag picks the "not found" or
     * "multiple found" template. An unrecognised type leaves both the label and the name empty.
     */
    private String getDontFindDepEmpErrorMsg(DynamicObject item, String prefix, boolean notFindFlag) {
        String number = item.getString(prefix + EMP_NUMBER);
        String adminOrgName = item.getString(prefix + ADMIN_ORG + ".name");
        String aPositionType = item.getString(prefix + A_POSITION_TYPE);

        String aPositionTypeName = "";
        String positionName = "";
        if (HRStringUtils.equals("0", aPositionType)) {
            aPositionTypeName = ResManager.loadKDString("标准岗位", "HRPIEmpSupRelInitServiceImpl_9", "hrmp-hrpi-business", new Object[0]);
            positionName = item.getString(prefix + STD_POSITION + ".name");

        } else if (HRStringUtils.equals("1", aPositionType)) {
            aPositionTypeName = ResManager.loadKDString("岗位", "HRPIEmpSupRelInitServiceImpl_10", "hrmp-hrpi-business", new Object[0]);
            positionName = item.getString(prefix + POSITION + ".name");

        } else if (HRStringUtils.equals("2", aPositionType)) {
            aPositionTypeName = ResManager.loadKDString("职位", "HRPIEmpSupRelInitServiceImpl_11", "hrmp-hrpi-business", new Object[0]);
            positionName = item.getString(prefix + JOB + ".name");
        }

        String errorMsg = "";
        Date startTime = item.getDate("startdate");
        String startTimeStr = HRDateTimeUtils.format(startTime, "yyyy-MM-dd");
        if (notFindFlag) {
            errorMsg = String.format(ResManager.loadKDString("%1$s在%2$s下，任岗模式为%3$s-%4$s找不到%5$s的任职经历信息。",
                    "HRPIEmpSupRelInitServiceImpl_12", "hrmp-hrpi-business", new Object[0]),
                    number, adminOrgName, aPositionTypeName, positionName, startTimeStr);
        } else {
            errorMsg = String.format(ResManager.loadKDString("%1$s在%2$s下，任岗模式为%3$s-%4$s找到多条%5$s的任职经历信息。",
                    "HRPIEmpSupRelInitServiceImpl_14", "hrmp-hrpi-business", new Object[0]),
                    number, adminOrgName, aPositionTypeName, positionName, startTimeStr);
        }
        return errorMsg;
    }

    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        LOGGER.info("HRPITrialPeriodInitServiceImpl#businessSave start");

        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map) dysMap.get("idmapping");
        DynamicObjectType empSupRelType = EntityMetadataCache.getDataEntityType("hrpi_empsuprel");
        DynamicObjectCollection empSupRelCollection = new DynamicObjectCollection(empSupRelType, null);
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
        // The import field list taken from the target type decides which row values buildDy copies
        // before the explicit sets below override them.
        String[] needImpPros = getImportFields(empSupRelType);
        List<String> empNumberList = Lists.newArrayListWithExpectedSize(data.size() * 2);
        data.stream().forEach(dyn -> {
            empNumberList.add(dyn.getString(EMP_NUMBER));
            empNumberList.add(dyn.getString(PARENT_EMP_NUMBER));
        });
        DynamicObject[] empPosDynArr = HRPIEmpposRepository.batchQueryEmpPosByNumber(empNumberList);
        Map<String, List<DynamicObject>> keyVsEmpPosDynListMap = Arrays.stream(empPosDynArr).collect(Collectors.groupingBy(dyn -> getDepEmpCombineKey(dyn)));
        // Unlike validation, this list also collects superior depemp ids, because the role lookup
        // is needed for the superior.
        List<Long> depEmpIdList = Lists.newArrayListWithExpectedSize(data.size());
        data.stream().forEach(dyn -> {
            DynamicObject curEmpPosDyn = getEmpPosDyn(keyVsEmpPosDynListMap, dyn, "");
            if (Objects.nonNull(curEmpPosDyn)) {
                depEmpIdList.add(curEmpPosDyn.getLong("depemp.id"));
            }
            DynamicObject parentEmpPosDyn = getEmpPosDyn(keyVsEmpPosDynListMap, dyn, PARENT_PREFIX);
            if (Objects.nonNull(parentEmpPosDyn)) {
                depEmpIdList.add(parentEmpPosDyn.getLong("depemp.id"));
            }
        });
        DynamicObject[] personRoleDynArr = HRPIPersonRolerelRepository.getPersonRoleRelByDepEmp("id, depemp, role", depEmpIdList);
        // The merge function keeps the first role found when a depemp has several role relations,
        // so toMap never throws on a duplicate key.
        Map<Long, Long> depEmpIdVsWorkRoleIdMap = Arrays.stream(personRoleDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("depemp.id"), dyn -> dyn.getLong("role.id"), (o1, o2) -> o1));
        for (int i = 0; i < data.size(); i++) {
            DynamicObject item = data.get(i);
            if (InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
                DynamicObject curEmpPosDyn = getEmpPosDyn(keyVsEmpPosDynListMap, item, "");
                if (Objects.isNull(curEmpPosDyn)) {
                    LOGGER.error("businessSave.curEmpPosDyn is null!");
                    continue;
                }
                DynamicObject parentEmpPosDyn = getEmpPosDyn(keyVsEmpPosDynListMap, item, PARENT_PREFIX);
                if (Objects.isNull(parentEmpPosDyn)) {
                    LOGGER.error("businessSave.parentEmpPosDyn is null!");
                    continue;
                }

                // Copies the import fields, then sets person, depemp and employee from the
                // resolved records, so those values come from the database record, not from the
                // row.
                DynamicObject newRewardDy = CommonServiceUtil.buildDy(empSupRelType, item, needImpPros);
                newRewardDy.set("initbatch", this.getInitInParam().getBatchNumber());
                // bsed and startdate both take the import start date.
                newRewardDy.set("bsed", item.getDate(START_DATE));
                newRewardDy.set(START_DATE, item.getDate(START_DATE));
                Date endDate = item.getDate(END_DATE);
                newRewardDy.set(END_DATE, endDate);
                newRewardDy.set("person", curEmpPosDyn.getDynamicObject("person"));
                newRewardDy.set("depemp", curEmpPosDyn.getDynamicObject("depemp"));
                newRewardDy.set("employee", curEmpPosDyn.getDynamicObject("employee"));
                newRewardDy.set("superior", parentEmpPosDyn.getDynamicObject("person"));
                newRewardDy.set("superiordepemp", parentEmpPosDyn.getDynamicObject("depemp"));
                newRewardDy.set("superioremployee", parentEmpPosDyn.getDynamicObject("employee"));
                newRewardDy.set("superioradminorg", parentEmpPosDyn.getLong("adminorg.id"));
                // A null result here, when the superior's depemp has no role relation, is stored
                // as is.
                newRewardDy.set("superiorrole", depEmpIdVsWorkRoleIdMap.get(parentEmpPosDyn.getLong("depemp.id")));
                newRewardDy.set(REPORT_TYPE, item.getDynamicObject(REPORT_TYPE));
                // An end date equal to the far-future date sets businessstatus "1" with that date
                // as sysenddate. Any other end date sets "2". This branch relies on endDate being
                // non-null.
                if (0 == HisEffDateCommonService.getInstance().getDate2999(null).compareTo(endDate)) {
                    newRewardDy.set("businessstatus", "1");
                    newRewardDy.set("sysenddate", endDate);
                } else {
                    newRewardDy.set("businessstatus", "2");
                    newRewardDy.set("sysenddate", HRDateTimeUtils.addDay(endDate, 0L));
                }
                empSupRelCollection.add(newRewardDy);
            }
        }
        // Nothing is saved when no row passes, and the method then reports success; otherwise the
        // result is the "success" entry of saveBatch.
        if (!CollectionUtils.isEmpty(empSupRelCollection)) {
            Map<String, Object> paramMap = this.buildDatasByCollection(empSupRelCollection);
            Map<String, Object> result = this.personGenericService.saveBatch(paramMap);
            return (Boolean) result.get("success");
        }
        return true;
    }
}
