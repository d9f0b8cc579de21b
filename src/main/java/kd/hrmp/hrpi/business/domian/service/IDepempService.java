package kd.hrmp.hrpi.business.domian.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * T is the record type returned; both service factories bind it to DynamicObject.
 */
public interface IDepempService<T> {

    /**
     * The argument is a Long id, not a record.
     */
    T getDepemp(Long depemp);

    Map<String, Long> getDepempIds(Long depId);

    T getEmpOrgrel(Long empOrgrelId);

    /**
     * Single-id form of listDataEmpOrgrels, just as getEmpOrgrel is the single-id form of
     * listEmpOrgrels.
     */
    T getDataEmpOrgrel(Long empOrgrelId);

    List<T> listEmpOrgrels(List<Long> ids);

    List<T> listDataEmpOrgrels(List<Long> ids);

    /**
     * dos4 列出任职关系的点中人员
     * @param dutyworkroleIds
     * @return 点中人员 ($hrpi_personlist)， 任职离职日期 ($leavedate)，人员编号 ($number)，人员姓名 ($name)，人员 ID($id)
     */
    List<Map<String,Object>> listEmpersonByDutyworkroles(List<Long> dutyworkroleIds);

    /**
     * Takes the same date range and paramsMap as listIntersectEmpOrgrels, which returns the
     * matching rows.
     */
    int countIntersectEmpOrgrels(Date startDate, Date endDate, Map<String,Object> paramsMap);

    /**
     * Paged form of the range query: pageSize limits one call, and lastSocialCreid is the extra
     * Long passed from call to call.
     */
    List<Map<String,Object>> listIntersectEmpOrgrels(Date beginDate, Date endDate, Map<String,Object> paramsMap, Long lastSocialCreid, int pageSize);

    /**
     * Looks the rows up by ids instead of by a date range.
     */
    List<Map<String,Object>> listIntersectEmpOrgrelsByDepempIds(List<Long> EmpMainOrgIds);

    /**
     * 根据员工ids列出对应任职记录中的职位ids（备注：是否有主任职记录）
     * @param params
     * @return empIds is null then return map is empty;
     *         Params = {"EmpIds" : Long[], "EmpComp" : Long[], "PosIds", Long[], "StdJobIds" : Long[]}
     *         Map = {"EmpId" : {"PosIds" : Long[], "StdJobIds", Long[], "DepempId" : Long, "IsPrimary" : boolean, PersonId : Long}}
     */
    Map<String,Object> updatePosOrgRel(List<Map<String,Object>> params);

    /**
     * 根据员工信息列出员工的多任职分组信息
     * @param params
     * EmpIds ==> 员工id，列表（必填）
     * Depempids ==> 任职经历id，列表（非必填）
     * Personids ==> 人员id，列表（非必填）
     * KeepPersonIds ==> 返回值保留KeepPersonIds中的信息（非必填）
     * @return
     * Map = {"PersonId" : [{"empids" : Long[], "plms" : {"Long" : boolean}]}
     * "Key" : personid
     * "Value" : 员工Ids，任职岗位ids，是否主任职经历（depempId）列表
     */
    Map<String, Object> listEmpOrgRelGroup(Map<String,Object> params);

    /**
     * 根据岗位信息查询员工任职经历信息列表【根据岗位信息去重列表，选择任职经历时候】
     * @param params ==> 形参：PosIds ==> 岗位id列表
     *                       IsIncludeConcurrent ==> 是否包含兼职
     * @return ==> Map = {"PosIds" : [EmpOrgRelAttribute]}
     *                       PosIds ==> 岗位id列表为key
     *                       EmpOrgRelAttribute ==> ${@link EmpOrgRelAttribute EmpOrgRelAttribute}
     *                       说明：while IsReturnHisPos is true,[{{PosIds},{EmpOrgRelAttribute}}]
     *             Map = {"PosIds" : [], "DpeempIds" : [], "PerIds" : [], "StaPosIds" : [], "EmpIds" : [], "PosHisVer" : String}
     */
    Map<String, Object> listEmpOrgRelByPos(Map<String, Object> params);

    /**
     * 根据管理组织id信息查询员工任职经历信息【选择或选择多任职经历时候，基于管理组织过滤】
     * @param params ==> 形参：ADOrgIds ==> 管理组织id列表
     *                       Data ==> true or false 有或没有数据权限
     *                       IsIncludeConcurrent ==> 是否包含兼职
     * @return Map = {"ADOrgId" : [EmpOrgRelAttribute]}
     *         ${@link Params EmpOrgRelAttribute} ADOrgId ==> 管理组织id列表为key
     *         $Location = {"PosIds" : [], "DpeempIds" : [], "PerIds" : [], "StaPosIds" : [], "EmpIds" : [], "PosHisVer" : String}
     */
    Map<String, Object> listEmpOrgRelByAdminOrg(Map<String, Object> params);

    /**
     * Takes a list of condition maps, one map per condition set.
     */
    Map<String, Object> listDepEmpInfo(List<Map<String, Object>> condition);

    /**
     * 同步任职经历信息到所有模块
     * @param empOrgRels 员工任职经历
     */
    void syncEmpOrgRelToAll(DynamicObjectCollection empOrgRels);

    /**
     * 查看管理组织下的主任职经历
     * @param params ==> 形参：ADOrgIds ==> 管理组织id列表
     *                       IsContainLowAD ==> 是否包含下级管理组织的主任职员工
     * @return locations = {"EmpId" : [Long]} IS_PRIMARY
     * OuterLocations = {"EmpId" : Long} IS_PRIMARY
     */
    Map<String, Object> listMainEmpOrgRelByAdminOrg(Map<String, Object> params);

    /**
     * 查看管理组织下的主任职经历
     */
    Map<String, Object> listMainEmpOrgRelByAdminOrg(List<Long> ids, Boolean containsSub, Date Today, List<Long> outerAdminOrgIds);

    /**
     * 查看管理组织下的主任职经历
     * <p>是否包含已分配任务</p>
     */
    Map<String, Object> listMainEmpOrgRelByAdminOrg(List<Long> ids, Boolean containsSub, Date Today,
        List<Long> outerAdminOrgIds, Boolean isStopAssign);

    /**
     * 按岗位修改员工的主任职经历
     * @param param
     */
    Map<String, Object> changePrimaryEmpPosOrgRel(List<Map<String, Object>> param);

    //  Erman File Part -----------------------------------------------------------------------------------------------

    /**
     * 根据员工信息获取人员档案
     */
    DynamicObject[] getErManFile(String queryStatus, List<Object> empIds);

    /**
     * 获取离职档案
     * @param queryStatus
     * @param empIds
     * @param status
     * @return
     */
    DynamicObject[] getErManFile(String queryStatus, List<Object> empIds, QFilter status);

    /**
     * Keys are Long ids and values are untyped, so callers must supply whatever value type the
     * implementation reads.
     */
    void updateIndex(Map<Long, Object> parse);

    //------------------------------------------------------------------------------------------------------------------

    Map<String, Object> listPersonEmpOrgRel(String perIdsStr, List<Long> depEmpIds);

    /**
     * Same lookup as the two-argument overload, restricted by the given date.
     */
    Map<String, Object> listPersonEmpOrgRel(String perIdsStr, List<Long> depEmpIds, Date date);

    Map<String, Object> listPersonBeChargeOf(String perIdsStr, List<Long> perIds);

    /**
     * Same lookup as the two-argument overload, restricted by the given date.
     */
    Map<String, Object> listPersonBeChargeOf(String perIdsStr, List<Long> perIds, Date date);

    /**
     * 根据员工编号[BOS_USER]查询任职经历id[HRPI_DEPEMP]
     * @param empNumbers
     * @return
     */
    Map<String, Object> queryDepEmpIdByEmpNumbers(List<String> empNumbers);

}
