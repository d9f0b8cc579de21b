/*
 * Builds hrpi_cmpemp and hrpi_managingscope rows in memory with row(), saves them together through
 * TestData.genericSave, and reads them back through the company employment service. The rows carry
 * initstatus "2" or "1". The test expects the finished employment with its company, employee and
 * managing scope, and null for the employment whose init batch is still running.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.ICmpempService;

/**
 * A company employment and its managing scope, read through
 * HRPIServiceFactory.cmpempService after the generic write engine saved them.
 */
class CmpempServiceImplTest {

    private static final long COMPANY = 3_000_000_000_001L;

    private final ICmpempService<DynamicObject> service = HRPIServiceFactory.cmpempService;

    @Test
    void theCurrentEmploymentAndScopeOfFinishedDataAreRead() {
        long person = newId();
        long employee = newId();
        // initstatus "2" marks finished data. The scope points to the employment by the id row()
        // gave it before any save.
        DynamicObject cmpemp = row("hrpi_cmpemp", "2", "person", person, "employee", employee, "company", COMPANY,
                "isprimaryscope", Boolean.TRUE);
        DynamicObject scope = row("hrpi_managingscope", "2", "person", person, "employee", employee,
                "cmpemp", cmpemp.getLong("id"), "isprimaryscope", Boolean.TRUE);
        // Same company but initstatus "1" and unrelated person and employee, so only its status
        // keeps it from being read.
        DynamicObject initialising = row("hrpi_cmpemp", "1", "person", newId(), "employee", newId(),
                "company", COMPANY);
        // Both employments go in one collection and the scope in another, since collection() takes
        // its type from its first row.
        TestData.genericSave(collection(cmpemp, initialising), collection(scope));

        DynamicObject read = service.getCmpemp(cmpemp.getLong("id"));
        assertEquals(COMPANY, read.getLong("company.id"));
        assertEquals(employee, read.getLong("employee.id"));
        // The managing scope is looked up by the employment id, not by its own id.
        assertEquals(scope.getLong("id"), service.getManagingScope(cmpemp.getLong("id")).getLong("id"));
        // data of an init batch still running is not in effect yet
        assertNull(service.getCmpemp(initialising.getLong("id")));
    }

    /**
     * Every row starts current: business status "1", from a fixed start date to an open end date.
     * nameValues alternates field and value, for example ("company", COMPANY), and a pair can
     * override these defaults.
     */
    private static DynamicObject row(String entityNumber, String initStatus, Object... nameValues) {
        DynamicObject row = EntityMetadataCache.getDataEntityType(entityNumber).createInstance();
        row.set("id", newId());
        row.set("initstatus", initStatus);
        row.set("businessstatus", "1");
        row.set("startdate", TestData.date("2024-01-01"));
        row.set("enddate", TestData.date("2999-12-31"));
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    private static DynamicObjectCollection collection(DynamicObject... rows) {
        // The type comes from the first row, so at least one row is needed; an empty call throws
        // ArrayIndexOutOfBoundsException.
        DynamicObjectCollection collection = new DynamicObjectCollection(rows[0].getDynamicObjectType(), null);
        Collections.addAll(collection, rows);
        return collection;
    }

    /**
     * Every id, whatever entity it is used for, is drawn from the hrpi_cmpemp id generator.
     */
    private static long newId() {
        return ORM.create().genLongId("hrpi_cmpemp");
    }
}
