/*
 * Stand-in for the platform: one init-center message, read from its plain JSON form.
 */
package kd.hr.hbp.business.init;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;

/**
 * What the init center asks of an init service, as a message on the init queue:
 * <pre>
 * {
 *   "service": "kd.hrmp.hrpi.business.init.baseloc.HRPIBaselocationInitServiceImpl",
 *   "step": "save",                      validate | save | rollbackAll | changeStatus | changeSuccessStatus
 *   "entityNumber": "hrpi_baselocation", the entity of the batch's rows (InitInParam's entity)
 *   "targetEntity": "hrpi_baselocation", optional: the entity the status and rollback steps work on
 *   "joinEntities": ["hrpi_percontact"], optional: further entities whose fields the rows carry
 *   "batchNumber": 9001,
 *   "execTaskId": 7001,
 *   "sourceStatus": "0",                 changeStatus and changeSuccessStatus
 *   "targetStatus": "1",                 changeStatus
 *   "other": {"common$skip.biz.validate": false, "hric$subTaskInitBatchMap": {"hrpi_empentrel_init": 9002}},
 *   "rows": [{"id": 1, "person": "P001", "startdate": "2020-01-01"}]   optional: validate and save
 * }
 * </pre>
 * The message may come as that text, as its UTF-8 bytes or as a map of the same shape. Whole
 * numbers in "other" are read as longs, since the services read batch numbers as {@code Long}.
 */
final class InitCenterMessage {

    static final String STEP_VALIDATE = "validate";

    static final String STEP_SAVE = "save";

    static final String STEP_ROLLBACK_ALL = "rollbackAll";

    static final String STEP_CHANGE_STATUS = "changeStatus";

    static final String STEP_CHANGE_SUCCESS_STATUS = "changeSuccessStatus";

    private static final List<String> STEPS = Arrays.asList(STEP_VALIDATE, STEP_SAVE, STEP_ROLLBACK_ALL,
            STEP_CHANGE_STATUS, STEP_CHANGE_SUCCESS_STATUS);

    private final String service;

    private final String step;

    private final String entityNumber;

    private final String targetEntity;

    private final List<String> joinEntities;

    private final Long batchNumber;

    private final Long execTaskId;

    private final String sourceStatus;

    private final String targetStatus;

    private final Map<String, Object> other;

    private final List<Map<String, Object>> rows;

    private InitCenterMessage(JSONObject json) {
        service = required(json, "service");
        step = required(json, "step");
        if (!STEPS.contains(step)) {
            throw new KDBizException(String.format("Init message: unknown step \"%s\", expected one of %s.", step, STEPS));
        }
        entityNumber = required(json, "entityNumber");
        String target = json.getString("targetEntity");
        targetEntity = target == null || target.trim().isEmpty() ? entityNumber : target.trim();
        JSONArray joins = json.getJSONArray("joinEntities");
        joinEntities = joins == null ? Collections.emptyList() : joins.toJavaList(String.class);
        batchNumber = requiredLong(json, "batchNumber");
        execTaskId = requiredLong(json, "execTaskId");
        sourceStatus = json.getString("sourceStatus");
        targetStatus = json.getString("targetStatus");
        if ((STEP_CHANGE_STATUS.equals(step) || STEP_CHANGE_SUCCESS_STATUS.equals(step)) && sourceStatus == null) {
            throw new KDBizException(String.format("Init message: step %s needs \"sourceStatus\".", step));
        }
        if (STEP_CHANGE_STATUS.equals(step) && targetStatus == null) {
            throw new KDBizException("Init message: step changeStatus needs \"targetStatus\".");
        }
        JSONObject otherJson = json.getJSONObject("other");
        other = otherJson == null ? new LinkedHashMap<>() : toPlainMap(otherJson);
        JSONArray rowArray = json.getJSONArray("rows");
        if (rowArray == null) {
            rows = null;
        } else {
            rows = new ArrayList<>(rowArray.size());
            for (int i = 0; i < rowArray.size(); i++) {
                JSONObject row = rowArray.getJSONObject(i);
                if (row == null) {
                    throw new KDBizException(String.format("Init message: row %d is not an object.", i + 1));
                }
                rows.add(row);
            }
        }
    }

    /**
     * Reads a message as the queue delivers it.
     *
     * @param message the JSON text, its UTF-8 bytes, or a map of the same shape
     * @return the message
     * @throws KDBizException when the message is not an init message
     */
    static InitCenterMessage parse(Object message) {
        JSONObject json;
        try {
            if (message instanceof JSONObject) {
                json = (JSONObject) message;
            } else if (message instanceof Map) {
                json = JSON.parseObject(JSON.toJSONString(message), Feature.OrderedField);
            } else if (message instanceof byte[]) {
                json = JSON.parseObject(new String((byte[]) message, StandardCharsets.UTF_8), Feature.OrderedField);
            } else if (message instanceof String) {
                json = JSON.parseObject((String) message, Feature.OrderedField);
            } else {
                throw new KDBizException("Init message: expected JSON text, got "
                        + (message == null ? "nothing" : message.getClass().getName()) + ".");
            }
        } catch (RuntimeException e) {
            if (e instanceof KDBizException) {
                throw e;
            }
            throw new KDBizException("Init message: not JSON: " + e.getMessage());
        }
        if (json == null) {
            throw new KDBizException("Init message: empty.");
        }
        return new InitCenterMessage(json);
    }

    private static String required(JSONObject json, String key) {
        String value = json.getString(key);
        if (value == null || value.trim().isEmpty()) {
            throw new KDBizException(String.format("Init message: \"%s\" is missing.", key));
        }
        return value.trim();
    }

    private static Long requiredLong(JSONObject json, String key) {
        try {
            Long value = json.getLong(key);
            if (value == null) {
                throw new KDBizException(String.format("Init message: \"%s\" is missing.", key));
            }
            return value;
        } catch (NumberFormatException | com.alibaba.fastjson.JSONException e) {
            throw new KDBizException(String.format("Init message: \"%s\" is not a number.", key));
        }
    }

    /**
     * A JSON value as plain Java: objects as ordered maps, arrays as lists, whole numbers as longs.
     */
    static Object toPlain(Object value) {
        if (value instanceof Map) {
            return toPlainMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(toPlain(item));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static Map<String, Object> toPlainMap(Map<?, ?> map) {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            plain.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
        }
        return plain;
    }

    /**
     * The class name of the init service to run.
     */
    String getService() {
        return service;
    }

    String getStep() {
        return step;
    }

    boolean isRowStep() {
        return STEP_VALIDATE.equals(step) || STEP_SAVE.equals(step);
    }

    String getEntityNumber() {
        return entityNumber;
    }

    /**
     * The entity the status and rollback steps work on; the batch's entity unless the message
     * names another.
     */
    String getTargetEntity() {
        return targetEntity;
    }

    List<String> getJoinEntities() {
        return joinEntities;
    }

    Long getBatchNumber() {
        return batchNumber;
    }

    Long getExecTaskId() {
        return execTaskId;
    }

    String getSourceStatus() {
        return sourceStatus;
    }

    String getTargetStatus() {
        return targetStatus;
    }

    /**
     * The further settings, as plain Java values; never null.
     */
    Map<String, Object> getOther() {
        return other;
    }

    /**
     * The rows the message carries, in order; null when it carries none.
     */
    List<Map<String, Object>> getRows() {
        return rows;
    }

    @Override
    public String toString() {
        return "InitCenterMessage{service=" + service + ", step=" + step + ", entityNumber=" + entityNumber
                + ", batchNumber=" + batchNumber + ", execTaskId=" + execTaskId
                + ", rows=" + (rows == null ? "none" : String.valueOf(rows.size())) + "}";
    }
}
