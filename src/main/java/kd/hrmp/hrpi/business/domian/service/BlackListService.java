/*
 * Declares the blacklist contract: queries by person id, by certificate, by contact number or by a
 * free field map, plus create, edit, delete and detail calls that all take and return plain maps.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

public interface BlackListService {

    public List<Map<String,Object>> queryBlackListByPid(Long pid, String type);

    public List<Map<String,Object>> queryBlackListByCardInfo(String type, Long cardType,String cardNum);

    public List<Map<String,Object>> queryBlackListByContactNum(String type, String Num, String countrycode);

    public List<Map<String, Object>> queryBlackListByFields(Map<String,Object> sqlMap);

    /**
     * Takes the whole list of entries and answers with a single result map, not one result per
     * entry.
     */
    public Map<String,Object> newBlackList(List<Map<String,Object>> blackListInfos);

    /**
     * 来源于（创建人员）列表编辑
     * @param blackListInfos
     * @return
     */
    public Map<String,Object> newBlackListForSysPerson(List<Map<String,Object>> blackListInfos);

    public Map<String,Object> editBlackList(List<Map<String,Object>> blackListInfos);

    public Map<String,Object> deleteBlackList(Map<String,Object> paramInfo);

    public Map<String,Object> getBlacklistInfo(Map<String,Object> paramInfo);
}
