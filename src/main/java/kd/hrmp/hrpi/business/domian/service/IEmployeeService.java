package kd.hrmp.hrpi.business.domian.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @param <T>
 * @see kd.bos.dataentity.entity.DynamicObject
 */
public interface IEmployeeService<T> {

    /**
     * @param empIds 员工id集合
     * @param dbName 操作名称
     * @return result = {"flag" : boolean, "list" : DynamicObjectCollection, "message" : String}
     */
    Map checkEmployeeStatus(List<Object> empIds, String dbName);

    /**
     * Results are keyed by Long, the same type as the ids passed in.
     */
    Map<Long, DynamicObject> getEmployeeStatus(List<Long> empIds);

    /**
     * Single-id form; listEmployees takes a batch.
     */
    T getEmployee(Long empId);

    List<T> listEmployees(List<Long> empId);

    /**
     * Looks employees up by their number strings instead of by ids.
     */
    List<T> listEmployeesByNumber(List<String> empNums);

    T getEmpentrel(Long empEntrelId);

    /**
     * fieldStr names the fields to load; one employee only.
     */
    List<T> listEmployeeAttachs(Long empId, String fieldStr);

    /**
     * Batch form where entityName picks the attachment entity to read.
     */
    List<T> listBatchPropEmployeeAttachs(List<Long> empIds,String entityName, String fieldStr);

    /**
     * Batch form where a QFilter narrows the rows instead of an entity name.
     */
    List<T> listBatchEmployeeAttachs(List<Long> empIds, QFilter filter, String fieldStr);

    /**
     * 根据人员信息列出员工信息
     * @param personIds  ==> 入参：人员ids
     * @param filtercls ==> 入参：过滤条件
     * @param fieldStr ==> 入参：查询字段string
     * @return ==> 返回值：[Empentrel] 员工信息
     */
    List<T> listBatchEmployeeByPerson(List<Long> personIds, QFilter filtercls, String fieldStr);

    /**
     * Takes the same two class-id lists as the list methods below, so a count and its pages can
     * use one filter.
     */
    int countEmpentrelByByTypeclsAndStatusCls(List<Long> empEntrelTypeCls, List<Long> empEntrelStatusCls);

    /**
     * Pages by page number and page size.
     */
    List<T> listEmpentrelByByTypeclsAndStatusCls(List<Long> empEntrelTypeCls, List<Long> empEntrelStatusCls, int pageNo, int pageSize);

    /**
     * Pages by an explicit long offset and page size, ordered by the sort string.
     */
    List<T> listEmpentrelByByTypeclsAndStatusCls(List<Long> empEntrelTypeCls, List<Long> empEntrelStatusCls, String sort, long start, int pageSize);

    /**
     * 列出组织截止日期为有效日期
     * @param endValidDate ==> 有效日期
     * @param orgIds ==> 原始数据
     * @return ${@link Map<String, List<Long>>} <org，${Map<String, Object>}>
     */
    List<Map<String, Object>> getOrgHisPerson(Date endValidDate, List<Long> orgIds);

    /**
     * 按照时间区段查找在组织中的人员信息（按次序标识）
     * @param param ==> 入参 startDate，endDate，lastIssue
     *              startDate：起始时间
     *              endDate：结束时间
     *              lastIssue：上一个人员信息主键（$id）
     * @return empInfo = {"peJobId" : long,"befJobId" : long,"sameJobId" : long,"intersectStartDate" : Date(java),
     *                  "intersectEndDate" : Date(java),"empRelId" : long,"depEmpId" : long, "orgId" : long,"empEntrelId" : long, "ad_orgId" : long, "amend_orgId" : long,
     *                  "contractRelId" : long, "empentrelEndDate" : Date(java), "contractEndDate" : Date(java)}
     */
    Map<String, Object> listEmpAndPersonInfoByTimeCondition(Map<String, Object> param);

    /**
     *
     * @Deprecated -start 在时间区段内的员工编号是变化的，用person更稳定
     * @param param ==> 入参：intersectStartDate, intersectEndDate
     *              intersectStartDate = Date
     *              intersectEndDate = Date
     * @return empInfo = {"Key" : Map<String, Object>}
     *                   key ==> empId
     *                   value ==> {"empNumber":{"sameone":{"empNumberBefore","empNumberLast"},"differentone":{"empNumberBefore","empNumberLast"}}}
     */
    @Deprecated
    Map<String, Object> listEmpNonInfo(Map<String, Object> param);

    /**
     *
     * @param param ==> 入参：DepempIds, LastDepempId, StartDate, EndDate
     *              DepempIds = [List<Long>]
     *              LastDepempId = Long
     *              StartDate = Date
     *              EndDate = Date
     * @return empInfo = {"List<Long>": {"Key" : Map<String, Object>}}
     *                   List<Long> ==> empIds
     *                   Key ==> empId
     *                   Map ==> {"empNumber":{"sameone":{"empNumberBefore","empNumberLast"},"differentone":{"empNumberBefore","empNumberLast"}}}
     */
    Map<String, Object> listEmpNonInfoWithIds(Map<String, Object> param);

    /**
     *
     * @param param ==> 入参：RoleIds, IsHighRule, IsDisable, IsIncludePlaceholderRole, IsIncludePlaceHolderPer
     *                   RoleIds @List Long
     *                   IsHighRule boolean
     *                   IsDisable boolean
     *                   IsIncludePlaceholderRole boolean
     *                   IsIncludePlaceHolderPer boolean
     * @return key ==> empId
     *         value ==> boolean | involve || Map<Long, Boolean>
     */
    Map<String, Object> listEmpInfoByRole(Map<String, Object> param);

    /**
     * 根据人员信息，人员角色，获取人员拥有角色的情况
     * @param param ==> 形参：RoleIds, PersonIds, IsIncludePlaceHolderPer,
     * @return ==> Map = {<PersonId: [Role]>, <RoleId: [Person]>, String: Version}
     *                       Role ==> roleId + isAssign[boolean]
     */
    Map<String, Object> listPersonRole(Map<String, Object> param);

    /**
     *
     * @param param ==> 入参：EmpId, HisDate, IsGap, IsIncludePersonDate
     *              empID = empId
     *              hisDate = Date[YYYY-MM-DD HH:MM:SS]
     *              IsGap = boolean
     *              IsIncludePersonDate = boolean
     * @return ==> {"key" : empId, "value" : {"groupServiceLen" : "groupServiceLen", "compServiceLen" : "compServiceLen",
     *                      "socialServiceLen" : "socialServiceLen", "workServiceLen" : "workServiceLen"}}
     */
    Map<String, Object> listPersonServiceAgeWithIds(Map<String, Object> param);


    //---------------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------

    /**
     *
     * @deprecated start -- 不根据开始结束日期，工龄要与统计日期一致。
     * @param param ==> 入参：StartDate, EndDate, EmpIds, IsCalcSysServLen, IsIncludePersonDate
     *              List<Long> empIds ==> startDate(Date[YYYY-MM-DD HH:MM:SS]), endDate(Date), isCalcSysServLen(boolean), isInclude(boolean)
     * @return key ==> empId, value ==> List<Long> startDate(Date[YYYY-MM-DD HH:MM:SS]), endDate(Date), isCalcSysServLen(boolean), isInclude(boolean)
     */
    @Deprecated
    Map<String, Object> listPersonServiceAge(Map<String, Object> param);

    /**
     * 新增 or 修改任免审批关联关系
     * @param param ==> 入参：baseDataId -> 主数据 id, removeRes -> 免职关系 id
     *                       baseDataId(String), removeRes(String)
     * @return Map = {"Main" : DynamicObject, "Remove" : DynamicObject}
     */
    Map<String, Object> insertOrUpdateAppointRemoveRel(Map<String, Object> param);

    /**
     * 区间算法（包含进不包含出，包含一整个区间）
     * flag = true; 有区间交叉；false 无交叉，数据未处理；2 表示区间以外数据。
     * 核心要点：
     * 参数含义：
     * periodtype性质区间，1 区间从属，2 区间交叉
     *
     * @param param ==> 入参：StartDate, EndDate, PeriodType, StartDate, EndDate
     *                      empids==$empId,
     *                      startDate==Date[YYYY-MM-DD HH:MM:SS]
     *                      endDate==Date,
     *                      periodType==1,
     *                      isDefault==0
     * @return ==> 返回值：Main=>{compNum:{YYYY-MM-DD HH:MM:SS,YY:intvel：N天},groupNum:{YYYY-MM-DD
     * HH:MM:SS,YY:intvel：N天}};
     * compNum是按公司计算工龄，另一个是按集团工龄
     * serial=>{compNum:{start:YYYY-MM-DD
     * HH:MM:SS,end:YYYY-MM-DD,int所有经历工龄：N天,mout所有经历工龄：N月,year所有经历工龄向上取整：N年，目的在于转为真实时间},groupNum:{start:YYYY-MM-DD
     * HH:MM:SS,end:YYYY-MM-DD,int所有经历工龄：N天,mout所有经历工龄：N月,year所有经历工龄向上取整：N年}}
     * Des=>反馈算法是否遇到错误
     */
    @Deprecated
    Map<String, Object> listPersonServiceLenByDateRange(Map<String, Object> param);

    /**
     * 按是否支持新工龄算法以及生效日期查询
     *
     * @return {"flag":Boolean, "effectiveDate":Date}
     */
    Map<String, Object> queryServiceLenNewCalcMethodEffectiveDate();

    /**
     * Sets the date that queryServiceLenNewCalcMethodEffectiveDate reports as effectiveDate; the
     * outcome comes back as a map.
     */
    Map<String, Object> updateServiceLenNewCalcMethodEffectiveDate(Date effectiveDate);

    /**
     * 封装一套新算法
     * 登录用户的工龄，算算法种类，
     * 根据Rule调用算法
     *
     * @return ==> 返回值：Main=>{compNum:{YYYY-MM-DD HH:MM:SS,YY:intvel：N天},groupNum:{YYYY-MM-DD
     * HH:MM:SS,YY:intvel：N天}};
     * compNum是按公司计算工龄，另一个是按集团工龄
     * serial=>{compNum:{start:YYYY-MM-DD
     * HH:MM:SS,end:YYYY-MM-DD,int所有经历工龄：N天,mout所有经历工龄：N月,year所有经历工龄向上取整：N年，目的在于转为真实时间},groupNum:{start:YYYY-MM-DD
     * HH:MM:SS,end:YYYY-MM-DD,int所有经历工龄：N天,mout所有经历工龄：N月,year所有经历工龄向上取整：N年}}
     * Des=>反馈算法是否遇到错误
     */
    Map<String, Object> listPersonServiceLenByDateRangeNew(Map<String, Object> param);

    /**
     * 分页查询员工的任职关系
     *
     * @param empIds  员工ids
     * @param filter  额外过滤条件
     * @return 员工任职信息
     */
    Map<String, Object> listEmpJobRel(List<Long> empIds, QFilter filter);

    /**
     * 查询员工的任职关系
     *
     * @param empIds  员工ids
     * @return 员工任职信息
     */
    Map<String, Object> listEmpJobRel(List<Long> empIds);

    /**
     * 根据人员经历编号查询员工id
     * @param empentrelNumbers
     * @return
     */
    Map<String, Object> getEmpIdByEmpentrelNumbers(List<String> empentrelNumbers);
}
