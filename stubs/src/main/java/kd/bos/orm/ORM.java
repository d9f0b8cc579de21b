/*
 * Stand-in for the platform: ids, counts and data-set queries over the store.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public interface ORM {

    static ORM create() {
        return new ORMImpl();
    }

    /**
     * The number of objects of the entity that meet the filters.
     */
    int count(String algoKey, String entityName, QFilter[] filters);

    long genLongId(Object entity);

    long[] genLongIds(DynamicObjectType type, int count);

    long[] genLongIds(String entityName, int count);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top,
                         Object distinctable);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int start,
                         int limit, Object distinctable);

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet);
}
