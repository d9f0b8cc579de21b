/*
 * Builds and refreshes the person–work-role relation records ("hrpi_personrolerel") that link an
 * employment record (depemp) to a work role and an administrative organisation. New records come
 * from employment rows in buildWorkRoleCol. Each row's role and admin org are taken from a remote
 * position query or, when the loaded position already carries both, straight from the row. The
 * row's boid is reused from an existing current record of the same employment.
 * roleRelateRuleExecute passes both in-memory history rows and current database rows through the
 * inherited updateRelateRuleExecute with a depemp-to-role map. Callers get the shared instance
 * through getInstance.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * @Description: 人员岗位角色rule
 */
public class HrpiPersonrolerelGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {

    /**
     * Dotted paths into the employment row's loaded position reference; used both to skip the
     * remote position lookup and as the fallback source in buildWorkRole.
     */
    private final static String POSITION_WORK_ROLE = "position.workrole.id";
    private final static String POSITION_ADMIN_ORG = "position.adminorg.id";
    private final static Log LOGGER = LogFactory.getLog(HrpiPersonrolerelGenericSaveRuleServiceImpl.class);
    // 默认岗位
    public final static long DEFAULT_POSITION_ID = 1L;

    // 构造单例模式
    private static class Holder {
        /**
         * Created once, when Holder is first touched by getInstance, so the instance is built
         * lazily on first use.
         */
        static final HrpiPersonrolerelGenericSaveRuleServiceImpl INSTANCE = new HrpiPersonrolerelGenericSaveRuleServiceImpl();
    }

    public static HrpiPersonrolerelGenericSaveRuleServiceImpl getInstance() {
        return HrpiPersonrolerelGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }
    /**
     * Shared helper for "hrpi_personrolerel"; both the relate query and the boid lookup read
     * through it.
     */
    private final static HRBaseServiceHelper PERSONROLEREL_SERVICEHELPER = new HRBaseServiceHelper(
            "hrpi_personrolerel");
    /**
     * Runs over every row of the collection before saving, so a later rule never sees a row with
     * an unset role.
     */
    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.info("PersonGenericService ==> HrpiPersonrolerelGenericSaveRuleServiceImpl#initRuleExecute {}", entityNumber);
        // 未设置角色时赋默认值
        for (DynamicObject dynamicObject : dyColl) {
            initRole(dynamicObject);
        }
    }

    private void initRole(DynamicObject dynamicObject) {
        // A role that is unset reads as 0L here, which is the only case that gets the default.
        long roleId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "role");
        if (roleId == 0L) {
            // The default value is written as the role id, so a row with role 0 ends up pointing
            // at id 1.
            dynamicObject.set("role", DEFAULT_POSITION_ID);
        }
    }

    /**
     * 人员岗位角色
     */
    public PersonGenericRelateDataEntity roleRelateRuleExecute(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext,
                                                               Map<Long, Object> depempAndRoleMap) {

        // The result may carry a history part, a database part, both, or neither, depending on
        // which of the two sources below has rows.
        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_personrolerel");
        // The map's keys are the employment ids whose role changes; its values are passed on as
        // the new role for each key.
        Set<Long> depempIdSet = depempAndRoleMap.keySet();

        // 处理本次保存的数据
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        // Rows being saved in this request are handled first, apart from persisted rows, and go
        // into the history part of the result.
        DynamicObjectCollection dyCollData = personGenericEntity.getHisDyns("hrpi_personrolerel");
        if (!CollectionUtils.isEmpty(dyCollData)) {
            // Matching is on depemp and the value written is role, so rows whose depemp is not a
            // key in the map are presumably left out of the returned collection.
            DynamicObjectCollection updateHisDyColl = updateRelateRuleExecute("hrpi_personrolerel",
                    depempAndRoleMap, dyCollData,
                    "role", "depemp");
            relateDataEntity.setRelateHisDyMap(updateHisDyColl);
        }

        // 处理数据库里面存在的数据
        QFilter qFilter = new QFilter("depemp", "in", depempIdSet)
                .and(QFilterUtil.getDataStatusFilter())
                .and(QFilterUtil.getCurrentQf());
        // Only current, valid-status versions are loaded, and only the id, depemp and role
        // columns.
        DynamicObjectCollection updatePernontspropDyColl = PERSONROLEREL_SERVICEHELPER.queryOriginalCollection(
                "id,depemp,role",
                qFilter.toArray());

        if (!CollectionUtils.isEmpty(updatePernontspropDyColl)) {
            DynamicObjectCollection updateDyColl = updateRelateRuleExecute("hrpi_personrolerel",
                    depempAndRoleMap, updatePernontspropDyColl,
                    "role", "depemp");
            // Placed apart from the history result so the caller can tell persisted rows from
            // in-request rows.
            relateDataEntity.setRelateDbDyMap(updateDyColl);
        }

        // 冗余字段处理
        personGenericContext.addRedundancyField("hrpi_personrolerel",
                "role");

        return relateDataEntity;
    }

    /**
     * Returns null, not an empty collection, when given no rows; callers must handle that.
     */
    public DynamicObjectCollection buildWorkRoleCol(List<DynamicObject> dyCol) {
        if (CollectionUtils.isEmpty(dyCol)) {
            return null;
        }
        DynamicObjectType workRoleType = EntityMetadataCache.getDataEntityType("hrpi_personrolerel");
        DynamicObjectCollection workRoleCollection = new DynamicObjectCollection(workRoleType, null);
        // One id is generated per input row up front, and row index i always gets workRoleIds[i]
        // in the build loop below.
        long[] workRoleIds = ORM.create().genLongIds(workRoleType, dyCol.size());
        Set<Long> depEmpIdSet = Sets.newHashSetWithExpectedSize(dyCol.size());
        Set<Long> positionIdSet = Sets.newHashSetWithExpectedSize(dyCol.size());
        // The type check looks only at the first row's position, so all rows are assumed to share
        // the same position type.
        Object positionObj = dyCol.get(0).get("position");
        boolean adminOrgFlag = false;
        boolean workRoleFlag = false;
        if (positionObj instanceof DynamicObject) {
            DynamicObjectType positionType = ((DynamicObject) positionObj).getDynamicObjectType();
            adminOrgFlag = positionType.getProperty("adminorg") != null;
            workRoleFlag = positionType.getProperty("workrole") != null;
        }
        for (DynamicObject dy : dyCol) {
            long positionId = HRPIDynamicObjectUtil.getBasicDataValue(dy, "position");
            // A row whose boid is 0 contributes no depemp, so its new record gets no reused boid
            // from the lookup below.
            if (dy.getLong("boid") != 0L) {
                depEmpIdSet.add(HRPIDynamicObjectUtil.getBasicDataValue(dy, "depemp"));
            }
            if (positionId != 0L) {
                // Example: position 100 already loaded with adminorg 5 and workrole 7 is skipped;
                // position 200 with adminorg 0 is queried remotely. buildWorkRole then falls back
                // to 5 and 7 for position 100.
                if (adminOrgFlag && workRoleFlag) {
                    if (dy.getLong(POSITION_ADMIN_ORG) != 0L && dy.getLong(POSITION_WORK_ROLE) != 0L) {
                        continue;
                    }
                    positionIdSet.add(positionId);
                } else {
                    positionIdSet.add(positionId);
                }
            }
        }
        // Both lookups are batched for the whole input so each runs once rather than once per row.
        Map<Long, Long> deEmpBoIdMap = getEmpBoIdMap(depEmpIdSet);
        Map<Long, Map<String, Object>> posMap = getPositionInfo(Lists.newArrayList(positionIdSet));
        for (int index = 0; index < dyCol.size(); index++) {
            DynamicObject empExp = dyCol.get(index);
            LOGGER.info("dy==> create role, boid : {}, businessstatus:{}",
                    empExp.getLong("boid"), empExp.getString("businessstatus"));
            DynamicObject workRole = buildWorkRole(workRoleType, workRoleIds[index], empExp, posMap);
            // The boid comes from an existing finished record of the same depemp; when there is
            // none, the map lookup yields null.
            workRole.set("boid", deEmpBoIdMap.get(HRPIDynamicObjectUtil.getBasicDataValue(workRole, "depemp")));
            workRoleCollection.add(workRole);
        }
        return workRoleCollection;
    }

    /**
     * 获取职位的工作角色和行政组织
     *
     * @param positionIdList 职位id
     * @return 职位的工作角色和行政组织信息
     */
    private Map<Long, Map<String, Object>> getPositionInfo(List<Long> positionIdList) {
        // An empty list skips the remote call entirely, for example when every position was
        // already fully loaded.
        if (CollectionUtils.isEmpty(positionIdList)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Long, Map<String, Object>> posMap = Maps.newHashMapWithExpectedSize(positionIdList.size());
        Map<String, Object> jobInfo = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "hbpm", "IPositionService",
                "queryPosition", new Object[]{positionIdList});
        // Only an Integer code of 200 counts as success; any other code, including a string "200",
        // raises the business exception.
        if (Integer.valueOf("200").equals(jobInfo.get("code"))) {
            List<Map<String, Object>> jobs = (List<Map<String, Object>>) jobInfo.get("data");
            // Each returned map is kept whole and keyed by its "id" cast to Long, so buildWorkRole
            // reads "workrole" and "adminorg" from it; a repeated id keeps the last entry.
            jobs.forEach(item -> posMap.put((Long) item.get("id"), item));
            return posMap;
        } else {
            throw new KDBizException(ResManager.loadKDString("调用“IPositionService.queryPosition”异常。",
                    "HRPICommonDepInitService_8", "hrmp-hrpi-business", new Object[0]));
        }
    }

    private Map<Long, Long> getEmpBoIdMap(Set<Long> depEmpIdSet) {
        if (CollectionUtils.isEmpty(depEmpIdSet)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Long, Long> deEmpBoIdMap = Maps.newHashMapWithExpectedSize(depEmpIdSet.size());
        // Restricted to current, valid-status versions whose initialisation has finished.
        QFilter[] qFilters = new QFilter[]{new QFilter("depemp", "in", depEmpIdSet),
                QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getInitStatusFinish()};
        DynamicObjectCollection dbWorkRoleCol = PERSONROLEREL_SERVICEHELPER.queryOriginalCollection(
                "boid,depemp", qFilters);
        // If several rows share a depemp, the last one read wins.
        dbWorkRoleCol.forEach(workRoleDy ->
                deEmpBoIdMap.put(workRoleDy.getLong("depemp"),
                        workRoleDy.getLong("boid")));
        return deEmpBoIdMap;
    }

    private DynamicObject buildWorkRole(DynamicObjectType type, Long id, DynamicObject empExp, Map<Long,
            Map<String, Object>> posMap
    ) {
        DynamicObject dy = (DynamicObject) type.createInstance();
        // Same-named fields are carried over from the employment row, with the listed names passed
        // as the field set; the id is overwritten right after in any case.
        DynamicTransformUtil.wrapSameFieldFromSource(dy, empExp, Sets.newHashSet(
                "id",
                "multilanguagetext",
                "description",
                "boid",
                "iscurrentversion",
                "datastatus",
                "sourcevid",
                "ismodify",
                "hisversion",
                "changedescription")
        );
        dy.set("id", id);

        long positionId = HRPIDynamicObjectUtil.getBasicDataValue(empExp, "position");
        // Without a position the record keeps only the copied fields, with no role or admin org
        // set.
        if (positionId == 0L) {
            return dy;
        }

        // Remote position data takes precedence; the row's own loaded position fields are used
        // only when the position was not queried or not returned.
        Map<String, Object> map = posMap.get(positionId);
        Object workRoleId;
        Object adminOrgId;
        if (map != null) {
            workRoleId = map.get("workrole");
            adminOrgId = map.get("adminorg");
        } else {
            workRoleId = empExp.getLong(POSITION_WORK_ROLE);
            adminOrgId = empExp.getLong(POSITION_ADMIN_ORG);
        }
        // Each value is written to both the reference field and its "_id" column.
        dy.set("role", workRoleId);
        dy.set("role_id", workRoleId);
        dy.set("adminorg", adminOrgId);
        dy.set("adminorg_id", adminOrgId);

        return dy;
    }
}
