package kd.hrmp.hrpi.business.domian.service;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Every method takes and returns untyped maps or collections, so the keys documented on each
 * method are the contract between callers and the implementation. doUpdateLaborRelRecord is the
 * only method here that declares a checked exception (ParseException), which callers must catch or
 * declare. deleteInfo takes its draft flag as a Boolean, so null is a possible third value next to
 * true and false.
 */
public interface IHRPIOperationService {

    /**
     * 人员数据经历数据更新
     * @param commonOperDys @MAPs：map.put("PERSON", Person); map.put("EMPENTREL", Empentrel);
     *                                         map.put("PER_CERDENTIALS", perCerdentialsList); map.put("EMP_DOCUMENTS",
     *                                         empDocumentsList); map.put("PER_BANKCARD", perBankcardList);
     *                                         map.put("BAS_BANKACCOUNT", basBankAccount);
     * @return return result ==> if update success, set flag = true, otherwise set flag = false
     *         result ==> {"flag" : boolean; "result" : list<String>, "resultCode" : list<String>,"billId" : long}
     */
    Map<String, Object> saveOrUpdateInfo(Map<String, DynamicObjectCollection> commonOperDys);

    /**
     * 校验业务
     * @param commonOperDys
     * @param serviceCheck
     * @return Success : {"flag" : boolean; "result" : list<Success>}
     * Failure : {"flag" : boolean; "result" : list<String>,  "resultCode" : list<String>}
     */
    Map<String, Object> doSaveOrUpdate(Map<String, DynamicObjectCollection> commonOperDys, boolean serviceCheck);

    /**
     * 根据主键id批量删除人员信息，备注：支持员工信息删除，人员信息删除，主任职经历删除，实体框架删除，员工导入草稿表删除
     * @param id
     * @param entityName
     * @return
     * {"result" : List<String>, "resultCode" : List<String>, "flag" : boolean}
     */
    Map<String, Object> deleteInfo(List<Long> id, String entityName, Boolean isSupportDraftBase);

    /**
     * 从hr同步单个人员到sys用户
     * @param param
     * @return {"list" : List<Long>, "message" : List<String>, "flag" : boolean}
     */
    Map<String, Object> syncPersonToSysUer(List<Map<String, Object>> param);

    /**
     * 从hr同步单个人员到sys用户(无人员流程时,兼容新逻辑)
     * @param param
     * @return {"list" : List<Long>, "message" : List<String>, "flag" : boolean}
     */
    Map<String, Object> syncHRPersonToSysUser(List<Map<String, Object>> param);

    /**
     * 用户与人员、岗位关系同步
     * @param params
     * @param type
     * @return Map = {<List<Long>, <List<String>, Boolean>}
     */
    Map<String, Object> diffTypeSyncPersonToSysUer(List<Map<String, Object>> params, String type);

    /**
     * 回退人事理由记录
     * @param param {@link `kd.bos.dataentity.entity.DynamicObjectCollection`}
     * @return {"flag":true, "data":{"1001":{"billno":"hs_change.1001.1001_S_SS"}}}
     */
    Map<String, Object> updateLaborRelRecord(List<Map<String, Object>> param);

    /**
     * 更新人事理由到人事理由记录页面
     * @param info
     * @return
     */
    Map<String, Object> doUpdateLaborRelRecord(List<Map<String, Object>> info, boolean checkLaborStatus) throws ParseException;

}
