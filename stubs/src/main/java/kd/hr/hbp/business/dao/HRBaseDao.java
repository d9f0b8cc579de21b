/*
 * Stand-in for the platform: the HR data access object of one entity.
 */
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface HRBaseDao {

    /**
     * Objects holding the selected fields that meet the filters.
     */
    DynamicObject[] query(String selectFields, QFilter[] filters);

    /**
     * Inserts new objects and updates the others.
     */
    void save(DynamicObject[] dynamicObjects);

    /**
     * Writes objects that are already stored.
     */
    void update(DynamicObject[] dynamicObjects);
}
