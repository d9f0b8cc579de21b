/*
 * Looks up employee roster records (hspm_ermanfile) and file types (hspm_erfiletype) through two
 * static HRBaseServiceHelper instances, building QFilter arrays from caller-supplied id
 * collections plus shared conditions from QFilterUtil. Roster lookups filter by employee, org,
 * assignment, person or dependent-employee ids. File-type lookups either map
 * labor-relation/post-type pairs to a file type id or list types by labor relation status.
 * listErFileByDepIds chains both: it first finds file types to exclude, then loads rosters without
 * them. All members are static and hold no mutable state besides the helpers.
 */
package kd.hrmp.hrpi.business.domian.repository;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.helper.CachedLoadReferenceObjectManagerHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;

public class HRPIManFileRepository {

    /**
     * Public and shared, so other classes can issue their own hspm_ermanfile queries through the
     * same helper used by every roster query here.
     */
    public static final HRBaseServiceHelper manFileServiceHelper = new HRBaseServiceHelper("hspm_ermanfile");

    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_erfiletype");

    /**
     * Fixed file type ids; only getFileByEmpIdForStatus uses them, to keep rosters whose filetype
     * is one of these five.
     */
    private static final List<Long> MAIN_ERFILETYPEASSIGN_IDS = Arrays.asList(
            1010L, 1150L,
            1070L, 1190L,
            1110L);

    /**
     * 通过人员id和组织id查询员工花名册
     *
     * @param employeeIds 人员id集合
     * @param orgIds 组织id集合
     * @return 员工花名册数据
     */
    public static DynamicObject[] getFileByEmpIdAndOrg(List<Long> employeeIds, List<Long> orgIds) {
        // Employee and org conditions are both applied, so a row must match one id from each list,
        // plus the three QFilterUtil conditions below.
        QFilter empFilter = new QFilter("employee", "in", employeeIds);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] qFilters = new QFilter[] {
                empFilter, orgFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getStatusFilters(), QFilterUtil.getInitStatusFinish()};

        String selectProperties = "employee.id,id,org.id,depemp.id";
        return manFileServiceHelper.queryOriginalArray(selectProperties, qFilters);
    }

    /**
     * 根据人员id获取员工花名册的DynamicObject
     *
     * @param employeeIds 人员id集合
     * @param selectProperties 查询字段
     * @return 员工花名册DynamicObject集合
     */
    public static DynamicObject[] getFileByEmpId(List<Long> employeeIds, String selectProperties) {
        // Unlike the single-argument overload, no current-version condition is added, so the
        // result depends only on employee, the init-finish condition and the caller's field list.
        QFilter empFilter = new QFilter("employee", "in", employeeIds);
        QFilter[] qFilters =
                new QFilter[] {empFilter, QFilterUtil.getInitStatusFinish()};

        return manFileServiceHelper.query(selectProperties, qFilters);
    }

    /**
     * 根据人员id获取员工花名册的DynamicObject
     *
     * @param employeeIds 人员id集合
     * @return 员工花名册DynamicObject集合
     */
    public static DynamicObject[] getFileByEmpId(List<Long> employeeIds) {
        QFilter empFilter = new QFilter("employee", "in", employeeIds);
        QFilter[] qFilters = new QFilter[] {
                empFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()};
        return manFileServiceHelper.query("employee.id,id,org.id,depemp.id,startdate", qFilters);
    }

    /**
     * 获取员工主任职对应的花名册
     *
     * @param employeeIds 人员id集合
     * @return DynamicObject[]
     */
    public static DynamicObject[] loadPrimaryByEmpId(Collection<Long> employeeIds) {
        QFilter empFilter = new QFilter("employee", "in", employeeIds);
        // The primary flag on the linked assignment is compared with the string "1"; only rosters
        // tied to a primary assignment are returned.
        QFilter isPrimary = new QFilter("empposrel.isprimary", "=", "1");
        QFilter[] qFilters = new QFilter[] {
                empFilter, isPrimary, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(), QFilterUtil.getInitStatusFinish()};
        // Reads every database property of hspm_ermanfile, as listed by DynamicTransformUtil,
        // rather than a fixed field list.
        return manFileServiceHelper.queryOriginalArray(DynamicTransformUtil.getAllDbPropString("hspm_ermanfile"),
                qFilters);
    }

    /**
     * 根据人员id获取员工花名册的DynamicObject
     *
     * @param employeeIds 人员id集合
     * @return 员工花名册DynamicObject集合
     */
    public static DynamicObject[] getFileByEmpIdForStatus(List<Long> employeeIds) {
        QFilter empFilter = new QFilter("employee", "in", employeeIds);
        QFilter[] qFilters = new QFilter[] {
                empFilter, QFilterUtil.getCurrentQf(), new QFilter("filetype",
                "in", MAIN_ERFILETYPEASSIGN_IDS), QFilterUtil.getInitStatusFinish()};

        // The query runs inside CachedLoadReferenceObjectManagerHelper.disabledCache, which takes
        // the query as a supplier and returns its result.
        return CachedLoadReferenceObjectManagerHelper.disabledCache(() -> manFileServiceHelper.query(
                "employee,id,org,depemp,startdate,enddate,person,filetype,sysenddate,bsed", qFilters));
    }

    public static Map<String, Long> getFileTypeByLabAndPosType(Collection<String> labAndPosTypes) {
        // Null or empty input returns an empty map and skips the query.
        if (CollectionUtils.isEmpty(labAndPosTypes)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter filter = null;
        for (String item : labAndPosTypes) {
            // 格式：劳动关系类型id_岗位类型id
            String[] items = item.split("_");
            // Each item must be two numeric ids joined by "_"; an item without "_" or with
            // non-numeric parts throws before any query runs.
            Long labTypeId = Long.valueOf(items[0]);
            Long posTypeId = Long.valueOf(items[1]);

            QFilter labTypeFilter =
                    new QFilter("laborreltypemul.fbasedataid",
                            "=", labTypeId);
            QFilter posTypeFilter =
                    new QFilter("postype", "=", posTypeId);
            QFilter labAndPosTypeFilter = labTypeFilter.and(posTypeFilter);

            // The first pair's filter becomes the one passed to the query; each later pair is
            // added to it through or().
            if (filter == null) {
                filter = labAndPosTypeFilter;
                continue;
            }
            filter.or(labAndPosTypeFilter);
        }

        // enableFilter is applied alongside the pair filter, so only enabled file types are read.
        DynamicObject[] dys = helper.query(
                "id,postype_id,laborreltype_id,laborreltypemul", new QFilter[] {filter, enableFilter});

        Map<String, Long> result = new HashMap<>(dys.length * 3);
        for (DynamicObject dy : dys) {
            MulBasedataDynamicObjectCollection labRelTypes =
                    (MulBasedataDynamicObjectCollection) dy.getDynamicObjectCollection("laborreltypemul");
            String postypeIdStr = dy.getString("postype_id");
            long fileTypeId = dy.getLong("id");
            // One entry is written per labor relation type on the file type, not only per
            // requested pair. For example, a file type with id 7, post type 9 and labor relation
            // types 3 and 4 yields "3_9" -> 7 and "4_9" -> 7. When two file types produce the same
            // key, the row read later wins.
            labRelTypes.forEach(labRelType -> {
                String labTypeIdStr =
                        labRelType.getString("fbasedataid.id");
                result.put(labTypeIdStr + "_" + postypeIdStr, fileTypeId);
            });
        }
        return result;
    }

    public static DynamicObject[] listErFileByDepIds(Collection<Long> depEmpIds) {
        QFilter qFilter = new QFilter("depemp.id", "in", depEmpIds);
        // Selects file types whose labor relation status period equals LABRELSTATUSPRD_END; unlike
        // the other file-type lookups, no enable condition is applied.
        QFilter filter =
                new QFilter("laborreltatus.fbasedataid.labrelstatusprd", "=", HRPIValueConstants.LABRELSTATUSPRD_END);

        DynamicObject[] fileTypes = helper.query("id", new QFilter[] {filter});

        Set<Long> fileTypeIds = Arrays.stream(fileTypes).map(item -> (Long) item.get("id")).collect(Collectors.toSet());
        // Rosters whose filetype is among those types are excluded from the result.
        QFilter fileTypeFilter = new QFilter("filetype", "not in", fileTypeIds);
        return manFileServiceHelper.loadDynamicObjectArray(new QFilter[] {qFilter, QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(), fileTypeFilter, QFilterUtil.getInitStatusFinish()});
    }

    public static DynamicObject[] getFileTypeByLaborRelStatus(Collection<Long> laborRelStatuss) {
        // Null or empty input returns an empty array without querying.
        if (CollectionUtils.isEmpty(laborRelStatuss)) {
            return new DynamicObject[0];
        }

        QFilter laborreltatusFilter = new QFilter("laborreltatus.fbasedataid",
                "in", laborRelStatuss);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        DynamicObject[] fileTypes = helper.query("id, laborreltatus", new QFilter[] {laborreltatusFilter, enableFilter});
        return fileTypes;
    }

    /**
     * 根据人员id集合，查询花名册
     *
     * @param selectProps 查询字段，为空时查询全部字段
     * @param personIds 人员id集合
     * @return 花名册数据
     */
    public static DynamicObject[] listErManByPersonIds(String selectProps, List<Long> personIds) {
        QFilter qFilter = new QFilter("person", "in", personIds);
        // A null or empty selectProps falls back to every dynamic property of the roster entity;
        // both branches use the same person and effect-date filters.
        if (StringUtils.isEmpty(selectProps)) {
            return manFileServiceHelper.queryOriginalArray(DynamicTransformUtil.getDynamicPropString(manFileServiceHelper.getEntityName()), new QFilter[] {qFilter, QFilterUtil.getCurrentAndHisEffectFilter()});
        }
        return manFileServiceHelper.queryOriginalArray(selectProps, new QFilter[] {qFilter, QFilterUtil.getCurrentAndHisEffectFilter()});
    }
}
