/*
 * Declares lookups of outside employee records by certificate type and number, by phone, or by a
 * list of employee ids.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

public interface BlackListEmpInfoService {

    public List<Map<String,Object>> queryOutEmpInfoByCardInfo(Long type, String cardNum);

    public List<Map<String,Object>> queryOutEmpInfoByPhone(String phone);

    public Map<String,Object> queryOutEmpInfoByEmpId(List<Long> empIds);
}
