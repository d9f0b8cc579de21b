/*
 * Handles the logs of changes to the person in charge, kept in hrpi_chargepersonlog through the
 * inherited base helper, and hands out a lazily created holder-class singleton. Entry rows are
 * read separately from hrpi_chargelogentry through their log reference.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 负责人修改log仓库
 */
public class HRPIChargeLogRepository extends HRPIBaseRepository {

    public HRPIChargeLogRepository() {
        super("hrpi_chargepersonlog");
    }

    private static class ChargeLogInstance {
        private static final HRPIChargeLogRepository INSTANCE = new HRPIChargeLogRepository();
    }

    public static HRPIChargeLogRepository getInstance() {
        return ChargeLogInstance.INSTANCE;
    }

    /**
     * 获取负责人修改log分录的dy
     * @param idSet log的id的集合
     * @return 分录的dy数组
     */
    public DynamicObject[] getLogEntry(Set<Long> idSet) {
        // A null or empty set returns an empty array at once, with no query.
        if (CollectionUtils.isEmpty(idSet)) {
            return new DynamicObject[0];
        }
        // The entry rows live in a different entity from the inherited helper, so a separate
        // helper is made on each call.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_chargelogentry");
        QFilter filter = new QFilter("log", "in", idSet);
        return helper.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 根据id查询log
     * @param selectField 查询字段
     * @param idSet 过滤参数
     * @return log的dy数组
     */
    public DynamicObject[] queryLogById(String selectField,Set<Long> idSet){
        // Reads only the fields in selectField for the logs whose ids are in idSet, through the
        // inherited helper.
        QFilter filter = new QFilter("id", "in", idSet);
        return serviceHelper.query(selectField, new QFilter[]{filter});
    }

}
