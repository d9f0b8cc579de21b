/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.entity;

import java.math.*;
import java.util.*;

public class DynamicObject extends DataEntityBase {

    public DynamicObject() {
    }

    public DynamicObject(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType arg0) {
    }

    public DynamicObject(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType arg0, Long arg1) {
    }

    public boolean containsProperty(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object get(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty arg0) {
        throw new UnsupportedOperationException();
    }

    public BigDecimal getBigDecimal(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean getBoolean(String arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.metadata.IDataEntityType getDataEntityType() {
        throw new UnsupportedOperationException();
    }

    public DataStorage getDataStorage() {
        throw new UnsupportedOperationException();
    }

    public Date getDate(String arg0) {
        throw new UnsupportedOperationException();
    }

    public DynamicObject getDynamicObject(String arg0) {
        throw new UnsupportedOperationException();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String arg0) {
        throw new UnsupportedOperationException();
    }

    public DynamicObjectCollection getDynamicObjectCollection(kd.bos.dataentity.metadata.IDataEntityProperty arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicObjectType() {
        throw new UnsupportedOperationException();
    }

    public int getInt(String arg0) {
        throw new UnsupportedOperationException();
    }

    public ILocaleString getLocaleString(String arg0) {
        throw new UnsupportedOperationException();
    }

    public long getLong(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getString(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void set(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }
}
