/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.servicehelper;

import java.math.*;
import java.util.*;

public class HRBaseServiceHelper {

    public HRBaseServiceHelper(String arg0) {
    }

    public static HRBaseServiceHelper create(String arg0) {
        throw new UnsupportedOperationException();
    }

    public int count(String arg0, kd.bos.orm.query.QFilter[] arg1) {
        throw new UnsupportedOperationException();
    }

    public void deleteByFilter(kd.bos.orm.query.QFilter[] arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject generateEmptyDynamicObject() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject generateEmptyEntryDynamicObject(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getEntityName() {
        throw new UnsupportedOperationException();
    }

    public boolean isExists(kd.bos.orm.query.QFilter[] arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isExists(kd.bos.orm.query.QFilter arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject loadDynamicObject(kd.bos.orm.query.QFilter[] arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject loadDynamicObject(kd.bos.orm.query.QFilter arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject[] loadDynamicObjectArray(kd.bos.orm.query.QFilter[] arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject[] loadDynamicObjectArray(Object[] arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject loadSingle(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject[] query(kd.bos.orm.query.QFilter[] arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject[] query(String arg0, kd.bos.orm.query.QFilter[] arg1) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject[] query(String arg0, kd.bos.orm.query.QFilter[] arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject[] query(String arg0, kd.bos.orm.query.QFilter[] arg1, String arg2, Integer arg3) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject queryOne(kd.bos.orm.query.QFilter[] arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject queryOne(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject queryOne(String arg0, kd.bos.orm.query.QFilter[] arg1) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject queryOne(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject[] queryOriginalArray(String arg0, kd.bos.orm.query.QFilter[] arg1) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject[] queryOriginalArray(String arg0, kd.bos.orm.query.QFilter[] arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection queryOriginalCollection(String arg0, kd.bos.orm.query.QFilter[] arg1) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject queryOriginalOne(String arg0, kd.bos.orm.query.QFilter[] arg1) {
        throw new UnsupportedOperationException();
    }

    public Object[] save(kd.bos.dataentity.entity.DynamicObject[] arg0) {
        throw new UnsupportedOperationException();
    }

    public Object[] save(kd.bos.dataentity.entity.DynamicObjectCollection arg0) {
        throw new UnsupportedOperationException();
    }

    public void saveOne(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }

    public void updateDataOne(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }

    public void updateDatas(kd.bos.dataentity.entity.DynamicObject[] arg0) {
        throw new UnsupportedOperationException();
    }
}
