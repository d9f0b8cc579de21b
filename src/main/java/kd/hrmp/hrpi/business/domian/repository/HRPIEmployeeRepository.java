/*
 * Static read-only queries over the employee, employment relation, position-org relation, labor
 * relation record and appointment-removal entities, plus the employee attached info sets, for
 * callers elsewhere in the HR module. Nearly every method builds an array of QFilter conditions,
 * usually the caller's id, number or person condition plus the shared current-version, data-status
 * and init-status filters from QFilterUtil, and hands it to one of the static HRBaseServiceHelper
 * instances. The only shared state is those helpers, each bound to one entity number when the
 * class loads. Queries on attached entities first pass through checkEmployee and then getFilters,
 * which assembles the common filter list. Several methods page with an id cursor: each call
 * returns rows whose id is greater than the one passed, ordered by id, so the caller feeds back
 * the last id it received.
 */
package kd.hrmp.hrpi.business.domian.repository;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.helper.HRPIBusinessDataServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIPageConstants;
import kd.hrmp.hrpi.common.HRPIValueConstants;

public class HRPIEmployeeRepository {

    /**
     * Declared for logging, though no method shown here writes to it.
     */
    private static final Log LOGGER = LogFactory.getLog(HRPIEmployeeRepository.class);
    /**
     * Public, so other classes can query the employee entity through the same instance.
     */
    public static final HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");

    /**
     * Public helper for the employment relation entity, used by the empentrel queries below.
     */
    public static final HRBaseServiceHelper empentrelServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");

    /**
     * The remaining helpers are protected and used only by the matching query methods in this
     * class.
     */
    protected static final HRBaseServiceHelper empposorgrellServiceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");

    protected static final HRBaseServiceHelper laborRecordServiceHelper = new HRBaseServiceHelper("hrpi_laborrelrecord");

    protected static final HRBaseServiceHelper appointRemoveRelServiceHelper = new HRBaseServiceHelper("hrpi_appointremoverel");


    /**
     * 根据员工Id查询对应的劳动关系记录
     */
    public static DynamicObject[] getLaborRecordByEmpId(List<Long> empIds) {
        // Selects the property string that DynamicTransformUtil builds for the labor record
        // entity, so callers get every property that string lists.
        String laborProp = DynamicTransformUtil.getDynamicPropString(laborRecordServiceHelper.getEntityName());
        // Only the employee condition is applied, so rows of every version and status are
        // returned.
        return laborRecordServiceHelper.query(laborProp, new QFilter[]{new QFilter("employee", "in", empIds)});
    }

    public static DynamicObject[] getLabRecordLawByEmpId(List<Long> empIds) {
        QFilter empIdFilter = new QFilter("employee", "in", empIds);
        // Only labor records whose lawentity id equals 0 are kept, together with the current,
        // data-status and init-finished filters.
        QFilter zeroFilter = new QFilter("lawentity.id", "=", 0);
        return laborRecordServiceHelper.query("person,org,startdate,lawentity,employee.laborrelstatus", new QFilter[]{empIdFilter, zeroFilter, QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});

    }

    /**
     * Returns just the checkProp column of matching employees, so a caller can compare the
     * returned values with checkList to see which values already exist.
     */
    public static DynamicObjectCollection isExistEmployee(List<Object> checkList, String checkProp){
        QFilter custFilter = new QFilter(checkProp, "in", checkList);
        // Besides the common filters, only rows whose laborrelstatus.labrelstatusprd.id equals
        // 1010L match, the same value getOnBoardEmployee and getOnBoardEmptrel filter on.
        return  employeeServiceHelper.queryOriginalCollection(checkProp, new QFilter[]{custFilter, QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getInitStatusFinish(), new QFilter("laborrelstatus.labrelstatusprd.id", "=",1010L)});
    }

    public static DynamicObject[] getOnBoardEmployee(Set<Long> personIds) {
        QFilter qFilter = new QFilter("laborrelstatus.labrelstatusprd", "=", 1010L);
        QFilter personFilter = new QFilter("person.id", "in", personIds);
        // Each returned object carries only person.id; a person with several matching employee
        // rows appears once per row.
        return employeeServiceHelper.query("person.id", new QFilter[]{personFilter, qFilter, QFilterUtil.getStatusFilters(), QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObjectCollection getPidByEmployeeIds(List<Long> employeeIds){
        QFilter custFilter = new QFilter("id", "in", employeeIds);
        // No labor status filter is applied here, unlike getOnBoardEmployeeByPid, so every current
        // employee row for the ids is returned.
        return  employeeServiceHelper.queryOriginalCollection("person.personindexid,person.id,id", new QFilter[]{custFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getInitStatusFinish()});
    }
    public static DynamicObjectCollection getOnBoardEmployeeByPid(List<Long> pidList) {
        // Filters on the HRPIValueConstants.LABRELSTATUSPRD_ING constant rather than a literal,
        // and matches by person.personindexid instead of person id.
        QFilter qFilter = new QFilter("laborrelstatus.labrelstatusprd","=",HRPIValueConstants.LABRELSTATUSPRD_ING);
        QFilter custFilter = new QFilter("person.personindexid", "in", pidList);
        return employeeServiceHelper.queryOriginalCollection("id,person.personindexid", new QFilter[]{qFilter, custFilter, QFilterUtil.getStatusFilters(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据员工编码查询员工信息
     *
     * @param numbers 员工编码
     */
    public static DynamicObject[] listEmployeesByNombers(List<String> numbers) {
        QFilter personFilter = new QFilter("empnumber", "in", numbers);
        // Adds isLatestRecord to the common filters, so of several rows with one number only those
        // that filter admits are returned.
        return employeeServiceHelper.queryOriginalArray(DynamicTransformUtil.getDynamicPropString(employeeServiceHelper.getEntityName()), new QFilter[]{personFilter, QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getInitStatusFinish(), QFilterUtil.isLatestRecord()});
    }

    /**
     * 根据员工编码模糊获取员工
     */
    public static DynamicObject[] listEmployeesByLikeNumbers(String selectProperties, Collection<String> numbers) {
        // The loop ORs a prefix match onto this exact match: for numbers ["E1"], rows with
        // empnumber E1 or any number starting with "E1-R" are returned.
        QFilter numberFilter = new QFilter("empnumber", "in", numbers);
        for (String number : numbers) {
            if (Objects.isNull(numberFilter)) {
                numberFilter = new QFilter("empnumber", "like", number + "-R%");
            } else {
                numberFilter.or(new QFilter("empnumber", "like", number + "-R%"));
            }
        }
        // No init-status or business-status filter is applied here, unlike listEmployeesByNombers.
        return employeeServiceHelper.query(selectProperties, new QFilter[]{numberFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getDataStatusFilter()});
    }

    /**
     * 获取所有当前有效记录的员工列表
     */
    public static DynamicObject[] listAllCurEmployees() {
        return employeeServiceHelper.query("id",
                new QFilter[]{QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据员工编码模糊查询在职员工
     *
     * @param number 员工编码
     */
    public static DynamicObject[] listInProgressEmployeesByLikeNum(String number) {
        // Matches anywhere in the number: "12" also hits "A120" and "312". A null number becomes
        // the pattern "%null%" through string concatenation.
        QFilter statusFilter = new QFilter("laborrelstatus.labrelstatusprd.id", "=", 1010L);
        String likeStr = "%" + number + "%";
        QFilter numberFilter = new QFilter("empnumber", "like", likeStr);
        return employeeServiceHelper.queryOriginalArray("id", new QFilter[]{statusFilter, numberFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()});
    }

    /**
     * 根据员工编码查询员工信息
     *
     * @param numbers 员工编码
     */
    public static DynamicObjectCollection listEmployeesByNumbers(String selectProperties, Collection<String> numbers) {
        QFilter numberFilter = new QFilter("empnumber", "in", numbers);
        // Returns a collection rather than an array, and applies only the current and data-status
        // filters to the numbers.
        return employeeServiceHelper.queryOriginalCollection(selectProperties, new QFilter[]{numberFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()});
    }

    public static DynamicObject[] listEmpEntByNumbers(String selectProperties, Collection<String> numbers) {
        QFilter numberFilter = new QFilter("empnumber", "in", numbers);
        // Same filter set as listEmployeeByNumbers below but against the employment relation
        // entity.
        return empentrelServiceHelper.query(selectProperties, new QFilter[]{numberFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish(), QFilterUtil.getStatusFilters(), QFilterUtil.isLatestRecord()});
    }

    public static DynamicObject[] listEmployeeByNumbers(String selectProperties, Collection<String> numbers) {
        QFilter numberFilter = new QFilter("empnumber", "in", numbers);
        return employeeServiceHelper.query(selectProperties, new QFilter[]{numberFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish(), QFilterUtil.getStatusFilters(), QFilterUtil.isLatestRecord()});
    }

    /**
     * 根据主键id 获取员工详情
     */
    public static DynamicObject getEmployee(Long employeeId) {
        QFilter qf = new QFilter("id", "=", employeeId);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(employeeServiceHelper.getEntityName());

        // Filters on id and init status only; queryOne returns a single object for the key.
        return employeeServiceHelper.queryOne(dynamicPropString, new QFilter[]{qf, QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据员工主键批量获取员工数据-过滤脏数据
     * @return DynamicObject[]
     */
    public static DynamicObject[] listEmployeeIds(List<Long> employeeIds) {
        return listEmployeeIds(employeeIds, DynamicTransformUtil.getDynamicPropString(employeeServiceHelper.getEntityName()));
    }

    public static DynamicObject[] listEmployeeByPersonIds(String selectProps, List<Long> personIds) {
        QFilter qFilter = new QFilter("person", "in", personIds);
        if (!StringUtils.isEmpty(selectProps)) {
            // With a property list, the caller's columns are queried; otherwise the full property
            // string of the entity is used. Both paths use getCurrentAndHisEffectFilter instead of
            // the current-only filter.
            return employeeServiceHelper.queryOriginalArray(selectProps, new QFilter[]{qFilter, QFilterUtil.getCurrentAndHisEffectFilter()});
        }
        return employeeServiceHelper.queryOriginalArray(DynamicTransformUtil.getDynamicPropString(employeeServiceHelper.getEntityName()), new QFilter[]{qFilter, QFilterUtil.getCurrentAndHisEffectFilter()});
    }

    public static DynamicObject[] listEmpByPersonIds(String selectProps, List<Long> personIds) {
        QFilter qFilter = new QFilter("person", "in", personIds);
        // The two branches filter differently: an empty selectProps loads complete objects matched
        // by person alone, while a property list also applies the data-status and current-version
        // filters.
        return HRStringUtils.isEmpty(selectProps) ? employeeServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter}) : employeeServiceHelper.query(selectProps, new QFilter[]{qFilter, QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf()});
    }

    public static DynamicObject[] listEmpEntByPersonIds(String selectProps, List<Long> personIds) {
        QFilter qFilter = new QFilter("person", "in", personIds);
        if (!StringUtils.isEmpty(selectProps)) {
            // Same choice between the caller's properties and the full property string as
            // listEmployeeByPersonIds, against the employment relation entity.
            return empentrelServiceHelper.queryOriginalArray(selectProps, new QFilter[]{qFilter, QFilterUtil.getCurrentAndHisEffectFilter()});
        }
        return empentrelServiceHelper.queryOriginalArray(DynamicTransformUtil.getDynamicPropString(empentrelServiceHelper.getEntityName()), new QFilter[]{qFilter, QFilterUtil.getCurrentAndHisEffectFilter()});
    }

    public static DynamicObject[] listEmployeeByNumber(String selectProps, List<String> empNumbers) {
        QFilter qFilter = new QFilter("empnumber", "in", empNumbers);
        if (!StringUtils.isEmpty(selectProps)) {
            // Matches empnumber; the property choice mirrors listEmployeeByPersonIds.
            return employeeServiceHelper.queryOriginalArray(selectProps, new QFilter[]{qFilter, QFilterUtil.getCurrentAndHisEffectFilter()});
        }
        return employeeServiceHelper.queryOriginalArray(DynamicTransformUtil.getDynamicPropString(employeeServiceHelper.getEntityName()), new QFilter[]{qFilter, QFilterUtil.getCurrentAndHisEffectFilter()});
    }

    /**
     * 根据员工主键批量获取员工数据
     * @return DynamicObject[]
     */
    public static DynamicObject[] listEmployeeIds(List<Long> employeeIds, String selectProperties ){
        QFilter qFilter = new QFilter("id", "in", employeeIds);
        return employeeServiceHelper.queryOriginalArray(selectProperties, new QFilter[]{qFilter, QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] queryEmployeeByIds(List<Long> employeeIds, String selectProperties) {
        // Despite the parameter name, this matches boid, not id.
        QFilter qFilter = new QFilter("boid", "in", employeeIds);
        return employeeServiceHelper.query(selectProperties, new QFilter[]{qFilter, QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] queryListEmployeeIds(List<Long> employeeIds, String selectProperties){
        QFilter qFilter = new QFilter("id", "in", employeeIds);
        // Applies no filter besides id, so drafts and all versions with those ids are returned.
        return employeeServiceHelper.query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 根据员工id 获取员工信息
     */
    public static DynamicObject getEmpentrel(Long employeeId) {
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(empentrelServiceHelper.getEntityName());
        // getFilter matches employee.id, so this returns the one current employment relation of an
        // employee, not a row by its own id.
        return empentrelServiceHelper.queryOne(dynamicPropString, new QFilter[]{getFilter(employeeId), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据劳动关系类型小类列表和劳动关系状态小类列表统计员工数量
     */
    public static int countEmpentrelByByTypeclsAndStatusCls(List<Long> labreltypeclsList, List<Long> labrelstatusclsList) {
        // Both lists go through QFilterUtil helpers that build the type and status conditions for
        // the named properties.
        QFilter labreltypeclsFilter = QFilterUtil.getLaborreltypeByClsList("laborreltype", labreltypeclsList);
        QFilter labrelstatusclsFilter = QFilterUtil.getLaborrelstatusByClsList("laborrelstatus", labrelstatusclsList);
        // Uses the same filter set as the paged listEmpentrelByByTypeclsAndStatusCls, so its count
        // matches the total those pages can return.
        return empentrelServiceHelper.count("hrpi_empentrel", new QFilter[]{labreltypeclsFilter, labrelstatusclsFilter, QFilterUtil.getStatusFilters(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据劳动关系类型小类列表和劳动关系状态小类列表分页获取员工信息
     */
    public static DynamicObject[] listEmpentrelByByTypeclsAndStatusCls(List<Long> labreltypeclsList, List<Long> labrelstatusclsList, String selectProperties, int start, int limit) {
        QFilter labreltypeclsFilter = QFilterUtil.getLaborreltypeByClsList("laborreltype", labreltypeclsList);
        QFilter labrelstatusclsFilter = QFilterUtil.getLaborrelstatusByClsList("laborrelstatus", labrelstatusclsList);

        // Offset paging ordered by id: start is the first row index and limit the page size.
        return HRPIBusinessDataServiceHelper.load("hrpi_empentrel", selectProperties, new QFilter[]{labreltypeclsFilter, labrelstatusclsFilter, QFilterUtil.getStatusFilters(),
                QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()}, "id", start, limit, Boolean.TRUE);
    }


    /**
     * Keyset variant: returns up to top rows with id greater than the given id, ordered by id;
     * pass the last id of the page before to get the next page.
     */
    public static DynamicObject[] listEmpentrelByByTypeclsAndStatusCls(List<Long> labreltypeclsList, List<Long> labrelstatusclsList, String selectProperties, long id, int top) {
        QFilter labreltypeclsFilter = QFilterUtil.getLaborreltypeByClsList("laborreltype", labreltypeclsList);
        QFilter labrelstatusclsFilter = QFilterUtil.getLaborrelstatusByClsList("laborrelstatus", labrelstatusclsList);
        QFilter idFilter = new QFilter("id", ">", id);
        QFilter[] qFilters = {idFilter,labreltypeclsFilter, labrelstatusclsFilter, QFilterUtil.getStatusFilters(),
                QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish() };
        return HRPIBusinessDataServiceHelper.queryOriginal("hrpi_empentrel", selectProperties, qFilters, "id", top);
    }

    /**
     * desc: 获取员工信息相关附表--批量
     *
     * @param employeeIds id列表
     * @param selectFields 查询字段
     * @param attachEntityName 查询的实体
     */
    public static DynamicObject[] listFieldsEmployeeAttachs(List<Long> employeeIds, String selectFields,
            String attachEntityName) {
        // Fails with KDBizException before any query when the entity is not configured as an
        // employee attached entity.
        checkEmployee(attachEntityName);
        QFilter qFilter = new QFilter("employee.id", "in", employeeIds);
        return RepositoryUtil.getOrigDynamicObjectCollection(selectFields, null, attachEntityName,
                getFilters(attachEntityName, qFilter, null), null);
    }

    /**
     * desc: 查询员工单个附表信息
     *
     * @param employeeId 员工id
     * @param attachEntityName 查询的实体
     * @return DynamicObject[]
     */
    public static DynamicObject[] listEmployeeAttachs(Long employeeId, String attachEntityName) {
        // Delegates to the batch method with a one-element list and no custom filter.
        return listBatchEmployeeAttachs(Collections.singletonList(employeeId), null, attachEntityName);
    }

    /**
     * desc: 人员附表--批量--单个员工多条记录
     *
     * @param employeeIds 员工id
     * @param attachEntityName 信息集合（如联系、工作、教育、行政等）
     * @return DynamicObject[]
     */
    public static DynamicObject[] listBatchEmployeeAttachs(List<Long> employeeIds, QFilter custQf,
            String attachEntityName) {
        // These two property names are passed to RepositoryUtil as the ignore set for the load.
        Set<String> ignore = new HashSet<>();
        ignore.add("issingle");
        ignore.add("businessstatus");
        QFilter qFilter = new QFilter("employee.id", "in", employeeIds);
        // The check comes after the filter is built but before any data is read, so a wrong entity
        // number never reaches the query.
        checkEmployee(attachEntityName);
        return RepositoryUtil.getDynamicObjectCollection(ignore, attachEntityName,
                getFilters(attachEntityName, qFilter, custQf));
    }

    /**
     * desc: 校验实体是否为员工附表，否则抛出异常
     *
     * @param attachEntityName 待查询的实体
     */
    private static void checkEmployee(String attachEntityName) {
        // Looks up the entity's configuration row in hrpi_personentityconf through the cache,
        // reading only the classify field.
        QFilter entityFilter = new QFilter("entity", "=", attachEntityName);
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache(
                "hrpi_personentityconf", "classify", new QFilter[]{entityFilter});
        // Passes only when at least one config row exists and the first one returned has classify
        // "empattached"; an entity with no config row also throws.
        if (CollectionUtils.isEmpty(entityCfMap)
                || !"empattached".equals((entityCfMap.values().stream().findFirst().get()).get("classify"))) {
            throw new KDBizException(ResManager.loadKDString("请传入企业人附表编码。", "HRPIEmployeeRepository_1", "hrmp-hrpi" +
                    "-business", new Object[0]));
        }
    }

    /**
     * desc: 获取perfile过滤和公共过滤
     *
     * @param attachEntityName 实体编码
     * @param qFilter perfile过滤
     * @param custQf 自定义附表过滤
     * @return 过滤条件数组
     */
    private static QFilter[] getFilters(String attachEntityName, QFilter qFilter, QFilter custQf) {
        List<QFilter> filterList = new ArrayList<>();
        // Order of the list is not significant to the query; the caller's filter and the three
        // common filters are always present.
        filterList.add(qFilter);
        filterList.add(QFilterUtil.getCurrentQf());
        filterList.add(QFilterUtil.getDataStatusFilter());
        filterList.add(QFilterUtil.getInitStatusFinish());
        // custQf is optional; null simply adds nothing.
        if (null != custQf) {
            filterList.add(custQf);
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(attachEntityName);
        // The status filter is added only when the entity defines both bred and bsed, since it
        // filters on properties the entity must have.
        if (dataEntityType.findProperty("bred") != null && dataEntityType.findProperty("bsed") != null) {
            filterList.add(QFilterUtil.getStatusFilters());
        }
        // Passing a zero-length array lets toArray allocate an array of the right size.
        return (QFilter[]) filterList.toArray(new QFilter[0]);
    }

    /**
     * 人员附表--批量--单个员工多条记录
     *
     * @param personIds 人员id
     * @param attachEntityName 信息集合（如联系、工作、教育、行政等）
     * @return DynamicObject[]
     */
    public static DynamicObject[] listBatchEmployeeAttachsByPerson(List<Long> personIds, QFilter custQf,
            String attachEntityName) {
        Set<String> ignore = new HashSet<>();
        ignore.add("issingle");
        ignore.add("businessstatus");
        // Unlike listBatchEmployeeAttachs, matching is by person.id and is narrowed with
        // empLatestRecord so each person's latest employee rows are used.
        QFilter qFilter = new QFilter("person.id", "in", personIds).and(QFilterUtil.empLatestRecord());
        checkEmployee(attachEntityName);
        return RepositoryUtil.getDynamicObjectCollection(ignore, attachEntityName,
                getFilters(attachEntityName, qFilter, custQf));
    }

    public static DynamicObject[] listEmpJobRels(Collection<Long> employeeIds) {
        // A new helper is built per call for the job relation entity.
        HRBaseServiceHelper jobServiceHelper = new HRBaseServiceHelper("hrpi_empjobrel");
        QFilter qFilter = new QFilter("employee.id", "in", employeeIds);
        // No data-status filter is applied here, only current, status and init-finished filters.
        return jobServiceHelper.queryOriginalArray("job.id,person.id,employee.id,position.id,joblevel.name,jobgrade.name,issingle", new QFilter[]{qFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getStatusFilters(), QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listEmployeeIds(Set<Long> employeeIds) {
        QFilter qFilter = new QFilter("id", "in", employeeIds);
        // Set overload: returns only id, mid and laborrelstatus.id, with no current-version
        // filter.
        return employeeServiceHelper.queryOriginalArray("id,mid,laborrelstatus.id", new QFilter[]{qFilter, QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] listEmployeeById(Set<Long> employeeIds) {
        QFilter qFilter = new QFilter("id", "in", employeeIds);
        // Loads complete objects for the ids with only the init-status filter.
        return employeeServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter, QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据员工boid查询员工数据
     *
     * @return DynamicObject[]
     */
    public static DynamicObject[] listEmployeeIds(Collection<Long> employeeIds, String selectProps) {
        QFilter boIdFilter = new QFilter("boid", "in", employeeIds);
        return employeeServiceHelper.query(selectProps, new QFilter[]{ boIdFilter, QFilterUtil.getInitStatusFinish() });
    }

    public static DynamicObject[] listEmployeeIdsCurVersion(Collection<Long> employeeIds, String selectProps) {
        QFilter qFilter = new QFilter("id", "in", employeeIds);
        // Matches id and keeps only rows that pass the current-version and data-status filters.
        return employeeServiceHelper.query(selectProps, new QFilter[]{
                qFilter, QFilterUtil.getInitStatusFinish(), QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getCurrentQf()
        });
    }

    public static DynamicObject[] getLabRelRecordByEmployeeIds(List<Long> employeeIds, List<Long> orgIds, Boolean isNeedStatusFilter) {
        QFilter qf = new QFilter("employee", "in", employeeIds);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        HRBaseServiceHelper laborServiceHelper = new HRBaseServiceHelper("hrpi_laborrelrecord");
        // isNeedStatusFilter is unboxed, so it must not be null; true adds the status filters to
        // the org and employee conditions.
        if (isNeedStatusFilter) {
            return laborServiceHelper.queryOriginalArray("id,employee.id,org.id,boid,bsed,bsled,startdate,enddate", new QFilter[]{qf, orgFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), qf, QFilterUtil.getStatusFilters(), QFilterUtil.getInitStatusFinish()});
        } else {
            return laborServiceHelper.queryOriginalArray("id,employee.id,org.id,boid,bsed,bsled,startdate,enddate", new QFilter[]{qf, orgFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), qf, QFilterUtil.getInitStatusFinish()});
        }
    }

    public static DynamicObject[] getLabRelRecordByPersonIds(Set<Long> personIds, Set<Long> orgIds) {
        QFilter qf = new QFilter("person", "in", personIds);
        // When orgIds is empty, only the person condition is used and records of every org are
        // returned.
        if (!CollectionUtils.isEmpty(orgIds)) {
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            qf.and(orgFilter);
        }
        HRBaseServiceHelper laborServiceHelper = new HRBaseServiceHelper("hrpi_laborrelrecord");
        // empLatestRecord keeps only rows that filter admits among each person's records, on top
        // of the current, init and data-status filters.
        return laborServiceHelper.query("id,number,person,employee,lawentity,org,startdate,enddate,sysenddate,boid,bsled,bsed,businessstatus,creator,createtime,modifier,modifytime,description", new QFilter[]{qf, QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish(), QFilterUtil.getDataStatusFilter(), QFilterUtil.empLatestRecord()});
    }

    public static DynamicObjectCollection getOnBoardEmptrel(List<Object> numberList) {
        // Same 1010L status value as isExistEmployee, applied here to the employment relation
        // entity and matched by number.
        QFilter qFilter = new QFilter("laborrelstatus.labrelstatusprd", "=", 1010L);
        QFilter custFilter = new QFilter("empnumber", "in", numberList);
        return empentrelServiceHelper.queryOriginalCollection("id,person,empnumber,employee,laborreltype", new QFilter[]{qFilter, custFilter, QFilterUtil.getStatusFilters(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] getQuitEmptrel(Set<Long> personIds, String selectProps) {
        // Filters on the HRPIValueConstants.LABRELSTATUSPRD_END constant and does not apply the
        // data-status filter.
        QFilter qFilter = new QFilter("laborrelstatus.labrelstatusprd", "=", HRPIValueConstants.LABRELSTATUSPRD_END);
        QFilter custFilter = new QFilter("person", "in", personIds);
        return empentrelServiceHelper.query(selectProps, new QFilter[]{qFilter, custFilter, QFilterUtil.getStatusFilters(), QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()});
    }

    /**
     * The map is keyed by entity number: the employee rows and each related entity's rows are
     * filed under their own entity name.
     */
    public static Map<String, Map<Long, DynamicObject>> loadEmployeeInfo(Set<Long> employeeIds) {
        Map<String, Map<Long, DynamicObject>> result = new HashMap<>(employeeIds.size());
        // Loads full employee objects by primary key.
        DynamicObject[] employeeDyArray = employeeServiceHelper.loadDynamicObjectArray(employeeIds.toArray(new Object[0]));
        // When no employee loads, the related entities are not queried and an empty map is
        // returned.
        if (!HRArrayUtils.isEmpty(employeeDyArray)) {
            RepositoryUtil.wrapResultFromSources(result, employeeDyArray, "hrpi_employee", "id");

            // Related entities are matched through their employee field, not by their own ids.
            QFilter idQf = new QFilter("employee", "in", employeeIds);
            QFilter[] qFilters = new QFilter[]{idQf,  QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()};
            loadEmployeeDys(qFilters, result);
        }
        return result;
    }

    private static void loadEmployeeDys(QFilter[] qFilters, Map<String, Map<Long, DynamicObject>> result) {
        // Iterates the entity numbers in HRPIPageConstants.EMPLOYEEUPENTITYS, skipping
        // hrpi_employee because loadEmployeeInfo already loaded it by primary key.
        HRPIPageConstants.EMPLOYEEUPENTITYS.forEach(personEntity -> {
            if (!personEntity.equals("hrpi_employee")) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(personEntity);
                // The same filter array is reused for every entity, so each one listed must have
                // employee and the common filter properties.
                DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilters);
                if (!HRArrayUtils.isEmpty(dynamicObjects)) {
                    // Rows are wrapped with employee_id as the key property, so they line up with
                    // the employee entries by employee id.
                    RepositoryUtil.wrapResultFromSources(result, dynamicObjects, personEntity, "employee_id");
                }
            }
        });
    }

    private static QFilter getFilter(Long employeeId) {
        return new QFilter("employee.id", "=", employeeId);
    }

    /**
     * Keyset batch: pass 0 or the last id of the previous batch, and get up to batchCount
     * employees with larger ids.
     */
    public static DynamicObject[] batchQueryEmployee(long id, int batchCount) {
        HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        QFilter[] qFilters = new QFilter[]{new QFilter("id", ">", id), QFilterUtil.getCurrentQf(), QFilterUtil.getStatusFilters(), QFilterUtil.getInitStatusFinish()};
        // Only ids are read first, ordered by id and capped at batchCount, so the later full load
        // is bounded by the same count.
        DynamicObject[] ids = employeeServiceHelper.query("id", qFilters, "id", batchCount);
        Object[] idList = Arrays.stream(ids).map(arg -> arg.getLong("id")).toArray();
        // The second step loads complete objects for exactly those ids.
        return employeeServiceHelper.loadDynamicObjectArray(idList);
    }

    /**
     * 根据职位和日期获取人员rel
     *
     * @param queryDate 查询日期
     * @param positionIds 职位id列表
     * @return 覆盖日期的 人员-职位信息
     */
    public static DynamicObject[] getEmpPos(Date queryDate, List<Long> positionIds) {
        QFilter positionFilter = new QFilter("position", "in", positionIds);
        // Both ends are inclusive: a relation whose enddate equals queryDate still matches.
        QFilter dateFilter = new QFilter("startdate", "<=", queryDate).and("enddate", ">=", queryDate);

        String empPosProp = DynamicTransformUtil.getDynamicPropString(empposorgrellServiceHelper.getEntityName());
        // The three common filters are combined into one QFilter with and, which has the same
        // effect as passing them separately.
        QFilter commonFilter = QFilterUtil.getDataStatusFilter().and(QFilterUtil.getCurrentQf()).and(QFilterUtil.getInitStatusFinish());
        DynamicObject[] empPosDy = empposorgrellServiceHelper.query(empPosProp, new QFilter[]{positionFilter, dateFilter, commonFilter});
        return empPosDy;
    }

    public static DynamicObject[] getEmpEnt(List<Object> personIds) {
        String empEntProp = DynamicTransformUtil.getDynamicPropString(empentrelServiceHelper.getEntityName());
        // personIds is a List<Object>, so callers may pass ids in any type the in filter accepts.
        return empentrelServiceHelper.query(empEntProp,
                new QFilter[]{new QFilter("person", "in", personIds), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] getLaborRecord(List<Long> PkValues) {
        String laborProp = DynamicTransformUtil.getDynamicPropString(laborRecordServiceHelper.getEntityName());
        // Filters on the labor record's own ids, unlike getLaborRecordByEmpId which filters on
        // employee.
        return laborRecordServiceHelper.query(laborProp,
                new QFilter[]{new QFilter("id", "in", PkValues), QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject getLaborRecord(Long employeeId, Long org) {
        QFilter empFilter = new QFilter("employee", "=", employeeId);
        QFilter orgFilter = new QFilter("org", "=", org);
        // Matches one employee and org; queryOne returns a single record for that pair.
        return laborRecordServiceHelper.queryOne(new QFilter[]{empFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), orgFilter, QFilterUtil.getInitStatusFinish()});
    }

    /**
     * 根据员工的boid获取当前有效版本员工数据
     *
     * @param boIdList 员工boid
     * @return DynamicObject[]
     */
    public static DynamicObject[] getEmpEntByBoId(List<Long> boIdList) {
        String empEntProp = DynamicTransformUtil.getDynamicPropString(empentrelServiceHelper.getEntityName());
        QFilter qFilter = new QFilter("boid", "in", boIdList);
        // Appends sourcevid to the full property string; only the current-version filter is
        // applied, so data-status and init-status are not checked.
        return empentrelServiceHelper.query(empEntProp + ",sourcevid", new QFilter[]{qFilter, QFilterUtil.getCurrentQf()});
    }

    public static boolean existByInitBatch(Long batchNumber) {
        // True when any employment relation row carries this initbatch value; no other filter is
        // applied.
        return empentrelServiceHelper.isExists(new QFilter("initbatch","=", batchNumber));
    }

    public static DynamicObject queryAppontRemoveRelDyByFilter(QFilter[] qFilters) {
        // Uses the caller's filters unchanged and returns one object.
        return appointRemoveRelServiceHelper.loadDynamicObject(qFilters);
    }

    /**
     * 按员工id分页查询尚未建立人员用户关系的员工
     **/
    public static List<Map<String, Object>> queryPersonUserRelAndEmpBySql(long id, int top,
            Map<Object, DynamicObject> labStatusMap) {
        // Native SQL rather than QFilter: the left join with t_hrpi_personuserrel plus a.fid is
        // null keeps employees with no user relation row, and both employee and person must have
        // fiscurrentversion '1' and finitstatus '2'. Rows are ordered by b.fid after id, so the
        // last fid returned is the next cursor.
        String sql = "SELECT top " + top + "," + 0
                + " c.fpersonindexid,b.fpersonid,b.fid,b.fmid,b.flaborrelstatus,b.fempnumber from t_hrpi_employee b "
                + "left join t_hrpi_personuserrel a on b.fpersonid = a.fpersonid "
                + "inner join t_hrpi_person c on c.fid=b.fpersonid where b.fiscurrentversion='1' and b.finitstatus='2' "
                + " and c.fiscurrentversion ='1' and c.finitstatus='2' and a.fid is null and b.fid > " + id + " ORDER BY b"
                + ".fid";
        // Runs against the "hr" route and converts the result set into a list of maps inside the
        // handler.
        return DB.query(new DBRoute("hr"), sql, null, resultSet -> {
            List<Map<String, Object>> resultList = Lists.newArrayListWithExpectedSize(top);
            Map<String, Object> tmpMap = null;
            long personId;
            long pid;
            long employeeId;
            long mid;
            long prdId;
            String number;
            while (resultSet.next()) {
                // A new map per row, since each map is added to the result list.
                tmpMap = new HashMap<String, Object>(16);
                personId = resultSet.getLong("fpersonid");
                pid = resultSet.getLong("fpersonindexid");
                employeeId = resultSet.getLong("fid");
                mid = resultSet.getLong("fmid");
                prdId = resultSet.getLong("flaborrelstatus");
                number = resultSet.getString("fempnumber");
                tmpMap.put("person", personId);
                tmpMap.put("personindexid", pid);
                tmpMap.put("employee", employeeId);
                tmpMap.put("mid", mid);
                // long prdId is boxed to Long for the lookup, so the map's keys must be Long
                // values to match. Present in the map gives flag "1", absent gives "0".
                DynamicObject dynamicObject = labStatusMap.get(prdId);
                if (dynamicObject != null) {
                    tmpMap.put("labrelstatusprd", "1");
                } else {
                    tmpMap.put("labrelstatusprd", "0");
                }
                tmpMap.put("number", number);
                resultList.add(tmpMap);
            }
            return resultList;
        });
    }

    public static List<Long> getPagePersonId(Long personId, int batchCount, Map<Object, DynamicObject> onBrdStatus) {
        // The keys of onBrdStatus are the laborrelstatus ids used as the in condition; an empty
        // map gives an empty in list.
        Set<Object> onBrdSet = onBrdStatus.keySet();
        QFilter qf = new QFilter("person.id", ">", personId);
        QFilter onBrdFilter = new QFilter("laborrelstatus", "in", onBrdSet);
        // Keyset paging by person: the cursor is the last person id of the page before.
        DynamicObject[] query = employeeServiceHelper.query("person.id",
                new QFilter[]{qf, QFilterUtil.getCurrentQf(),QFilterUtil.getDataStatusFilter(),
                        QFilterUtil.getInitStatusFinish(), onBrdFilter}, "person.id",
                batchCount);
        // Returns person ids in query order; an empty result returns an empty list, never null.
        if (HRArrayUtils.isNotEmpty(query)) {
            return Arrays.stream(query).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        }
        return new ArrayList<Long>(10);
    }

    /**
     * 按工号去重，工号重复时保留开始日期较晚的记录
     */
    public static DynamicObject[] fixIfRepeatNumber(DynamicObject[] empDys){
        // Collects the distinct numbers to detect duplicates cheaply before building a map.
        Set<String> numbers = Arrays.stream(empDys).map(dy -> dy.getString("empnumber"))
                .collect(Collectors.toSet());
        // Equal counts mean every number is unique, so the original array is returned unchanged.
        if (empDys.length == numbers.size()){
            return empDys;
        }
        // Merges duplicates by start date: for two rows numbered A, the one with the later
        // startdate is kept; with equal dates the later row in the array wins. Rows sharing a
        // number must have a non-null startdate, and the returned order follows the map, not the
        // input.
        Collection<DynamicObject> fixedDys = Arrays.stream(empDys).collect(
                Collectors.toMap(dy -> dy.getString("empnumber"), dy -> dy,
                        (o1, o2) -> o1.getDate("startdate").after(o2.getDate("startdate")) ? o1 : o2))
                .values();
        return fixedDys.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] listEmpByPersonIds(List<Long> personIds) {
        QFilter qFilter = new QFilter("person.id", "in", personIds);
        // Loads full objects and uses isLatestRecord with current and init filters, but no
        // data-status filter.
        return employeeServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish(), QFilterUtil.isLatestRecord()});
    }

    public static DynamicObject[] listEmployeeByNumber(List<String> empNumbers) {
        QFilter qFilter = new QFilter("empnumber", "in", empNumbers);
        // Same filters as listEmpByPersonIds but matching empnumber.
        return employeeServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish(), QFilterUtil.isLatestRecord()});
    }
    public static DynamicObject[] listEmployeeByCustomerQFilter(String selectProps,QFilter[] customQFilters ) {
        // With a property list, the caller's filters are passed unchanged to queryOriginalArray;
        // otherwise complete objects are loaded with the same filters.
        if (!StringUtils.isEmpty(selectProps)) {
            return employeeServiceHelper.queryOriginalArray(selectProps, customQFilters);
        }
        return employeeServiceHelper.loadDynamicObjectArray(customQFilters);
    }
}
