/*
 * Wraps a single HRBaseServiceHelper bound to the entity name given at construction and forwards
 * saves and queries to it. Subclasses reach the same helper through the protected field. A query
 * with an empty select list loads whole objects; otherwise only the listed fields are read.
 */
package kd.hrmp.hrpi.business.domian.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRPIBaseRepository {

    protected HRBaseServiceHelper serviceHelper;

    public HRPIBaseRepository(String entityName) {
        this.serviceHelper = new HRBaseServiceHelper(entityName);
    }
    
    public void save(DynamicObject[] dynamicObjects) { this.serviceHelper.save(dynamicObjects);}
    
    public void saveOne(DynamicObject dynamicObject) { this.serviceHelper.saveOne(dynamicObject); }
    
    public HRBaseServiceHelper getServiceHelper() { return serviceHelper; }

    public DynamicObject[] query(String selProp, QFilter[] filters) {
        return HRStringUtils.isEmpty(selProp)
                ? serviceHelper.loadDynamicObjectArray(filters)
                : serviceHelper.query(selProp, filters);
    }

    /**
     * Pages by key: pass the largest id from the previous batch to get up to batchCount records
     * with a higher id, ordered by id, with filter applied as a second condition.
     */
    public DynamicObject[] batchQuery(String selProp, long id, int batchCount, QFilter filter) {
        QFilter[] qFilters = {new QFilter("id", ">", id), filter};
        return serviceHelper.query(selProp, qFilters, "id", batchCount);
    }
}
