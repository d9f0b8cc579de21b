/*
 * Stand-in for the platform: the effective dates of history versions.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Date;

import kd.hr.hbp.common.util.HRBaseUtils;

public class HisEffDateCommonService {

    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * The end date of an open version, 2999-12-31, whatever the entity.
     */
    public Date getDate2999(Object entityNumber) {
        return HRBaseUtils.getMaxEndDate();
    }
}
