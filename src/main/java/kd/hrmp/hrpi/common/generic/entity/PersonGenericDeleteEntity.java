package kd.hrmp.hrpi.common.generic.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The request of a delete call of the generic person service.
 * <p>
 * Request parameters: "data" (a list of items, each with "entityNumber" and "boIdList": the
 * business objects of that entity to delete) and "mustAllSuccess" (default false).
 */
public class PersonGenericDeleteEntity implements IPersonGenericEntity {

    private final List<PersonGenericDeleteDataEntity> data;

    private final boolean mustAllSuccess;

    private PersonGenericDeleteEntity(List<PersonGenericDeleteDataEntity> data, boolean mustAllSuccess) {
        this.data = Collections.unmodifiableList(data);
        this.mustAllSuccess = mustAllSuccess;
    }

    /**
     * Builds the request from the call's parameters.
     *
     * @throws kd.bos.exception.KDBizException when "data" is missing or an item has no entity number
     */
    public static PersonGenericDeleteEntity createPersonGenericEntity(Map<String, Object> paramMap) {
        List<PersonGenericDeleteDataEntity> data = new ArrayList<>();
        for (Map<String, Object> item : PersonGenericParamReader.readData(paramMap)) {
            data.add(new PersonGenericDeleteDataEntity(PersonGenericParamReader.readEntityNumber(item),
                    PersonGenericParamReader.readIdList(item, "boIdList")));
        }
        return new PersonGenericDeleteEntity(data,
                PersonGenericParamReader.readBoolean(paramMap, "mustAllSuccess", false));
    }

    /**
     * The data sets, in request order.
     */
    public List<PersonGenericDeleteDataEntity> getData() {
        return data;
    }

    @Override
    public List<String> getEntityNumberList() {
        List<String> entityNumbers = new ArrayList<>(data.size());
        for (PersonGenericDeleteDataEntity dataEntity : data) {
            entityNumbers.add(dataEntity.getEntityNumber());
        }
        return entityNumbers;
    }

    @Override
    public long getTotalDataSize() {
        long total = 0L;
        for (PersonGenericDeleteDataEntity dataEntity : data) {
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
        return "PersonGenericDeleteEntity{data=" + data + "}";
    }
}
