/*
 * Checks that hrpiErmanfileService.getErmanfileId returns the id of the current file of type 1050
 * stored for an employee who left, and 0 for an employee who stays or for a null id. The expected
 * id is read straight from hspm_ermanfile, so the test depends on the leave step having written
 * that row.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * hrpiErmanfileService.getErmanfileId: the leaving file (file type 1050) that the labour-relation
 * save made for an employee who left; 0 for one still on the job or no employee.
 */
class ErmanfileServiceImplTest {

    @Test
    void findsTheLeavingFileOfAnEmployeeWhoLeft() {
        Hire gone = Hires.hired("Ola File", "2021-01-01", Hires.ORG_RD, Hires.POS_RD_ENGINEER);
        Hire staying = Hires.hired("Pam File", "2021-01-01", Hires.ORG_HR, Hires.POS_HR);
        // Only one of the two hires leaves, so the other is the case with no leaving file; the
        // leave date falls after the 2021 hire date.
        Hires.leave(gone, "2023-06-30");

        // Filtering on iscurrentversion picks the current row when the file has several versions.
        DynamicObject leavingFile = new HRBaseServiceHelper("hspm_ermanfile").loadDynamicObject(new QFilter[]{
                new QFilter("employee", "=", gone.employee), new QFilter("filetype", "=", 1050L),
                new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        assertEquals(Long.valueOf(leavingFile.getLong("id")),
                HRPIServiceFactory.hrpiErmanfileService.getErmanfileId(gone.employee));
        assertEquals(Long.valueOf(0L), HRPIServiceFactory.hrpiErmanfileService.getErmanfileId(staying.employee));
        assertEquals(Long.valueOf(0L), HRPIServiceFactory.hrpiErmanfileService.getErmanfileId(null));
    }
}
