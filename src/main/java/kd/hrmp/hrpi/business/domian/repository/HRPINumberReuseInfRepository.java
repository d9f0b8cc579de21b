/*
 * Reads hrpi_numberreuseinf records, either all rows or a list of ids, through a single shared
 * instance. The holder class creates that instance the first time getInstance is called. Java's
 * class initialization rules run that creation once, even when several threads call getInstance.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * Description: hrpi_numberreuseinf
 */
public class HRPINumberReuseInfRepository {

    private static final Log LOGGER = LogFactory.getLog(HRPINumberReuseInfRepository.class);

    /**
     * Per-instance helper; since callers reach this class through getInstance, one helper serves
     * all callers.
     */
    private HRBaseServiceHelper numberReuseInfServiceHelper = new HRBaseServiceHelper("hrpi_numberreuseinf");

    private static class Instance {
        private static HRPINumberReuseInfRepository INSTANCE = new HRPINumberReuseInfRepository();
    }

    public static HRPINumberReuseInfRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 查询所有InfInfo
     *
     * @return DynamicObject[]
     */
    public DynamicObject[] listAllInfInfo() {
        // An always-true condition is passed so that loadDynamicObjectArray returns every row of
        // the entity.
        QFilter alwaysEqualsFilter = QFilterUtil.alwaysEqualsFilter();
        return numberReuseInfServiceHelper.loadDynamicObjectArray(new QFilter[] {alwaysEqualsFilter});
    }

    /**
     * 通过 id列表 查询InfInfo
     *
     * @return DynamicObject[]
     */
    public DynamicObject[] listInfInfoById(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        return numberReuseInfServiceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
    }

}
