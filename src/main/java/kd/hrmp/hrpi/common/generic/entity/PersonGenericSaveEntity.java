/* SKELETON */
package kd.hrmp.hrpi.common.generic.entity;

import java.math.*;
import java.util.*;

public class PersonGenericSaveEntity implements IPersonGenericEntity {

    public static PersonGenericSaveEntity createPersonGenericEntity(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection addData(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void addRelateDataEntity(String arg0, PersonGenericRelateDataEntity arg1) {
        throw new UnsupportedOperationException();
    }

    public String getCaller() {
        throw new UnsupportedOperationException();
    }

    public Long getChgActionId() {
        throw new UnsupportedOperationException();
    }

    public List<PersonGenericSaveDataEntity> getData() {
        throw new UnsupportedOperationException();
    }

    public int getDataSize() {
        throw new UnsupportedOperationException();
    }

    public Long getEventId() {
        throw new UnsupportedOperationException();
    }

    public List<kd.bos.dataentity.entity.DynamicObjectCollection> getHisDyns() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection getHisDyns(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String, kd.bos.dataentity.entity.DynamicObjectCollection> getHisDynsMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String,List<Object>> getMergeRelateDbDynsMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String,List<Object>> getMergeRelateHisDynsMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String,List<Object>> getMergeRelateHisDynsRemoveMap() {
        throw new UnsupportedOperationException();
    }

    public boolean isMustAllSuccess() {
        throw new UnsupportedOperationException();
    }

    public boolean isSyncBosUser() {
        throw new UnsupportedOperationException();
    }

    public long getTotalDataSize() {
        throw new UnsupportedOperationException();
    }

    public List<String> getEntityNumberList() {
        throw new UnsupportedOperationException();
    }
}
