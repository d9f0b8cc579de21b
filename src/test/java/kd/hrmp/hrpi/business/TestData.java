package kd.hrmp.hrpi.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.launcher.Seeds;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * Test support: the tests of one run share the in-memory store; the other applications' base data
 * that the launcher's examples use (stubs/seed/base-data.json) is saved into it once. Rows of any
 * entity are made and saved plain or as history versions.
 */
public final class TestData {

    private static boolean seeded;

    private TestData() {
    }

    /**
     * Saves the base data once per run.
     */
    public static synchronized void seedBaseData() {
        if (seeded) {
            return;
        }
        try {
            String json = new String(Files.readAllBytes(Paths.get("stubs/seed/base-data.json")), StandardCharsets.UTF_8);
            Seeds.load(JSON.parseObject(json, Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("The base data can't be read", e);
        }
        seeded = true;
    }

    /**
     * A new object of the entity with a new id and the given field values, not saved; a
     * "yyyy-MM-dd" text given to a date field is read as that date.
     */
    public static DynamicObject row(String entityNumber, Object... nameValues) {
        seedBaseData();
        DynamicObject row = EntityMetadataCache.getDataEntityType(entityNumber).createInstance();
        row.set("id", ORM.create().genLongId(entityNumber));
        for (int i = 0; i < nameValues.length; i += 2) {
            String name = (String) nameValues[i];
            Object value = nameValues[i + 1];
            if (value instanceof String && ((String) value).matches("\\d{4}-\\d\\d-\\d\\d")
                    && row.getDynamicObjectType().getProperty(name) instanceof DateTimeProp) {
                value = date((String) value);
            }
            row.set(name, value);
        }
        return row;
    }

    /**
     * Saves a new plain row of the entity and returns its id.
     */
    public static long plain(String entityNumber, Object... nameValues) {
        DynamicObject row = row(entityNumber, nameValues);
        new HRBaseServiceHelper(entityNumber).saveOne(row);
        return row.getLong("id");
    }

    /**
     * Saves the row through the history engine, as the module's own saves do (init finished unless
     * the row says otherwise): a new business object, or a new version of the one its boid names.
     * Returns the business object's id.
     */
    public static long version(DynamicObject row) {
        if (row.containsProperty("initstatus") && row.getString("initstatus").isEmpty()) {
            row.set("initstatus", "2");
        }
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(row.getDynamicObjectType().getName());
        param.setHisDyns(new DynamicObject[]{row});
        return HisModelController.getInstance().hisVersionChange(param).getData().getNewDynamicObjects()[0]
                .getLong("boid");
    }

    /**
     * Saves the data sets, each the rows of one entity, through the module's generic save as the
     * personnel files call it (caller "hpfs"), and asserts that the save succeeded.
     */
    public static void genericSave(DynamicObjectCollection... dataSets) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObjectCollection dataSet : dataSets) {
            data.add(Collections.singletonMap("hisDyns", dataSet));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("data", data);
        params.put("caller", "hpfs");
        Map<String, Object> result = HRPIServiceFactory.personGenericService.saveBatch(params);
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
    }

    /**
     * The date of a "yyyy-MM-dd" text.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
