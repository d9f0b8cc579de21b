/*
 * Imports rows of person and employee data in one pass. Each row either creates a new person with
 * all its sub-records or, when the multi-job setting is on and the number already belongs to a
 * person, attaches a new employee and employment experience to that person. Validation comes
 * first: beforeValidate loads platform person details into checkMap, then each row is checked for
 * person and employee fields and for an existing employment overlapping its start date. That
 * employment is found either through the person with the row's number or through an employee with
 * that employee number. businessSave fills one collection per entity type and hands them all to a
 * single batch save, while cusRollback re-marks latest records for the persons touched by the
 * batch.
 */
package kd.hrmp.hrpi.business.init.personemp;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIBaseRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmpEntrelRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.business.tools.PersonModelConfigUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * @desc: 导入雇员-人员信息时同时生成任职经历，适配自然人模型配置
 */
public class HRPIOnPersonEmpInitServiceImpl extends HRPIPersonEmpInitServiceImpl {
    /**
     * Platform person details keyed by the row id as a string. Either beforeValidate overload
     * fills it and customValidate reads it, so it is null until one of them has run.
     */
    private Map<String, Map<String, Object>> checkMap;

    /**
     * Fields loaded by updLatestrecord when it reloads every record of the affected persons.
     */
    protected static final String selProp  = "person, startdate, islatestrecord";

    /**
     * Lookups are loaded once for the whole list, so the row loop runs no per-row queries: person
     * id by number, that person's employees by person id, and employees by employee number. When
     * two persons share a number, the merge keeps the one later in the returned array. The
     * person-based repeat check runs first, and the employee-number check runs only if it found no
     * conflict, so each row gets at most one repeat message.
     */
    @Override
    public void validate(List<DynamicObject> data, Map<Long, HashSet<Long>> idMap) {
        Set<String> empNumberSet = data.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());

        // If no person matches, the person-based maps stay empty and only the employee-number
        // check can flag a row.
        DynamicObject[] personsByNumberDys = HRPIPersonRepository.getPersonsByNumber("id, number", empNumberSet, new HashSet<>(), "modifytime desc");
        // key: person number, value: person id
        Map<String, Long> numPersonIdMap = new HashMap<>(data.size());
        // key: person id, value: list
        Map<Long, List<DynamicObject>> personIdEmpMap = new HashMap<>(data.size());
        Map<String, List<DynamicObject>> empNumEmpMap = HRPIEmployeeRepository.listEmployeesByNumbers("id,startdate,enddate,empnumber", empNumberSet).stream().collect(Collectors.groupingBy(dy -> dy.getString("empnumber")));
        if (personsByNumberDys != null) {
            numPersonIdMap = Arrays.stream(personsByNumberDys).collect(Collectors.toMap(dy ->
                    dy.getString("number"), dy -> dy.getLong("id"), (oldVal, newVal) -> newVal));
            List<Long> personIds = Arrays.stream(personsByNumberDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            personIdEmpMap = Arrays.stream(HRPIEmployeeRepository.listEmpByPersonIds(
                    "id,person,startdate,enddate,empnumber", personIds))
                    .collect(Collectors.groupingBy(dy -> dy.getLong("person.id")));
        }
        // Must run before the loop, because customValidate reads the checkMap this fills.
        beforeValidate(data, idMap);

        for (DynamicObject item : data) {
            String number = item.getString("number");
            Long id = item.getLong("id");
            // Requires every row id to have a non-empty mapping; its first element is the id that
            // errors are recorded against.
            Long midId = idMap.get(id).iterator().next();
            StringBuilder errorMsg = new StringBuilder();
            service.validatePerson(item, errorMsg);
            service.validateEmp(item, errorMsg);
            // 校验员工是否已经存在
            boolean flag = false;
            // A person id of zero is treated the same as no person.
            if (numPersonIdMap.get(number) != null && numPersonIdMap.get(number) != 0) {
                List<DynamicObject> empsList = personIdEmpMap.get(numPersonIdMap.get(number));
                flag = validateEmpRepeat(item, empsList, errorMsg);
            }

            if (empNumEmpMap.get(number) != null && !flag) {
                List<DynamicObject> empsList = empNumEmpMap.get(number);
                validateEmpRepeat(item, empsList, errorMsg);
            }

            customValidate(item, errorMsg);
            InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), errorMsg.toString());
        }

    }

    /**
     * Both overloads load the same platform person data; the id mapping is not used.
     */
    @Override
    public void beforeValidate(List<DynamicObject> data) {
        checkMap = service.getPlatformPerson(data, getInitOutParam().getExecTaskId());
    }

    @Override
    public void beforeValidate(List<DynamicObject> data, Map<Long, HashSet<Long>> idMap) {
        checkMap = service.getPlatformPerson(data, getInitOutParam().getExecTaskId());
    }

    /**
     * Adds onboarding checks, then checks this row's platform person entry; a row with no entry
     * passes null to validatePlatformPerson.
     */
    @Override
    public void customValidate(DynamicObject item, StringBuilder msg) {
        service.validateOnboardEmp(item, msg);
        service.validatePlatformPerson(checkMap.get(item.getString("id")), msg);
    }

    /**
     * A record conflicts when it starts on or before maxDate and ends on or after the row's start
     * date. So an existing record ending the day before the new start passes, while one ending on
     * that same day is reported. A null or empty list returns false without a message, and the
     * returned flag lets validate skip the second lookup.
     */
    protected boolean validateEmpRepeat(DynamicObject item, List<DynamicObject> dyList, StringBuilder errorMsg) {
        if (CollectionUtils.isEmpty(dyList)) {
            return false;
        }
        Date endDate = maxDate;
        boolean flag = dyList.stream().anyMatch(dy -> dy.getDate("startdate").compareTo(endDate) <= 0
                && dy.getDate("enddate").compareTo(item.getDate("startdate")) >= 0);
        if (flag) {
            CommonServiceUtil.addErrorMsg(errorMsg, ResManager
                    .loadKDString("已存在此工号的职业信息。", "HRPIEmpCommonInitServiceImpl_1", "hrmp-hrpi-business", new Object[0]));
        }
        return flag;
    }


    /**
     * New employment experiences are left open-ended: end date maxDate, business status "1" and
     * labour relation period set to ongoing.
     */
    @Override
    public void cusBuildEmpEntRel(DynamicObject target, DynamicObject source) {
        target.set("businessstatus", "1");
        target.set("enddate", maxDate);
        target.set("labrelstatusprd", HRPIValueConstants.LABRELSTATUSPRD_ING);
    }

    /**
     * @param empEntRel 任职经历
     * @param entDy     人员雇佣关系
     * @param empDy     员工档案
     * @description 任职经历-员工前序处理
     */
    private void cusBuildOnePersonMoreEmpEntRel(DynamicObject empEntRel, DynamicObject entDy, DynamicObject empDy) {
        // The new experience points back to an earlier record of the same person: preemployee and
        // oldempnumber come from the employee, firststartdate from the experience, and
        // inheritnumber is fixed to "2". Runs only when the person has both employees and
        // experiences.
        empEntRel.set("preemployee", empDy.get("id"));
        empEntRel.set("oldempnumber", empDy.get("empnumber"));
        empEntRel.set("firststartdate", entDy.get("startdate"));
        empEntRel.set("inheritnumber", "2");
    }

    /**
     * Returns true for empty input or when nothing is built; otherwise returns the success entry
     * from saveBatch. Rows for existing persons are handled in a second pass, so all their
     * existing records can be loaded in one query.
     */
    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
        if (CollectionUtils.isEmpty(data)) {
            return true;
        }
        // 人员
        DynamicObjectType personType = EntityMetadataCache.getDataEntityType("hrpi_person");
        DynamicObjectCollection personCol = new DynamicObjectCollection(personType, null);
        // 人员非时间属性
        DynamicObjectType perNonTsType = EntityMetadataCache.getDataEntityType("hrpi_pernontsprop");
        DynamicObjectCollection perNonTsCol = new DynamicObjectCollection(perNonTsType, null);
        // 人员时间属性
        DynamicObjectType perTsType = EntityMetadataCache.getDataEntityType("hrpi_pertsprop");
        DynamicObjectCollection perTsCol = new DynamicObjectCollection(perTsType, null);
        // 人员联系
        DynamicObjectType contactType = EntityMetadataCache.getDataEntityType("hrpi_percontact");
        DynamicObjectCollection contactCol = new DynamicObjectCollection(contactType, null);
        // 人员地区分类
        DynamicObjectType regionType = EntityMetadataCache.getDataEntityType("hrpi_perregion");
        DynamicObjectCollection regionCol = new DynamicObjectCollection(regionType, null);
        // 员工信息
        DynamicObjectType empType = EntityMetadataCache.getDataEntityType("hrpi_employee");
        DynamicObjectCollection empCol = new DynamicObjectCollection(empType, null);
        // 任职经历
        DynamicObjectType empEntRelType = EntityMetadataCache.getDataEntityType("hrpi_empentrel");
        DynamicObjectCollection empEntRelCol = new DynamicObjectCollection(empEntRelType, null);
        List<DynamicObjectType> typeList = Lists.newArrayList(perNonTsType, perTsType, contactType, regionType, empType, empEntRelType);
        // Holds one preallocated id array per type, sized to the row count. Both loops index these
        // arrays by row position i, so a row always uses the same slots, and rows skipped by
        // checkDateStatus leave their slots unused. The person type is not in this list.
        Map<DynamicObjectType, long[]> idMap = getIdMap(typeList, data.size());
        Date nowDate = HRDateTimeUtils.getNowDate();

        // 是否启用一人多职适配自然人模型配置
        boolean isConfigOn = PersonModelConfigUtil.configOn();
        // Set to true as soon as any person with one of the imported numbers exists.
        boolean isNumMul = false;

        Set<String> numSet = data.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
        // When a number matches several persons, the merge below keeps the one later in this
        // createtime-descending array.
        DynamicObject[] personsByNumberDys = HRPIPersonRepository.getPersonsByNumber("id,number", numSet, new HashSet<>(), "createtime desc");
        Map<String, DynamicObject> numPersonMap = new HashMap<>(data.size());
        if (personsByNumberDys != null && personsByNumberDys.length > 0) {
            isNumMul = true;
            numPersonMap = Arrays.stream(personsByNumberDys).collect(Collectors.toMap(dy ->
                    dy.getString("number"), dy -> dy, (oldVal, newVal) -> newVal));
        }
        List<Long> personIds = new ArrayList<>(data.size());
        for (int i = 0; i < data.size(); ++i) {
            DynamicObject item = data.get(i);
            // Rows that failed earlier steps are skipped here and again in the second loop.
            if (!InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
                continue;
            }

            String number = item.getString("number");
            DynamicObject personDy = numPersonMap.get(number);
            // 一人多职且人员号存在，本次不新增人员，将任职经历挂载到原人员上、直接生成保密信息和任职经历
            if (isConfigOn && isNumMul && personDy != null) {
                long personId = personDy.getLong("id");
                // Only the person id is collected here, and two rows with the same number add it
                // twice. Their employee and experience are built in the second loop.
                personIds.add(personId);
            }
            // 一人一职或者一人多职且人员号不存在，新增人员，将任职经历挂载到新人员上
            else {
                // Stores this row's employee id slot on the row before any of the builders run.
                item.set("employeeid", idMap.get(empType)[i]);
                personCol.add(buildPersonDy(personType, item));
                perNonTsCol.add(buildPerNonTsDy(perNonTsType, idMap.get(perNonTsType)[i], item));
                perTsCol.add(buildPerTsDy(perTsType, idMap.get(perTsType)[i], item, nowDate));
                contactCol.add(buildContact(contactType, idMap.get(contactType)[i], item));
                regionCol.add(buildRegion(regionType, idMap.get(regionType)[i], item));
                DynamicObject empEntRel = buildEmpEntRel(empEntRelType, idMap.get(empEntRelType)[i], item);
                empEntRelCol.add(empEntRel);
                // Built from the experience, so it must come after buildEmpEntRel.
                empCol.add(buildEmployeeDy(empType, empEntRel));
            }
        }

        // 一人多职且人员号存在，本次不新增人员，将任职经历挂载到原人员上、直接生成保密信息和任职经历
        if (!CollectionUtils.isEmpty(personIds)) {
            // Existing employees and experiences of all matched persons come from two queries and
            // are grouped by person id, dropping records with no person.
            DynamicObject[] empDys = HRPIEmployeeRepository.listEmpByPersonIds("id, person, startdate, empnumber", personIds);
            DynamicObject[] entDys = HRPIEmpEntrelRepository.getInstance()
                    .listDynByPersonId("id, preemployee, person, firststartdate, oldempnumber, startdate, enddate", personIds);

            Map<Long, List<DynamicObject>> personIdEmps = new HashMap<>(personIds.size());
            Map<Long, List<DynamicObject>> personIdEnts = new HashMap<>(personIds.size());

            if (empDys != null) {
                personIdEmps = Arrays.stream(empDys).filter(emp -> emp.get("person") != null).collect(
                        Collectors.groupingBy(emp -> emp.getLong("person.id")));
            }
            if (entDys != null) {
                personIdEnts = Arrays.stream(entDys).filter(ent -> ent.get("person") != null).collect(
                        Collectors.groupingBy(ent -> ent.getLong("person.id")));
            }

            for (int i = 0; i < data.size(); ++i) {
                DynamicObject item = data.get(i);
                if (!InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)) {
                    continue;
                }
                String number = item.getString("number");
                DynamicObject personDy = numPersonMap.get(number);
                // 一人多职且人员号存在，本次不新增人员，将任职经历挂载到原人员上、直接生成保密信息和任职经历
                if (isConfigOn && isNumMul && personDy != null) {
                    item.set("employeeid", idMap.get(empType)[i]);
                    long personId = personDy.getLong("id");
                    DynamicObject empEntRel = buildOnePersonMoreEmpEntRel(empEntRelType, idMap.get(empEntRelType)[i], item, personId);
                    List<DynamicObject> empsList = personIdEmps.get(personId);
                    List<DynamicObject> entsList = personIdEnts.get(personId);
                    // 按开始日期排序任职经历和员工信息
                    if (!CollectionUtils.isEmpty(empsList) && !CollectionUtils.isEmpty(entsList)) {
                        sortDys(entsList, "startdate", "1");
                        sortDys(empsList, "startdate", "0");
                        cusBuildOnePersonMoreEmpEntRel(empEntRel, entsList.get(0), empsList.get(0));
                    }
                    empEntRelCol.add(empEntRel);
                    DynamicObject emp = buildEmployeeDy(empType, empEntRel);
                    if (!CollectionUtils.isEmpty(empsList)) {
                        // mid comes from the last employee in the list: in sorted order if both
                        // lists were sorted above, otherwise in query order.
                        emp.set("mid", empsList.get(empsList.size() - 1).getLong("id"));
                    }
                    empCol.add(emp);
                }
            }
        }
        // Nothing is saved when empCol is empty, for example when every row was skipped. Each new
        // person also adds an employee, so the person collections are empty too in that case.
        if (!CollectionUtils.isEmpty(empCol)) {
            // In this class this is always null; see buildEmpNonEntCol.
            DynamicObjectCollection empNonEntCol = buildEmpNonEntCol(empEntRelCol);
            Map<String, Object> paramMap = buildDatasByCollection(personCol, perNonTsCol, perTsCol, contactCol, regionCol, empCol, empEntRelCol, empNonEntCol);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            return (Boolean) result.get("success");
        }
        return true;
    }

    /* 不生成任人关系数据 */
    @Override
    public DynamicObjectCollection buildEmpNonEntCol(DynamicObjectCollection empEntRelCol) {
        // This null is what businessSave passes to buildDatasByCollection as the relation
        // collection.
        return null;
    }

    /**
     * Does nothing here; validate in this class does not call it.
     */
    @Override
    public void afterValidateEmpRepeat(Map<String, List<DynamicObject>> empMap, DynamicObject item) {

    }


    /**
     * Selects this batch's records with init status "0" or "1", restricted by the current-record
     * and data-status filters. Experiences are paged first, then employees, 1000 at a time, and
     * each page goes to updLatestrecord.
     */
    @Override
    public void cusRollback() {
        HRPIBaseRepository empHelper = new HRPIBaseRepository("hrpi_employee");
        HRPIBaseRepository entHelper = new HRPIBaseRepository("hrpi_empentrel");

        QFilter batchQFiler = new QFilter("initbatch",
                "=", getInitInParam().getBatchNumber())
                .and(new QFilter("initstatus", "in", Sets.newHashSet("0", "1")))
                .and(QFilterUtil.getCurrentQf())
                .and(QFilterUtil.getDataStatusFilter());

        // 1.把雇员和任职经历的最新记录标识恢复
        int batchCount = 1000;
        long entid = 0;
        DynamicObject[] ents;
        // The last id of each page is passed to the next batchQuery. An empty page, or one shorter
        // than batchCount, ends the loop.
        while ((ents = entHelper.batchQuery("person", entid, batchCount, batchQFiler)) != null && ents.length > 0) {
            updLatestrecord(entHelper, ents);
            if (ents.length < batchCount) {
                break;
            }
            entid = ents[ents.length - 1].getLong("id");
        }
        long empid = 0;
        DynamicObject[] emps;
        while ((emps = empHelper.batchQuery("person", empid, batchCount, batchQFiler)) != null && emps.length > 0) {
            updLatestrecord(empHelper, emps);
            if (emps.length < batchCount) {
                break;
            }
            empid = emps[emps.length - 1].getLong("id");
        }

    }

    /**
     * Reloads all records of the persons on the page, restricted to valid data status and finished
     * init. With the multi-job setting on, it groups them by person, sorts each group by start
     * date and sets islatestrecord to '1' on the first record only, then saves them all in one
     * call. With the setting off, nothing is changed.
     */
    private void updLatestrecord(HRPIBaseRepository helper, DynamicObject[] emps) {

        // Records without a person add no id; if none have one, the query filter gets an empty
        // list.
        List<Long> personIds = new ArrayList<>(emps.length);
        for (DynamicObject emp : emps) {
            if (emp.get("person") != null) {
                personIds.add(emp.getLong("person.id"));
            }
        }
        QFilter[] filter = new QFilter[]{new QFilter("person.id", "in", personIds), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()};
        boolean isConfigOn = PersonModelConfigUtil.configOn();

        DynamicObject[] empsByPersonIdDys = helper.query(selProp, filter);
        if (empsByPersonIdDys != null) {
            Map<Long, List<DynamicObject>> personIdEmpsMap = Arrays.stream(empsByPersonIdDys).collect(
                    Collectors.groupingBy(emp -> emp.getLong("person.id")));
            if (isConfigOn && !CollectionUtils.isEmpty(personIdEmpsMap)) {
                List<DynamicObject> empsAllList = new ArrayList<>(emps.length);
                for (Map.Entry<Long, List<DynamicObject>> entry : personIdEmpsMap.entrySet()) {
                    List<DynamicObject> empsList = entry.getValue();
                    if (!CollectionUtils.isEmpty(empsList)) {
                        sortDys(empsList, "startdate", "0");
                        // Only the first record per person after sorting is flagged.
                        int total = Math.min(empsList.size(), 1);
                        for (int j = 0; j < total; j++) {
                            DynamicObject dy = empsList.get(j);
                            dy.set("islatestrecord", '1');
                            empsAllList.add(dy);
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(empsAllList)) {
                    helper.save(empsAllList.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * Always false for this importer.
     */
    @Override
    public boolean isQuit() {
        return false;
    }


}
