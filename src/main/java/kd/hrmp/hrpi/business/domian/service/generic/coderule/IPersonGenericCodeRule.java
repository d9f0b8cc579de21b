/*
 * Declares the contract for generating person-info code numbers and supplies default logic that
 * writes a map of numbers back to stored rows of a sub-entity. updateCodeRule finds rows whose
 * match field is among the map's keys and whose number still equals FIXED_NUMBER. It then hands
 * them to updateDb, which sets each row's number from the map and saves the rows in batches.
 */
package kd.hrmp.hrpi.business.domian.service.generic.coderule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * hrpi-人员通用信息编码规则接口
 *
 */
public interface IPersonGenericCodeRule {

    /**
     * Batch size for updateDatas; for example, 2500 matched rows are saved as 1000, 1000 and 500.
     */
    int UPDATE_DY_NUMS = 1000;

    void getNumbersAndSet(String subEntityNumber, DynamicObjectCollection dyCollection, String matchKey);

    void getNumbersAndUpdate(String subEntityNumber, DynamicObjectCollection dyCollection, String matchKey);

    void getNumbersAndUpdate(String subEntityNumber, DynamicObjectCollection dyCollection, String matchKey, Consumer<Map<Long, String>> func);

    /**
     * Matches rows by boid when the caller gives no match key.
     */
    default void updateCodeRule(String subEntityNumber, Map<Long, String> numbers) {
        updateCodeRule(subEntityNumber, numbers, "boid");
    }

    default void updateCodeRule(String subEntityNumber, Map<Long, String> numbers, String matchKey) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(subEntityNumber);
        QFilter qFilter = new QFilter(matchKey, "in", numbers.keySet());
        // Only rows still holding the literal FIXED_NUMBER are rewritten; rows with any other
        // number are left unchanged.
        qFilter.and(new QFilter("number", "=", "FIXED_NUMBER"));
        DynamicObject[] dbDyArr = serviceHelper.query(
                String.format("id,number,%s", matchKey),
                qFilter.toArray(), matchKey);
        // When nothing matches, no write happens and no transaction handle is opened.
        if(null == dbDyArr || dbDyArr.length <= 0) {
            return;
        }
        // 在不支持事务的上下文中更新数据库
        try(TXHandle txHandle = TX.notSupported()) {
            // The handle is closed by try-with-resources once updateDb returns, even if a save
            // throws.
            updateDb(serviceHelper, dbDyArr, numbers, matchKey);
        }
    }

    default void updateDb(HRBaseServiceHelper serviceHelper, DynamicObject[] dbDyArr, Map<Long, String> numbers, String matchKey) {
        List<DynamicObject> updateDyList = new ArrayList<>(dbDyArr.length);
        for(DynamicObject dbDy : dbDyArr) {
            // The match field is read as a basic-data id, which is the key type of numbers.
            long matchId = HRPIDynamicObjectUtil.getBasicDataValue(dbDy, matchKey);
            String codeRuleValue = numbers.get(matchId);
            dbDy.set("number", codeRuleValue);
            updateDyList.add(dbDy);
            if(updateDyList.size() == UPDATE_DY_NUMS) {
                serviceHelper.updateDatas(updateDyList.toArray(new DynamicObject[0]));
                updateDyList.clear();
            }
        }
        // Saves the remainder that is smaller than a full batch.
        if(!updateDyList.isEmpty()) {
            serviceHelper.updateDatas(updateDyList.toArray(new DynamicObject[0]));
        }
    }
}
