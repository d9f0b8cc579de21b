/*
 * Registers an implementation of the assignment version-id extension point with
 * HRPlugInProxyFactory, runs either the scheduled repair task or a generic save of assignments,
 * and unregisters in a finally block. Each test then reads the saved assignment to see whether the
 * standard handling filled its version ids. An anonymous counting extension stands in for the
 * task, and the demo extension is registered only around the second of two saves, so the first
 * save shows the default behaviour. The unregister keeps later tests free of the extension even
 * when the work throws.
 */
package kd.hrmp.hrpi.business.extpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Seeds;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.extpoint.test.CustSetVidServiceDemo;
import kd.hrmp.hrpi.business.task.UpdHROrgPositonTask;
import kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid;

/**
 * A customer's extension registered on the assignment version-id extension point takes the
 * scheduled repair, or the version ids of saved assignments, over: the standard handling does not
 * run. Without one, the default implementation leaves the work to the module.
 */
class CustomUpdEmpposVidExtensionTest {

    /**
     * The registration key, which is the interface's full name.
     */
    private static final String EXT_POINT = "kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid";

    private static final long ASSIGNMENT = 4_800_000_000_001L;

    @Test
    void registeredExtensionTakesTheVersionRepairTaskOver() {
        // An assignment with an organisation and a position but no version ids, for the task to
        // repair.
        Seeds.load(JSON.parseObject("{\"hrpi_empposorgrel\": [{\"id\": " + ASSIGNMENT + ", \"businessstatus\": \"1\","
                + " \"apositiontype\": \"1\", \"adminorg\": 3000000000002, \"position\": 3000000000203}]}",
                Feature.OrderedField));
        AtomicInteger repairs = new AtomicInteger();
        // Counts its calls and answers true.
        ICustomUpdEmpposVid extension = new ICustomUpdEmpposVid() {
            @Override
            public boolean updVidByTask() {
                repairs.incrementAndGet();
                return true;
            }
        };
        HRPlugInProxyFactory.register(ICustomUpdEmpposVid.class, EXT_POINT, extension);
        try {
            // Runs with an empty parameter map under the current request context.
            new UpdHROrgPositonTask().execute(RequestContext.get(), Collections.emptyMap());
        } finally {
            HRPlugInProxyFactory.unregister(ICustomUpdEmpposVid.class, EXT_POINT, extension);
        }

        assertEquals(1, repairs.get());
        // The version id stays 0, so the standard repair did not run once the extension answered.
        assertEquals(0L, new HRBaseServiceHelper("hrpi_empposorgrel").loadSingle(ASSIGNMENT).getLong("adminorgvid_id"));
    }

    @Test
    void savedAssignmentsGetTheirVersionIdsByDefaultAndNotWhenARegisteredExtensionSetsThem() {
        TestData.seedBaseData();
        // Seeds the person, employee and company and department rows that saveAssignment refers
        // to.
        Seeds.load(JSON.parseObject("{\"hrpi_person\": [{\"id\": 7184000000001, \"number\": \"EXT001\", \"name\": \"Ext\"}],"
                + "\"hrpi_employee\": [{\"id\": 7184000000005, \"person\": 7184000000001, \"empnumber\": \"EXT001\"}],"
                + "\"hrpi_cmpemp\": [{\"id\": 7184000000011, \"person\": 7184000000001}],"
                + "\"hrpi_depemp\": [{\"id\": 7184000000021, \"person\": 7184000000001, \"adminorg\": 3000000000002}]}",
                Feature.OrderedField));

        // Saved before any extension is registered, so the default handling applies.
        long standard = saveAssignment(7_184_000_000_031L);
        ICustomUpdEmpposVid demo = new CustSetVidServiceDemo();
        HRPlugInProxyFactory.register(ICustomUpdEmpposVid.class, EXT_POINT, demo);
        long extended;
        try {
            // Saved while the demo extension is registered, and unregistered even if the save
            // throws.
            extended = saveAssignment(7_184_000_000_032L);
        } finally {
            HRPlugInProxyFactory.unregister(ICustomUpdEmpposVid.class, EXT_POINT, demo);
        }

        HRBaseServiceHelper assignments = new HRBaseServiceHelper("hrpi_empposorgrel");
        // Without an extension, the version ids hold the ids of the organisation and the position,
        // 3000000000002 and 3000000000203.
        assertEquals(3000000000002L, assignments.loadSingle(standard).getLong("adminorgvid_id"));
        assertEquals(3000000000203L, assignments.loadSingle(standard).getLong("positionvid_id"));
        // With the demo extension registered, both version ids stay 0.
        assertEquals(0L, assignments.loadSingle(extended).getLong("adminorgvid_id"));
        assertEquals(0L, assignments.loadSingle(extended).getLong("positionvid_id"));
    }

    /**
     * Saves a new assignment of the person to the HR specialist position through the generic
     * write engine and returns its id.
     */
    private static long saveAssignment(long id) {
        DynamicObject assignment = EntityMetadataCache.getDataEntityType("hrpi_empposorgrel").createInstance();
        assignment.set("id", id);
        assignment.set("person", 7_184_000_000_001L);
        assignment.set("employee", 7_184_000_000_005L);
        assignment.set("cmpemp", 7_184_000_000_011L);
        assignment.set("depemp", 7_184_000_000_021L);
        assignment.set("businessstatus", "1");
        assignment.set("apositiontype", "1");
        assignment.set("isprimary", "1");
        assignment.set("adminorg", 3_000_000_000_002L);
        assignment.set("position", 3_000_000_000_203L);
        assignment.set("startdate", TestData.date("2024-01-01"));
        assignment.set("enddate", TestData.date("2999-12-31"));
        // The generic save takes a collection, so the single assignment is wrapped in one of its
        // own type with no parent.
        DynamicObjectCollection rows = new DynamicObjectCollection(assignment.getDynamicObjectType(), null);
        rows.add(assignment);
        TestData.genericSave(rows);
        return id;
    }
}
