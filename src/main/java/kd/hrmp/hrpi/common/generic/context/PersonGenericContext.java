/*
 * Collects everything one call of the generic person service produces, behind a single lock so
 * that validators and rules running on several threads can share one instance. init stores the
 * request, the thread flag and the operation; addErrorMsg and addExceptionMessage gather failures
 * per entity; addResponse and addErrorResponse record the outcome of each write. getErrorInfos and
 * hasFailData read all of these at the end, and every getter hands out a copy, so readers never
 * see a collection that another thread is still changing.
 */
package kd.hrmp.hrpi.common.generic.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.entity.IPersonGenericEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * The state of one call of the generic person service; see {@link IPersonGenericContext}.
 * <p>
 * The validators and rules of different entities may run on several threads at once, so every
 * method is synchronised and the collections handed out are copies.
 *
 * @param <T> the kind of request
 */
public class PersonGenericContext<T extends IPersonGenericEntity> implements IPersonGenericContext<T> {

    private static final Log LOGGER = LogFactory.getLog(PersonGenericContext.class);

    private static final String PROJECT = "hrmp-hrpi-common";

    /**
     * Rows of every entity are named in the failures by their primary key.
     */
    private static final String ERROR_KEY = "id";

    /**
     * Joins the several messages of one row, and the exception messages of one entity, into a
     * single text.
     */
    private static final String MESSAGE_SEPARATOR = ";";

    private T personGenericEntity;

    private boolean useThread;

    private PersonGenericOperateTypeEnums operateTypeEnums;

    /**
     * Failed rows: entity number -> row id -> message.
     */
    private final Map<String, Map<Object, String>> errorDataMap = new LinkedHashMap<>();

    /**
     * Exceptions: entity number -> messages.
     */
    private final Map<String, List<String>> exceptionMessageMap = new LinkedHashMap<>();

    private final List<Map<String, Object>> resultData = new ArrayList<>();

    /**
     * Failed write responses are kept apart from resultData; they count in hasFailData and are
     * reported after the entity failures.
     */
    private final List<Map<String, Object>> errorResponses = new ArrayList<>();

    private final Map<String, Set<String>> redundancyFieldMap = new HashMap<>();

    private final Map<String, Object> customerParamMap = new HashMap<>();

    @Override
    public synchronized void init(T personGenericEntity, boolean useThread,
                                  PersonGenericOperateTypeEnums operateTypeEnums) {
        this.personGenericEntity = personGenericEntity;
        this.useThread = useThread;
        this.operateTypeEnums = operateTypeEnums;
    }

    @Override
    public synchronized T getPersonGenericEntity() {
        return personGenericEntity;
    }

    @Override
    public synchronized PersonGenericOperateTypeEnums getOperateTypeEnums() {
        return operateTypeEnums;
    }

    @Override
    public synchronized boolean isUseThread() {
        return useThread;
    }

    @Override
    public synchronized void addErrorMsg(String entityNumber, Object id, String errorMsg) {
        // A blank or null message is replaced with a default text, so every failed row carries a
        // message.
        String message = isBlank(errorMsg)
                ? ResManager.loadKDString("数据校验不通过。", "PersonGenericContext_0", PROJECT) : errorMsg;
        Map<Object, String> entityErrors = errorDataMap.computeIfAbsent(entityNumber, key -> new LinkedHashMap<>());
        // A second failure of the same row is merged into the first: "A" then "B" gives "A;B", and
        // "A" again leaves "A;B" as it is.
        entityErrors.merge(toErrorId(id), message, PersonGenericContext::join);
        LOGGER.info("PersonGenericContext: entity {} row {} failed: {}", entityNumber, id, message);
    }

    @Override
    public synchronized void addExceptionMessage(String entityNumber, String exceptionMessage) {
        String message = isBlank(exceptionMessage)
                ? ResManager.loadKDString("处理数据时发生异常。", "PersonGenericContext_1", PROJECT) : exceptionMessage;
        exceptionMessageMap.computeIfAbsent(entityNumber, key -> new ArrayList<>()).add(message);
    }

    @Override
    public synchronized Set<Object> getErrorIds(String entityNumber) {
        Map<Object, String> entityErrors = errorDataMap.get(entityNumber);
        return entityErrors == null ? new LinkedHashSet<>() : new LinkedHashSet<>(entityErrors.keySet());
    }

    @Override
    public String getErrorKey(String entityNumber) {
        return ERROR_KEY;
    }

    @Override
    public synchronized boolean hasFailData() {
        return !errorDataMap.isEmpty() || !exceptionMessageMap.isEmpty() || !errorResponses.isEmpty();
    }

    @Override
    public synchronized List<Map<String, Object>> getErrorInfos() {
        // Entities with row failures come first, in the order they first failed, then entities
        // that only had exceptions.
        Set<String> entityNumbers = new LinkedHashSet<>(errorDataMap.keySet());
        entityNumbers.addAll(exceptionMessageMap.keySet());
        List<Map<String, Object>> errorInfos = new ArrayList<>(entityNumbers.size() + errorResponses.size());
        for (String entityNumber : entityNumbers) {
            Map<String, Object> errorInfo = new LinkedHashMap<>();
            errorInfo.put("entityNumber", entityNumber);
            List<Map<String, Object>> errorDatas = new ArrayList<>();
            // An entity that only had exceptions still gets an empty errorDatas list.
            errorDataMap.getOrDefault(entityNumber, Collections.emptyMap()).forEach((id, message) -> {
                Map<String, Object> errorData = new LinkedHashMap<>();
                errorData.put("id", id);
                errorData.put("errMsg", message);
                errorDatas.add(errorData);
            });
            errorInfo.put("errorDatas", errorDatas);
            List<String> exceptionMessages = exceptionMessageMap.get(entityNumber);
            if (exceptionMessages != null) {
                errorInfo.put("exceptionMessage", String.join(MESSAGE_SEPARATOR, exceptionMessages));
            }
            errorInfos.add(errorInfo);
        }
        for (Map<String, Object> errorResponse : errorResponses) {
            Map<String, Object> errorInfo = new LinkedHashMap<>();
            // Failed writes carry the write's code instead of an entity number, and never any row
            // data.
            errorInfo.put("code", errorResponse.get("code"));
            errorInfo.put("errorDatas", new ArrayList<>());
            Object errorMessage = errorResponse.get("errorMessage");
            // A missing or blank errorMessage is replaced with a default text.
            errorInfo.put("exceptionMessage", isBlank(errorMessage == null ? null : errorMessage.toString())
                    ? ResManager.loadKDString("数据写入失败。", "PersonGenericContext_2", PROJECT) : errorMessage);
            errorInfos.add(errorInfo);
        }
        return errorInfos;
    }

    @Override
    public synchronized void addResponse(Map<String, Object> response) {
        resultData.add(response);
    }

    @Override
    public synchronized void addErrorResponse(Map<String, Object> response) {
        LOGGER.error("PersonGenericContext: write failed: {}", response);
        errorResponses.add(response);
    }

    @Override
    public synchronized List<Map<String, Object>> getResultData() {
        return new ArrayList<>(resultData);
    }

    @Override
    public synchronized void addRedundancyField(String entityNumber, String field) {
        redundancyFieldMap.computeIfAbsent(entityNumber, key -> new LinkedHashSet<>()).add(field);
    }

    @Override
    public synchronized Set<String> getRedundancyFields(String entityNumber) {
        Set<String> fields = redundancyFieldMap.get(entityNumber);
        return fields == null ? new LinkedHashSet<>() : new LinkedHashSet<>(fields);
    }

    @Override
    public synchronized void putCustomerParam(String key, Object value) {
        customerParamMap.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <V> V getCustomerParam(String key) {
        // The cast is unchecked, so asking for the wrong type fails with a ClassCastException
        // where the caller uses the value.
        return (V) customerParamMap.get(key);
    }

    /**
     * The id as the failures keep it: numbers as Longs (so they match the Long ids of rows), text
     * as it is, any other key in its JSON form.
     */
    private static Object toErrorId(Object id) {
        // A null id stays null; LinkedHashMap accepts it as a key, so all null-id failures of an
        // entity merge into one row.
        if (id == null || id instanceof Long || id instanceof String) {
            return id;
        }
        if (id instanceof Number) {
            // Widening to Long makes an Integer 5 and a Long 5 the same row, so getErrorIds can be
            // matched against the rows' Long ids.
            return ((Number) id).longValue();
        }
        // Circular reference detection is off, so a repeated object is written out in full instead
        // of as a reference, and equal keys give the same text.
        return JSON.toJSONString(id, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static String join(String before, String message) {
        // Both sides are wrapped in separators, so only whole messages match: with before "AB;C",
        // adding "B" gives "AB;C;B", while adding "C" leaves it unchanged.
        return (MESSAGE_SEPARATOR + before + MESSAGE_SEPARATOR).contains(MESSAGE_SEPARATOR + message + MESSAGE_SEPARATOR)
                ? before : before + MESSAGE_SEPARATOR + message;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
