/*
 * Runs HRPIPereduexpCertInitServiceImpl through InitCenter batches that read hrpi_pereduexp_init
 * and write hrpi_pereduexp. The tests check the written experiences, their certificates in
 * hrpi_pereduexpcert, and the per-row validation messages. Certificates are given as nested rows
 * under an experience row's entryentity key, and each certificate is written with a link to the
 * experience of its parent row.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.unique;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.pereduexpcert.HRPIPereduexpCertInitServiceImpl;

/**
 * Education with its certificates: each row becomes an education experience of the person
 * of the employee number, each certificate row of it a certificate of that experience; a person
 * has one highest degree, a certificate needs its type, and the employee number must lead to a
 * person.
 */
class EduCertInitTest {

    /**
     * Import entity; experiences are written to hrpi_pereduexp.
     */
    private static final String ENTITY = "hrpi_pereduexp_init";

    @Test
    void educationExperiencesAreWrittenWithTheirCertificates() {
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "ED", 2);
        // The first row carries the highest-degree flag and two certificate rows under
        // entryentity; the second row has neither, so both certificates belong to the first
        // experience.
        Batch batch = batch(HRPIPereduexpCertInitServiceImpl.class, ENTITY, "hrpi_pereduexp", task()).save(
                row("empnumber", numbers[0], "admissiondate", "2008-09-01", "gradutiondate", "2012-07-01",
                        "graduateschool", "GS01", "ishighestdegree", true, "entryentity", Arrays.asList(
                                row("certtype", "1010_S", "number", "C-1"),
                                row("certtype", "1020_S", "number", "D-1", "isauthenticated", true,
                                        "certdescription", "Bachelor"))),
                row("empnumber", numbers[1], "admissiondate", "2009-09-01", "gradutiondate", "2013-07-01",
                        "graduateschool", "GS01", "isoverseas", true))
                .expectDone();

        DynamicObject[] experiences = written("hrpi_pereduexp",
                "id,person.number,graduateschool.number,ishighestdegree,isoverseas", batch);
        assertEquals(numbers[0], experiences[0].getString("person.number"));
        assertEquals("GS01", experiences[0].getString("graduateschool.number"));
        assertTrue(experiences[0].getBoolean("ishighestdegree"));
        assertTrue(experiences[1].getBoolean("isoverseas"));
        DynamicObject[] certificates = written("hrpi_pereduexpcert",
                "pereduexp.id,person.number,certtype.number,number,isauthenticated,description", batch);
        // Two certificates in all, both from the first row; the second row's certdescription is
        // read back as description, and isauthenticated keeps its name.
        assertEquals(2, certificates.length);
        assertEquals(experiences[0].getLong("id"), certificates[1].getLong("pereduexp.id"));
        assertEquals("1020_S", certificates[1].getString("certtype.number"));
        assertEquals("D-1", certificates[1].getString("number"));
        assertTrue(certificates[1].getBoolean("isauthenticated"));
        assertEquals("Bachelor", certificates[1].getString("description"));
    }

    @Test
    void aPersonHasOneHighestDegreeAndACertificateItsType() {
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "EC", 2);
        // Four refusals in one validate. Rows 0 and 1 both mark a highest degree for numbers[0],
        // and both are refused, not just the later one. Row 2 graduates in 2007, before its 2008
        // admission, and has a certificate without certtype, so both messages are joined in that
        // order, each ending in a newline. Row 3 uses a fresh unique number that no person has.
        Batch batch = batch(HRPIPereduexpCertInitServiceImpl.class, ENTITY, "hrpi_pereduexp", task()).validate(
                row("empnumber", numbers[0], "admissiondate", "2008-09-01", "gradutiondate", "2012-07-01",
                        "ishighestdegree", true),
                row("empnumber", numbers[0], "admissiondate", "2012-09-01", "gradutiondate", "2015-07-01",
                        "ishighestdegree", true),
                row("empnumber", numbers[1], "admissiondate", "2008-09-01", "gradutiondate", "2007-07-01",
                        "entryentity", Arrays.asList(row("number", "X-1"))),
                row("empnumber", unique("EC"), "admissiondate", "2008-09-01", "gradutiondate", "2012-07-01"));

        assertEquals("该人员请勿初始化多条有最高学历教育经历，请修改。\n", batch.rowMessage(0));
        assertEquals("该人员请勿初始化多条有最高学历教育经历，请修改。\n", batch.rowMessage(1));
        assertEquals("毕业日期必须晚于等于入学日期。\n教育证件字段有值时，证件类型必填。\n", batch.rowMessage(2));
        assertEquals("根据工号查找不到对应的自然人信息。\n", batch.rowMessage(3));
    }
}
