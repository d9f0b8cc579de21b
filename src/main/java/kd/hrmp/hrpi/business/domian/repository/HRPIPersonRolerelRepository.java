/*
 * Static query helpers that read person-to-work-role relations, direct-reporting relations and
 * employee status, and hand the rows back to callers. They use HRBaseServiceHelper instances for
 * four entities, and one remote HRMP service call for the chain of parent roles. Dated overloads
 * keep rows whose startdate/enddate window contains the given date. The shorter overloads pass the
 * current date from DateUtil, and some undated queries use QFilterUtil's current-version filters
 * instead. The only shared state is the static helper fields, and no call depends on another
 * having run first.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;

public class HRPIPersonRolerelRepository {
    private static final Log LOGGER = LogFactory.getLog(HRPIPersonRolerelRepository.class);
    public static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_personrolerel");
    private static final HRBaseServiceHelper suprelHelper = new HRBaseServiceHelper("hrpi_empsuprel");
    private static final HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");
    public static final HRBaseServiceHelper workRoleHelp = new HRBaseServiceHelper("hbpm_workroleshr");

    /**
     * 通过组织ID获取组织的主管
     *
     * @param orgIdList 组织ID列表
     * @param queryDate 查询日期，为空时取当前有效数据
     * @return 主管列表
     */
    @Deprecated
    public static List<DynamicObject> getMainChargePeoByOrgId(List<Long> orgIdList, Date queryDate) {
        // The null-date branch uses data-status and status filters, while the dated branch swaps
        // them for an inclusive startdate/enddate window. Both branches keep the current-version
        // and init-finished filters.
        QFilter mainchargeFilter = new QFilter("mainpeoincharge", "=", Boolean.TRUE);
        QFilter orgFilter = new QFilter("adminorg", "in", orgIdList);
        QFilter[] qFilters;
        if (queryDate == null) {
            qFilters = new QFilter[]{
                    mainchargeFilter,
                    orgFilter,
                    QFilterUtil.getCurrentQf(),
                    QFilterUtil.getDataStatusFilter(),
                    QFilterUtil.getStatusFilters(),
                    QFilterUtil.getInitStatusFinish()
            };
        } else {
            // Both bounds are inclusive, so a relation that ends on queryDate still counts as
            // valid that day.
            QFilter dateFilter = new QFilter("startdate", "<=", queryDate);
            dateFilter.and(new QFilter("enddate", ">=", queryDate));
            qFilters = new QFilter[]{
                    mainchargeFilter,
                    orgFilter,
                    QFilterUtil.getCurrentQf(),
                    QFilterUtil.getInitStatusFinish(),
                    dateFilter
            };
        }

        // 返回人员信息 员工信息；组织信息；是否主管；是否主管
        DynamicObject[] queryResult = serviceHelper.query(
                "index,stdposition.id,stdposition.name,depemp.position,adminorg.id,businessstatus," +
                        "role.name,role.mainpeoincharge,startdate,enddate,person.number,person.name,person.headsculpture," +
                        "person.id,depemp.id,employee.id,employee.laborreltype.name,employee.laborrelstatus.name," +
                        "depemp.postype.id,depemp.postype.name,depemp.isprimary",
                qFilters
        );

        // The rows go through the employee-status check, so this method can return null as well as
        // a list.
        return filterLeaveOfMainCharge(queryResult);
    }

    /**
     * 过滤掉离休和离职主管(只用主管默认为主职)
     *
     * @param queryResult 查询结果
     * @return 在职主管
     */
    private static List<DynamicObject> filterLeaveOfMainCharge(DynamicObject[] queryResult) {
        // distinct() compares whole rows before mapping, so the id list can still repeat employee
        // ids. The "in" filter below accepts the repeats.
        List<Long> employIdList = Arrays.stream(queryResult).distinct()
                .map(item -> item.getLong("employee.id"))
                .collect(Collectors.toList());
        QFilter employIdFilter = new QFilter("id", "in", employIdList);
        // The check is on the id 1010 of the labour-relation status period, read straight from the
        // employee entity.
        QFilter labrelStatuSprdFilter = new QFilter("laborrelstatus.labrelstatusprd.id", "=", 1010);
        QFilter[] qFilters = {employIdFilter, labrelStatuSprdFilter};
        DynamicObject[] idResult = null;
        try {
            idResult = employeeServiceHelper.query(
                    "id", qFilters
            );
        } catch (Exception exception) {
            // The failure is logged with its stack trace, and the KDException thrown next carries
            // only an error code. The log is therefore the place to find the root cause.
            LOGGER.error("filterLeaveOfMainCharge#employeeServiceHelper.query is exception:", exception);
            throw new KDException(new ErrorCode("filterLeaveOfMainCharge", "invoke employeeServiceHelper#query api exception"));
        }
        // A row survives only if its employee.id comes back from the employee query.
        if (HRArrayUtils.isNotEmpty(idResult)) {
            List<Long> idList = Arrays.stream(idResult).map(item -> item.getLong("id")).collect(Collectors.toList());
            // CollectionUtils.contains walks idList from the start for each row, so the cost grows
            // with rows × matching employees.
            return Arrays.stream(queryResult).filter(dynamicObject -> CollectionUtils.contains(idList.iterator(), dynamicObject.getLong("employee.id"))).collect(Collectors.toList());
        }
        // When no employee passes the status filter, the method returns null, not an empty list.
        // Callers must check for null.
        return null;
    }


    /**
     * 获取对应的最顶层主管，放到人员关系实体
     *
     * @param parentRoleIds 上级组织主管角色数值
     */
    public static DynamicObject[] getParentRoleRel(Set<Long> parentRoleIds) {
        // There is no date filter here. Current-version, data-status, status and init-finished
        // filters decide which role holders are returned.
        QFilter personFilter = new QFilter("role.id", "in", parentRoleIds);
        return serviceHelper.queryOriginalArray(
                "role.id," +
                        "person.id,employee.id,depemp.id," +
                        "person.number,person.name,person.headsculpture," +
                        "adminorg.id,adminorg.name,adminorg.number",
                new QFilter[]{
                        personFilter,
                        QFilterUtil.getCurrentQf(),
                        QFilterUtil.getDataStatusFilter(),
                        QFilterUtil.getStatusFilters(),
                        QFilterUtil.getInitStatusFinish()
                }
        );
    }

    /**
     * 获取对应的指定时间的主管，放到人员关系实体
     * 也适用于，已知组织权限，将组织下的主管角色人员全部拿出来
     */
    public static DynamicObject[] getParentRoleRel(Set<Long> parentRoleIds, Date date) {
        // Unlike the undated overload, this one limits role holders to employees whose
        // labrelstatusprd equals LABRELSTATUSPRD_ING. It also drops the data-status and status
        // filters.
        QFilter personFilter = new QFilter("role.id", "in", parentRoleIds);
        QFilter startDateFilter = new QFilter("startdate", "<=", date);
        QFilter endDateFilter = new QFilter("enddate", ">=", date);
        return serviceHelper.queryOriginalArray(
                "role.id," +
                        "person.id,employee.id,depemp.id," +
                        "person.number,person.name,person.headsculpture," +
                        "adminorg.id,adminorg.name,adminorg.number",
                new QFilter[]{
                        personFilter,
                        startDateFilter,
                        endDateFilter,
                        new QFilter("employee.laborrelstatus.labrelstatusprd", "=", HRPIValueConstants.LABRELSTATUSPRD_ING),
                        QFilterUtil.getCurrentQf(),
                        QFilterUtil.getInitStatusFinish()
                }
        );
    }

    /**
     * @param personIds 人员ID
     * @return 人员所在组织的主管
     */
    public static DynamicObjectCollection getRolesByPersonId(String queryKey, List<Long> personIds) {
        //默认取当前时间
        return getRolesByPersonId(queryKey, personIds, DateUtil.getCurrentDate());
    }


    /**
     * @param personIds 人员ID
     * @return 人员所在组织的主管
     */
    public static DynamicObjectCollection getRolesByPersonId(String queryKey, List<Long> personIds, Date queryDate) {
        // The default select string returns role.id plus the field that was filtered on, so
        // callers can map each role back to its person or depemp key.
        return getRolesByPersonId(queryKey, personIds, queryDate,
                "role.id," + queryKey);
    }

    /**
     * @param personIds 人员ID
     * @return 人员所在组织的主管
     */
    public static DynamicObjectCollection getRolesByPersonId(String queryKey, List<Long> personIds, Date queryDate, String select) {
        // queryKey names the field matched against personIds, so the same query serves person ids
        // or other keys such as depemp ids. The date window is inclusive on both ends.
        QFilter personFilter = new QFilter(queryKey, "in", personIds);
        QFilter startFilter = new QFilter("startdate", "<=", queryDate);
        QFilter endFilter = new QFilter("enddate", ">=", queryDate);
        return serviceHelper.queryOriginalCollection(
                select,
                new QFilter[]{
                        personFilter,
                        startFilter,
                        endFilter,
                        QFilterUtil.getCurrentQf(),
                        QFilterUtil.getDataStatusFilter(), //有效的
                        QFilterUtil.getInitStatusFinish()
                });
    }

    /**
     * 获取所有上级的的主管角色
     *
     * @param roleIds 主管角色id
     * @return 人员信息
     */
    public static List<DynamicObject> getAllParentRelations(Set<Long> roleIds) {
        // The current date comes from DateUtil, so results follow the date the call runs.
        return getAllParentRelations(roleIds, DateUtil.getCurrentDate());
    }

    @SuppressWarnings("unchecked")
    public static List<DynamicObject> getAllParentRelations(Set<Long> roleIds, Date queryDate) {
        try {
            // The remote call receives the date, a list copy of the role ids and the fixed value
            // 1010L, in that order. The reply is read as a map that carries success and data
            // entries.
            Map<String, Object> roleMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                    "hbpm", "IWorkRoleService",
                    "queryAllParentRelations",
                    queryDate, new ArrayList<>(roleIds), 1010L
            );
            LOGGER.info(" getAllParentRelations info {}", roleMap);
            // An empty map or a false success flag gives an empty list. A null map or a missing
            // success flag fails inside the try block, and so surfaces as the KDBizException
            // below.
            return (!roleMap.isEmpty() && (Boolean) roleMap.get("success")) ? (List<DynamicObject>) roleMap.get("data") : Collections.emptyList();
        } catch (Exception ex) {
            // Every failure, remote or local, is logged with the role ids and rethrown as a
            // localized business exception.
            LOGGER.error("getAllParentRelations roleIds:{} error:{}", roleIds.toArray(), ex);
            throw new KDBizException(ResManager.loadKDString("查询上级工作角色异常。", "PersonRoleServiceImpl_5", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * 获取直接汇报关系
     */
    public static Map<Long, List<Map<String, Object>>> getPerSuperior(String queryKey, List<Long> ids) {
        return getPerSuperior(queryKey, ids, DateUtil.getCurrentDate());
    }

    /**
     * 获取直接汇报关系
     */
    public static Map<Long, List<Map<String, Object>>> getPerSuperior(String queryKey, List<Long> ids, Date queryDate) {
        QFilter personQf = new QFilter(queryKey, "in", ids);
        // Only direct-report rows whose reporttype id is 1010 are read.
        QFilter typeQf = new QFilter("reporttype.id", "=", 1010);
        QFilter startFilter = new QFilter("startdate", "<=", queryDate);
        //查询日期为当天时，结束日期需大于查询日期
        QFilter endFilter;
        // If queryDate falls on today, the end bound becomes strict, so a relation ending exactly
        // at queryDate is left out. For example, a past queryDate keeps a row whose enddate equals
        // it, while today's date drops that row.
        if (HRDateTimeUtils.getNowDate().compareTo(HRDateTimeUtils.dateFormatDate(queryDate)) == 0) {
            endFilter = new QFilter("enddate", ">", queryDate);
        } else {
            endFilter = new QFilter("enddate", ">=", queryDate);
        }
        // Superiors whose employee is not in the LABRELSTATUSPRD_ING status period are filtered
        // out here. enddate is selected but is not copied into the result.
        DynamicObject[] superiorDys = suprelHelper.queryOriginalArray(
                "person.id,depemp.id,superioremployee.id,superiordepemp.id," +
                        "superior.id,superior.number,superior.name,superior.headsculpture," +
                        "superioradminorg.id,superioradminorg.name,superioradminorg.number,enddate",
                new QFilter[]{
                        personQf, typeQf,
                        startFilter, endFilter, new QFilter("superioremployee.laborrelstatus.labrelstatusprd", "=", HRPIValueConstants.LABRELSTATUSPRD_ING),
                        QFilterUtil.getCurrentQf(),
                        QFilterUtil.getDataStatusFilter(),
                        QFilterUtil.getInitStatusFinish()
                });
        LOGGER.info("getPerSuperior count {}-->{}", queryKey, superiorDys.length);

        // With no matches the method returns a new, mutable empty map. Each key in a non-empty
        // result has at least one entry.
        if (HRArrayUtils.isEmpty(superiorDys)) {
            return new HashMap<>();
        }
        // Grouping reads queryKey from each row, so queryKey must be one of the selected fields,
        // such as person.id or depemp.id. Example: person 100 with two matching rows becomes {100:
        // [map, map]}.
        Map<Long, List<DynamicObject>> personGroupByOrg = Arrays.stream(superiorDys).collect(Collectors.groupingBy(dy -> dy.getLong(queryKey)));
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(personGroupByOrg.size());
        for (Map.Entry<Long, List<DynamicObject>> longListEntry : personGroupByOrg.entrySet()) {
            List<DynamicObject> superiorList = longListEntry.getValue();
            List<Map<String, Object>> list = new ArrayList<>(superiorList.size());
            for (DynamicObject superior : superiorList) {
                Map<String, Object> infoMap = new HashMap<>(16);
                infoMap.put("superior.number", superior.getString("superior.number"));
                infoMap.put("superior.name", superior.getString("superior.name"));
                infoMap.put("superior.headsculpture", superior.getString("superior.headsculpture"));
                infoMap.put("superioradminorg.id", superior.getLong("superioradminorg.id"));
                infoMap.put("superioradminorg.name", superior.getString("superioradminorg.name"));
                infoMap.put("superioradminorg.number", superior.getString("superioradminorg.number"));
                // The superior's own ids are stored under person.id, depemp.id and employee.id,
                // the same keys getParentRoleRel selects for role holders.
                infoMap.put("person.id", superior.getLong("superior.id"));
                infoMap.put("depemp.id", superior.getLong("superiordepemp.id"));
                infoMap.put("employee.id", superior.getLong("superioremployee.id"));

                list.add(infoMap);
            }
            result.put(longListEntry.getKey(), list);
        }
        return result;
    }

    /**
     * 通过人员和行政组织求人员角色
     *
     * @param selectProperties 查询字段
     * @param personIds        人员id
     * @param adminOrgIds      行政组织id
     * @return 人员角色关系
     */
    public static DynamicObject[] getPersonRoleByPersonIds(String selectProperties, List<Long> personIds, List<Long> adminOrgIds) {
        // The person and adminorg "in" filters combine as AND, so a row must match both lists.
        QFilter personFilter = new QFilter("person", "in", personIds);
        QFilter adminOrgFilter = new QFilter("adminorg", "in", adminOrgIds);
        // mainpeoincharge and businessstatus are compared with the string "1". No date filter is
        // applied, only the current-version filter.
        QFilter mainFilter = new QFilter("mainpeoincharge", "=", "1");
        QFilter busFilter = new QFilter("businessstatus", "=", "1");
        QFilter currentQf = QFilterUtil.getCurrentQf();
        return serviceHelper.queryOriginalArray(selectProperties, new QFilter[]{adminOrgFilter, busFilter, personFilter, mainFilter, currentQf});
    }

    /**
     * 获取行政组织主管角色(有效 是主管 主数据 没有同步(历史版本中不存在))
     *
     * @return 主管角色数据
     */
    public static DynamicObject[] getMainChargeRole() {
        // The filter keeps enabled main-charge roles whose rolesourcetype is 1010 and whose
        // datastatus is "1".
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter mainChargeFilter = new QFilter("mainpeoincharge", "=", true);
        QFilter sourceTypeFilter = new QFilter("rolesourcetype", "=", 1010L);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        // The filter asks for iscurrentversion equal to false, as the method comment describes:
        // rows not carried into history versions.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", false);
        // bsed, bsled and boid are returned with each role, so callers can read the role's
        // effective window and its base object id.
        return workRoleHelp.query("id,mainpeoincharge,iscurrentversion,bsed,bsled,boid", new QFilter[]{enableFilter, mainChargeFilter, sourceTypeFilter, dataStatusFilter, currentVersionFilter});
    }

    /**
     * 通过角色信息，找出人员信息
     *
     * @param properties 字段
     * @param roleIdSet  工作角色id
     * @return 人员信息
     */
    public static DynamicObject[] getPersonRoleRel(String properties, Set<Long> roleIdSet) {
        // There are no date, init-status or labour-status filters here. Every relation row of the
        // roles with datastatus "1" and iscurrentversion false is returned.
        QFilter roleFilter = new QFilter("role", "in", roleIdSet);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", false);
        return serviceHelper.query(properties, new QFilter[]{roleFilter, dataStatusFilter, currentVersionFilter});
    }


    /**
     * 根据任职信息id 获取人员角色关系
     *
     * @param properties   查询字段
     * @param depEmpIdList 任职信息id
     * @return 人员角色关系
     */
    public static DynamicObject[] getPersonRoleRelByDepEmp(String properties, List<Long> depEmpIdList) {
        // The extra conditions are AND-ed onto the depemp filter itself, so the query receives one
        // combined QFilter, not an array of several.
        QFilter depEmpIdFilter = new QFilter("depemp", "in", depEmpIdList);
        depEmpIdFilter.and(QFilterUtil.getCurrentQf());
        depEmpIdFilter.and(QFilterUtil.getDataStatusFilter());
        depEmpIdFilter.and(QFilterUtil.getInitStatusFinish());
        return serviceHelper.query(properties, new QFilter[]{depEmpIdFilter});
    }

    /**
     * @param depEmpIds     人员实体任职信息id
     * @param reportTypeIds 汇报关系类型
     * @return 汇报关系信息
     */
    public static DynamicObject[] getSuperiorByDepEmpIds(List<Long> depEmpIds, List<Long> reportTypeIds) {
        QFilter personFilter = new QFilter("depemp", "in", depEmpIds);
        // Every dynamic property of the relation entity is selected, plus the version and audit
        // fields listed below. Callers therefore get full rows for every current relation of the
        // given depemps and report types, with no date limit.
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString(suprelHelper.getEntityName());
        QFilter typeFilter = new QFilter("reporttype", "in", reportTypeIds);
        return suprelHelper.query(
                dynamicPropString + ",hisversion,creator,createtime,modifier,modifytime,initstatus",
                new QFilter[]{
                        personFilter,
                        typeFilter,
                        QFilterUtil.getCurrentQf(),
                        QFilterUtil.getDataStatusFilter(),
                        QFilterUtil.getInitStatusFinish()
                });
    }


}
