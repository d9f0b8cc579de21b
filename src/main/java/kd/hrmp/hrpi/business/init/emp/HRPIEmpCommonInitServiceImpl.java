/*
 * Validates and saves a batch of employment records taken from staging rows, and extends status
 * change and rollback to the employee and non-employment tables. businessValidate runs per-row
 * checks (labor relation type against status, start date not after today, plus a subclass hook),
 * records each employee number with its staging id, then flags numbers that have no matching
 * person or already have an employee. businessSave builds one employment relation per row that
 * passed, derives an employee object from it, lets the subclass add non-employment rows, and saves
 * all three in one batch call. The number set and number-to-person map are filled during
 * validation and reused by save. Subclasses supply the validation, field-setting, non-employment
 * and rollback-guard hooks.
 */
package kd.hrmp.hrpi.business.init.emp;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

import org.apache.commons.collections.CollectionUtils;

public abstract class HRPIEmpCommonInitServiceImpl extends HRPICommonInitService {

    private static final Log LOG = LogFactory.getLog(HRPIEmpCommonInitServiceImpl.class);

    /**
     * Shared between businessValidate and businessSave on the same instance; each stays null until
     * validation or wrapNumberPersonIdMap fills it.
     */
    private Set<String> empNumberSet = null;
    private Map<String, Long> empNumberMidIdMap = null;
    private Map<String, Long> numberPersonIdMap = null;
    /**
     * Stays null when no existing employee matched any number in the batch.
     */
    private Set<String> existEmpNumber = null;

    private final String[] employeeProps = new String[]{"bsed", "businessstatus", "person", "empnumber", "startdate", "enddate", "initbatch"};

    @Override
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");

        empNumberSet = Sets.newHashSetWithExpectedSize(data.size());
        empNumberMidIdMap = Maps.newHashMapWithExpectedSize(data.size());
        data.forEach(item -> {
            Long id = (Long) item.get("id");
            String empNumber = (String) item.get("empnumber");
            // Takes the first staging id mapped to this row's id; throws if the row id has no
            // entry in idMap or maps to an empty set.
            Long midId = idMap.get(id).iterator().next();
            StringBuilder msg = new StringBuilder();
            //校验用工关系类型和用工关系状态
            validateLaborrelTypeAndStatus(item, msg);
            //校验用工开始日期，不可晚于当前日期
            checkStartDate(msg, item.getDate("startdate"));

            cusBusinessValidate(item, msg);

            // Row errors are recorded here, but the number is still collected so the person and
            // employee lookups below cover it too.
            if (msg.length() != 0) {
                super.getInitOutParam().addErrorMsg(midId, msg.toString());
            }
            empNumberSet.add(empNumber);
            // With duplicate employee numbers the later row overwrites the staging id, so the
            // checks below report only against the last row holding that number.
            empNumberMidIdMap.put(empNumber, midId);
        });
        queryPersonByEmpNumberSet();
        // 查询是否存在的职业信息工号
        DynamicObjectCollection employeeCollection = HRPIEmployeeRepository.listEmployeesByNumbers("id,empnumber", empNumberSet);
        if (CollectionUtils.isNotEmpty(employeeCollection)) {
            existEmpNumber = Sets.newHashSetWithExpectedSize(employeeCollection.size());
            employeeCollection.forEach(item -> existEmpNumber.add(item.getString("empnumber")));
        }

        empNumberMidIdMap.forEach((number, midId) -> {
            StringBuilder msg = new StringBuilder();
            // A null map means the person query found nothing, so every number in the batch fails
            // this check.
            if (numberPersonIdMap == null || !numberPersonIdMap.containsKey(number)) {
                CommonServiceUtil.addErrorMsg(msg,
                        ResManager.loadKDString("未初始化此工号的自然人信息。", "HRPIEmpCommonInitServiceImpl_0", "hrmp-hrpi-business"));
            }
            if (CollectionUtils.isNotEmpty(existEmpNumber) && existEmpNumber.contains(number)) {
                CommonServiceUtil.addErrorMsg(msg,
                        ResManager.loadKDString("已存在此工号的职业信息。", "HRPIEmpCommonInitServiceImpl_1", "hrmp-hrpi-business"));

            }
            if (msg.length() != 0) {
                InitValidateUtil.addMsg(getInitOutParam(), midId, msg.toString());
            }
        });
        List<DynamicObject> dysData = (List<DynamicObject>) dysMap.get("data");
        // Runs after every error for the batch has been recorded.
        CommonServiceUtil.wrapSuccessPkIds(idMap, dysData, getInitOutParam());
    }

    /**
     * Called once per row during validation; anything appended to msg fails that row.
     */
    public abstract void cusBusinessValidate(DynamicObject item, StringBuilder msg);

    /**
     * Passes only when the row's laborreltype_id appears among the fbasedataid_id values allowed
     * by the chosen status; an empty list fails. Example: type 10 against allowed {10, 12} passes,
     * against {12} adds the error. A null status object throws.
     */
    private void validateLaborrelTypeAndStatus(DynamicObject item, StringBuilder msg) {
        Long typeId = (Long) item.get("laborreltype_id");
        DynamicObject status = item.getDynamicObject("laborrelstatus");
        DynamicObjectCollection typeCollection = status.getDynamicObjectCollection("laborreltype");
        boolean flag = false;
        if (CollectionUtils.isNotEmpty(typeCollection)) {
            for (int i = 0; i < typeCollection.size(); i++) {
                if (typeId.equals(typeCollection.get(i).get("fbasedataid_id"))) {
                    flag = true;
                }
            }
        }
        if (!flag) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("填写的“用工关系类型”和“用工关系状态”不匹配。", "HRPIEmpCommonInitServiceImpl_3", "hrmp-hrpi-business"));
        }
    }

    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        Map<Long, InitOutMessage> outMessageMap = super.getInitOutParam().getData();

        DynamicObjectType employeeType = EntityMetadataCache.getDataEntityType("hrpi_employee");
        DynamicObjectCollection employeeCollection = new DynamicObjectCollection(employeeType, null);

        DynamicObjectType empentrelType = EntityMetadataCache.getDataEntityType("hrpi_empentrel");
        DynamicObjectCollection empentrelCollection = new DynamicObjectCollection(empentrelType, null);
        // One id is reserved per input row and picked by row index, so rows skipped by the date
        // check leave their ids unused.
        long[] empentrelIds = ORM.create().genLongIds(empentrelType, data.size());
        // Fills the number maps only when validation did not already run on this instance.
        this.wrapNumberPersonIdMap(data);
        for (int i = 0; i < data.size(); i++) {
            DynamicObject item = data.get(i);
            String empNumber = item.getString("empnumber");
            if (InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
                // May be null if no person matched this number.
                Long personId = numberPersonIdMap.get(empNumber);

                DynamicObject empentrel = buildEmpEntRel(empentrelType, empentrelIds[i], personId, item);
                empentrelCollection.add(empentrel);
                // The employee copies same-named fields from the relation and takes its id from
                // the relation's employee field, which holds the staging row's id.
                DynamicObject employeeDy = this.buildEmployeeDy(employeeType, empentrel);
                employeeCollection.add(employeeDy);


            }
        }
        if (CollectionUtils.isNotEmpty(employeeCollection)) {
            // The subclass may return null when it has no non-employment rows.
            DynamicObjectCollection empNonEntCollection = this.buildEmpNonEntCollection(empentrelCollection);
            Map<String, Object> paramMap = this.buildDatasByCollection(employeeCollection, empentrelCollection, empNonEntCollection);
            Map<String, Object> result = this.personGenericService.saveBatch(paramMap);
            return (boolean) result.get("success");
        }
        // Nothing passed, so nothing is saved and the call counts as successful.
        return true;
    }

    private void wrapNumberPersonIdMap(List<DynamicObject> midDys) {
        if (Objects.nonNull(empNumberSet)) return;
        empNumberSet = Sets.newHashSetWithExpectedSize(midDys.size());
        midDys.forEach(item -> {
            String empNumber = (String) item.get("empnumber");
            empNumberSet.add(empNumber);
        });
        this.queryPersonByEmpNumberSet();
    }

    /**
     * Maps person number to person id; when the query returns nothing the map keeps its earlier
     * value, which is null on a fresh instance.
     */
    private void queryPersonByEmpNumberSet() {
        DynamicObject[] collection = HRPIPersonRepository.getPersonsByNumber("id,number", empNumberSet, null);
        if (collection != null && collection.length > 0) {
            numberPersonIdMap = Maps.newHashMapWithExpectedSize(collection.length);
            for (int k = 0; k < collection.length; k++) {
                DynamicObject perItem = collection[k];
                Long personId = (Long) perItem.get("id");
                String number = perItem.getString("number");
                numberPersonIdMap.put(number, personId);
            }
        }
    }

    private DynamicObject buildEmpEntRel(DynamicObjectType type, Long id, Long personId, DynamicObject item) {
        DynamicObject empentrel = (DynamicObject) type.createInstance();
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(empentrel, item);
        // Set after the field copy so copied values cannot override the id, dates, person,
        // employee link and batch.
        empentrel.set("id", id);
        // The effective date and the first start date both come from the row's start date.
        empentrel.set("bsed", item.getDate("startdate"));
        empentrel.set("firststartdate", item.getDate("startdate"));
        empentrel.set("person", personId);
        empentrel.set("employee", item.get("id"));
        empentrel.set("initbatch", getInitInParam().getBatchNumber());
        // The subclass hook runs after the defaults, so it can overwrite them, and before the
        // common init fields are filled.
        this.cusBuildEmpEntRel(empentrel, item);
        InitValidateUtil.wrapCommonFieldInit(empentrel);
        return empentrel;
    }

    public abstract void cusBuildEmpEntRel(DynamicObject target, DynamicObject source);

    private DynamicObject buildEmployeeDy(DynamicObjectType type, DynamicObject item) {
        DynamicObject employee = (DynamicObject) type.createInstance();
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(employee, item);
        employee.set("id", item.get("employee"));
        InitValidateUtil.wrapCommonFieldInit(employee);
        return employee;
    }

    public abstract DynamicObjectCollection buildEmpNonEntCollection(DynamicObjectCollection empentrelCollection);

    private void checkStartDate(StringBuilder msg, Date startDate) {
        // Compares calendar days in the system time zone, so a start of today passes and a start
        // of tomorrow fails; a null start date throws.
        LocalDate start = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate now = LocalDate.now();
        if (start.isAfter(now)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("用工开始日期必须早于或等于今天。", "HRPIEmpCommonInitServiceImpl_4", "hrmp-hrpi-business"));
        }
    }

    @Override
    public void changeStatus() {
        super.changeStatus();
        // Also changes status for the employee and non-employment tables of this batch.
        this.changeOtherTableStatus("hrpi_employee", "hrpi_empnonentrel");
    }

    @Override
    protected void rollbackAll() {
        // The subclass guard runs first and throws on failure, which stops the whole rollback
        // before any table is touched.
        this.validateRollbackCmp(ResManager.loadKDString("回滚失败，本次任务的任职经历数据、所属管理范围数据必须全部回滚成功，才可执行职业信息数据的回滚。", "HRPIEmpCommonInitServiceImpl_5", "hrmp-hrpi-business"));
        super.rollbackAll();
        this.rollbackOtherTableAll("hrpi_employee", "hrpi_empnonentrel");
    }

    public abstract void validateRollbackCmp(String msg);
}
