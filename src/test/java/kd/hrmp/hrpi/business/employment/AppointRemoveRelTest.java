/*
 * Exercises employeeService.insertOrUpdateAppointRemoveRel against one EmploymentWorld, built once
 * for the class. Every request goes through request(), which adds the datatype and the world's
 * person1 and employee1. Tests that need a link first call insert() to create one on rel1 and
 * pos1. Links are read back with EmploymentWorld.current by the boid the service returns, so the
 * tests do not depend on each other's links even though they share the world.
 */
package kd.hrmp.hrpi.business.employment;

import static kd.hrmp.hrpi.business.employment.EmploymentWorld.current;
import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IEmployeeService;

/**
 * The appointment and removal link (hrpi_appointremoverel) of an employee's position
 * relation, inserted, updated and renewed on reappointment as history versions, and the requests
 * refused.
 */
class AppointRemoveRelTest {

    private static final String ENTITY = "hrpi_appointremoverel";

    private static final IEmployeeService<DynamicObject> SERVICE = HRPIServiceFactory.employeeService;

    private static EmploymentWorld world;

    @BeforeAll
    static void saveWorld() {
        // @BeforeAll runs once, so one shared world is enough: every test creates its own link and
        // checks only that boid.
        world = new EmploymentWorld();
    }

    @Test
    void insertSavesTheLinkAsAVersionInEffect() {
        long boid = insert();

        DynamicObject link = current(ENTITY, boid);
        assertEquals(world.rel1, link.getLong("empposrel_id"));
        assertEquals(world.pos1, link.getLong("positionvid_id"));
        assertEquals(TestData.date("2020-01-01"), link.getDate("appointdate"));
        assertEquals("1", link.getString("businessstatus"));
        // After a single insert, exactly one stored row of the boid is expected with
        // iscurrentversion "0" and datastatus "1".
        assertEquals(1, new HRBaseServiceHelper(ENTITY).query("id", new QFilter[]{new QFilter("boid", "=", boid),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "=", "1")}).length);
    }

    @Test
    void updateSavesANewVersionWithTheDismissalFields() {
        long boid = insert();

        // An update names the link by appointrecordid, the boid from insert, and sends only the
        // fields to change. empposrel_id must survive unchanged.
        Map<String, Object> result = SERVICE.insertOrUpdateAppointRemoveRel(request("update", "appointrecordid", boid,
                "dismissdate", "2026-06-30", "appointtypestatus", "1", "description", "Term set"));

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        DynamicObject link = current(ENTITY, boid);
        assertEquals(TestData.date("2026-06-30"), link.getDate("dismissdate"));
        assertEquals("Term set", link.getString("description"));
        assertEquals(world.rel1, link.getLong("empposrel_id"));
    }

    @Test
    void reappointmentEndsTheLinkAndStartsTheNextOne() {
        long boid = insert();
        // The caller generates the next link's id and passes it as newappointrecordid. The service
        // is expected to return it as boid.
        long next = ORM.create().genLongId(ENTITY);

        Map<String, Object> result = SERVICE.insertOrUpdateAppointRemoveRel(request("reappointment", "appointrecordid", boid,
                "newappointrecordid", next, "dismissdate", "2026-06-30", "appointdate", "2026-07-01",
                "positionvid", world.pos2));

        assertEquals(next, result.get("boid"));
        DynamicObject ended = current(ENTITY, boid);
        // The old link ends with businessstatus "2" and the dismissal date. The new one starts in
        // status "1" at pos2 with no dismissal date. It takes rel1 from the old link, since the
        // request names no position relation.
        assertEquals("2", ended.getString("businessstatus"));
        assertEquals(TestData.date("2026-06-30"), ended.getDate("dismissdate"));
        DynamicObject renewed = current(ENTITY, next);
        assertEquals("1", renewed.getString("businessstatus"));
        assertEquals(world.rel1, renewed.getLong("empposrel_id"), "the position relation of the ended link");
        assertEquals(world.pos2, renewed.getLong("positionvid_id"));
        assertNull(renewed.getDate("dismissdate"));
    }

    @Test
    void aLinkOfAnUnknownPersonOrRecordIsRefused() {
        // Built with map directly, so no personid is sent, and employee -1 matches nothing. Both
        // reasons are expected in one message.
        Map<String, Object> unknown = SERVICE.insertOrUpdateAppointRemoveRel(map("datatype", "insert",
                "employeeid", -1L));
        assertFalse((Boolean) unknown.get("success"));
        String message = (String) unknown.get("message");
        assertTrue(message.contains("参数“自然人”不能为空。"), message);
        assertTrue(message.contains("该企业人系统中不存在"), message);

        // An update of record -1 fails because no link has that boid.
        Map<String, Object> noLink = SERVICE.insertOrUpdateAppointRemoveRel(request("update", "appointrecordid", -1L));
        assertFalse((Boolean) noLink.get("success"));
        assertEquals("任免经历为空。", noLink.get("message"));
    }

    /**
     * Inserts a primary link for rel1 at pos1 in org from 2020-01-01 and returns its boid. A
     * failed insert fails the calling test here, with the result as the message.
     */
    private long insert() {
        Map<String, Object> result = SERVICE.insertOrUpdateAppointRemoveRel(request("insert",
                "empposorgrelid", world.rel1, "positionvid", world.pos1, "adminorgvid", world.org,
                "appointtypestatus", "1", "appointdate", "2020-01-01", "isprimappoint", Boolean.TRUE));
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        return (Long) result.get("boid");
    }

    /**
     * A request for employee 1 of the given kind with the given name/value pairs.
     */
    private static Map<String, Object> request(String dataType, Object... nameValues) {
        // The entries are put after map, so the kind, person and employee override any same-named
        // pairs passed in.
        Map<String, Object> request = map(nameValues);
        request.put("datatype", dataType);
        request.put("personid", world.person1);
        request.put("employeeid", world.employee1);
        return request;
    }
}
