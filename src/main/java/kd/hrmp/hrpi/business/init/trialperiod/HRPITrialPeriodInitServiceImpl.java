/*
 * Imports employee trial-period records during an initialization batch: it validates the rows,
 * then saves each accepted row together with a matching trial-period result record.
 * businessValidate runs first. It resolves employee references through initData, checks for
 * duplicates within the batch, for records already stored in hrpi_trialperiod or
 * hrpi_trialperiodrst, and against the date rules, and registers each row's accumulated message
 * under its mapped id. businessSave then keeps only the rows InitValidateUtil.checkDateStatus
 * accepts, fills in the missing end or actual regularization date, builds both records and saves
 * them in one saveBatch call. rollbackAll and changeStatus extend the base behaviour to the result
 * table, and for target status "2" also flag the batch's employees as on probation.
 */
package kd.hrmp.hrpi.business.init.trialperiod;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * @description:
 * 员工试用期信息导入
 */
public class HRPITrialPeriodInitServiceImpl extends HRPICommonInitService {

    private static final Log LOGGER = LogFactory.getLog(HRPITrialPeriodInitServiceImpl.class);

    @Override
    public void businessValidate(Map<String, Object> extParam, Map<String, Object> dysMap) {
        LOGGER.info("HRPITrialPeriodInitServiceImpl#businessValidate start");
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        // Maps each row id to a set of ids, and only the first element is used; each row id needs
        // a non-empty entry here, otherwise the lookup below throws.
        Map<Long, HashSet<Long>> midIdMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        // 初始化数据
        initData(data);
        // 收集导入数据中的员工id
        Set<Long> empIds = data.stream().filter(dy -> dy.getLong("employee.id") != 0).
                map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet());
        // 判断这些员工是否已经在系统里存在了
        Set<Long> trialSet = CommonServiceUtil.existsEmpIdByEmp(empIds, "hrpi_trialperiod");
        // 试用期结果
        Set<Long> trialPeriodRstSet = CommonServiceUtil.existsEmpIdByEmp(empIds, "hrpi_trialperiodrst");
        // Holds the employee ids seen so far in this batch.
        Set<Long> empIdSet = Sets.newHashSetWithExpectedSize(data.size());
        for (DynamicObject item : data) {
            StringBuilder msg = new StringBuilder();
            Long id = (Long) item.get("id");
            Long midId = midIdMap.get(id).iterator().next();
            Long empId = item.getLong("employee.id");
            // 判断当前导入的员工信息是否重复
            if (empId != 0 && !empIdSet.add(empId)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("员工试用期信息存在重复，请修改。", "HRPITrialPeriodInitServiceImpl_1", "hrmp-hrpi-business", new Object[0]));
            }
            // 判断人员员工不能互为空
            CommonServiceUtil.checkIsEmployee(msg, item.getDynamicObject("employee"));
            // 判断员工是否已经存在
            if (trialSet.contains(empId)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("员工试用期信息已存在于系统中。", "HRPITrialPeriodInitServiceImpl_2", "hrmp-hrpi-business", new Object[0]));
            }
            // 判断员工试用期结果是否已经存在
            if (trialPeriodRstSet.contains(empId)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("员工试用期结果信息已存在于系统中。", "HRPITrialPeriodInitServiceImpl_10", "hrmp-hrpi-business", new Object[0]));
            }
            // 校验开始日期必须早于当前日期 ，结束日期必须晚于启动日期
            checkDateValidate(item, msg);
            DynamicObject employeeInfo = item.getDynamicObject("employee");
            // The following checks need the employee's entry date, so they are skipped when no
            // employee is resolved; checkIsEmployee above is the only employee check such a row
            // gets.
            if(employeeInfo != null) {
                Date startDate = employeeInfo.getDate("startDate");
                // 校验实际转正日期、预转正日期必须晚于入职日期
                checkRegularDateValidate(item, startDate, msg);
                // 校验结束日期必须等于实际转正日期-1天
                CommonServiceUtil.checkEndDate(msg, item);
            }
            String regStatus = item.getString("regstatus");
            if(HRStringUtils.isEmpty(regStatus)){
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("转正转态不能为空。", "HRPITrialPeriodInitServiceImpl_13", "hrmp-hrpi-business", new Object[0]));
            }
            // Called for every row, including rows whose message is empty.
            InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), msg.toString());
        }
    }

    /**
     * Each checkDate call gets, first, the date the message says must come earlier and, second,
     * the later one; entryDate is the employee's entry date.
     */
    private void checkRegularDateValidate(DynamicObject dynamicObject, Date entryDate, StringBuilder msg) {
        Date startDate = dynamicObject.getDate("startdate");
        Date endDate = dynamicObject.getDate("endDate");
        String startDateStr = ResManager.loadKDString("开始日期必须晚于或等于入职日期。", "HRPITrialPeriodInitServiceImpl_9", "hrmp-hrpi-business", new Object[]{});
        CommonServiceUtil.checkDate(entryDate, startDate, msg, startDateStr, "1");
        // 校验实际转正日期、预转正日期必须晚于入职日期
        Date realRegularDate = dynamicObject.getDate("realregulardate");
        // The maximum-date and entry-date checks apply only when an actual regularization date was
        // imported.
        if (realRegularDate != null) {
            String rrDateStr1 = ResManager.loadKDString("实际转正日期应早于最大日期“2999-12-31”。", "HRPITrialPeriodInitServiceImpl_5", "hrmp-hrpi-business", new Object[0]);
            CommonServiceUtil.checkDate(realRegularDate, HRBaseUtils.getMaxEndDate(), msg, rrDateStr1, "1");
            String rrDateStr2  = ResManager.loadKDString("实际转正日期必须晚于或等于入职日期。", "HRPITrialPeriodInitServiceImpl_6", "hrmp-hrpi-business", new Object[]{});
            CommonServiceUtil.checkDate(entryDate, realRegularDate, msg, rrDateStr2, "1");
        }
        Date preRegularDate = dynamicObject.getDate("preregulardate");
        if (preRegularDate != null) {
            String prDateStr2 = ResManager.loadKDString("预转正日期必须晚于或等于入职日期。", "HRPITrialPeriodInitServiceImpl_7", "hrmp-hrpi-business", new Object[0]);
            CommonServiceUtil.checkDate(entryDate, preRegularDate, msg, prDateStr2, "1");
        }

        // At least one of the two is required, because businessSave derives the missing one from
        // the other.
        if (Objects.isNull(endDate) && Objects.isNull(realRegularDate)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("结束日期和实际转正日期不能同时为空。", "HRPITrialPeriodInitServiceImpl_12", "hrmp-hrpi-business", new Object[0]));
        }
        // 判断结束日期如果不为空，实际转正日期如果也不为空
        // 则结束日期需为实际转正日期前一天
        if (Objects.nonNull(endDate) && Objects.nonNull(realRegularDate)) {
            // The one-day rule is skipped when both dates equal the maximum end date, which marks
            // an open-ended probation.
            if (DateUtil.compareDate(endDate, HRBaseUtils.getMaxEndDate()) != 0 || DateUtil.compareDate(realRegularDate, HRBaseUtils.getMaxEndDate()) != 0) {
                // A zero-length trial, where end, start and actual regularization fall on the same
                // day, is accepted as is.
                if (DateUtil.compareDate(endDate, startDate) == 0 && DateUtil.compareDate(endDate, realRegularDate) == 0) {
                    return;
                }
                // Otherwise the end must be exactly one day earlier: with actual regularization on
                // day D+1, the end must be day D.
                if (DateUtil.compareDate(endDate, HRDateTimeUtils.addDay(realRegularDate, -1L)) != 0) {
                    CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("结束日期必须等于“实际转正日期”前一天。", "HRPITrialPeriodInitServiceImpl_11", "hrmp-hrpi-business", new Object[0]));
                }
            }
        }
    }

    /**
     * 初始化数据
     *
     * @param data data
     */
    @Override
    public void initData(List<DynamicObject> data) {
        //设置员工id
        CommonServiceUtil.initEmpAndNewPerson(data, "startdate", null);
    }

    @Override
    public boolean businessSave(Map<String, Object> extParam, Map<String, Object> dysMap) {
        LOGGER.info("HRPITrialPeriodInitServiceImpl#businessSave start");
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        DynamicObjectType trialPeriodType = EntityMetadataCache.getDataEntityType("hrpi_trialperiod");
        DynamicObjectCollection trialPeriodCollection = new DynamicObjectCollection(trialPeriodType, null);
        // Holds the messages registered during validation; checkDateStatus uses them to decide
        // which rows are saved.
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
        DynamicObjectType trialPeriodRstType = EntityMetadataCache.getDataEntityType("hrpi_trialperiodrst");
        // Lists the properties that buildDy copies from the imported row into the new trial-period
        // record.
        String[] needImpPros = getImportFields(trialPeriodType);
        DynamicObjectCollection trialPeriodRstCollection = new DynamicObjectCollection(trialPeriodRstType, null);
        // Reserves one result id per input row, indexed by row position, so ids for skipped rows
        // stay unused.
        long[] longIds = ORM.create().genLongIds("hrpi_trialperiodrst", data.size());
        for (int i = 0; i < data.size(); i++) {
            DynamicObject item = data.get(i);
            if (InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
                // 实际转正日期与结束日期只填了一个时，补全另一个
                dealEndDateAndRealregularDate(item);
                DynamicObject newRewardDy = CommonServiceUtil.buildDy(trialPeriodType, data.get(i), needImpPros);
                // 设置人员信息
                newRewardDy.set("initbatch", getInitInParam().getBatchNumber());
                // The business start date is taken from the probation start date.
                newRewardDy.set("bsed", item.getDate("startdate"));
                DynamicObject employeeDynamicObject = item.getDynamicObject("employee");
                newRewardDy.set("entrydate", employeeDynamicObject.get("startdate"));
                CommonServiceUtil.setEmpAndNewPerson(newRewardDy, item);
                // New records are stored with business status "1".
                newRewardDy.set("businessstatus", "1");
                // 计算预转正日期 逻辑：开始日期 + (试用期时长 * 试用期时长单位)
                caculatePreregulardate(item, newRewardDy);
                // 生成试用期结果数据
                DynamicObject newRstDy = (DynamicObject) trialPeriodRstType.createInstance();
                InitValidateUtil.wrapCommonFieldInit(newRstDy);
                newRstDy.set("initbatch", getInitInParam().getBatchNumber());
                // Links the result record to its trial-period record through that record's id.
                newRstDy.set("probationid", newRewardDy.getLong("id"));
                newRstDy.set("id", longIds[i]);
                newRstDy.set("person", newRewardDy.get("person"));
                newRstDy.set("employee", newRewardDy.get("employee"));
                newRstDy.set("bsed", newRewardDy.getDate("bsed"));
                // The trial-period result value is carried over as the result record's
                // probationrst.
                newRstDy.set("probationrst", newRewardDy.get("trialperiodrst"));
                newRstDy.set("startdate", item.getDate("startdate"));
                newRstDy.set("enddate", item.getDate("enddate"));
                newRstDy.set("businessstatus", "1");
                newRstDy.set("sysenddate", item.get("sysenddate"));
                trialPeriodCollection.add(newRewardDy);
                trialPeriodRstCollection.add(newRstDy);
            }
        }
        // When no row was accepted, nothing is saved and the method reports success.
        if (!CollectionUtils.isEmpty(trialPeriodCollection)) {
            Map<String, Object> paramMap = buildDatasByCollection(trialPeriodCollection, trialPeriodRstCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            return (Boolean) result.get("success");
        }
        return true;
    }

    /**
     * Only one direction is filled at a time; when both dates or neither are present, the row is
     * left unchanged. With actual regularization on day D+1, which is neither the maximum date nor
     * the start date, the end becomes day D. When it equals either of those, the end takes the
     * same value and sysenddate is set to it as well. The branch for an imported end date mirrors
     * this, adding one day instead.
     */
    private void dealEndDateAndRealregularDate(DynamicObject item) {
        Date realregulardate = item.getDate("realregulardate");
        Date enddate = item.getDate("enddate");
        Date startdate = item.getDate("startdate");
        if (null != realregulardate && null == enddate) {
            if ((DateUtil.compareDate(realregulardate, HRBaseUtils.getMaxEndDate()) != 0 && DateUtil.compareDate(realregulardate, startdate) != 0)) {
                item.set("enddate", HRDateTimeUtils.addDay(realregulardate, -1L));
            } else {
                item.set("enddate", realregulardate);
                item.set("sysenddate", realregulardate);
            }
        } else if (null != enddate && null == realregulardate) {
            if ((DateUtil.compareDate(enddate, HRBaseUtils.getMaxEndDate()) != 0 && DateUtil.compareDate(enddate, startdate) != 0)) {
                item.set("realregulardate", HRDateTimeUtils.addDay(enddate, 1L));
            } else {
                item.set("realregulardate", enddate);
                item.set("sysenddate", enddate);
            }
        }
    }

    /**
     * 计算预转正日期
     * 逻辑：开始日期 + (试用期时长 * 试用期时长单位)
     * @param item           item
     * @param newRewardDy    newRewardDy
     */
    private void caculatePreregulardate(DynamicObject item, DynamicObject newRewardDy) {
        // An imported pre-regularization date is kept; the date is computed only when it is
        // missing.
        if (newRewardDy.getDate("preregulardate") == null) {
            int probation = newRewardDy.getInt("probation");
            int probationunit = newRewardDy.getInt("probationunit");
            Date startdate = item.getDate("startdate");
            Date date = startdate;
            // Without a start date, nothing is set.
            if(startdate != null){
                // Unit 1 adds months and unit 2 adds weeks as days, so a probation of 2 adds 14
                // days; unit 3 adds days. Any other unit, like a probation of 0, leaves the date
                // equal to the start date, and that value is stored.
                switch (probationunit) {
                    case 1:
                        date = HRDateTimeUtils.addMonth(startdate, probation);
                        break;
                    case 2:
                        date = HRDateTimeUtils.addDay(startdate, probation * 7);
                        break;
                    case 3:
                        date = HRDateTimeUtils.addDay(startdate, probation);
                        break;
                }
                newRewardDy.set("preregulardate", date);
            }
        }
    }

    /**
     * Checks three rules: the start is on or before today, the start is on or before the end, and
     * the end is on or before the maximum end date.
     */
    private void checkDateValidate(DynamicObject item, StringBuilder msg) {
        Date startDate = item.getDate("startdate");
        Date endDate = item.getDate("enddate");
        String sdDateStr =ResManager.loadKDString("开始日期必须早于或等于当前日期。", "HRPITrialPeriodInitServiceImpl_8", "hrmp-hrpi-business", new Object[0]);
        CommonServiceUtil.checkDate(startDate, new Date(), msg,  sdDateStr, "1");
        String bsDateStr = ResManager.loadKDString("开始日期必须早于或等于结束日期。", "HRPITrialPeriodInitServiceImpl_3", "hrmp-hrpi-business", new Object[0]);
        CommonServiceUtil.checkDate(startDate, endDate, msg, bsDateStr, "1");
        Date bigDate = HRBaseUtils.getMaxEndDate();
        String bigDateStr = ResManager.loadKDString("结束日期必须早于或等于“2999-12-31”。", "HRPITrialPeriodInitServiceImpl_4", "hrmp-hrpi-business", new Object[0]);
        CommonServiceUtil.checkDate(endDate, bigDate, msg, bigDateStr, "1");
    }

    @Override
    protected void rollbackAll() {
        super.rollbackAll();
        rollbackOtherTableAll("hrpi_trialperiodrst");
    }

    @Override
    public void changeStatus() {
        super.changeStatus();
        changeOtherTableStatus("hrpi_trialperiodrst");
        changeIsProbationStatus();
    }

    private void changeIsProbationStatus() {
        // Only target status "2" triggers the flag update.
        String targetStatus = getTargetStatus();
        if(HRStringUtils.equals(targetStatus, "2")){
            String entityCode = getInitInParam().getEntityNumber();
            QFilter[] batchQFiler = {new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),new QFilter("initstatus", "=", getTargetStatus())};
            // 统计需要修改多少员工信息
            int count = new ORMImpl().count("QueryServiceHelper." + entityCode, entityCode, batchQFiler);
            // For example, 25000 rows give ceil(2.5) = 3 pages, with indexes 0 to 2.
            int pageCount = (int) Math.ceil(count / 10000.0d);
            LOGGER.info("changestatus:initbatch={}, entityCode={}, pageCount={}, length={}", getInitInParam().getBatchNumber(), entityCode, pageCount, count);
            if(count > 0){
                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                    // Loads only the employee field, ordered by id, so that successive page
                    // indexes cover distinct rows of the same filtered set.
                    DynamicObject[] trialPeriodDynArr = BusinessDataServiceHelper.load(entityCode,
                            "employee", batchQFiler, "id", pageIndex, 10000);
                    List<Long> employeeIdList = Arrays.stream(trialPeriodDynArr).map(dyn -> dyn.getLong("employee.id")).collect(Collectors.toList());
                    // 把列表中的员工信息查询出来修改
                    QFilter employeeFilter = new QFilter("employee", "in", employeeIdList);
                    // Only employee relationship rows with datastatus "1" are updated.
                    QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
                    HRBaseServiceHelper empEntrelServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");
                    DynamicObject[] empEntrelDynArr = empEntrelServiceHelper.loadDynamicObjectArray(new QFilter[]{employeeFilter,dataStatusFilter});
                    // 修改员工信息的是否试用期字段
                    changeIsProbation(empEntrelDynArr);
                    // 修改完成直接保存
                    SaveServiceHelper.save(empEntrelDynArr);
                }
            }
        }
    }

    /**
     * Every row gets the same modification time, taken once before the loop.
     */
    private void changeIsProbation(DynamicObject[] dynamicObjects) {
        Date now = new Date();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 设置为试用期
            dynamicObject.set("isprobation", "1");
            // 更新数据修改时间
            dynamicObject.set("modifytime", now);
        }
    }
}
