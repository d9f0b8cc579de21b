/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.orm.impl;

import java.math.*;
import java.util.*;

public class ORMImpl implements kd.bos.orm.ORM {

    public ORMImpl() {
    }

    public int count(String arg0, String arg1, kd.bos.orm.query.QFilter[] arg2) {
        throw new UnsupportedOperationException();
    }


    public long[] genLongIds(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }


    public kd.bos.algo.DataSet queryDataSet(String arg0, String arg1, String arg2, kd.bos.orm.query.QFilter[] arg3, String arg4, int arg5) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.algo.DataSet queryDataSet(String arg0, String arg1, String arg2, kd.bos.orm.query.QFilter[] arg3, String arg4, int arg5, Object arg6) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.algo.DataSet queryDataSet(String arg0, String arg1, String arg2, kd.bos.orm.query.QFilter[] arg3, String arg4, int arg5, int arg6, Object arg7) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection toPlainDynamicObjectCollection(kd.bos.algo.DataSet arg0) {
        throw new UnsupportedOperationException();
    }

    public long genLongId(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public long[] genLongIds(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType arg0, int arg1) {
        throw new UnsupportedOperationException();
    }
}
