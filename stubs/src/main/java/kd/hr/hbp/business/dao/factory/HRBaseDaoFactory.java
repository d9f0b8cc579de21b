/*
 * Stand-in for the platform: hands out the HR data access object of an entity.
 */
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.HRBaseDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {

    private HRBaseDaoFactory() {
    }

    public static HRBaseDao getInstance(Object entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(String.valueOf(entityName));
        return new HRBaseDao() {
            @Override
            public DynamicObject[] query(String selectFields, QFilter[] filters) {
                return helper.query(selectFields, filters);
            }

            @Override
            public void save(DynamicObject[] dynamicObjects) {
                helper.save(dynamicObjects);
            }

            @Override
            public void update(DynamicObject[] dynamicObjects) {
                helper.updateDatas(dynamicObjects);
            }
        };
    }
}
