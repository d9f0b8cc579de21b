/*
 * Stand-in for the platform: the ORM over the store.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Ids come from the store's sequence, whatever entity asks. A data set holds the plain rows of
 * the query; passing a distinct marker drops repeated rows.
 */
public class ORMImpl implements ORM {

    @Override
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return EntityQuery.count(entityName, filters);
    }

    @Override
    public long genLongId(Object entity) {
        return EntityStore.get().genIds(1)[0];
    }

    @Override
    public long[] genLongIds(DynamicObjectType type, int count) {
        return EntityStore.get().genIds(count);
    }

    @Override
    public long[] genLongIds(String entityName, int count) {
        return EntityStore.get().genIds(count);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
                                int top) {
        return new RowsDataSet(EntityQuery.queryRows(entityName, selectFields, filters, orderBy, 0, top, false));
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
                                int top, Object distinctable) {
        return new RowsDataSet(EntityQuery.queryRows(entityName, selectFields, filters, orderBy, 0, top, distinctable != null));
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
                                int start, int limit, Object distinctable) {
        return new RowsDataSet(EntityQuery.queryRows(entityName, selectFields, filters, orderBy, start, limit,
                distinctable != null));
    }

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection rows = ((RowsDataSet) dataSet).rows;
        DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        copy.addAll(rows);
        return copy;
    }

    /**
     * A data set over plain query rows.
     */
    private static final class RowsDataSet implements DataSet {

        private final DynamicObjectCollection rows;

        RowsDataSet(DynamicObjectCollection rows) {
            this.rows = rows;
        }

        @Override
        public Iterator<Row> iterator() {
            List<Row> result = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                List<IDataEntityProperty> fields = row.getDynamicObjectType().getProperties();
                result.add(index -> row.get(fields.get(index)));
            }
            return result.iterator();
        }

        @Override
        public void close() {
            rows.clear();
        }
    }
}
