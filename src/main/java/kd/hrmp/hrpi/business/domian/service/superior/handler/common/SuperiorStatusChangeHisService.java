/*
 * Builds updated copies of effective superior relations for status changes and deletions, then
 * saves them. Each request is matched by its "depemp-reporttype" key to the effective relations in
 * the SuperiorEntity. For "expire" the copies take the request's end date. Every copy gets
 * business status "2", and for "delete" the originals are also queued for discard. saveData
 * applies updates and discards in one new transaction, then starts the user sync.
 */
package kd.hrmp.hrpi.business.domian.service.superior.handler.common;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hrpi.common.entity.SuperiorEntity;

/**
 * @ClassName SuperiorStatusChangeHisService
 * @Description 上级关系状态变更、删除逻辑处理
 **/
public class SuperiorStatusChangeHisService extends SuperiorHisCommonService {

    @Override
    protected void buildDbAndParamUpdateDys(SuperiorEntity superiorEntity) {
        // 删除的集合
        DynamicObjectCollection delDys = superiorEntity.getDelDys();
        // 更新的集合
        DynamicObjectCollection updateDys = superiorEntity.getUpdateDys();
        // 参数
        List<Map<String, Object>> superiorList = superiorEntity.getSuperiorList();
        // 查询数据库生效中的数据
        Map<String, List<DynamicObject>> dbEffectSuperMap = superiorEntity.transferEffectSuperToLatMap();
        for (Map<String, Object> superiorMap : superiorList) {
            // 传入的结束日期
            Object endDateObj = superiorMap.get("enddate");
            // The requested end date is reduced to midnight so stored dates carry no time of day.
            Date date = super.getMidnight(super.getDate(endDateObj));
            String latUniqueKey = SuperiorCommonParamParse.getInstance().getLatUniqueKey(superiorMap);

            // 获取数据库中的的数据
            List<DynamicObject> dbEffectDys = dbEffectSuperMap.get(latUniqueKey);
            // A request with no effective relation under its key produces no records.
            if (CollectionUtils.isEmpty(dbEffectDys)) {
                continue;
            }

            // 处理db中的数据
            for (DynamicObject dy : dbEffectDys) {
                // Audit fields are set on the loaded record before copying, so the update copy
                // carries them.
                super.minUpdateCommonField(dy, superiorMap);
                // 构造更新的数据
                DynamicObject updateDy = this.getHelper().generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dy, updateDy);
                if ("expire".equals(superiorEntity.getMethodType())) {
                    updateDy.set("bsed", date);
                    updateDy.set("enddate", date);
                    // The system end date is the day after the new end date.
                    updateDy.set("sysenddate", HRDateTimeUtils.addDay(date, 1L));
                }
                updateDy.set("businessstatus", "2");
                updateDys.add(updateDy);
                if ("delete".equals(superiorEntity.getMethodType())) {
                    // For "delete" the original record is also queued so saveData can discard it.
                    delDys.add(dy);
                }
            }
        }

        // 保存数据
        this.saveData(superiorEntity);
    }

    @Override
    protected void saveData(SuperiorEntity superiorEntity) {
        // 删除的集合
        DynamicObjectCollection delDys = superiorEntity.getDelDys();
        // 更新的集合
        DynamicObjectCollection updateDys = superiorEntity.getUpdateDys();

        // 保存数据
        try (TXHandle txHandle = TX.requiresNew()) {
            // 更新数据
            if (!CollectionUtils.isEmpty(updateDys)) {
                // Updates run first, inside the same new transaction as any discards.
                this.updateHisData(updateDys);
            }

            // 删除数据
            if ("delete".equals(superiorEntity.getMethodType()) && !CollectionUtils.isEmpty(delDys)) {
                // Discards run only for the "delete" method, even if delDys holds records.
                this.expireHisData(delDys);
            }
        }
        // The sync starts after the transaction block has closed and uses the person ids collected
        // during validation.
        super.syncDataToUser(superiorEntity);
    }
}
