/*
 * Declares a single map-in, map-out call that saves a blacklist log entry.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.Map;

/**
 * 人员黑名单日志 领域服务类
 */
public interface IBlackListLogService {
    Map<String,Object> saveBlackListLog(Map<String,Object> params);
}
