/*
 * Stand-in for the platform: turns objects into JSON text or Base64 text and back.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Two forms of serialization: JSON text (fastjson) for plain maps and beans, and Base64 text of
 * Java serialization for any {@link java.io.Serializable} object graph, e.g. a DynamicObject or a
 * list of ids, which comes back as the same types.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    /**
     * Writes the map as JSON text. An object that appears twice in the map is written out twice,
     * not as a reference.
     */
    public static String toJsonString(Map<String, Object> map) {
        return JSON.toJSONString(map, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * Reads JSON text into an object of the given type; {@code Map.class} gives a map of the JSON
     * object's members. Null or empty text gives null.
     */
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    /**
     * Serializes the object (null included) with Java serialization and returns the bytes as
     * Base64 text.
     *
     * @throws IllegalArgumentException when something in the object graph is not serializable
     */
    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't serialize " + value.getClass().getName(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Reads an object back from the Base64 text made by {@link #serializeToBase64(Object)}.
     *
     * @throws IllegalArgumentException when the text is not such a serialized object
     */
    public static Object deSerializeFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not Base64 text", e);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Can't deserialize the Base64 text", e);
        }
    }
}
