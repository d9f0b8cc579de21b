package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

import kd.hrmp.hrpi.business.domian.service.impl.SyncPersonToUserServiceImpl;

/**
 * 同步信息人员到系统用户Service
 */
public interface ISyncPersonToUserService {

    /**
     * 处理入职信息人员转产生账号入参信息
     * @param paramList 待转入账号人员信息
     * @param bisKey 业务主键
     * @param tableName 表名
     * @param fieldMap 字段map
     * @return
     */
    Map<String, Object> handleJoinPerson(List<Map<String, Object>> paramList,
                                         String bisKey,
                                         String tableName,
                                         Map<String, String> fieldMap);

    /**
     * 处理离职人员更新账号信息入参
     * @param paramList 待转入账号人员信息
     * @param bisKey 业务主键
     * @param tableName 表名
     * @param fieldMap 字段map
     * @return
     */
    Map<String, Object> handleQuitPerson(List<Map<String, Object>> paramList,
                                         String bisKey,
                                         String tableName,
                                         String opType,
                                         Map<String, String> fieldMap);

    /**
     * 人员返聘启用账号
     * @param paramList 参数
     * @param bisKey 业务主键
     * @param fieldMap 字段map
     * @return 返回结果
     */
    Map<String, Object> handleBackPerson(List<Map<String, Object>> paramList,
                                         String bisKey,
                                         Map<String, String> fieldMap);

    /**
     * 禁用账号入参
     * @param bisKey  bisKey
     * @param paramList 参数
     * @param dateFieldName dateFieldName
     * @param fieldMap 字段映射map
     * @return
     */
    Map<String, Object> handleDisEnablePerson(String bisKey,
                                              List<Map<String, Object>> paramList,
                                              String dateFieldName,
                                              Map<String, String> fieldMap);

    /**
     * 记录日志
     * @param paramList paramList
     * @param resultMap resultMap
     * @param exp exp
     * @param operationName
     * @param logData
     * @param logDescription
     */
    void recordLog(List<Map<String, Object>> paramList,
                   Map<String, Object> resultMap,
                   Exception exp,
                   String operationName,
                   String logData,
                   String logDescription);

    /**
     * 按用户种子标签分组信息
     * @param paramList 参数
     * @param handle handle
     * @param fieldMap fieldMap
     * @return 返回分组后结果
     */
    Map<String, List<Map<String, Object>>> groupParamListMap(List<Map<String, Object>> paramList,
                                                             SyncPersonToUserServiceImpl handle,
                                                             Map<String, String> fieldMap);

    /**
     * 按用户种子标签分组
     * @param paramList 参数
     * @param fieldMap fieldMap
     * @return 返回结果集
     */
    Map<String, List<Map<String, Object>>> groupParamListMap(List<Map<String, Object>> paramList,
                                                             Map<String, String> fieldMap);

    /**
     * 同步入职、异动、离职等引起信息人员转系统用户信息
     * @param paramList 参数
     * @return 返回结果
     */
    Map<String, Object> syncHRPersonToSysUser(List<Map<String, Object>> paramList);
}
