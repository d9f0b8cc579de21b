package kd.hrmp.hrpi.business.extpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.launcher.Seeds;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.task.UpdHROrgPositonTask;
import kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid;

/**
 * A customer's extension registered on the assignment version-id extension point takes the
 * scheduled repair over: the standard batch repair does not run.
 */
class CustomUpdEmpposVidExtensionTest {

    private static final String EXT_POINT = "kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid";

    private static final long ASSIGNMENT = 4_800_000_000_001L;

    @Test
    void registeredExtensionTakesTheVersionRepairTaskOver() {
        Seeds.load(JSON.parseObject("{\"hrpi_empposorgrel\": [{\"id\": " + ASSIGNMENT + ", \"businessstatus\": \"1\","
                + " \"apositiontype\": \"1\", \"adminorg\": 3000000000002, \"position\": 3000000000203}]}",
                Feature.OrderedField));
        AtomicInteger repairs = new AtomicInteger();
        ICustomUpdEmpposVid extension = new ICustomUpdEmpposVid() {
            @Override
            public boolean updVidByTask() {
                repairs.incrementAndGet();
                return true;
            }
        };
        HRPlugInProxyFactory.register(ICustomUpdEmpposVid.class, EXT_POINT, extension);
        try {
            new UpdHROrgPositonTask().execute(RequestContext.get(), Collections.emptyMap());
        } finally {
            HRPlugInProxyFactory.unregister(ICustomUpdEmpposVid.class, EXT_POINT, extension);
        }

        assertEquals(1, repairs.get());
        assertEquals(0L, new HRBaseServiceHelper("hrpi_empposorgrel").loadSingle(ASSIGNMENT).getLong("adminorgvid_id"));
    }
}
