/*
 * Validates and saves imported service-length rows for the hrpi_perserlen entity, and is shared by
 * the in-service and quit variants. businessValidate first runs initData, which hands isQuit() to
 * the shared helper. It then checks each row for duplicates within the batch, existing records in
 * the system, the employee reference and date order, and records one message per row. businessSave
 * builds new hrpi_perserlen objects only for rows that InitValidateUtil.checkDateStatus accepts.
 * It lets the subclass fill extra fields through cusDynamicObject and stores all of them with one
 * saveBatch call.
 */
package kd.hrmp.hrpi.business.init.personlen;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 *将 在职/离职人员服务年限初始化界面（简单界面）中的业务类整合到本抽象类中
 *
 */
public abstract class HRPIPersonlenCommonInitServiceImpl extends HRPICommonInitService {

    /**
     * Field name passed to initEmpAndNewPerson in initData.
     */
    private static final String JOIN_COM_DATE= "joincomdate";

    @Override
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap){
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        // Maps each row id to a set of mid ids; only the first element is used, so every row id
        // must have a non-empty entry here.
        Map<Long,HashSet<Long>> idMap= (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        // initData runs before any row is read, so the lookup and per-row checks below see the
        // rows as it leaves them.
        initData(data);
        // Employee ids that already have hrpi_perserlen records, fetched once for the whole batch
        // instead of per row.
        Set<Long> personLens = CommonServiceUtil.existsEmpIdByData(data, "hrpi_perserlen");
        // 人员id校验
        Set<Long> existsEmpSet = Sets.newHashSetWithExpectedSize(data.size());
        data.forEach(dy -> {

            Long id=(Long)dy.get("id");
            Long midId=idMap.get(id).iterator().next();
            StringBuilder msg=new StringBuilder();
            // An id of 0 skips the duplicate check; e.g. two rows with employee 100: the first add
            // returns true, the second returns false, so only the second row gets the duplicate
            // message.
            Long empId = dy.getLong("employee.id");
            //校验该条人员是否重复
            if (empId != 0L && !existsEmpSet.add(empId)) {//add 返回true代表存入值集合成功，初始化不存在
                CommonServiceUtil.addErrorMsg(msg,ResManager.loadKDString("已存在该员工的服务年限信息。","HRPIPersonlenCommonInitServiceImpl_5","hrmp-hrpi-business",new Object[0]));
            }
            // 调用公共校验
            CommonServiceUtil.checkIsEmployee(msg, dy.getDynamicObject("employee"));
            // 校验系统中是否已存在该员工的服务年限信息
            checkIsHavePersonLen(msg,personLens,empId);

            //个性化校验
            checkOtherThing(dy,msg);

            // Every row gets a message entry under its mid id and row id, empty when no check
            // appended an error.
            InitValidateUtil.addMsg(this.getInitOutParam(),midId,String.valueOf(id),msg.toString());
        });
    }



    @Override
    public void initData(List<DynamicObject> data) {
        // Subclasses choose in-service or quit handling only through isQuit().
        CommonServiceUtil.initEmpAndNewPerson(data,JOIN_COM_DATE,this.isQuit());
    }

    @Override
    public boolean businessSave(Map<String, Object> map, Map<String, Object> dysMap){
        List<DynamicObject> data=(List<DynamicObject>)dysMap.get("data");
        Map<Long,HashSet<Long>> idmapping=(Map<Long,HashSet<Long>>)dysMap.get("idmapping");
        // Per-row results written during validation, read back by checkDateStatus to decide which
        // rows may be saved.
        Map<Long,InitOutMessage> outMessageMap = this.getInitOutParam().getData();
        DynamicObjectType personlenType = EntityMetadataCache.getDataEntityType("hrpi_perserlen");
        DynamicObjectCollection personlenCollection = new DynamicObjectCollection(personlenType, null);
        // The fields copied from each import row into the new entity come from the entity type's
        // import fields.
        String[] needImpPros = this.getImportFields(personlenType);
        data.forEach(tempDy -> {
            //校验是否可以往下执行
            if (!InitValidateUtil.checkDateStatus(outMessageMap,idmapping,tempDy)){
                // Returning from the lambda skips only this row; the loop continues with the next
                // one.
                return;
            }
            //创建一个人员服务年限实体对象
            DynamicObject newPersonlenDy = CommonServiceUtil.buildDy(personlenType,tempDy,needImpPros);
            // Tags each saved record with the current init batch number.
            newPersonlenDy.set("initbatch", this.getInitInParam().getBatchNumber());
            CommonServiceUtil.setEmpAndNewPerson(newPersonlenDy,tempDy);
            //子类设置其他特殊字段信息
            this.cusDynamicObject(newPersonlenDy);
            personlenCollection.add(newPersonlenDy);
        });
        // When every row was skipped, no service call is made and the method reports success.
        if (!CollectionUtils.isEmpty(personlenCollection)) {
            Map<String, Object> paramMap = this.buildDatasByCollection(personlenCollection);
            // All accepted rows are saved in one call, and its "success" flag is the method's
            // result.
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            return (Boolean) result.get("success");
        }
        return true;
    }



    //*************************************************************
    //                      校验部分
    //*************************************************************

    /**
     * 校验员工是否已有服务年限信息
     */
    private void checkIsHavePersonLen(StringBuilder msg, Set<Long> personLens, Long empId) {
        if(personLens.contains(empId)){
            CommonServiceUtil.addErrorMsg(msg,ResManager.loadKDString("系统中已存在该员工的服务年限信息。","HRPIPersonlenCommonInitServiceImpl_0","hrmp-hrpi-business",new Object[0]));
        }
    }

    /**
     * Four date rules, each using its own new Date() as "now": first join ≤ now, this join ≤ now,
     * first join ≤ this join, work start ≤ now. Each checkDate call passes the date expected to be
     * earlier first, then the bound, then the message to add on failure.
     */
    private void checkOtherThing(DynamicObject item,StringBuilder msg){
        //校验首次加入集团日期
        Date firstjoincomdate = item.getDate("firstjoincomdate");
        String firstjoincomdateStr = ResManager.loadKDString("首次加入集团日期必须早于或等于当前日期。","HRPIPersonlenCommonInitServiceImpl_1","hrmp-hrpi-business",new Object[0]);
        CommonServiceUtil.checkDate(firstjoincomdate,new Date(),msg,firstjoincomdateStr,"1");
        //校验本次加入集团日期
        Date jioncomDate = item.getDate("joincomdate");
        String jioncomDateStr = ResManager.loadKDString("“本次加入集团日期”必须早于或等于当前日期。","HRPIPersonlenCommonInitServiceImpl_2","hrmp-hrpi-business",new Object[0]);
        CommonServiceUtil.checkDate(jioncomDate,new Date(),msg,jioncomDateStr,"1");
        //校验本次加入集团日期不早于首次加入集团日期
        String jionDateStr = ResManager.loadKDString("“本次加入集团日期”必须晚于或等于“首次加入集团日期”。","HRPIPersonlenCommonInitServiceImpl_3","hrmp-hrpi-business",new Object[0]);
        CommonServiceUtil.checkDate(firstjoincomdate,jioncomDate,msg,jionDateStr,"1");
        //校验参加工作日期
        Date joinWorktime = item.getDate("joinworktime");
        String joinWorkStr = ResManager.loadKDString("“参加工作日期”必须早于或等于当前日期。","HRPIPersonlenCommonInitServiceImpl_4","hrmp-hrpi-business",new Object[0]);
        CommonServiceUtil.checkDate(joinWorktime,new Date(),msg,joinWorkStr,"1");

    }


    /**
     * Called on each new record just before it is added to the save collection.
     */
    public abstract void cusDynamicObject(DynamicObject item);

    /**
     * Passed to initEmpAndNewPerson to select in-service or quit handling.
     */
    public abstract boolean isQuit();

}
