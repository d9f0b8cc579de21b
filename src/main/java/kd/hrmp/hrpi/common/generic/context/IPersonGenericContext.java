package kd.hrmp.hrpi.common.generic.context;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hrmp.hrpi.common.generic.entity.IPersonGenericEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * The state of one call of the generic person service, shared by its validators, rules and data
 * operations: the request, the failures found per entity and row, the responses of the writes,
 * the redundant fields the rules change and the parameters the rules hand on to each other.
 *
 * @param <T> the kind of request
 */
public interface IPersonGenericContext<T extends IPersonGenericEntity> {

    /**
     * Sets the request, whether the call works on several threads, and the operation.
     */
    void init(T personGenericEntity, boolean useThread, PersonGenericOperateTypeEnums operateTypeEnums);

    T getPersonGenericEntity();

    PersonGenericOperateTypeEnums getOperateTypeEnums();

    /**
     * Whether the call handles its entities on several threads.
     */
    boolean isUseThread();

    /**
     * Records that a row of the entity failed. The id is the value of the row's error key field
     * (see {@link #getErrorKey}) or another key that names the row; messages for the same row are
     * joined.
     */
    void addErrorMsg(String entityNumber, Object id, String errorMsg);

    /**
     * Records that handling the entity failed with an exception.
     */
    void addExceptionMessage(String entityNumber, String exceptionMessage);

    /**
     * The ids of the failed rows of the entity, as recorded: numbers as Longs, other keys in
     * their JSON form. The set is a copy.
     */
    Set<Object> getErrorIds(String entityNumber);

    /**
     * The field whose value names a row of the entity in the failures.
     */
    String getErrorKey(String entityNumber);

    /**
     * Whether any row or entity failed or a write failed.
     */
    boolean hasFailData();

    /**
     * The failures, one map per entity ("entityNumber", "errorDatas": [{"id", "errMsg"}] and, when
     * the entity failed with exceptions, "exceptionMessage") and one per failed write ("code",
     * "errorDatas": [] and "exceptionMessage").
     */
    List<Map<String, Object>> getErrorInfos();

    /**
     * Records the response of a successful write.
     */
    void addResponse(Map<String, Object> response);

    /**
     * Records the response of a failed write ("code", "errorMessage").
     */
    void addErrorResponse(Map<String, Object> response);

    /**
     * The responses of the successful writes, in order.
     */
    List<Map<String, Object>> getResultData();

    /**
     * Registers a field of the entity that the rules fill from other entities; only registered
     * fields are merged into the entity's rows.
     */
    void addRedundancyField(String entityNumber, String field);

    /**
     * The registered redundant fields of the entity (a copy; empty when there are none).
     */
    Set<String> getRedundancyFields(String entityNumber);

    /**
     * Keeps a value that one rule hands on to another under the key.
     */
    void putCustomerParam(String key, Object value);

    /**
     * The value kept under the key, or null.
     */
    <V> V getCustomerParam(String key);
}
