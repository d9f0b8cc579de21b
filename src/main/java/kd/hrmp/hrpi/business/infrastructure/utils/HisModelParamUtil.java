/*
 * Packs DynamicObject collections into the parameter object for a versioned save. The builder sets
 * immediate effect and atomic transaction, takes the main entity number from the first collection
 * and gives it a newly generated main id through ORM. It then adds one HisVersionParamBo per
 * collection, in list order.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * 版本化参数类
 *
 */
public class HisModelParamUtil {
    /**
     * 创建版本化的主实体参数
     *
     * @param dyCollList DynamicObjectCollection 这个dyCollList至少要有一个值
     * @return 版本化的主实体参数
     */
    public static HisVersionParamListBo createHisVersionParamListBo(List<DynamicObjectCollection> dyCollList, Long eventId) {
        HisVersionParamListBo listBo = new HisVersionParamListBo();
        listBo.setEffImmediately(Boolean.TRUE);
        listBo.setAtomicTrans(Boolean.TRUE);
        // The event id is set only when it is positive; null or zero leaves it unset.
        if (eventId != null && eventId > 0) {
            listBo.setEventId(eventId);
        }
        setMainBo(listBo, HRPIDynamicObjectUtil.getEntityNumber(dyCollList.get(0)));
        setListHisVersionParamBo(dyCollList, listBo);
        return listBo;
    }

    private static void setMainBo(HisVersionParamListBo listBo, String entityNumber) {
        // Each call draws a fresh id from ORM for the main entity rather than taking one from the
        // data.
        listBo.setMainBoId(ORM.create().genLongId(entityNumber));
        listBo.setMainEntityNumber(entityNumber);
    }

    private static void setListHisVersionParamBo(List<DynamicObjectCollection> dyCollList, HisVersionParamListBo listBo) {
        List<HisVersionParamBo> paramBoList = new ArrayList<>(dyCollList.size());
        for (DynamicObjectCollection dyCollection : dyCollList) {
            String entityNumber = HRPIDynamicObjectUtil.getEntityNumber(dyCollection);
            HisVersionParamBo paramBo = new HisVersionParamBo();
            paramBo.setEntityNumber(entityNumber);
            // Each collection's objects are copied into an array, keeping the collection's order.
            paramBo.setHisDyns(dyCollection.toArray(new DynamicObject[]{}));
            paramBoList.add(paramBo);
        }
        listBo.setListHisVersionParamBo(paramBoList);
    }
}
