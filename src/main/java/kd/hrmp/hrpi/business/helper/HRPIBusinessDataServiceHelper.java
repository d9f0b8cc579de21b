/*
 * Reads entity records through the ORM in two styles. queryOriginal runs one query for the
 * requested fields and returns plain row objects. The load overloads first query only ids, either
 * the top N or one page, and then hand them to loadData. loadData drains the DataSet and loads
 * full objects via BusinessDataReader, using a sub-entity type limited to the selected fields.
 * Each path closes its DataSet whether or not reading fails, and a non-positive top or an invalid
 * page gives an empty array without querying.
 */
package kd.hrmp.hrpi.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class HRPIBusinessDataServiceHelper {

    @SuppressWarnings("resource")
    public static DynamicObject[] queryOriginal(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top){
        DynamicObject[] dys = null;
        // A top of zero or less skips the query and returns an empty array.
        if (top > 0) {
            ORM orm = ORM.create();
            DataSet ds = orm.queryDataSet("HRPIBusinessDataServiceHelper.queryOriginal", entityName, selectProperties, filters, orderBy, top);
            // The try, catch and finally reproduce try-with-resources: a non-null DataSet is
            // closed either way, and a close failure during an earlier error is attached to that
            // error as suppressed instead of replacing it.
            Throwable primaryError = null;

            try {
                // Rows become plain objects that hold only the selected fields, and they are
                // copied one by one into the array.
                DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
                dys = new DynamicObject[rows.size()];
                int i = 0;

                for(int size = rows.size(); i < size; ++i) {
                    dys[i] = (DynamicObject)rows.get(i);
                }
            } catch (Throwable exp) {
                primaryError = exp;
                throw exp;
            } finally {
                if (ds != null) {
                    if (primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }
            }
        } else {
            dys = new DynamicObject[0];
        }

        return dys;
    }

    /**从库中读取符合条件的前top条记录
     * @param entityName 实体名称
     * @param selectProperties 选择属性,使用“,”分隔
     * @param filters 过滤条件
     * @param orderBy 排序条件
     * @param top Top条数
     * @return 数据集合
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return load(entityName, selectProperties, filters, orderBy, top, Boolean.FALSE);
    }

    /**从库中读取符合条件的前top条记录
     * @param entityName 实体名称
     * @param selectProperties 选择属性,使用“,”分隔
     * @param filters 过滤条件
     * @param orderBy 排序条件
     * @param top Top条数
     * @param loadReferenceData 是否加载引用型属性数据，一般为false即可
     * @return 数据集合
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top, Boolean loadReferenceData) {
        DynamicObject[] dys = null;
        if (top > 0) {
            // The type is built from the selected fields, so the loaded objects carry only those
            // properties.
            DynamicObjectType type = getSubEntityType(entityName, selectProperties);
            List<Object> idList = new ArrayList<>();
            // Only the id column is queried here, up to top rows; the full objects are loaded
            // afterwards by loadData.
            DataSet ds = ORM.create().queryDataSet("HRPIBusinessDataServiceHelper.load", entityName, "id", filters, orderBy, top, WithEntityEntryDistinctable.get());
            dys = loadData(type, idList, ds, loadReferenceData);
        } else {
            dys = new DynamicObject[0];
        }

        return dys;
    }

    @SuppressWarnings("resource")
    public static DynamicObject[] loadData(DynamicObjectType type, List<Object> idList, DataSet ds, Boolean loadReferenceData) {
        Throwable t = null;
        try {
            // The first column of each row is appended to the caller's idList, so any ids already
            // in that list are loaded too.
            ds.forEach((row) -> {
                idList.add(row.get(0));
            });
        } catch (Throwable exp) {
            t = exp;
            throw exp;
        } finally {
            // The same close pattern as queryOriginal keeps a close failure from hiding a read
            // failure.
            if (ds != null) {
                if (t != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        t.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        // Loading starts only after the DataSet is closed; an empty idList is still passed to
        // BusinessDataReader.load.
        return BusinessDataReader.load(idList.toArray(), type, loadReferenceData);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pagesize) {
        return load(entityName, selectProperties, filters, orderBy, pageIndex, pagesize, Boolean.FALSE);
    }

    @SuppressWarnings("resource")
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pagesize, Boolean loadReferenceData) {
        DynamicObject[] dys = null;
        // pageIndex is zero-based: pageIndex 2 with pagesize 50 skips 100 ids and reads the next
        // 50.
        if (pageIndex >= 0 && pagesize > 0) {
            DynamicObjectType type = getSubEntityType(entityName, selectProperties);
            List<Object> idList = new ArrayList<>();
            DataSet ds = ORM.create().queryDataSet("HRPIBusinessDataServiceHelper.load", entityName, "id", filters, orderBy, pageIndex * pagesize, pagesize, WithEntityEntryDistinctable.get());
            dys = loadData(type, idList, ds, loadReferenceData);
        } else {
            dys = new DynamicObject[0];
        }

        return dys;
    }

    private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        // Fields are split on commas, trimmed and de-duplicated, so "id, name ,id" yields {id,
        // name}; a null string throws NullPointerException.
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        int count = properties.length;

        for(int i = 0; i < count; ++i) {
            String prop = properties[i];
            select.add(prop.trim());
        }

        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }
}
