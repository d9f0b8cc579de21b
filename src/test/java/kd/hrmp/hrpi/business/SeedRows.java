package kd.hrmp.hrpi.business;

import java.util.Collections;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Seeds;
import kd.bos.orm.ORM;

/**
 * Test support: single rows saved as the launcher's seed command saves them. A row of a history
 * entity that gives no version fields becomes the current, effective version of its own business
 * object; texts of the form "yyyy-MM-dd" are read as days.
 */
public final class SeedRows {

    private SeedRows() {
    }

    /**
     * Saves one row of the entity with a new id and the given name/value pairs.
     *
     * @return the row's id
     */
    public static long save(String entityNumber, Object... nameValues) {
        long id = ORM.create().genLongId(entityNumber);
        JSONObject row = new JSONObject(true);
        row.put("id", id);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.put((String) nameValues[i], nameValues[i + 1]);
        }
        JSONObject seed = new JSONObject();
        seed.put(entityNumber, new JSONArray(Collections.singletonList(row)));
        Seeds.load(seed);
        return id;
    }

    /**
     * A tag no other row of the run has, for unique names and numbers.
     */
    public static String unique(String prefix) {
        return prefix + ORM.create().genLongId("hrpi_person");
    }
}
