/*
 * Validates and saves a batch of imported employment rows, each carrying an employee, admin org,
 * position, standard position or job, dates and position type, and then handles batch status
 * changes, rollback and the follow-up work after success. businessValidate runs in two passes. The
 * first groups rows by employee and by position key and collects ids; bulk lookups (file types,
 * managing scopes, existing records, HR business units) then fill instance maps; the second pass
 * checks each row against them, and cross-row checks per employee follow. businessSave reuses
 * those maps, or rebuilds them through wrapDataForSave when validation did not run on this
 * instance, then requests dark positions for rows without a position and builds five linked
 * records per passing row, all saved in one saveBatch call. Subclasses decide whether the import
 * is a quit import and supply custom checks, custom fields and the quit archive record.
 */
package kd.hrmp.hrpi.business.init.dep;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.domian.repository.HRPICmpempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIManFileRepository;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.HRPIMsgConstants;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps per-batch state in instance fields, so one instance serves one batch: validation fills the
 * maps, saving reads them, and rollback and status changes act on the current batch number.
 */
public abstract class HRPICommonDepInitService extends HRPICommonInitService {

    /**
     * Path to the employee's labour relation type id; it forms the first half of the
     * laborreltype_postype file type key built in getFileType.
     */
    private static final String EMP_LABORRELTYPE_ID = "employee.laborreltype_id";
    private static final Log LOG = LogFactory.getLog(HRPICommonDepInitService.class);

    /**
     * Maps an employee id to its current employee-enterprise relation id. initEmpEntRelMap fills
     * it in businessSave, and buildErManFileDy reads it.
     */
    private Map<Long, Long> empEntRelMap;
    /**
     * Maps a person id to that person's current hrpi_pernontsprop record. It is filled in
     * businessSave and supplies the archive's name and pernontsprop id.
     */
    private Map<Long, DynamicObject> perNonTsMap = null;
    /**
     * Maps an employee id to that employee's managing scope records, from queryCmp. An employee
     * with no key here fails depValidate.
     */
    private Map<Long, List<DynamicObject>> groupByEmpNumberForCmp = null;
    /**
     * Maps an employee id to that employee's import rows plus existing employment records, with
     * each list kept by addItemAndSort. A non-null value also tells wrapDataForSave that
     * validation already ran on this instance.
     */
    private Map<Long, List<DynamicObject>> groupByEmpNumberForDmp = null;
    /**
     * Maps an import row id to the managing scope record matched by buildDepCmpRelMap. Rows with
     * no entry here are never saved.
     */
    private Map<Long, DynamicObject> depCmpRelMap = null;
    /**
     * Maps a mid id to an employee id, only for rows with a nonzero employee.
     * validateOtherGroupData uses it to get from a failed mid id to the employee's whole group.
     */
    private Map<Long, Long> midAndEmpNumberMap = null;
    /**
     * Ids of the last primary row in each employee group. businessSave builds a quit archive for
     * import rows whose id is in this set.
     */
    private Set<Long> lastDepEmpIds = null;
    /**
     * Employee numbers that already have an effective primary record, filled by queryEmpExp; the
     * field is protected so subclasses can read it.
     */
    protected final Set<String> primarySet = Sets.newHashSetWithExpectedSize(1000);
    /**
     * Maps a position id to the position info returned by IPositionService; its job entry supplies
     * the employment record's job.
     */
    private Map<Long, Map<String, Object>> posJobRelMap = null;
    /**
     * Maps a standard position id to the info returned by IStandardPositionQueryService, used in
     * the same way as posJobRelMap.
     */
    private Map<Long, Map<String, Object>> stdPosJobRelMap = null;
    /**
     * Maps an admin org id, as a String, to org info such as belongcompany and companyname. The
     * String key matches the lookups done with String.valueOf(adminOrgId).
     */
    private Map<String, Map<String, Object>> companyResult = null;
    /**
     * Maps an admin org id to its HR business unit id. It stays null when the strategy service
     * returns nothing, and depValidate then fails every row.
     */
    private Map<Long, Long> adminOrgBuRel = null;
    /**
     * Maps a dark position key (adminorg_stdposition_person_start_end) to a map holding position,
     * workrole, org and isSuccess. It holds existing records from queryEmpExp plus the results of
     * addDarkPositionForInit.
     */
    protected Map<String, Map<String, Object>> darkPosMap = null;
    /**
     * Same layout as darkPosMap, but the second key part is a job id; it serves rows in job mode.
     */
    protected Map<String, Map<String, Object>> darkPosByJobMap = null;
    /**
     * Admin org ids from every row, collected in the first pass and sent to the business unit and
     * org info queries.
     */
    private Set<Long> adminOrgIds = null;
    /**
     * Maps a laborreltype_postype key to a file type id. It is loaded once; later calls to
     * initFileTypeMap keep the first map.
     */
    private Map<String, Long> fileTypeMaps = null;
    /**
     * Page size for reading current hrpi_depemp rows when sending headcount messages.
     */
    protected static final int OCCUPATION_HEADCOUNT_BATCHCOUNT = 5000;
    /**
     * Page size for loading leader-position records when setting charge persons.
     */
    protected static final int EMPPOS_BATCHCOUNT = 5000;

    /**
     * Fields copied unchanged from the employment record into the hrpi_emporgrelall record by
     * buildEmpExpAll.
     */
    private final String[] empExpAllProps = {"bsed", "businessstatus", "initbatch", "employee", "person",
            "cmpemp", "depemp", "isprimary", "startdate", "enddate", "lastworkdate", "workplace"};
    /**
     * Entities cleared by rollbackAllDepBySplitTransaction, each in its own new transaction, in
     * this order.
     */
    private final String[] entityNumbers = {"hrpi_depemp", "hrpi_empposorgrel",
            "hrpi_emporgrelall", "hspm_ermanfile", "hrpi_personrolerel"};
    /**
     * Tables whose status changeStatus updates by SQL.
     */
    private final String[] depTables = {"t_hrpi_depemp", "t_hrpi_empposorgrel",
            "t_hrpi_ermanfile", "t_hrpi_emporgrelall", "t_hrpi_personrolerel"};

    /**
     * Maps a position group key to the result of CommonServiceUtil.checkTimeNonOverlap. False
     * means the periods in that group overlap.
     */
    private Map<String, Boolean> groupBooleanMap;

    /**
     * Entry point for validation. dysMap must hold the rows under data and, under idmapping, a map
     * from each row id to a set of mid ids; only the first mid id is used for messages. The first
     * pass must finish before the bulk queries, because they read the sets and maps it fills, and
     * depValidate in turn reads the query results.
     */
    @Override
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        // Runs first so that every row has its employee and person filled before any employee id
        // is read.
        initData(data);
        Set<Long> employeeIdSet = Sets.newHashSetWithExpectedSize(data.size());
        // These maps are recreated on each call, so state from an earlier call on this instance is
        // dropped. A non-null groupByEmpNumberForDmp afterwards makes wrapDataForSave skip its
        // rebuild.
        groupByEmpNumberForDmp = Maps.newHashMapWithExpectedSize(data.size());
        depCmpRelMap = Maps.newHashMapWithExpectedSize(data.size());
        midAndEmpNumberMap = Maps.newHashMapWithExpectedSize(data.size());
        adminOrgIds = Sets.newHashSetWithExpectedSize(data.size());
        darkPosMap = Maps.newHashMapWithExpectedSize(data.size());
        darkPosByJobMap = Maps.newHashMapWithExpectedSize(data.size());
        Map<String, List<DynamicObject>> positionSortGroupMap = Maps.newHashMapWithExpectedSize(data.size());
        Set<String> labAndPosTypeSet = Sets.newHashSetWithExpectedSize(data.size());
        // When this parameter is off, isprimary is derived from the position category instead of
        // being taken from the row.
        Boolean empExpFlag = HRPIServiceFactory.initCenterParam.queryParamConfigOfEmpExp();
        data.forEach(item -> {
            Long id = (Long) item.get("id");
            // Assumes every row id has an idMap entry; the first mid id identifies the row in
            // output messages.
            Long midId = idMap.get(id).iterator().next();
            if (!empExpFlag) {
                // 当人员经历参数未开启时需要初始化人员经历isPrimary字段
                preIsPrimary(item);
            }
            // Rows without an employee are left out of the employee lookups and the file type
            // keys, but they still get preValidate and a position group.
            if (item.getLong("employee.id") != 0) {
                employeeIdSet.add(item.getLong("employee.id"));
                labAndPosTypeSet.add(getFileType(item));
            }
            preValidate(item, midId);
            // Rows that share admin org, position, standard position, job and person land in one
            // list, so the overlap check below can compare their periods.
            addItemAndSort(positionSortGroupMap.computeIfAbsent(getPositionGroupKey(item),
                    v -> Lists.newArrayListWithCapacity(16)), item);
        });
        // 预先批量校验任职经历时间重叠
        groupBooleanMap = CommonServiceUtil.checkTimeNonOverlap(positionSortGroupMap);
        // The file types, managing scopes, existing records and business units must all be loaded
        // before the second pass reads them in depValidate.
        initFileTypeMap(labAndPosTypeSet);
        queryCmp(employeeIdSet);
        queryEmpExp(employeeIdSet);
        queryBuByAdminOrg();
        StringBuilder msg = new StringBuilder();
        data.forEach(item -> {
            Long id = (Long) item.get("id");
            Long midId = idMap.get(id).iterator().next();
            // The affiliated admin org falls back to the row's admin org before validation, so
            // that later steps, including the archive build, see a value.
            if (item.get("affiliateadminorg") == null) {
                item.set("affiliateadminorg", item.get("adminorg"));
            }
            depValidate(midId, msg, item, empExpFlag);
        });
        // Group checks run after all single-row checks, so their messages are added to the row
        // results already recorded.
        validateByGroup(idMap);
        // Runs last so it sees every failure, including those from validateByGroup, and spreads
        // each one to the rest of that employee's rows.
        validateOtherGroupData(idMap);
        CommonServiceUtil.wrapSuccessPkIds(idMap, data, getInitOutParam());
    }

    /**
     * Loads the file type map only on the first call. Later calls, such as the one from
     * businessSave, keep the first map even when they pass other keys.
     */
    private void initFileTypeMap(Set<String> labAndPosTypeSet) {
        if (fileTypeMaps == null) {
            fileTypeMaps = HRPIManFileRepository.getFileTypeByLabAndPosType(labAndPosTypeSet);
        }
    }

    @Override
    public void initData(List<DynamicObject> data) {
        // Fills employee and new person data on the rows from empnumber and startdate. Quit
        // imports pass the ended labour relation status; all other imports pass the ongoing one.
        CommonServiceUtil.initEmpAndNewPerson(data, "empnumber", "startdate",
                isQuit()
                        ? HRPIValueConstants.LABRELSTATUSPRD_END
                        : HRPIValueConstants.LABRELSTATUSPRD_ING);
    }

    /**
     * 是否为离职导入
     *
     * @return 返回离职导入标识，true为离职，false为非离职
     */
    public abstract boolean isQuit();

    /**
     * 人员经历预写isPrimary
     *
     * @param midData 数据实体
     */
    private void preIsPrimary(DynamicObject midData) {
        // Only rows in the full-time category become primary ("1"); every other category,
        // including a missing one, gets "0".
        if (HRPIValueConstants.POS_CATEGORY_FULL.equals(midData.get("postype.postcategory_id"))) {
            midData.set("isprimary", "1");
        } else {
            midData.set("isprimary", "0");
        }
    }

    /**
     * 查询人员经历
     *
     * @param employeeIdSet 工号id
     */
    private void queryEmpExp(Set<Long> employeeIdSet) {
        // Existing records are merged into the same per-employee lists as the import rows, so the
        // group checks cover both.
        DynamicObject[] empExps = HRPIDepempRepository.loadEmpPosByEmployeeId(employeeIdSet);
        for (int i = 0; i < empExps.length; i++) {
            DynamicObject item = empExps[i];
            List<DynamicObject> groupData = groupByEmpNumberForDmp.get(item.getLong("employee.id"));
            addItemAndSort(groupData, item);
            String apositiontype = item.getString("apositiontype");
            // Existing records in standard position mode ("0") and job mode ("2") are registered
            // under their dark position key with isSuccess true. Save-time lookups for the same
            // org, person and dates then find them.
            if ("0".equals(apositiontype)) {
                Long stdPositionId = (Long) item.get("stdposition.id");
                buildDarkPosMap(darkPosMap, stdPositionId, item);
            } else if ("2".equals(apositiontype)) {
                Long jobId = (Long) item.get("job.id");
                buildDarkPosMap(darkPosByJobMap, jobId, item);
            }
            // Records the employee number whenever an existing record is both open-ended and
            // primary.
            if (isEffectAndPrimary(item)) {
                String empNumber = item.getString("employee.empnumber");
                primarySet.add(empNumber);
            }
        }
    }

    /**
     * A record counts as effective when its end date equals HRBaseUtils.getMaxEndDate(), the
     * open-ended end date, and as primary when isprimary is "1".
     */
    protected boolean isEffectAndPrimary(DynamicObject item) {
        Date enddate = (Date) item.get("enddate");
        String isPriMary = item.getString("isprimary");
        return HRBaseUtils.getMaxEndDate().equals(enddate) && "1".equals(isPriMary);
    }

    /**
     * The key joins admin org, the given standard position or job id, person, and the formatted
     * start and end dates with underscores; for example, org 100, standard position 200 and person
     * 300 give 100_200_300_<start>_<end>. businessSave, validateBeforeSave, buildEmpExpDy and
     * buildWorkRole rebuild the same layout, so a change here breaks those lookups.
     */
    private void buildDarkPosMap(Map<String, Map<String, Object>> map, Long stdPosId, DynamicObject item) {
        Long positionId = (Long) item.get("position_id");
        Long adminOrgId = (Long) item.get("adminorg_id");
        Long personId = (Long) item.get("person_id");
        Date startDate = item.getDate("startdate");
        Date endDate = item.getDate("endDate");
        String darkPosKey = String.join("_",
                String.valueOf(adminOrgId),
                String.valueOf(stdPosId),
                String.valueOf(personId),
                HRDateTimeUtils.formatDate(startDate),
                HRDateTimeUtils.formatDate(endDate));
        // The value layout read later: position fills the employment record, workrole and org feed
        // buildWorkRole, and isSuccess is checked by validateBeforeSave.
        Map<String, Object> darkPosItem = new HashMap<>();
        darkPosItem.put("position", positionId);
        darkPosItem.put("workrole", item.get("position.workrole_id"));
        darkPosItem.put("org", adminOrgId);
        darkPosItem.put("isSuccess", Boolean.TRUE);
        map.put(darkPosKey, darkPosItem);
    }

    /**
     * 查询所属管理范围
     *
     * @param employeeIdSet 工号id
     */
    private void queryCmp(Set<Long> employeeIdSet) {
        DynamicObject[] cmps = HRPICmpempRepository
                .getCmpEmpByEmployeeId("id,person_id,employee.empnumber,startdate,enddate,managingscope_id,isprimaryscope", employeeIdSet);
        // Grouped by employee id. An employee with no scope gets no key at all, which depValidate
        // reports as a missing managing scope.
        groupByEmpNumberForCmp = Arrays.stream(cmps).collect(Collectors.groupingBy(item -> item.getLong("employee.id")));
    }

    /**
     * 查询组织和岗位相关信息
     */
    private void queryOrgAndPosInfo(Set<Long> adminOrgIds, Set<Long> positionIds, Set<Long> stdPositionIds) {
        // Each remote call runs only when its id set is non-empty. When a set is empty the
        // matching map is left as it was, which is null on a fresh instance.
        if (CollectionUtils.isNotEmpty(adminOrgIds)) {
            // Asks the haos service for admin org info as of the current time; the result keys are
            // admin org ids as strings.
            companyResult = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSBatchAdminOrgInfoQueryService",
                    "adminOrgInfoQuery", new Object[]{new ArrayList<>(adminOrgIds), new Date()});
            LOG.info("调用IHAOSBatchAdminOrgInfoQueryService.adminOrgInfoQuery结果:{}", JSONObject.toJSONString(companyResult));
        }
        if (CollectionUtils.isNotEmpty(positionIds)) {
            Map<String, Object> jobInfo = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
                    "queryPosition", new Object[]{new ArrayList<>(positionIds)});
            // Any code other than 200 throws and aborts the whole save instead of failing single
            // rows. The same holds for the standard position call below.
            Integer success = 200;
            if (!success.equals(jobInfo.get("code"))) {
                throw new KDBizException(
                        ResManager.loadKDString("调用“IPositionService.queryPosition”异常。",
                                "HRPICommonDepInitService_8",
                                "hrmp-hrpi-business",
                                new Object[0]));
            }
            List<Map<String, Object>> jobs = (List<Map<String, Object>>) jobInfo.get("data");
            posJobRelMap = Maps.newHashMapWithExpectedSize(jobs.size());
            // The data list is indexed by each entry's id, so a position id that appears twice
            // keeps the later entry.
            jobs.forEach(item -> posJobRelMap.put((Long) item.get("id"), item));
        }
        if (CollectionUtils.isNotEmpty(stdPositionIds)) {
            Map<String, Object> jobInfo = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionQueryService",
                    "queryStandardPosition", new Object[]{new ArrayList<>(stdPositionIds)});
            Integer success = 200;
            if (!success.equals(jobInfo.get("code"))) {
                throw new KDBizException(
                        ResManager.loadKDString("IStandardPositionQueryService.queryStandardPosition异常。",
                                "HRPICommonDepInitService_10",
                                "hrmp-hrpi-business",
                                new Object[0]));
            }
            List<Map<String, Object>> jobs = (List<Map<String, Object>>) jobInfo.get("data");
            stdPosJobRelMap = Maps.newHashMapWithExpectedSize(jobs.size());
            jobs.forEach(item -> stdPosJobRelMap.put((Long) item.get("id"), item));
        }
    }

    /**
     * 查询行政组织对应的人事管理组织
     */
    private void queryBuByAdminOrg() {
        // Every admin org is asked about the same single business type, HR, for the employee
        // business object type.
        if (CollectionUtils.isNotEmpty(adminOrgIds)) {
            Map<Long, Set<Long>> orgId2BusinessType = Maps.newHashMapWithExpectedSize(adminOrgIds.size());
            Set<Long> businessTypeSet = Sets.newHashSetWithExpectedSize(1);
            businessTypeSet.add(HRPIValueConstants.BUSINESS_HR);
            for (Long adminOrgId : adminOrgIds) {
                orgId2BusinessType.put(adminOrgId, businessTypeSet);
            }
            List<Map<String, Long>> buResult = (List<Map<String, Long>>) HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSStrategyService", "getHrBuByBusinessType",
                    new Object[]{orgId2BusinessType, HRPIValueConstants.BUS_OBJ_TYPE_EMP});
            // An empty or null result leaves adminOrgBuRel as it was, null on a fresh instance, so
            // depValidate then reports the missing HR management organisation for every row.
            if (CollectionUtils.isNotEmpty(buResult)) {
                adminOrgBuRel = Maps.newHashMapWithExpectedSize(buResult.size());
                for (Map<String, Long> bu : buResult) {
                    // A later entry for the same admin org replaces an earlier one.
                    adminOrgBuRel.put(bu.get("adminOrgId"), bu.get("hrBuId"));
                }
            }
        }
    }

    /**
     * 校验组织、岗位等任职信息
     *
     * @param msg 错误信息
     * @param item 服务逻辑数据
     * @param empExpFlag  人员经历参数
     */
    private void depValidate(Long midId, StringBuilder msg, DynamicObject item, Boolean empExpFlag) {
        Long employeeId = item.getLong("employee.id");
        Date start = (Date) item.get("startdate");
        Date enddate = (Date) item.get("enddate");
        // Equal start and end dates pass; only an end date before the start date fails. Both dates
        // must be present.
        if (enddate.before(start)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("结束日期必须晚于或等于开始日期。", "HRPICommonDepInitService_3", "hrmp-hrpi-business", new Object[0]));
        }
        // Only when the parameter is on does the row carry its own isprimary; otherwise
        // preIsPrimary already derived it from the position category.
        if (empExpFlag) {
            String isPriMary = item.getString("isprimary");
            if (StringUtils.isBlank(isPriMary)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("请填写是否主任职。", "HRPICommonDepInitService_24",
                        "hrmp-hrpi-business", new Object[0]));
            }
            Long posTypeCategoryId = (Long) item.get("postype.postcategory_id");
            // A primary row must be in the full-time category; a part-time row marked "1", for
            // example, is rejected.
            if (!HRPIValueConstants.POS_CATEGORY_FULL.equals(posTypeCategoryId) && "1".equals(isPriMary)) {
                CommonServiceUtil.addErrorMsg(msg,
                        ResManager.loadKDString("任职类型不是“全职任职”的任职经历不能被设为主任职。",
                                "HRPICommonDepInitService_25",
                                "hrmp-hrpi-business",
                                new Object[0]));
            }
        }
        CommonServiceUtil.checkStartDate(msg, start);
        validateAdminOrg(msg, item);
        validateEnableAndStatus(msg, item, item.getDynamicObject("adminorg"),
                ResManager.loadKDString("行政组织", "HRPICommonDepInitService_34", "hrmp-hrpi-business", new Object[0]));
        // The end date check and the scope match run only when the employee has scope records at
        // all.
        if (!groupByEmpNumberForCmp.containsKey(employeeId)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("没有此员工的所属管理范围信息。", "HRPICommonDepInitService_0", "hrmp-hrpi-business", new Object[0]));
        } else {
            CommonServiceUtil.checkEndDate(msg, item);
            // Besides checking, this records the matched scope in depCmpRelMap, which businessSave
            // needs. A row that fails here is never saved.
            if (!buildDepCmpRelMap(item)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("无所属管理范围与此任职对应，请核对数据。", "HRPICommonDepInitService_7", "hrmp-hrpi-business", new Object[0]));
            }
        }
        DynamicObject position = item.getDynamicObject("position");
        String posMsg = ResManager.loadKDString("岗位", "HRPICommonDepInitService_15", "hrmp-hrpi-business", new Object[0]);
        DynamicObject stdPosition = item.getDynamicObject("stdposition");
        String stdPosMsg = ResManager.loadKDString("标准岗位", "HRPICommonDepInitService_17", "hrmp-hrpi-business", new Object[0]);
        DynamicObject job = item.getDynamicObject("job");
        String jobMsg = ResManager.loadKDString("职位", "HRPICommonDepInitService_16", "hrmp-hrpi-business", new Object[0]);
        String apositiontype = item.getString("apositiontype");
        if (position == null && stdPosition == null && job == null) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("岗位、职位和标准岗位不能为空。", "HRPICommonDepInitService_4", "hrmp-hrpi-business", new Object[0]));
        }
        // apositiontype selects the mode: "1" is position, "2" is job and "0" is standard
        // position. Each mode requires its own field, forbids the other two, checks overlap within
        // its group and checks status. A blank or unknown mode only checks that at most one of the
        // three fields is filled.
        if ("1".equals(apositiontype)) {
            validatePositionTypeMustInput(msg, posMsg, position);
            // Only position mode checks that the position belongs to the row's admin org.
            validatePosition(msg, item, position);
            validateNotInput(msg, buildMsg(posMsg, stdPosMsg, jobMsg), stdPosition, job);
            validateGroupOverlap(msg, item, posMsg);
            validateEnableAndStatus(msg, item, position,
                    ResManager.loadKDString("岗位", "HRPICommonDepInitService_31", "hrmp-hrpi-business", new Object[0]));
        } else if ("2".equals(apositiontype)) {
            validatePositionTypeMustInput(msg, jobMsg, job);
            validateNotInput(msg, buildMsg(jobMsg, posMsg, stdPosMsg), position, stdPosition);
            validateGroupOverlap(msg, item, jobMsg);
            validateEnableAndStatus(msg, item, job,
                    ResManager.loadKDString("职位", "HRPICommonDepInitService_32", "hrmp-hrpi-business", new Object[0]));
        } else if ("0".equals(apositiontype)) {
            validatePositionTypeMustInput(msg, stdPosMsg, stdPosition);
            validateNotInput(msg, buildMsg(stdPosMsg, posMsg, jobMsg), position, job);
            validateGroupOverlap(msg, item, stdPosMsg);
            validateEnableAndStatus(msg, item, stdPosition, ResManager.loadKDString("标准岗位", "HRPICommonDepInitService_33", "hrmp-hrpi-business", new Object[0]));
        } else {
            if (isOverOneInput(position, stdPosition, job)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("岗位、职位和标准岗位只能填写一个。", "HRPICommonDepInitService_20", "hrmp-hrpi-business", new Object[0]));
            }
        }
        Long adminOrgId = (Long) item.get("adminorg.id");
        // The row's admin org must have an HR business unit, because buildErManFileDy uses it as
        // the archive org.
        if (adminOrgBuRel == null || !adminOrgBuRel.containsKey(adminOrgId)) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("无法找到当前员工的行政组织对应的人事管理组织。", "HRPICommonDepInitService_9", "hrmp-hrpi-business", new Object[0]));
        }
        validateFileType(msg, item);
        // The subclass hook runs last, so it can add to the built-in messages for the same row.
        cusBusinessValidate(item, msg);
        if (msg.length() != 0) {
            InitValidateUtil.addMsg(getInitOutParam(), midId, msg.toString());
            msg.delete(0, msg.length());
        }
    }

    /**
     * Checks only open-ended rows of a non-quit import; a row that ends before the max end date,
     * or any row of a quit import, skips the check. The referenced object must have enable "1" and
     * status "C", and fieldCNName is placed into the message.
     */
    private void validateEnableAndStatus(StringBuilder msg, DynamicObject item, DynamicObject dyn, String fieldCNName) {
        Date endDate = item.getDate("enddate");
        if (Objects.nonNull(dyn) && !isQuit() && HRBaseUtils.getMaxEndDate().equals(endDate)) {
            String enable = dyn.getString("enable");
            String status = dyn.getString("status");
            if (!HRStringUtils.equals(enable, "1") || !HRStringUtils.equals(status, "C")) {
                CommonServiceUtil.addErrorMsg(msg,
                        String.format(ResManager.loadKDString("在岗的任职经历的%s的业务状态必须是“已启用”且数据状态必须是“已审核”",
                                "HRPICommonDepInitService_35",
                                "hrmp-hrpi-business",
                                new Object[0]),
                        fieldCNName));
            }
        }
    }

    private void validateGroupOverlap(StringBuilder msg, DynamicObject item, String posMsg) {
        // Rows without a person are skipped.
        if (item.getLong("person.id") == 0) {
            return;
        }
        // A null result, meaning no computed entry for this group, is treated as no overlap.
        Boolean flag = groupBooleanMap.get(getPositionGroupKey(item));
        if (flag != null && !flag) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("一个员工在同一个部门相同的“{0}”任职时间段重叠。", "HRPICommonDepInitService_30",
                            "hrmp-hrpi-business",
                            new Object[] {posMsg}));
        }
    }

    private void validateFileType(StringBuilder msg, DynamicObject item) {
        // Rows without an employee or a position type have no file type key, so they are not
        // checked.
        if (item.getLong("employee.id") == 0 || item.getLong("postype.id") == 0) {
            return;
        }
        // Key example: labour relation type 5 and position type 7 give "5_7", which must map to a
        // file type.
        String key = getFileType(item);
        if (fileTypeMaps == null || fileTypeMaps.get(key) == null) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("该员工的这条任职经历没有匹配的人事业务档案类型。", "HRPICommonDepInitService_29",
                            "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * Uses the same laborreltype_postype layout as the keys built in businessSave, so both read
     * the same fileTypeMaps entries.
     */
    private String getFileType(DynamicObject item) {
        return item.getLong(EMP_LABORRELTYPE_ID) + "_" + item.getLong("postype.id");
    }

    /**
     * For example, admin org 100, position 200, standard position and job both 0, and person 300
     * give "100_200_0_0_300". Rows of the same person in the same org and post share a key.
     */
    private String getPositionGroupKey(DynamicObject item) {
        return item.getLong("adminorg.id") + "_" + item.getLong("position.id") + "_"
               + item.getLong("stdposition.id") + "_" + item.getLong("job.id")
               + "_" + item.getLong("person.id");
    }

    /**
     * 校验行政组织
     *
     * @param msg  错误信息
     * @param item 服务逻辑数据
     */
    private void validateAdminOrg(StringBuilder msg, DynamicObject item) {
        DynamicObject adminOrgDy = item.getDynamicObject("adminorg");
        if (adminOrgDy == null) {
            return;
        }
        // The org's isvirtualorg value is compared as the string "true".
        if ("true".equals(adminOrgDy.getString("isvirtualorg"))) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("行政组织是虚拟组织，请调整。", "HRPICommonDepInitService_28", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * 校验岗位
     *
     * @param msg  错误信息
     * @param item 服务逻辑数据
     * @param position 岗位
     */
    private void validatePosition(StringBuilder msg, DynamicObject item, DynamicObject position) {
        if (position == null) {
            return;
        }
        long adminOrgId = item.getLong("adminorg.id");
        // Without an admin org on the row there is nothing to compare the position's org against,
        // so the check is skipped.
        if (adminOrgId == 0) {
            return;
        }
        // The position's own admin org must equal the row's admin org.
        if (position.getLong("adminorg.id") != adminOrgId) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("组织下没有该岗位信息。", "HRPICommonDepInitService_27", "hrmp-hrpi-business", new Object[0]));
        }
    }

    private void validatePositionTypeMustInput(StringBuilder msg, String fieldName, DynamicObject field) {
        if (Objects.isNull(field)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("%s不能为空", "HRPICommonDepInitService_18", "hrmp-hrpi-business", new Object[] {fieldName}));
        }
    }

    /**
     * Adds validateMsg at most once, even when several of the fields are filled.
     */
    private void validateNotInput(StringBuilder msg, String validateMsg, DynamicObject... fields) {
        for (DynamicObject field : fields) {
            if (Objects.nonNull(field)) {
                CommonServiceUtil.addErrorMsg(msg, validateMsg);
                break;
            }
        }
    }

    /**
     * The first name is the chosen mode and the next two are the forbidden fields, for example
     * position, then standard position and job.
     */
    private String buildMsg(String... msgs) {
        return String.format(ResManager.loadKDString("任岗模式选择“%1$s”时，不能填入“%2$s”和“%3$s”。",
                "HRPICommonDepInitService_19",
                "hrmp-hrpi-business",
                new Object[0]),
                msgs);
    }

    /**
     * Counts the non-null values and returns true for two or more, so none or one passes;
     * depValidate reports the all-empty case separately.
     */
    private boolean isOverOneInput(DynamicObject... values) {
        int i = 0;
        for (int k = 0; k < values.length; k++) {
            if (Objects.nonNull(values[k])) {
                i++;
            }
        }
        return i > 1;
    }

    /**
     * 自定义预校验预留独立迁移和云初始化个性化校验
     *
     * @param item 服务逻辑数据
     * @param msg  错误信息
     */
    public abstract void cusPreBusinessValidate(DynamicObject item, StringBuilder msg);

    /**
     * 自定义校验预留独立迁移和云初始化个性化校验
     *
     * @param item 服务逻辑数据
     * @param msg  错误信息
     */
    public abstract void cusBusinessValidate(DynamicObject item, StringBuilder msg);

    /**
     * First-pass work for one row. Only rows with an employee join the employee groups and the mid
     * id to employee map; the admin org id is collected for every row. Errors from the custom
     * pre-check go straight to the output under midId.
     */
    private void preValidate(DynamicObject item, Long midId) {
        Long employeeId = item.getLong("employee.id");
        if (employeeId != 0) {
            List<DynamicObject> groupData = groupByEmpNumberForDmp.computeIfAbsent(employeeId, k -> new LinkedList<>());
            addItemAndSort(groupData, item);
            midAndEmpNumberMap.put(midId, employeeId);
        }
        adminOrgIds.add((Long) item.get("adminorg.id"));
        StringBuilder msg = new StringBuilder();
        cusPreBusinessValidate(item, msg);
        if (msg.length() != 0) {
            getInitOutParam().addErrorMsg(midId, msg.toString());
        }
    }

    /**
     * 以工号为组批量校验
     *
     * @param idMap 工号id
     */
    private void validateByGroup(Map<Long, HashSet<Long>> idMap) {
        // For each employee's list of import rows and existing records, walks the primary rows in
        // list order. A primary row that starts on or before the previous primary row's end flags
        // the whole group once. The last primary row's id, or 0 when there is none, goes into
        // lastDepEmpIds. An effective primary row is then compared against effective part-time
        // rows.
        lastDepEmpIds = Sets.newHashSetWithExpectedSize(groupByEmpNumberForDmp.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : groupByEmpNumberForDmp.entrySet()) {
            Date preEndDate = null;
            List<DynamicObject> depList = entry.getValue();
            int size = depList.size();
            DynamicObject primaryExp = null;
            Long primaryMid = null;
            Long lastDepEmpId = 0L;
            boolean firstValidate = true;
            for (int i = 0; i < size; i++) {
                DynamicObject item = depList.get(i);
                String isPriMary = item.getString("isprimary");
                if ("1".equals(isPriMary)) {
                    HashSet<Long> ids = idMap.get(item.get("id"));
                    // A row without an idMap entry gets mid id 0.
                    Long midId = CollectionUtils.isEmpty(ids) ? 0L : ids.iterator().next();
                    if (preEndDate != null) {
                        Date startDate = (Date) item.get("startdate");
                        // A missing start date throws and aborts the whole batch, not just this
                        // row.
                        if (startDate == null) {
                            throw new KDBizException(
                                    ResManager.loadKDString("员工%s开始时间不能为空，请修改导入模板。",
                                            "HRPICommonDepInitService_13",
                                            "hrmp-hrpi-business",
                                            new Object[] {item.getString("empnumber")}));
                        }
                        // Touching periods count as overlap: compareTo returns 0 when the start
                        // equals the previous end. firstValidate limits this to one message across
                        // the whole group.
                        if (startDate.compareTo(preEndDate) <= 0 && firstValidate) {
                            InitValidateUtil.addErrorMsgInSameNumber(getInitOutParam(), depList, idMap, ResManager.loadKDString("开始时间和结束时间不能重叠。", "HRPICommonDepInitService_6",
                                    "hrmp-hrpi-business", new Object[0]));
                            firstValidate = false;
                        }
                    }
                    preEndDate = (Date) item.get("enddate");
                    // 记录生效中的主任职
                    if (HRBaseUtils.getMaxEndDate().equals(item.get("enddate"))) {
                        // If several primary rows are open-ended, the last one in list order is
                        // kept for the comparison below.
                        primaryExp = item;
                        primaryMid = midId;
                    }
                    lastDepEmpId = (Long) item.get("id");
                }
            }
            // A group with no primary row contributes 0.
            lastDepEmpIds.add(lastDepEmpId);
            if (Objects.nonNull(primaryMid)) {
                boolean repeatFlag = false;
                for (int i = 0; i < size; i++) {
                    DynamicObject item = depList.get(i);
                    HashSet<Long> ids = idMap.get(item.get("id"));
                    Long midId = CollectionUtils.isEmpty(ids) ? 0L : ids.iterator().next();
                    // Compares each open-ended row in the part-time category against the effective
                    // primary row using isSamePosition.
                    Long posTypeCategoryId = (Long) item.get("postype.postcategory_id");
                    // 兼职任职且生效
                    if (HRPIValueConstants.POS_CATEGORY_PART.equals(posTypeCategoryId)
                            && HRBaseUtils.getMaxEndDate().equals(item.get("enddate"))
                            && isSamePosition(item, primaryExp)) {
                        // Each matching part-time row gets the message, and the primary row gets
                        // it once after the loop.
                        repeatFlag = true;
                        InitValidateUtil.addMsg(getInitOutParam(), midId, ResManager
                                .loadKDString("生效主任职与生效兼职任职完全相同。",
                                        "HRPICommonDepInitService_11",
                                        "hrmp-hrpi-business",
                                        new Object[0]));
                    }
                }
                if (repeatFlag) {
                    InitValidateUtil.addMsg(getInitOutParam(), primaryMid,
                            ResManager.loadKDString("生效主任职与生效兼职任职完全相同。", "HRPICommonDepInitService_11", "hrmp-hrpi-business", new Object[0]));
                }
            }

        }
    }

    /**
     * Makes the same last-primary choice as validateByGroup, without its checks; the save path
     * uses it when validation did not run.
     */
    private void wrapLastDepEmpIds() {
        lastDepEmpIds = Sets.newHashSetWithExpectedSize(groupByEmpNumberForDmp.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : groupByEmpNumberForDmp.entrySet()) {
            List<DynamicObject> depList = entry.getValue();
            int size = depList.size();
            Long lastDepEmpId = 0L;
            for (int i = 0; i < size; i++) {
                DynamicObject item = depList.get(i);
                String isPriMary = item.getString("isprimary");
                if ("1".equals(isPriMary)) {
                    lastDepEmpId = (Long) item.get("id");
                }
            }
            lastDepEmpIds.add(lastDepEmpId);
        }
    }

    /**
     * 判断两个任职经历是否为相同任岗信息
     *
     * @param exp1 任职经历
     * @param exp2 对比的任职经历
     * @return boolean
     */
    private boolean isSamePosition(DynamicObject exp1, DynamicObject exp2) {
        // Records in different modes never match. Position mode compares only position ids;
        // standard position and job modes also require the same admin org. The compared ids must
        // be present on the first record.
        boolean flag = false;
        String apositiontype1 = exp1.getString("apositiontype");
        String apositiontype2 = exp2.getString("apositiontype");
        if (StringUtils.equals(apositiontype1, apositiontype2)) {
            if ("1".equals(apositiontype1)) {
                Long positionId1 = (Long) exp1.get("position.id");
                flag = positionId1.equals(exp2.get("position.id"));
            } else {
                Long adminorgId1 = (Long) exp1.get("adminorg.id");
                if (adminorgId1.equals(exp2.get("adminorg.id"))) {
                    if ("0".equals(apositiontype1)) {
                        Long stdPositionId = (Long) exp1.get("stdposition.id");
                        flag = stdPositionId.equals(exp2.get("stdposition.id"));
                    } else if ("2".equals(apositiontype1)) {
                        Long jobId = (Long) exp1.get("job.id");
                        flag = jobId.equals(exp2.get("job.id"));
                    }
                }
            }
        }
        return flag;
    }

    //为了解决其他行数据导致导入进去的错误，必须保证同工号的数据全对，设置除之外的其他状态为失败
    private void validateOtherGroupData(Map<Long, HashSet<Long>> idMap) {
        // Spreads a failure to every row of the same employee. For each failed entry whose mid id
        // maps to an employee, each row of that employee's group that checkDateStatus accepts gets
        // an extra error.
        Map<Long, InitOutMessage> validateMap = getInitOutParam().getData();
        // Iterates over a copy of the entries, so the messages added during the loop do not change
        // the collection being walked.
        for (Map.Entry<Long, InitOutMessage> entry : new ArrayList<>(validateMap.entrySet())) {
            Long midId = entry.getKey();
            InitOutMessage msg = entry.getValue();
            if (msg.getSuccess() || midAndEmpNumberMap.get(midId) == null) {
                continue;
            }
            List<DynamicObject> group = groupByEmpNumberForDmp.get(midAndEmpNumberMap.get(midId));
            group.forEach(item -> {
                Long id = (Long) item.get("id");
                HashSet<Long> ids = idMap.get(id);
                Long midId1;
                if (CollectionUtils.isNotEmpty(ids) && InitValidateUtil.checkDateStatus(validateMap, midId1
                        = ids.iterator().next())) {
                    getInitOutParam().addErrorMsg(midId1, ResManager
                            .loadKDString("该员工存在其他错误数据。",
                                    "HRPICommonDepInitService_5",
                                    "hrmp-hrpi-business",
                                    new Object[0]));
                }
            });
        }
    }

    /**
     * Picks the first scope record whose period covers the row's whole period; for example, a
     * scope from day 1 to day 30 covers a row from day 5 to day 20, while a scope ending on day 15
     * does not. Full-time and part-time rows need the primary scope, and POS_CATEGORY_EXPAT or
     * POS_CATEGORY_ROTATION rows need a non-primary one; any other category never matches. Stores
     * the match in depCmpRelMap and returns whether one was found.
     */
    private boolean buildDepCmpRelMap(DynamicObject item) {
        Long id = (Long) item.get("id");
        Long employeeId = item.getLong("employee.id");
        Date startDate = item.getDate("startdate");
        Date endDate = item.getDate("enddate");
        Long posTypeCls = (Long) item.get("postype.postcategory_id");
        List<DynamicObject> cmpList = groupByEmpNumberForCmp.get(employeeId);
        if (cmpList == null) {
            return false;
        }
        for (DynamicObject cmp : cmpList) {
            Date cmpStartDate = cmp.getDate("startdate");
            Date cmpEndDate = cmp.getDate("enddate");
            Boolean isPrimary = (Boolean) cmp.get("isprimaryscope");
            // Boundaries are inclusive: a scope that starts on the row's start day or ends on the
            // row's end day still covers the row.
            if (!cmpStartDate.after(startDate) && !cmpEndDate.before(endDate)) {
                if ((HRPIValueConstants.POS_CATEGORY_FULL.equals(posTypeCls)
                        || HRPIValueConstants.POS_CATEGORY_PART.equals(posTypeCls))
                        && isPrimary) {
                    // 主要范围=是的所属管理范围，与“全职任职”和“兼职任职”类任职的所属管理范围相同。
                    depCmpRelMap.put(id, cmp);
                    return true;
                } else if ((HRPIValueConstants.POS_CATEGORY_EXPAT.equals(posTypeCls)
                        || HRPIValueConstants.POS_CATEGORY_ROTATION.equals(posTypeCls))
                        && !isPrimary) {
                    // 主要范围=否的所属管理范围，与“挂职/借调”类任职的所属管理范围相同。
                    depCmpRelMap.put(id, cmp);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the current employee-enterprise relations for the employees; when one employee has
     * several, the last one read wins.
     */
    private void initEmpEntRelMap(Set<Long> empIdSet) {
        QFilter qFilter = new QFilter("employee", "in", empIdSet);
        qFilter.and(QFilterUtil.getCurrentQf());
        empEntRelMap = HRPIEmployeeRepository.empentrelServiceHelper.queryOriginalCollection("id,employee",
                qFilter.toArray()).stream()
                .collect(Collectors.toMap(dy -> dy.getLong("employee"), dy -> dy.getLong("id"), (k1, k2) -> k2));
    }

    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
        // Rebuilds the group and scope state only if businessValidate did not run on this
        // instance.
        wrapDataForSave(data);
        DynamicObjectType depType = EntityMetadataCache.getDataEntityType("hrpi_depemp");
        DynamicObjectCollection depCollection = new DynamicObjectCollection(depType, null);
        DynamicObjectType empExpType = EntityMetadataCache.getDataEntityType("hrpi_empposorgrel");
        DynamicObjectCollection empExpCollection = new DynamicObjectCollection(empExpType, null);
        long[] empExpIds = ORM.create().genLongIds(empExpType, data.size());
        DynamicObjectType erManFileType = EntityMetadataCache.getDataEntityType("hspm_ermanfile");
        DynamicObjectCollection ermanfileCollection = new DynamicObjectCollection(erManFileType, null);
        long[] erManIds = ORM.create().genLongIds(erManFileType, data.size());
        // One id per entry in lastDepEmpIds. empNumberIndex hands them out in order as quit
        // archives are built.
        long[] quitErManIds = ORM.create().genLongIds(erManFileType, lastDepEmpIds.size());
        DynamicObjectType empPosAllType = EntityMetadataCache.getDataEntityType("hrpi_emporgrelall");
        DynamicObjectCollection empPosAllCollection = new DynamicObjectCollection(empPosAllType, null);
        long[] empPosAllIds = ORM.create().genLongIds(empPosAllType, data.size());
        DynamicObjectType workRoleType = EntityMetadataCache.getDataEntityType("hrpi_personrolerel");
        DynamicObjectCollection workRoleCollection = new DynamicObjectCollection(workRoleType, null);
        long[] workRoleIds = ORM.create().genLongIds(workRoleType, data.size());
        Set<Long> positionIds = Sets.newHashSetWithExpectedSize(data.size());
        Set<Long> stdPositionIds = Sets.newHashSetWithExpectedSize(data.size());
        List<Map<String, Object>> addDarkPosParam = Lists.newArrayListWithExpectedSize(data.size());
        List<Map<String, Object>> addDarkPosByJobParam = Lists.newArrayListWithExpectedSize(data.size());
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(data.size());
        Set<String> darkPosSet = Sets.newHashSetWithExpectedSize(data.size());
        Set<String> labAndPosTypes = Sets.newHashSetWithExpectedSize(data.size());
        Long initBatch = getInitInParam().getBatchNumber();
        LOG.info("HRPICommonDepInitService.businessSave KDDateUtils.getSysTimeZone().toZoneId():{}",
                KDDateUtils.getSysTimeZone().toZoneId());
        LOG.info("HRPICommonDepInitService.businessSave ZoneId.systemDefault():{}", ZoneId.systemDefault());
        Set<Long> empIdSet = Sets.newHashSetWithExpectedSize(data.size());
        data.forEach(item -> {
            empIdSet.add(item.getLong("employee.id"));
            Long id = (Long) item.get("id");
            Long adminOrgId = (Long) item.get("adminorg.id");
            Long positionId = (Long) item.get("position.id");
            Long stdPositionId = (Long) item.get("stdposition.id");
            Long jobId = (Long) item.get("job.id");
            Date startDate = item.getDate("startdate");
            Date endDate = item.getDate("enddate");
            DynamicObject cmp = depCmpRelMap.get(id);
            // Only rows that still count as successful contribute ids, keys and dark position
            // requests.
            if (InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
                // Successful rows had a managing scope mapped during validation, because
                // depValidate adds an error when buildDepCmpRelMap finds none. When validation did
                // not run, a row without a mapped scope is marked failed here.
                if (cmp == null) {
                    getInitOutParam().addErrorMsg(idmapping.get(id).iterator().next(),
                            ResManager.loadKDString("无所属管理范围与此任职对应，请核对数据。", "HRPICommonDepInitService_7", "hrmp-hrpi-business", new Object[0]));
                    return;
                }
                // The person id comes from the matched scope record, not from the row, and the
                // dark position keys use it too.
                Long personId = (Long) cmp.get("person_id");
                personIds.add(personId);
                if (Objects.nonNull(positionId)) {
                    positionIds.add(positionId);
                }
                if (Objects.nonNull(stdPositionId)) {
                    stdPositionIds.add(stdPositionId);
                }
                // The second key part is the standard position id when present and the job id
                // otherwise, matching the keys kept in darkPosMap and darkPosByJobMap.
                String darkPosKey = String.join("_",
                        String.valueOf(adminOrgId),
                        Objects.nonNull(stdPositionId)
                                ? String.valueOf(stdPositionId)
                                : String.valueOf(jobId),
                        String.valueOf(personId),
                        HRDateTimeUtils.formatDate(startDate),
                        HRDateTimeUtils.formatDate(endDate));
                LOG.info("HRPICommonDepInitService.businessSave darkPosKey:{}", darkPosKey);
                // Rows with a position need no dark position. darkPosSet sends each key only once,
                // so two rows with the same org, standard position or job, person and dates share
                // one request.
                if (Objects.isNull(positionId) && darkPosSet.add(darkPosKey)) {
                    Map<String, Object> posParam = Maps.newHashMapWithExpectedSize(4);
                    posParam.put("org", adminOrgId);
                    posParam.put("effect", startDate);
                    posParam.put("bsled", endDate);
                    posParam.put("user", personId);
                    posParam.put("initbatch", initBatch);
                    // A standard position takes priority over a job when both are set.
                    if (Objects.nonNull(stdPositionId)) {
                        posParam.put("standardposition", stdPositionId);
                        addDarkPosParam.add(posParam);
                    } else if (Objects.nonNull(jobId)) {
                        posParam.put("job", jobId);
                        addDarkPosByJobParam.add(posParam);
                    }
                }
                DynamicObject empEnt = item.getDynamicObject("employee");
                Long labTypeId = (Long) empEnt.get("laborreltype_id");
                Long posTypeId = (Long) item.get("postype.id");
                labAndPosTypes.add(String.join("_", String.valueOf(labTypeId), String.valueOf(posTypeId)));
            }
        });
        initEmpEntRelMap(empIdSet);
        // Must run before the second pass, whose builders read companyResult, posJobRelMap and
        // stdPosJobRelMap.
        queryOrgAndPosInfo(adminOrgIds, positionIds, stdPositionIds);
        // Creation results are merged into the dark position maps. An entry with isSuccess false
        // later fails its row in validateBeforeSave.
        darkPosMap.putAll(HRPIServiceFactory.positionService.addDarkPositionForInit(addDarkPosParam));
        darkPosByJobMap.putAll(HRPIServiceFactory.positionService.addDarkPosByJobForInit(addDarkPosByJobParam));
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_pernontsprop");
        QFilter filter = new QFilter("person_id", "in", personIds);
        QFilter hisFilter = new QFilter("iscurrentversion", "=", "1");
        // Only the current version of each person's record is read; if several come back, the last
        // one read per person is kept.
        DynamicObject[] perNonDys = personHelper.query("id,name,person_id", new QFilter[]{filter, hisFilter});
        perNonTsMap = Maps.newHashMapWithExpectedSize(perNonDys.length);
        for (int i = 0; i < perNonDys.length; i++) {
            perNonTsMap.put((Long) perNonDys[i].get("person_id"), perNonDys[i]);
        }
        // Does nothing when validation already loaded the map.
        initFileTypeMap(labAndPosTypes);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_actiontype");
        QFilter actionTypeFilter = new QFilter("id", "=", HRPIValueConstants.ACTION_TYPE_INIT);
        DynamicObject[] actionTypes = helper.query("name", new QFilter[]{actionTypeFilter});
        // The init action type record must exist; its localized name labels every
        // hrpi_emporgrelall record.
        ILocaleString actionType = actionTypes[0].getLocaleString("name");
        int empNumberIndex = 0;
        for (int i = 0; i < data.size(); i++) {
            DynamicObject item = data.get(i);
            Long id = (Long) item.get("id");
            Long midId = idmapping.get(id).iterator().next();
            DynamicObject cmp = depCmpRelMap.get(id);
            // A row is saved only if it has a matched scope, still counts as successful, and its
            // dark position did not fail.
            if (cmp != null && InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)
                    && validateBeforeSave(midId, cmp, item)) {
                // The employment record is built first because the other records copy its fields
                // and ids.
                DynamicObject empExp = buildEmpExpDy(empExpType, empExpIds[i], cmp, item);
                empExpCollection.add(empExp);
                // The hrpi_depemp record takes the import row id, which is stored on the
                // employment record as depemp.
                DynamicObject dep = buildDepEmpDy(depType, empExp, item);
                depCollection.add(dep);
                DynamicObject erManFile = buildErManFileDy(erManFileType, erManIds[i], empExp, item);
                ermanfileCollection.add(erManFile);
                // Only the last primary row of each employee gets a quit archive, and the subclass
                // may return null to skip it.
                if (lastDepEmpIds.contains(id)) {
                    DynamicObject quitErManFile = buildQuitErManFileDy(quitErManIds[empNumberIndex++], erManFile);
                    if (quitErManFile != null) {
                        ermanfileCollection.add(quitErManFile);
                    }
                }
                DynamicObject empExpAll = buildEmpExpAll(empPosAllType, empPosAllIds[i], empExp, actionType);
                empPosAllCollection.add(empExpAll);
                DynamicObject workRole = buildWorkRole(workRoleType, workRoleIds[i], empExp);
                workRoleCollection.add(workRole);
            }
        }
        // Nothing is saved and true is returned when no row qualified. Otherwise the result is the
        // success flag of the single saveBatch call covering all five collections.
        if (CollectionUtils.isNotEmpty(depCollection)) {
            Map<String, Object> paramMap = buildDatasByCollection(depCollection, empExpCollection,
                    ermanfileCollection, empPosAllCollection, workRoleCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            return (Boolean) result.get("success");
        }
        return true;
    }

    /**
     * Fallback for the save path that rebuilds what businessValidate would have left: groups by
     * employee (here including rows with employee 0), scope matches, existing records, business
     * units and last primary ids. Returns at once when groupByEmpNumberForDmp is already set.
     * Unlike businessValidate it does not fill midAndEmpNumberMap, and businessSave loads the file
     * type map afterwards.
     */
    protected void wrapDataForSave(List<DynamicObject> data) {
        if (Objects.nonNull(groupByEmpNumberForDmp)) {
            return;
        }
        groupByEmpNumberForDmp = Maps.newHashMapWithExpectedSize(data.size());
        depCmpRelMap = Maps.newHashMapWithExpectedSize(data.size());
        adminOrgIds = Sets.newHashSetWithExpectedSize(data.size());
        darkPosMap = Maps.newHashMapWithExpectedSize(data.size());
        darkPosByJobMap = Maps.newHashMapWithExpectedSize(data.size());
        Set<Long> employeeIdSet = Sets.newHashSetWithExpectedSize(data.size());
        Boolean empExpFlag = HRPIServiceFactory.initCenterParam.queryParamConfigOfEmpExp();
        data.forEach(item -> {
            Long employeeId = item.getLong("employee.id");
            adminOrgIds.add((Long) item.get("adminorg.id"));
            List<DynamicObject> groupData = groupByEmpNumberForDmp.computeIfAbsent(employeeId, k -> new LinkedList<>());
            addItemAndSort(groupData, item);
            if (!empExpFlag) {
                // 人员经历初始化同步参数不开启时需要写值
                preIsPrimary(item);
            }
            if (item.getLong("employee.id") != 0) {
                employeeIdSet.add(item.getLong("employee.id"));
            }
        });
        // Scopes must be loaded before buildDepCmpRelMap runs on each row.
        queryCmp(employeeIdSet);
        data.forEach(item -> buildDepCmpRelMap(item));
        queryEmpExp(employeeIdSet);
        queryBuByAdminOrg();
        wrapLastDepEmpIds();
    }

    /**
     * Fails the row when its dark position request came back with isSuccess false, and puts the
     * returned errorMsg into the message. A missing entry, for example for a row with a position,
     * passes. Standard position keys are checked before job keys, matching how the requests were
     * sent.
     */
    private boolean validateBeforeSave(Long midId, DynamicObject cmp, DynamicObject item) {
        boolean flag = true;
        Long adminOrgId = (Long) item.get("adminorg.id");
        Long stdPositionId = (Long) item.get("stdposition.id");
        Long jobId = (Long) item.get("job.id");
        Date endDate = item.getDate("enddate");
        Date startDate = item.getDate("startDate");
        if (Objects.nonNull(stdPositionId)) {
            Map<String, Object> dartPos = darkPosMap.get(String.join("_",
                    String.valueOf(adminOrgId), String.valueOf(stdPositionId), String.valueOf(cmp.get("person_id")),
                    HRDateTimeUtils.formatDate(startDate), HRDateTimeUtils.formatDate(endDate)));
            if (dartPos != null && !(Boolean) dartPos.get("isSuccess")) {
                String msg = (String) dartPos.get("errorMsg");
                InitValidateUtil.addMsg(getInitOutParam(), midId, ResManager.loadKDString("生成暗岗失败:%s", "HRPICommonDepInitService_21",
                        "hrmp-hrpi-business", new Object[] {msg}));
                flag = false;
            }
        } else if (Objects.nonNull(jobId)) {
            Map<String, Object> dartPos = darkPosByJobMap.get(String.join("_",
                    String.valueOf(adminOrgId), String.valueOf(jobId), String.valueOf(cmp.get("person_id")),
                    HRDateTimeUtils.formatDate(startDate), HRDateTimeUtils.formatDate(endDate)));
            if (dartPos != null && !(Boolean) dartPos.get("isSuccess")) {
                String msg = (String) dartPos.get("errorMsg");
                InitValidateUtil.addMsg(getInitOutParam(), midId, ResManager.loadKDString("生成暗岗失败:%s", "HRPICommonDepInitService_21",
                        "hrmp-hrpi-business", new Object[] {msg}));
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Uses the employment record's depemp value, which is the import row id, as its own id, and
     * copies same-named fields from the employment record.
     */
    private DynamicObject buildDepEmpDy(DynamicObjectType type, DynamicObject empExp, DynamicObject item) {
        DynamicObject dy = (DynamicObject) type.createInstance();
        dy.set("id", empExp.get("depemp"));
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(dy, empExp);
        InitValidateUtil.wrapCommonFieldInit(dy);
        return dy;
    }

    /**
     * Copies same-named fields from the import row, then links the record to its scope (cmpemp)
     * and to the depemp record, marks it as an initial record of this batch, and fills company,
     * job, position and mode.
     */
    private DynamicObject buildEmpExpDy(DynamicObjectType type, Long id, DynamicObject cmp, DynamicObject item) {
        DynamicObject dy = (DynamicObject) type.createInstance();
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(dy, item);
        dy.set("id", id);
        dy.set("cmpemp", cmp.get("id"));
        dy.set("depemp", item.get("id"));
        Date startDate = item.getDate("startdate");
        dy.set("bsed", startDate);
        dy.set("variationtype", HRPIValueConstants.ACTION_TYPE_INIT);
        dy.set("initbatch", getInitInParam().getBatchNumber());
        dy.set("islatestrecord", 0);
        Date endDate = item.getDate("enddate");
        CommonServiceUtil.setEmpAndNewPerson(dy, item);
        // Open-ended rows get business status "1" and all others "2"; buildErManFileDy carries
        // this status over.
        if (HRBaseUtils.getMaxEndDate().equals(endDate)) {
            dy.set("businessstatus", "1");
        } else {
            dy.set("businessstatus", "2");
        }
        dy.set("isinsystem", true);
        // 赋值岗位、职务、公司
        Long adminOrgId = (Long) item.get("adminorg.id");
        Long positionId = (Long) item.get("position.id");
        Long stdPositionId = (Long) item.get("stdposition.id");
        Long jobId = (Long) item.get("job.id");
        // companyResult must hold this admin org; its belongcompany becomes the company.
        Long companyId = (Long) companyResult.get(String.valueOf(adminOrgId)).get("belongcompany");
        dy.set("company", companyId);
        // The mode is set from whichever field is filled, position first, then standard position,
        // then job, overriding any mode copied from the row.
        if (Objects.nonNull(positionId)) {
            Map<String, Object> jobInfo = posJobRelMap.get(positionId);
            dy.set("job", (Objects.nonNull(jobInfo)) ? jobInfo.get("job") : null);
            dy.set("apositiontype", "1");
        } else if (Objects.nonNull(stdPositionId)) {
            // Rows in standard position or job mode take their position from the dark position
            // entry when one exists.
            Map<String, Object> dartPos = darkPosMap.get(String.join("_",
                    String.valueOf(adminOrgId), String.valueOf(stdPositionId), String.valueOf(cmp.get("person_id")),
                    HRDateTimeUtils.formatDate(startDate), HRDateTimeUtils.formatDate(endDate)));
            if (Objects.nonNull(dartPos)) {
                dy.set("position", dartPos.get("position"));
            }
            Map<String, Object> jobInfo = stdPosJobRelMap.get(stdPositionId);
            dy.set("job", (Objects.nonNull(jobInfo)) ? jobInfo.get("job") : null);
            dy.set("apositiontype", "0");
        } else if (Objects.nonNull(jobId)) {
            Map<String, Object> dartPos = darkPosByJobMap.get(String.join("_",
                    String.valueOf(adminOrgId), String.valueOf(jobId), String.valueOf(cmp.get("person_id")),
                    HRDateTimeUtils.formatDate(startDate), HRDateTimeUtils.formatDate(endDate)));
            if (Objects.nonNull(dartPos)) {
                dy.set("position", dartPos.get("position"));
            }
            dy.set("apositiontype", "2");
        }
        // 赋值个性化字段
        cusBuildEmpExp(dy, item.getDynamicObject("employee"), item);
        InitValidateUtil.wrapCommonFieldInit(dy);
        return dy;
    }

    /**
     * Builds the HR business archive for an employment record. The org is the HR business unit of
     * the admin org; name and pernontsprop come from perNonTsMap; hbsscmpemp is the matched
     * scope's managing scope; filetype comes from the laborreltype_postype key. perNonTsMap,
     * depCmpRelMap and empEntRelMap must hold entries for this row.
     */
    private DynamicObject buildErManFileDy(
            DynamicObjectType type,
            Long id,
            DynamicObject empExp,
            DynamicObject item) {
        String empNumber = item.getString("empnumber");
        DynamicObject dy = (DynamicObject) type.createInstance();
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(dy, empExp);
        dy.set("id", id);
        Long adminOrgId = (Long) empExp.get("adminorg.id");
        // Archive org is the HR business unit that queryBuByAdminOrg found for the admin org.
        dy.set("org", adminOrgBuRel.get(adminOrgId));
        dy.set("affiliateadminorg",
                item.get("affiliateadminorg") != null
                        ? item.get("affiliateadminorg")
                        : empExp.get("adminorg"));
        dy.set("ismanaged", 0);
        dy.set("dependency", empExp.get("workplace.country"));
        dy.set("dependencytype", HRPIValueConstants.DEPCY_TYPE_LOCAL);
        dy.set("empposrel", empExp.get("id"));
        dy.set("number", empNumber);
        DynamicObject empEnt = item.getDynamicObject("employee");
        dy.set("empentrel", empEntRelMap.get(empEnt.getLong("id")));
        DynamicObject per = perNonTsMap.get(empExp.getLong("person.id"));
        dy.set("name", per.getString("name"));
        DynamicObject cmp = depCmpRelMap.get(empExp.get("depemp"));
        dy.set("hbsscmpemp", cmp.get("managingscope_id"));
        dy.set("pernontsprop", per.get("id"));
        dy.set("dependencytype", item.get("dependencytype"));
        dy.set("dependency", item.get("dependency"));
        dy.set("ismanaged", item.get("ismanaged"));
        // An empty empgroup falls back to HR_GROUP.
        if (Objects.isNull(item.get("empgroup"))) {
            dy.set("empgroup", HRPIValueConstants.HR_GROUP);
        } else {
            dy.set("empgroup", item.get("empgroup"));
        }
        Object status = empExp.get("businessstatus");
        // Active employment ("1") stays "1"; any other status becomes "-1".
        if ("1".equals(status)) {
            dy.set("businessstatus", "1");
        } else {
            dy.set("businessstatus", "-1");
        }
        dy.set("issystem", true);
        Long labTypeId = (Long) empEnt.get("laborreltype_id");
        Long posTypeId = (Long) empExp.get("postype.id");
        dy.set("filetype", fileTypeMaps.get(String.join("_", String.valueOf(labTypeId), String.valueOf(posTypeId))));
        InitValidateUtil.wrapCommonFieldInit(dy);
        return dy;
    }

    /**
     * 离职档案同步
     * @param quitErManId 离职档案主键id
     * @param erManFile 人事业务档案
     * @return 人事业务档案实体
     */
    public abstract DynamicObject buildQuitErManFileDy(Long quitErManId, DynamicObject erManFile);

    /**
     * Builds the display record for an employment: mostly names (position type, admin org,
     * position, job), plus the company name, the init action type name and the fields in
     * empExpAllProps.
     */
    private DynamicObject buildEmpExpAll(DynamicObjectType type, Long id,
                                         DynamicObject empExp,
                                         ILocaleString actionType) {
        DynamicObject dy = (DynamicObject) type.createInstance();
        dy.set("id", id);
        Long adminOrgId = (Long) empExp.get("adminorg.id");
        dy.set("postype", empExp.get("postype.name"));
        Object company = companyResult.get(String.valueOf(adminOrgId)).get("companyname");
        dy.set("company", company);
        dy.set("adminorg", empExp.get("adminorg.name"));
        dy.set("position", empExp.get("position.name"));
        dy.set("stdposition", empExp.get("stdposition.name"));
        Long stdPositionId = (Long) empExp.get("stdposition.id");
        // With a standard position set, the position column shows the standard position's name.
        if (stdPositionId != null) {
            dy.set("position", empExp.get("stdposition.name"));
        }
        dy.set("variationtype", actionType);
        Long positionId = (Long) empExp.get("position.id");
        if (Objects.nonNull(positionId)) {
            Map<String, Object> jobInfo = posJobRelMap.get(positionId);
            dy.set("job", (Objects.nonNull(jobInfo)) ? jobInfo.get("job.name") : null);
        }
        Long stdPostionId = (Long) empExp.get("stdposition.id");
        // When both ids are set, the job name from the standard position replaces the one from the
        // position.
        if (Objects.nonNull(stdPostionId)) {
            Map<String, Object> jobInfo = stdPosJobRelMap.get(stdPostionId);
            dy.set("job", (Objects.nonNull(jobInfo)) ? jobInfo.get("job.name") : null);
        }
        dy.set("isinsystem", empExp.get("isinsystem"));
        dy.set("apositiontype", empExp.get("apositiontype"));
        InitValidateUtil.wrapPropsFromSourceToDy(empExpAllProps, empExp, dy);
        InitValidateUtil.wrapCommonFieldInit(dy);
        return dy;
    }

    /**
     * Position mode takes role, main person in charge and org from the position's work role.
     * Standard position and job modes take role and org from the dark position entry and are never
     * main person in charge. Any other mode leaves these fields empty.
     */
    private DynamicObject buildWorkRole(DynamicObjectType type, Long id, DynamicObject empExp) {
        DynamicObject dy = (DynamicObject) type.createInstance();
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(dy, empExp);
        dy.set("id", id);
        Long adminOrgId = (Long) empExp.get("adminorg.id");
        Long stdPositionId = (Long) empExp.get("stdposition.id");
        Long jobId = (Long) empExp.get("job.id");
        Long personId = empExp.getLong("person.id");
        String posType = empExp.getString("apositiontype");
        Date startDate = empExp.getDate("startdate");
        Date endDate = empExp.getDate("enddate");

        if (StringUtils.equals(posType, "1")) {
            dy.set("role", empExp.get("position.workrole"));
            dy.set("mainpeoincharge", empExp.get("position.workrole.mainpeoincharge"));
            dy.set("adminorg", empExp.get("position.workrole.adminorg"));
        } else if (StringUtils.equals(posType, "0")) {
            Map<String, Object> dartPos = darkPosMap.get(String.join("_",
                    String.valueOf(adminOrgId), String.valueOf(stdPositionId), String.valueOf(personId),
                    HRDateTimeUtils.formatDate(startDate), HRDateTimeUtils.formatDate(endDate)));
            // wrapWrokRole reads the entry directly, so the key must resolve for every saved row
            // in these modes.
            wrapWrokRole(dy, dartPos);
        } else if (StringUtils.equals(posType, "2")) {
            Map<String, Object> dartPos = darkPosByJobMap.get(String.join("_",
                    String.valueOf(adminOrgId), String.valueOf(jobId), String.valueOf(personId),
                    HRDateTimeUtils.formatDate(startDate), HRDateTimeUtils.formatDate(endDate)));
            wrapWrokRole(dy, dartPos);
        }
        InitValidateUtil.wrapCommonFieldInit(dy);
        return dy;
    }

    private void wrapWrokRole(DynamicObject dy, Map<String, Object> dartPos) {
        dy.set("role", dartPos.get("workrole"));
        dy.set("adminorg", dartPos.get("org"));
        dy.set("mainpeoincharge", Boolean.FALSE);
    }

    /**
     * 个性化构建人员经历
     *
     * @param dy         人员经历实体
     * @param employee   员工信息
     * @param sourceData 源数据
     */
    public abstract void cusBuildEmpExp(DynamicObject dy, DynamicObject employee, DynamicObject sourceData);

    @Override
    protected void rollbackAll() {
        beforeRollBackAll();
        String openNewTX = System.getProperty("openNewTX");
        LOG.info("HRPICommonDepInitService rollbackAll param:{}", openNewTX);
        boolean isOpenNewTx = Boolean.parseBoolean(openNewTX);
        if (isOpenNewTx) {
            rollbackAllDepBySplitTransaction();
        } else {
            rollbackOtherTableAll("hrpi_depemp", "hrpi_empposorgrel",
                    "hrpi_emporgrelall", "hspm_ermanfile", "hrpi_personrolerel");
        }
    }

    /**
     * 按实体逐个在新事务中回滚本批次数据
     */
    private void rollbackAllDepBySplitTransaction() {
        // Each entity gets its own new transaction. A failure marks that transaction for rollback
        // and rethrows, so entities already cleared stay cleared and the remaining ones are not
        // attempted.
        for (String entityNumber : entityNumbers) {
            LOG.info("HRPICommonDepInitService rollbackAllDepBySplitTransaction start:{}", entityNumber);
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                    // Only rows of this batch with initstatus 0 or 1 are deleted.
                    QFilter[] batchQFiler = {new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                            new QFilter("initstatus", "in", Sets.newHashSet("0", "1"))};
                    helper.deleteByFilter(batchQFiler);
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw ex;
                }
            }
            LOG.info("HRPICommonDepInitService rollbackAllDepBySplitTransaction end:{}", entityNumber);
        }
    }

    @Override
    public void changeStatus() {
        LOG.info("HRPICommonDepInitService changeStatus start");
        changePositionStatus();
        LOG.info("HRPICommonDepInitService changePositionStatus end");
        changeTableStatusBySql(depTables);
        LOG.info("HRPICommonDepInitService changeStatus end");
    }

    @Override
    public void changeSuccessStatus() {
        super.changeSuccessStatus();
        // 批量计算人员任职部门的岗位定员
        OccupationHeadcount();
        addChargePersonByPosition();
    }

    /**
     * Finds the current, active, position-mode records of this batch whose position is a leader
     * position, and sets their person as charge person, one page at a time.
     */
    private void addChargePersonByPosition() {
        LOG.info("addChargePersonByPosition start");
        QFilter[] batchQFiler = {new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("businessstatus", "=", "1"),
                new QFilter("apositiontype", "=", "1"),
                new QFilter("position.isleader", "=", "1")};
        int count = ORM.create().count("QueryServiceHelper.hrpi_empposorgrel", "hrpi_empposorgrel",
                batchQFiler);
        // For example, 12001 matches give ceil(2.4002) = 3 pages of up to 5000 records, sorted by
        // id.
        int pageCount = (int) Math.ceil(count / (double) EMPPOS_BATCHCOUNT);
        LOG.info("addChargePersonByPosition : initbatch={}, pageCount={}, length={}",
                getInitInParam().getBatchNumber(), pageCount, count);
        if (count > 0) {
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                DynamicObject[] dynamicObjects =
                        BusinessDataServiceHelper.load("hrpi_empposorgrel",
                                "person_id,depemp_id,adminorg_id,position.isleader,startdate",
                                batchQFiler, "id", pageIndex, EMPPOS_BATCHCOUNT);
                List<Map<String, Object>> chargePersonParam =
                        new ArrayList<>(dynamicObjects.length);
                if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        Map<String, Object> param = new HashMap<>();
                        // operatetype "0" and the position change source are the same for every
                        // request; the effective date is the employment start date.
                        param.put("operatetype", "0");
                        param.put("person", dynamicObject.getLong("person_id"));
                        param.put("depemp", dynamicObject.getLong("depemp_id"));
                        param.put("adminorg", dynamicObject.getLong("adminorg_id"));
                        param.put("effdt", dynamicObject.getDate("startdate"));
                        param.put("changesource", ChangeSourceEnum.POSITION_CHANGE.getId());
                        chargePersonParam.add(param);
                    }
                    LOG.info("addChargePersonByPosition#chargePersonParam={}", chargePersonParam);
                    // 创建负责人
                    new ChargeApplicationImpl().setChargePerson(chargePersonParam);
                }
            }
        }
    }

    /**
     * 定员有关HRPI_DEPEMP
     */
    private void OccupationHeadcount() {
        // Counts the current hrpi_depemp rows of this batch and sends one message per page of
        // 5000, carrying the distinct person ids of that page. A count of 0 sends nothing.
        QFilter[] batchQFiler = {new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                new QFilter("iscurrentversion", "=", "1")};
        int length = ORM.create().count("QueryServiceHelper.hrpi_depemp", "hrpi_depemp",
                batchQFiler);
        int pages = (int) Math.ceil(length / (double) OCCUPATION_HEADCOUNT_BATCHCOUNT);
        LOG.info("OccupationHeadcount : initbatch={}, pageCount={}, length={}",
                getInitInParam().getBatchNumber(), pages, length);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_depemp");
        if (length > 0) {
            for (int pageIndex = 0; pageIndex < pages; pageIndex++) {
                DynamicObject[] dynamicObjectList = BusinessDataServiceHelper.load("hrpi_depemp",
                        "id, person.id", batchQFiler, "id", pageIndex, OCCUPATION_HEADCOUNT_BATCHCOUNT);
                // Person ids are deduplicated within a page only, so a person who appears on two
                // pages is sent twice.
                Set<Long> personIds =
                        Arrays.stream(dynamicObjectList).map(it -> it.getLong("person.id")).collect(Collectors.toSet());
                senMsg(new ArrayList<>(personIds), getInitInParam().getBatchNumber(), pageIndex);
            }
        }
    }

    /**
     * 消息中心发送消息
     *
     * @param depempIds   人员ids
     * @param batchNumber 批次号
     * @param pageIndex   页码
     */
    private void senMsg(List<Long> depempIds, Long batchNumber, int pageIndex) {
        // msgNumber joins the batch number, page index and current time in milliseconds; for
        // example, batch 42 and page 1 give 42_1_<millis>, so each page gets its own number. The
        // list passed in holds person ids and travels Base64-serialized in params.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, Object> messageParams = new HashMap<>(8);
        String msgNumber = String.format("%s_%s_%s", batchNumber, pageIndex, timestamp);
        String msgTitle =
                String.format(ResManager.loadKDString("人员初始化编制%1$s", "HRPICommonDepInitService_22", "hrmp-hrpi-business",
                        new Object[0]), msgNumber);
        messageParams.put("msgNumber", msgNumber);
        messageParams.put("msgDesc", ResManager.loadKDString("人员初始化编制", "HRPICommonDepInitService_23", "hrmp-hrpi-business", new Object[0]));
        messageParams.put("msgPubNo", "MP20221226001023");
        messageParams.put("msgTitle", msgTitle);
        messageParams.put("actionId", HRPIMsgConstants.ACTIONID_OCCUPATION_HEADCOUNT);
        messageParams.put("senderId", RequestContext.get().getCurrUserId());
        messageParams.put("sendTime", new Date());
        messageParams.put("params", SerializationUtils.serializeToBase64(depempIds));
        LOG.info("HRPICommonDepInitService ==> OccupationHeadcount senMsg messageParms: {}", JSONObject.toJSONString(messageParams));
        HRProducerServiceHelper.publishAction(messageParams);
    }

    /**
     * 个性化回退事务外岗位表
     */
    protected void beforeRollBackAll() {
        // Runs under TX.notSupported, outside the surrounding transaction, so the position
        // rollback for this batch does not depend on it. The method is protected so subclasses can
        // replace it.
        try (TXHandle h = TX.notSupported()) {
            HRPIServiceFactory.positionService.rollbackPosition(getInitInParam().getBatchNumber());
        }
    }

    /**
     * 修改岗位状态
     */
    private void changePositionStatus() {
        // Runs in the same outside-transaction scope; getTargetStatus supplies the status applied
        // to this batch's positions.
        try (TXHandle h = TX.notSupported()) {
            String targetStatus = getTargetStatus();
            HRPIServiceFactory.positionService.changePositionInitStatus(getInitInParam().getBatchNumber(), targetStatus);
        }
    }

}
