/*
 * Fills the common hooks for ended employment: a row must carry the ended status period and an end
 * date not after today and not before its start, and each built relation is marked effective with
 * the ended period. For every relation it builds one open-ended non-employment record that starts
 * the day after the relation ends, and rollback is refused while the linked quit managing-scope
 * batch still has data.
 */
package kd.hrmp.hrpi.business.init.emp;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPICmpempRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

public class HRPIEmpNonEntInitServiceImpl extends HRPIEmpCommonInitServiceImpl {
    @Override
    public void cusBusinessValidate(DynamicObject item, StringBuilder msg) {
        // 用工关系状态的用工关系状态期间必须为"离职"
        Long labrelStatusPrdId = item.getLong("laborrelstatus.labrelstatusprd_id");
        // Any period other than the ended constant, including null, adds the error.
        if (!HRPIValueConstants.LABRELSTATUSPRD_END.equals(labrelStatusPrdId)) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("离职相关的用工关系状态不能为空。", "HRPIEmpNonEntInitServiceImpl_0", "hrmp-hrpi-business"));
        }
        // 用工结束日期必须早于当前日期
        Date endDate = item.getDate("enddate");
        // A null end date throws here.
        if (endDate.after(InitValidateUtil.getCurrentDay())) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("用工结束日期必须早于当前日期。", "HRPIEmpNonEntInitServiceImpl_1", "hrmp-hrpi-business"));
        }
        // 用工结束日期必须晚于用工开始日期
        Date startDate = item.getDate("startdate");
        // Only an end strictly before the start fails, so equal start and end dates pass.
        if (endDate.before(startDate)) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("用工结束日期必须晚于用工开始日期。", "HRPIEmpNonEntInitServiceImpl_2", "hrmp-hrpi-business"));
        }
    }

    @Override
    public void cusBuildEmpEntRel(DynamicObject target, DynamicObject source) {
        // 业务状态为已生效
        target.set("businessstatus", "1");
        target.set("labrelstatusprd", HRPIValueConstants.LABRELSTATUSPRD_END);
    }

    @Override
    public DynamicObjectCollection buildEmpNonEntCollection(DynamicObjectCollection empentrelCollection) {
        DynamicObjectType empnonentType = EntityMetadataCache.getDataEntityType("hrpi_empnonentrel");
        DynamicObjectCollection empnonentCollection = new DynamicObjectCollection(empnonentType, null);
        // One id per relation, taken by the same index as the relation it follows.
        long[] empnonIds = ORM.create().genLongIds(empnonentType, empentrelCollection.size());
        Calendar calendar = Calendar.getInstance();
        Long batchNumber = getInitInParam().getBatchNumber();
        for (int i = 0; i < empentrelCollection.size(); i++) {
            DynamicObject item = (DynamicObject) empnonentType.createInstance();
            DynamicObject source = empentrelCollection.get(i);
            // Copying same-named fields from the relation carries over the person and employee
            // links before the fields below are overwritten.
            DynamicTransformUtil.wrapSameFieldFromSourceForInit(item, source);
            item.set("id", empnonIds[i]);
            // The non-employment period starts the day after the relation's end date; Calendar
            // rolls over months, so an end on the 31st of a month gives a start on the 1st of the
            // next.
            calendar.setTime(source.getDate("enddate"));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            Date startDate = calendar.getTime();
            item.set("bsed", startDate);
            item.set("startdate", startDate);
            // Open-ended because the non-employment state has no known end.
            item.set("enddate", HRBaseUtils.getMaxEndDate());
            item.set("initbatch", batchNumber);
            item.set("businessstatus", "1");
            InitValidateUtil.wrapCommonFieldInit(item);
            empnonentCollection.add(item);
        }
        return empnonentCollection;
    }

    @Override
    public void validateRollbackCmp(String msg) {
        //回滚校验 本批次所属管理范围数据仍存在时不能回滚
        Map<String, Object> map = getOtherMap();
        // Unlike the in-service case, this reads the quit managing-scope batch number.
        Long batchNumber = (Long) map.get("hrpi_quitmanagescope_init");
        boolean isExist = HRPICmpempRepository.existByInitBatch(batchNumber);
        if (isExist) {
            throw new KDBizException(msg);
        }
    }
}
