/*
 * Looks up HR base data for position types and labour-relationship statuses. Two static helpers
 * bound to hbss_postype and hbss_laborrelstatus run filtered queries by id, and the results are
 * keyed by each row's id. The working-state lookup instead loads labour-relationship statuses
 * through the business data cache, keeping only enabled, audited rows. Each method takes a
 * collection of ids and returns a map or set built fresh per call.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HBSSBaseDataRepository {

    private static final Log logger = LogFactory.getLog(HBSSBaseDataRepository.class);

    protected static final HRBaseServiceHelper posTypeServiceHelper = new HRBaseServiceHelper("hbss_postype");
    protected static final HRBaseServiceHelper labStatusHelper = new HRBaseServiceHelper("hbss_laborrelstatus");

    /**
     * 根据根据人员岗位序列查询岗位职务信息
     * @param posTypeIds 人员岗位序列
     * @return 返回结果集 <ID,岗位职务>
     */
    public static Map<Long, DynamicObject> queryPosTypeAndCls(Collection<Long> posTypeIds) {

        QFilter filter = new QFilter("id", "in",posTypeIds);
        DynamicObject[] posTypes = posTypeServiceHelper.query("id,postcategory_id", new QFilter[]{filter});

        // The merge function keeps the first row when two share an id, so duplicates never raise
        // an exception.
        return Arrays.stream(posTypes).collect(Collectors.toMap(type -> (Long)type.get("id"), type -> type, (v1,v2) -> v1));
    }


    /**
     * 根据用工关系状态查询标准状态ID
     * @param labStatus 用工关系状态
     * @return 返回结果集 <ID,标准状态ID>
     */
    public static Map<Long, Long> queryLabStatusPrd(Collection<Long> labStatus){

        QFilter filter = new QFilter("id", "in",labStatus);
        DynamicObject[] statusList = labStatusHelper.query("labrelstatusprd_id", new QFilter[]{filter});

        // Each status id maps to its standard status id; on duplicate ids the first value is kept.
        return Arrays.stream(statusList).collect(Collectors.toMap(item -> (Long) item.get("id"),
                item -> (Long)item.get("labrelstatusprd_id"),(v1,v2) -> v1));
    }

    /**
     * 根据用工关系状态查询具有在职含义的ID.
     *
     * @param labrelstatusprds 用工关系状态标准ID集合
     * @return 用工关系状态ID集合
     */
    public static Set<Long> queryLaborrelstatusWorkingState(Collection<Long> labrelstatusprds) {
        Set<Long> laborrelStatus = new HashSet<>();

        QFilter qFilter = new QFilter("labrelstatusprd", "in",labrelstatusprds);
        // Only rows with enable "1" and status "C" are loaded, so statuses that are disabled or
        // not in that status are left out.
        QFilter enableFilter = new QFilter("enable", "=","1");
        QFilter statusFilter = new QFilter("status", "=","C");

        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus","id",
                new QFilter[]{qFilter,enableFilter,statusFilter});
        // When nothing matches, the returned set is empty rather than null.
        if(!CollectionUtils.isEmpty(entityCfMap)){
            entityCfMap.values().forEach(labrel -> laborrelStatus.add(labrel.getLong("id")));
        }

        return laborrelStatus;
    }
}
