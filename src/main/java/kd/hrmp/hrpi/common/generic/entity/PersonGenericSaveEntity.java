package kd.hrmp.hrpi.common.generic.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * The request of a save, validate, standard save or revise call of the generic person service.
 * <p>
 * Request parameters: "data" (a list of items, each with "hisDyns": the rows of one entity),
 * "caller" (who calls, e.g. "initialize", "hpfs", "revise"), "eventId" (the event the versions are
 * written under), "chgActionId" (the change action), "mustAllSuccess" (write nothing when any row
 * fails; default false) and "syncBosUser" (synchronise the saved persons to system users; default
 * false).
 * <p>
 * Besides the data sets it gathers the related data that the rules of one entity produce for
 * others (see {@link #addRelateDataEntity}), grouped by the entity they change, for the merge
 * before the write. The rules of different entities may run on several threads, so the methods
 * are synchronised.
 */
public class PersonGenericSaveEntity implements IPersonGenericEntity {

    private static final Log LOGGER = LogFactory.getLog(PersonGenericSaveEntity.class);

    private final List<PersonGenericSaveDataEntity> data = new ArrayList<>();

    private final Map<String, List<Object>> mergeRelateHisDynsMap = new LinkedHashMap<>();

    private final Map<String, List<Object>> mergeRelateDbDynsMap = new LinkedHashMap<>();

    private final Map<String, List<Object>> mergeRelateHisDynsRemoveMap = new LinkedHashMap<>();

    private String caller;

    private Long eventId;

    private Long chgActionId;

    private boolean mustAllSuccess;

    private boolean syncBosUser;

    private PersonGenericSaveEntity() {
    }

    /**
     * Builds the request from the call's parameters. An item whose rows are an empty collection
     * without a type names no entity and is left out.
     *
     * @throws KDBizException when "data" is missing, an item has no "hisDyns" collection, or the
     *                        entity of non-empty rows can't be told
     */
    public static PersonGenericSaveEntity createPersonGenericEntity(Map<String, Object> paramMap) {
        PersonGenericSaveEntity entity = new PersonGenericSaveEntity();
        for (Map<String, Object> item : PersonGenericParamReader.readData(paramMap)) {
            DynamicObjectCollection hisDyns = toCollection(item.get("hisDyns"));
            String entityNumber = HRPIDynamicObjectUtil.getEntityNumber(hisDyns);
            if (entityNumber == null) {
                LOGGER.warn("PersonGenericSaveEntity: an empty data set without entity type is skipped.");
                continue;
            }
            entity.data.add(new PersonGenericSaveDataEntity(entityNumber, hisDyns));
        }
        entity.caller = PersonGenericParamReader.readString(paramMap, "caller");
        entity.eventId = PersonGenericParamReader.readLong(paramMap, "eventId");
        entity.chgActionId = PersonGenericParamReader.readLong(paramMap, "chgActionId");
        entity.mustAllSuccess = PersonGenericParamReader.readBoolean(paramMap, "mustAllSuccess", false);
        entity.syncBosUser = PersonGenericParamReader.readBoolean(paramMap, "syncBosUser", false);
        return entity;
    }

    /**
     * The rows of the data set of the entity: the live collection, or a new empty collection that
     * belongs to no data set when the request has none for the entity.
     */
    public synchronized DynamicObjectCollection getHisDyns(String entityNumber) {
        PersonGenericSaveDataEntity dataEntity = findData(entityNumber);
        return dataEntity == null ? new DynamicObjectCollection() : dataEntity.getHisDyns();
    }

    /**
     * The row collections of the data sets that hold rows, in request order; data sets emptied by
     * the rules (failed or duplicate rows removed) are left out.
     */
    public synchronized List<DynamicObjectCollection> getHisDyns() {
        List<DynamicObjectCollection> hisDyns = new ArrayList<>(data.size());
        for (PersonGenericSaveDataEntity dataEntity : data) {
            if (!dataEntity.getHisDyns().isEmpty()) {
                hisDyns.add(dataEntity.getHisDyns());
            }
        }
        return hisDyns;
    }

    /**
     * The row collection of every data set by its entity number, in request order.
     */
    public synchronized Map<String, DynamicObjectCollection> getHisDynsMap() {
        Map<String, DynamicObjectCollection> hisDynsMap = new LinkedHashMap<>();
        for (PersonGenericSaveDataEntity dataEntity : data) {
            hisDynsMap.putIfAbsent(dataEntity.getEntityNumber(), dataEntity.getHisDyns());
        }
        return hisDynsMap;
    }

    /**
     * The data sets, in request order.
     */
    public synchronized List<PersonGenericSaveDataEntity> getData() {
        return new ArrayList<>(data);
    }

    /**
     * Adds an empty data set for the entity, which the rules then fill, and returns its rows; an
     * entity that already has a data set keeps it and gets that one back.
     */
    public synchronized DynamicObjectCollection addData(String entityNumber) {
        PersonGenericSaveDataEntity dataEntity = findData(entityNumber);
        if (dataEntity == null) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
            dataEntity = new PersonGenericSaveDataEntity(entityNumber, new DynamicObjectCollection(type, null));
            data.add(dataEntity);
        }
        return dataEntity.getHisDyns();
    }

    /**
     * Registers the changes that a rule of the source entity makes to the rows of the related
     * entity, for the merge before the write. A related data entity without changes is ignored.
     *
     * @param sourceEntityNumber the entity whose rule produced the changes
     * @param relateDataEntity   the changes
     */
    public synchronized void addRelateDataEntity(String sourceEntityNumber, PersonGenericRelateDataEntity relateDataEntity) {
        if (relateDataEntity == null || relateDataEntity.isEmpty()) {
            return;
        }
        String entityNumber = relateDataEntity.getEntityNumber();
        LOGGER.info("PersonGenericSaveEntity: related data of {} from {}: {}", entityNumber, sourceEntityNumber,
                relateDataEntity);
        if (!relateDataEntity.getRelateHisDyMap().isEmpty()) {
            mergeRelateHisDynsMap.computeIfAbsent(entityNumber, key -> new ArrayList<>())
                    .add(new LinkedHashMap<>(relateDataEntity.getRelateHisDyMap()));
        }
        if (!relateDataEntity.getRelateDbDyMap().isEmpty()) {
            mergeRelateDbDynsMap.computeIfAbsent(entityNumber, key -> new ArrayList<>())
                    .add(new LinkedHashMap<>(relateDataEntity.getRelateDbDyMap()));
        }
        if (!relateDataEntity.getRelateHisDyRemoveSet().isEmpty()) {
            mergeRelateHisDynsRemoveMap.computeIfAbsent(entityNumber, key -> new ArrayList<>())
                    .add(new LinkedHashSet<>(relateDataEntity.getRelateHisDyRemoveSet()));
        }
    }

    /**
     * The values for rows of the save, by the entity they change; each element is a map from row
     * id to the object that holds the values.
     */
    public synchronized Map<String, List<Object>> getMergeRelateHisDynsMap() {
        return copy(mergeRelateHisDynsMap);
    }

    /**
     * The values for stored rows, by the entity they change; each element is a map from row id to
     * the object that holds the values.
     */
    public synchronized Map<String, List<Object>> getMergeRelateDbDynsMap() {
        return copy(mergeRelateDbDynsMap);
    }

    /**
     * The ids of rows of the save that must not be written, by entity; each element is a set of
     * row ids.
     */
    public synchronized Map<String, List<Object>> getMergeRelateHisDynsRemoveMap() {
        return copy(mergeRelateHisDynsRemoveMap);
    }

    @Override
    public synchronized List<String> getEntityNumberList() {
        List<String> entityNumbers = new ArrayList<>(data.size());
        for (PersonGenericSaveDataEntity dataEntity : data) {
            entityNumbers.add(dataEntity.getEntityNumber());
        }
        return entityNumbers;
    }

    /**
     * The number of data sets.
     */
    public synchronized int getDataSize() {
        return data.size();
    }

    @Override
    public synchronized long getTotalDataSize() {
        long total = 0L;
        for (PersonGenericSaveDataEntity dataEntity : data) {
            total += dataEntity.getHisDyns().size();
        }
        return total;
    }

    @Override
    public boolean isMustAllSuccess() {
        return mustAllSuccess;
    }

    /**
     * Who calls, e.g. "initialize" for init batches; null when not given.
     */
    public String getCaller() {
        return caller;
    }

    /**
     * The event the new versions are written under, or null.
     */
    public Long getEventId() {
        return eventId;
    }

    /**
     * The change action of the call, or null.
     */
    public Long getChgActionId() {
        return chgActionId;
    }

    /**
     * Whether the saved persons are to be synchronised to system users.
     */
    public boolean isSyncBosUser() {
        return syncBosUser;
    }

    private PersonGenericSaveDataEntity findData(String entityNumber) {
        for (PersonGenericSaveDataEntity dataEntity : data) {
            if (dataEntity.getEntityNumber().equals(entityNumber)) {
                return dataEntity;
            }
        }
        return null;
    }

    private static Map<String, List<Object>> copy(Map<String, List<Object>> source) {
        Map<String, List<Object>> copy = new LinkedHashMap<>();
        source.forEach((entityNumber, list) -> copy.put(entityNumber, new ArrayList<>(list)));
        return copy;
    }

    private static DynamicObjectCollection toCollection(Object hisDyns) {
        if (hisDyns instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) hisDyns;
        }
        if (hisDyns instanceof Collection) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (Object row : (Collection<?>) hisDyns) {
                if (!(row instanceof DynamicObject)) {
                    throw invalidData();
                }
                collection.add((DynamicObject) row);
            }
            return collection;
        }
        throw invalidData();
    }

    private static KDBizException invalidData() {
        return new KDBizException(ResManager.loadKDString("数据集“hisDyns”须为实体数据集合。",
                "PersonGenericSaveEntity_0", PersonGenericParamReader.PROJECT));
    }

    @Override
    public String toString() {
        return "PersonGenericSaveEntity{data=" + data + ", caller=" + caller + ", eventId=" + eventId + "}";
    }
}
