package kd.hrmp.hrpi.business.domian.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Lazy-holder singleton with no state. Each method builds a new helper for the given entity name.
 */
public class CommonQueryRepository {

    private CommonQueryRepository(){
    }

    /**
     * Loaded only on the first getInstance call, which creates INSTANCE once without locking.
     */
    private static class CommonQueryInstance{
        private static CommonQueryRepository INSTANCE = new CommonQueryRepository();
    }

    public static CommonQueryRepository getInstance(){
        return CommonQueryInstance.INSTANCE;
    }

    /**
     * 查通用数据
     * @param entityName 实体名称
     * @param cols 查询字段
     * @param idSet ID
     * @return 数据数组
     */
    public DynamicObject[] queryColsInfoByIds(String entityName,Set<String> cols,Set<Long> idSet){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        // Column names are joined with commas into one select string. Set iteration order fixes
        // the column order, which does not affect access by name.
        return hrBaseServiceHelper.query(StringUtils.join(cols.toArray(), ","), new QFilter[]{new QFilter("id", "in", idSet)});
    }

    /**
     * 根据ID加载对象
     * @param entityName 实体名称
     * @param id ID
     * @return 数据对象
     */
    public DynamicObject loadInfoById(String entityName, Long id){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        return hrBaseServiceHelper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * 根据ID加载对象数组
     * @param entityName 实体名称
     * @param idSet ID集合
     * @return 数据数组
     */
    public DynamicObject[] loadInfoByIds(String entityName, Set<Long>  idSet) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        return hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", idSet)});
    }

    /**
     * 查询表数据
     * @param entityName 实体名称
     * @param cols 查询字段
     * @param filter 过滤器
     * @return 数据数组
     */
    public DynamicObject[] queryColsInfoByFilter(String entityName, Set<String> cols, QFilter filter) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        return hrBaseServiceHelper.query(StringUtils.join(cols.toArray(), ","), new QFilter[]{filter});
    }

    /**
     * 根据BO_ID查询最新数据
     * @param entityName 实体名称
     * @param cols 查询字段
     * @param boId BO_ID
     * @return 数据数组
     */
    public DynamicObject[] queryInfoByBoId(String entityName, Set<String> cols, Long boId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter boIdFilter = new QFilter("boid", "=", boId);
        // All three filters must hold at once. Matching rows can still be several, so an array is
        // returned.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"0","1"});
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        return hrBaseServiceHelper.query(StringUtils.join(cols.toArray(), ","),
                new QFilter[]{boIdFilter, dataStatusFilter,isCurrentVersionFilter});
    }

    /**
     * 根据历史数据ID查询最新有效的数据
     * @param entityName 实体名称
     * @param cols 查询字段
     * @param hisVId 历史数据ID
     * @return 数据数组
     */
    public DynamicObject[] queryInfoBySourceVId(String entityName, Set<String> cols, Long hisVId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter sourceVIdFilter = new QFilter("sourcevid", "=", hisVId);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"-4"});
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        // Newest first by createtime, so the latest matching row is at index 0.
        return hrBaseServiceHelper.query(StringUtils.join(cols.toArray(), ","),
                new QFilter[]{sourceVIdFilter, dataStatusFilter,isCurrentVersionFilter},"createtime desc");
    }

    /**
     * 根据历史数据ID查询数据
     * @param entityName 实体名称
     * @param hisId 历史数据ID
     * @return 数据对象
     */
    public DynamicObject queryDataByHisId(String entityName, Long hisId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter sourceVIdFilter = new QFilter("id", "=", hisId);
        // Despite the variable name, this filters on the row id.
        return hrBaseServiceHelper.queryOne( new QFilter[]{sourceVIdFilter});
    }
}
