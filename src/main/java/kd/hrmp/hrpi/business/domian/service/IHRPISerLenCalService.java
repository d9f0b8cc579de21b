/*
 * Declares service-length calculations over a list of employee ids as of calDate, each returning a
 * map from a Long key to named Double values. Two ready-made implementations are exposed as
 * constants of the interface.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hrmp.hrpi.business.domian.service.impl.HRPISerLenCalServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.HRPISerLenCalServiceNewImpl;

/**
 * 计算工龄实现的接口
 */
public interface IHRPISerLenCalService {

    /**
     * IHRPISERLENCALSERVICE is a new object built when the interface is initialized, while
     * IHRPISERLENCALSERVICENEW comes from getInstance(); callers choose an implementation by
     * picking the field.
     */
    IHRPISerLenCalService IHRPISERLENCALSERVICE = new HRPISerLenCalServiceImpl();

    IHRPISerLenCalService IHRPISERLENCALSERVICENEW = HRPISerLenCalServiceNewImpl.getInstance();

    Map<Long, Map<String, Double>> empSocialWorkAgeCal(List<Long> empIdList, Date calDate, Date calStartDate,
                                               BigDecimal containFlag);

    Map<Long, Map<String, Double>> empCompanyWorkAgeCal(List<Long> empIdList, Date calDate, Date calStartDate,
                                                BigDecimal containFlag, Map<Long, Long> originFreezeMap, Map<Long, Long> originCompanyMap);

    Map<Long, Map<String, Double>> empComSerCountCal(List<Long> empIdList, Date calDate, Date calStartDate,
                                             BigDecimal containFlag, Map<Long, Long> originFreezeMap, Map<Long, Long> originCompanyMap);
}
