/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.orm;

import java.math.*;
import java.util.*;

public interface ORM {

    static ORM create() {
        throw new UnsupportedOperationException();
    }

    int count(String arg0, String arg1, kd.bos.orm.query.QFilter[] arg2);

    long genLongId(Object arg0);

    long[] genLongIds(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType arg0, int arg1);

    long[] genLongIds(String arg0, int arg1);

    kd.bos.algo.DataSet queryDataSet(String arg0, String arg1, String arg2, kd.bos.orm.query.QFilter[] arg3, String arg4, int arg5);

    kd.bos.algo.DataSet queryDataSet(String arg0, String arg1, String arg2, kd.bos.orm.query.QFilter[] arg3, String arg4, int arg5, Object arg6);

    kd.bos.algo.DataSet queryDataSet(String arg0, String arg1, String arg2, kd.bos.orm.query.QFilter[] arg3, String arg4, int arg5, int arg6, Object arg7);

    kd.bos.dataentity.entity.DynamicObjectCollection toPlainDynamicObjectCollection(kd.bos.algo.DataSet arg0);
}
