package kd.hrmp.hrpi.common.generic.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The request of a discard call of the generic person service.
 * <p>
 * Request parameters: "data" (a list of items, each with "entityNumber" and "boIdList": the
 * business objects of that entity to discard), "eventId" (the event the discard is recorded
 * under) and "mustAllSuccess" (default false).
 */
public class PersonGenericDiscardEntity implements IPersonGenericEntity {

    private final List<PersonGenericDiscardDataEntity> data;

    private final Long eventId;

    private final boolean mustAllSuccess;

    private PersonGenericDiscardEntity(List<PersonGenericDiscardDataEntity> data, Long eventId, boolean mustAllSuccess) {
        this.data = Collections.unmodifiableList(data);
        this.eventId = eventId;
        this.mustAllSuccess = mustAllSuccess;
    }

    /**
     * Builds the request from the call's parameters.
     *
     * @throws kd.bos.exception.KDBizException when "data" is missing or an item has no entity number
     */
    public static PersonGenericDiscardEntity createPersonGenericEntity(Map<String, Object> paramMap) {
        List<PersonGenericDiscardDataEntity> data = new ArrayList<>();
        for (Map<String, Object> item : PersonGenericParamReader.readData(paramMap)) {
            data.add(new PersonGenericDiscardDataEntity(PersonGenericParamReader.readEntityNumber(item),
                    PersonGenericParamReader.readIdList(item, "boIdList")));
        }
        return new PersonGenericDiscardEntity(data, PersonGenericParamReader.readLong(paramMap, "eventId"),
                PersonGenericParamReader.readBoolean(paramMap, "mustAllSuccess", false));
    }

    /**
     * The data sets, in request order.
     */
    public List<PersonGenericDiscardDataEntity> getData() {
        return data;
    }

    /**
     * The event the discard is recorded under, or null.
     */
    public Long getEventId() {
        return eventId;
    }

    @Override
    public List<String> getEntityNumberList() {
        List<String> entityNumbers = new ArrayList<>(data.size());
        for (PersonGenericDiscardDataEntity dataEntity : data) {
            entityNumbers.add(dataEntity.getEntityNumber());
        }
        return entityNumbers;
    }

    @Override
    public long getTotalDataSize() {
        long total = 0L;
        for (PersonGenericDiscardDataEntity dataEntity : data) {
            total += dataEntity.getBoIdList().size();
        }
        return total;
    }

    @Override
    public boolean isMustAllSuccess() {
        return mustAllSuccess;
    }

    @Override
    public String toString() {
        return "PersonGenericDiscardEntity{data=" + data + ", eventId=" + eventId + "}";
    }
}
