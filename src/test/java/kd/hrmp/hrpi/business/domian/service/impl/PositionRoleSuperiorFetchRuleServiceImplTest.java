/*
 * Builds a SuperiorWorld at its own base and adds a chain of work roles, intern to lead to the
 * world's quality role, in which nobody holds the lead role. It then gives Fay the intern role
 * through personGenericService.saveBatch. The test calls the position-role rule for Fay's depemp
 * at search levels 1 and 2 and on a date before her role starts. Level 1 stops at the vacant lead
 * role, and level 2 reaches Dan in the quality role.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Seeds;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.superior.rule.impl.PositionRoleSuperiorFetchRuleServiceImpl;

/**
 * The position-role superior rule (source "1" of SuperiorRuleConfig), which the superior helper
 * loads by its name: a vacant parent work role is passed over for the role above it only as far
 * as the search level reaches.
 */
class PositionRoleSuperiorFetchRuleServiceImplTest {

    /**
     * Base of every id here; the added roles and relations take offsets 25 to 28 and the holding
     * 146.
     */
    private static final long BASE = 6_170_000_000_000L;

    private static SuperiorWorld world;

    @BeforeAll
    static void buildWorld() {
        world = new SuperiorWorld(BASE);
        long internRole = BASE + 25;
        long leadRole = BASE + 26;
        // intern role -> lead role (nobody holds it) -> quality role (Dan)
        Seeds.load(JSON.parseObject("{\"hbpm_workroleshr\": ["
                + "{\"id\": " + internRole + ", \"number\": \"SW-WI\", \"name\": \"Intern role\"},"
                + "{\"id\": " + leadRole + ", \"number\": \"SW-WL\", \"name\": \"Lead role\"}],"
                + "\"hbpm_workrolerel\": ["
                + "{\"id\": " + (BASE + 27) + ", \"role\": " + internRole + ", \"parent\": " + leadRole
                + ", \"reporttype\": 1010},"
                + "{\"id\": " + (BASE + 28) + ", \"role\": " + leadRole + ", \"parent\": " + world.qualityRole
                + ", \"reporttype\": 1010}]}"));
        // The holding is a bare hrpi_personrolerel instance filled field by field with Fay's ids,
        // Research and the intern role, valid from 2024-01-01 to 2999-12-31.
        DynamicObject holding = EntityMetadataCache.getDataEntityType("hrpi_personrolerel").createInstance();
        holding.set("id", BASE + 146);
        holding.set("person", world.fay.person);
        holding.set("employee", world.fay.employee);
        holding.set("cmpemp", world.fay.cmpemp());
        holding.set("depemp", world.fay.depemp);
        holding.set("adminorg", world.research);
        holding.set("role", internRole);
        holding.set("startdate", TestData.date("2024-01-01"));
        holding.set("enddate", TestData.date("2999-12-31"));
        holding.set("businessstatus", "1");
        holding.set("initstatus", "2");
        // saveBatch takes a "data" list of maps whose "hisDyns" entry is the collection to save,
        // and reports the outcome under "success".
        DynamicObjectCollection holdings = new DynamicObjectCollection(holding.getDynamicObjectType(), null);
        holdings.add(holding);
        Map<String, Object> params = new HashMap<>();
        params.put("data", Collections.singletonList(Collections.singletonMap("hisDyns", holdings)));
        assertEquals(Boolean.TRUE, HRPIServiceFactory.personGenericService.saveBatch(params).get("success"));
    }

    @Test
    void aVacantParentRoleIsPassedOverWithinTheSearchLevel() {
        PositionRoleSuperiorFetchRuleServiceImpl rule = new PositionRoleSuperiorFetchRuleServiceImpl();
        Map<String, Object> params = new HashMap<>();
        params.put("depemp", Collections.singletonList(world.fay.depemp));

        // At level 1 only the direct parent role is searched, and it is vacant, so Fay has no
        // entry.
        assertNull(rule.getSuperior(params, null, 1).get(world.fay.depemp), "the lead role one level up is vacant");

        // Level 2 passes over the vacant lead role to the quality role above it, whose holder Dan
        // is returned along with that role.
        Map<Long, List<Map<String, Object>>> superiors = rule.getSuperior(params, null, 2);
        Map<String, Object> dan = superiors.get(world.fay.depemp).get(0);
        assertEquals(world.dan.person, dan.get("person.id"));
        assertEquals(world.qualityRole, dan.get("superiorrole.id"));
        // Before 2024 Fay holds no role, and the whole answer is expected to be null rather than a
        // map without her.
        assertNull(rule.getSuperior(params, TestData.date("2023-06-30"), 2), "Fay holds no role before 2024");
    }
}
