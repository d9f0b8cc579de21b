package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

/**
 * 映射岗位领域服务类
 */
public interface IHRPositionService {

    /**
     * 按照标准岗位，添加映射岗位
     * @param customParamList ==> CustomParam 当前的自定义参数
     *                            param.put(StdJobId, Long);
     *                            param.put(OrgId, Long);
     *                            param.put(AdminOrgIds, List<Long>);
     *                            param.put(happendate, Date);
     *                            param.put(lastenddate, Date);
     * @return ==> Map = {Code : {SourceDataId : Long || DepempId : Long, Flag : Boolean, Message : structure ; List<Map> , End}}
     */
    Map<String, Map<String, Object>> addDarkPosByStdPos(List<Map<String, Object>> customParamList);

    /**
     * 按照职务，添加映射岗位
     * @param customParamList ==> CustomParam 当前的自定义参数
     *                            param.put(StdJobId, Long);
     *                            param.put(OrgId, Long);
     *                            param.put(AdminOrgIds, List<Long>);
     *                            param.put(happendate, Date);
     *                            param.put(lastenddate, Date);
     * @return ==> Map = {Code : {SourceDataId : Long || DepempId : Long, Flag : Boolean, Message : structure ; List<Map> , End}}
     */
    Map<String, Map<String, Object>> addDarkPosByJob(List<Map<String, Object>> customParamList);

    /**
     * 按照标准岗位生成暗黑岗位校验
     * @param customParamList ==> CustomParam 当前的自定义参数
     *                            param.put(StdJobId, Long);
     *                            param.put(OrgId, Long);
     *                            param.put(AdminOrgIds, List<Long>);
     *                            param.put(happendate, Date);
     *                            param.put(lastenddate, Date);
     * @return ==> Map = {Code : {SourceDataId : Long || DepempId : Long, Flag : Boolean, Message : structure ; List<Map> , End}}
     */
    Map<String, Map<String, Object>> validateDarkPosByStdPos(List<Map<String, Object>> customParamList);

    /**
     * 按照职务生成暗黑岗位校验
     * @param customParamList ==> CustomParam 当前的自定义参数
     *                            param.put(StdJobId, Long);
     *                            param.put(OrgId, Long);
     *                            param.put(AdminOrgIds, List<Long>);
     *                            param.put(happendate, Date);
     *                            param.put(lastenddate, Date);
     * @return ==> Map = {Code : {SourceDataId : Long || DepempId : Long, Flag : Boolean, Message : structure ; List<Map> , End}}
     */
    Map<String, Map<String, Object>> validateDarkPosByJob(List<Map<String, Object>> customParamList);

    /**
     * 按照标准岗位，添加映射岗位【初始化与分岗同步调用】
     * @param customParamList ==> CustomParam 当前的自定义参数
     *                            param.put(StdJobId, Long);
     *                            param.put(OrgId, Long);
     *                            param.put(AdminOrgIds, List<Long>);
     *                            param.put(happendate, Date);
     *                            param.put(lastenddate, Date);
     * @return ==> Map = {Code : {SourceDataId : Long || DepempId : Long, Flag : Boolean, Message : structure ; List<Map> , End}}
     */
    Map<String, Map<String, Object>> addDarkPositionForInit(List<Map<String, Object>> customParamList);

    /**
     * 按照职务，添加暗黑岗位，初始化与分岗同步调用
     * @param customParamList ==> CustomParam 当前的自定义参数
     *                            param.put(StdJobId, Long);
     *                            param.put(OrgId, Long);
     *                            param.put(AdminOrgIds, List<Long>);
     *                            param.put(happendate, Date);
     *                            param.put(lastenddate, Date);
     * @return ==> Map = {Code : {SourceDataId : Long || DepempId : Long, Flag : Boolean, Message : structure ; List<Map> , End}}
     */
    Map<String, Map<String, Object>> addDarkPosByJobForInit(List<Map<String, Object>> customParamList);

    /**
     * 禁用暗黑岗位【任职经历删除时调用】
     * @param depempIds
     */
    void disableDarkPosition(Object[] depempIds);

    /**
     * 回退新建的暗黑岗位
     * 未产生后续业务时，点击回退按钮时调用
     * @param depempId
     */
    void rollbackPosition(Long depempId);


    /**
     * 修改岗位初始化状态
     * @param depempId
     * @param depempInitStatus
     */
    void changePositionInitStatus(Long depempId, String depempInitStatus);
}
