package kd.hrmp.hrpi.business.domian.service;

import java.util.List;
import java.util.Map;

/**
 * The boolean add and modify methods are deprecated; the map-returning *Result methods take a
 * single map.
 */
public interface IPerBankCardService {

    /**
     * 根据主键id，删除人员银行卡信息
     * @param id 人员银行卡id
     * @return boolean 是否删除成功
     */
    boolean deletePerBankCard(Boolean checkRight, List<Map<String,Object>> id);

    /**
     * 新增人员银行卡数据信息
     * @param perBankcardList
     * @return boolean 是否成功
     */
    @Deprecated
    boolean addPerBankCard(List<Map<String,Object>> perBankcardList);

    /**
     * 更新人员银行卡数据信息
     * @param perBankCardList
     * @return
     */
    @Deprecated
    boolean modifyPerBankCard(List<Map<String,Object>> perBankCardList);

    /**
     * Deprecated like addPerBankCard; new code can use addPerBankCardResult.
     */
    @Deprecated
    boolean addPerBankCardNoPer(List<Map<String,Object>> perBankcardList);

    /**
     * 新增人员银行卡服务结果
     * @param param
     * @return
     */
    Map<String,Object> addPerBankCardResult(Map<String,Object> param);

    /**
     * 修改人员银行卡服务结果
     * @param param
     * @return
     */
    Map<String,Object> modifyPerBankCardResult(Map<String,Object> param);
}
