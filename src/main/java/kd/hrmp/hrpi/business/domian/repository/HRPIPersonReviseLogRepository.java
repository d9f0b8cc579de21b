/*
 * Singleton repository that loads revise-log records by primary key from an entity named by the
 * caller. It holds no state, and each call builds its own HRBaseServiceHelper.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 员工信息修改记录查询层
 */
public class HRPIPersonReviseLogRepository {

    /**
     * Holder class initialised by the JVM on the first getInstance call, which yields one lazily
     * created, thread-safe instance.
     */
    private static class ReviseLogRepositoryInstance {

        private static HRPIPersonReviseLogRepository INSTANCE = new HRPIPersonReviseLogRepository();

    }

    public static HRPIPersonReviseLogRepository getInstance() {
        return HRPIPersonReviseLogRepository.ReviseLogRepositoryInstance.INSTANCE;
    }

    /**
     * 根据sub实体名称&主键id查询对象
     * @param entityName 子实体名称
     * @param reviseLogId 主键id
     * @return 结果
     */
    public DynamicObject loadDynById(String entityName, Long reviseLogId) {
        // Matches a single id and returns one loaded object.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter idFilter = new QFilter("id", "=", reviseLogId);
        return serviceHelper.loadDynamicObject(new QFilter[]{idFilter});
    }

    /**
     * 根据sub实体名称&主键id查询对象
     * @param entityName 子实体名称
     * @param reviseLogIds 主键id
     * @return 结果
     */
    public DynamicObject[] loadDynArrByIds(String entityName, List<Long> reviseLogIds) {
        // Matches the id list with "in" and returns every loaded object at once.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter idFilter = new QFilter("id", "in", reviseLogIds);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

}
