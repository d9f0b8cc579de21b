package kd.hrmp.hrpi.business.store;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;

/**
 * Test support: rows of the module's entities saved as the module's own writes save them, plain
 * rows through HRBaseServiceHelper and versioned rows through the history engine. Values are
 * given as name/value pairs; a text of the form "yyyy-MM-dd" given for a date field is read as
 * that day.
 */
final class StoreRows {

    private StoreRows() {
    }

    /**
     * A number no other row of the run has, for unique business numbers.
     */
    static String unique(String prefix) {
        return prefix + ORM.create().genLongId("hrpi_person");
    }

    /**
     * The ids of the rows, in their order.
     */
    static List<Long> ids(DynamicObject[] rows) {
        List<Long> ids = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * A new object of the entity with a new id and the given values, not saved.
     */
    static DynamicObject row(String entityNumber, Object... nameValues) {
        return TestData.row(entityNumber, nameValues);
    }

    /**
     * Saves a plain row of the entity and returns it.
     */
    static DynamicObject save(String entityNumber, Object... nameValues) {
        DynamicObject row = row(entityNumber, nameValues);
        new HRBaseServiceHelper(entityNumber).saveOne(row);
        return row;
    }

    /**
     * Registers the entity in hrpi_personentityconf with the classify (perattached, empattached,
     * ...) unless a registration exists.
     */
    static void entityConf(String entityNumber, String classify) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_personentityconf");
        if (!helper.isExists(new QFilter("entity", "=", entityNumber))) {
            save("hrpi_personentityconf", "entity", entityNumber, "classify", classify);
        }
    }

    /**
     * Saves a version of a business object (a new one for boid 0) through the history engine,
     * with init status "2" (finished) where the entity has one and none is given, and returns the
     * current row of the object.
     */
    static DynamicObject version(String entityNumber, long boid, Object... nameValues) {
        DynamicObject row = row(entityNumber, nameValues);
        row.set("boid", boid);
        return new HRBaseServiceHelper(entityNumber).loadSingle(TestData.version(row));
    }
}
