package kd.hrmp.hrpi.common.generic.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Reads the request parameters of the generic person service: the "data" list and the options
 * that come with it. Values sent through a remote call or as JSON may arrive as other number or
 * text types, so the reads convert them.
 */
final class PersonGenericParamReader {

    static final String PROJECT = "hrmp-hrpi-common";

    private PersonGenericParamReader() {
    }

    /**
     * The data items of the request ("data"), each a map.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> readData(Map<String, Object> paramMap) {
        Object data = paramMap == null ? null : paramMap.get("data");
        if (!(data instanceof Collection)) {
            throw new KDBizException(ResManager.loadKDString("待操作的数据集不能为空。",
                    "PersonGenericParamReader_0", PROJECT));
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object item : (Collection<?>) data) {
            if (!(item instanceof Map)) {
                throw new KDBizException(ResManager.loadKDString("数据集格式不正确，每个数据集须为键值对。",
                        "PersonGenericParamReader_1", PROJECT));
            }
            items.add((Map<String, Object>) item);
        }
        return items;
    }

    /**
     * The text under the key, or null.
     */
    static String readString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * The number under the key as a Long, or null when absent or empty.
     */
    static Long readLong(Map<String, Object> map, String key) {
        return toLong(map.get(key));
    }

    /**
     * The switch under the key: true, "true" or "1" are on; absent gives the default.
     */
    static boolean readBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * The ids under the key ("boIdList") as Longs; an absent list gives an empty one.
     */
    static List<Long> readIdList(Map<String, Object> map, String key) {
        Object value = map.get(key);
        List<Long> ids = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object id : (Collection<?>) value) {
                Long longId = toLong(id);
                if (longId != null) {
                    ids.add(longId);
                }
            }
        }
        return ids;
    }

    /**
     * The entity number of a delete or discard data item; it must be given.
     */
    static String readEntityNumber(Map<String, Object> item) {
        String entityNumber = readString(item, "entityNumber");
        if (entityNumber == null || entityNumber.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("数据集缺少实体编码“entityNumber”。",
                    "PersonGenericParamReader_2", PROJECT));
        }
        return entityNumber;
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不是有效的编号。",
                    "PersonGenericParamReader_3", PROJECT), text));
        }
    }
}
