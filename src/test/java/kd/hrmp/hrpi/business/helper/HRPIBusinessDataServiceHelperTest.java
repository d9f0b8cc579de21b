/*
 * Checks top-N and paged reads of HRPIBusinessDataServiceHelper against five seeded persons, BDS1
 * to BDS5, named One to Five. The rows are loaded once for the class, and every query carries the
 * same number filter, so results count only these five and follow the sort order passed in.
 */
package kd.hrmp.hrpi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Seeds;
import kd.bos.orm.query.QFilter;

/**
 * The top rows and the pages of an ordered query, as loaded objects of the selected fields and as
 * plain rows.
 */
class HRPIBusinessDataServiceHelperTest {

    private static final QFilter[] OWN_PERSONS = {new QFilter("number", "like", "BDS%")};

    @BeforeAll
    static void seed() {
        Seeds.load(JSON.parseObject("{\"hrpi_person\": [{\"id\": 7189000000001, \"number\": \"BDS1\", \"name\": \"One\"},"
                + " {\"id\": 7189000000002, \"number\": \"BDS2\", \"name\": \"Two\"},"
                + " {\"id\": 7189000000003, \"number\": \"BDS3\", \"name\": \"Three\"},"
                + " {\"id\": 7189000000004, \"number\": \"BDS4\", \"name\": \"Four\"},"
                + " {\"id\": 7189000000005, \"number\": \"BDS5\", \"name\": \"Five\"}]}", Feature.OrderedField));
    }

    @Test
    void topRowsAndPagesComeInTheOrderAsked() {
        assertEquals(Arrays.asList("Five", "Four"), names(HRPIBusinessDataServiceHelper.load("hrpi_person", "number, name",
                OWN_PERSONS, "number desc", 2)));
        // Pages are counted from zero. With two rows a page under number desc, page 0 is Five,
        // Four, page 1 here is Three, Two, and page 2 holds only One. The field list reads the
        // same with or without a space after the comma.
        assertEquals(Arrays.asList("Three", "Two"), names(HRPIBusinessDataServiceHelper.load("hrpi_person", "number,name",
                OWN_PERSONS, "number desc", 1, 2)));
        assertEquals(Arrays.asList("One"), names(HRPIBusinessDataServiceHelper.load("hrpi_person", "number,name",
                OWN_PERSONS, "number desc", 2, 2)));
        assertEquals(Arrays.asList("One", "Two"), names(HRPIBusinessDataServiceHelper.queryOriginal("hrpi_person", "name",
                OWN_PERSONS, "number", 2)));
        // A top of zero gives an empty array, not every row.
        assertEquals(0, HRPIBusinessDataServiceHelper.load("hrpi_person", "name", OWN_PERSONS, "number", 0).length);
    }

    private static List<String> names(DynamicObject[] persons) {
        return Arrays.stream(persons).map(person -> person.getString("name")).collect(Collectors.toList());
    }
}
