package kd.hrmp.hrpi.business.domian.service;

/**
 * Both methods identify the initialization by a Long id.
 */
public interface IInitCommonService {

    /**
     * 根据初始化id列出初始化数据信息，计算每类数据同步方式各有多少
     * @param id
     * @return
     */
    Long countByExecTaskId(Long id);

    /**
     * 判断是否还有充足的初始化license
     * @param initId
     * @return
     */
    boolean hasEnoughLicense(Long initId);
}
