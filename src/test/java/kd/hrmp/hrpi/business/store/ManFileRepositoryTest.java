/*
 * Checks the employee file lookups against one PersonWorld plus two more files of the same
 * employee and assignment. saveRows saves one position type and two file types: one tied to labour
 * relation type 1010, and one tied to the LEFT labour status. Files of types 1010 and 1050 are
 * then saved with file(). The tests compare the ids returned by each lookup with the world's
 * assignment file and these two files, in that order.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.domian.repository.HRPIHspmErmanFileRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIManFileRepository;

/**
 * HRPIManFileRepository and HRPIHspmErmanFileRepository over the employee files of a person: the
 * file of the assignment (type 1030, no stored type), a file of a main type (1010) and a leaving
 * file (type 1050, whose labour status has ended), with the file types that say which labour
 * relation type, position type and labour status they serve.
 */
class ManFileRepositoryTest {

    private static PersonWorld world;

    /**
     * The single employee of the world, passed to every lookup that is keyed by employee.
     */
    private static List<Long> employees;

    /**
     * The position type shared by both saved file types. It forms the second half of the
     * "1010_<id>" key that getFileTypeByLabAndPosType reads.
     */
    private static long postype;

    private static long employedType;

    private static long quitType;

    private static long mainFile;

    private static long quitFile;

    @BeforeAll
    static void saveRows() {
        world = new PersonWorld(PersonWorld.ORG_RD);
        employees = Collections.singletonList(world.employee);
        postype = StoreRows.save("hbss_postype", "number", StoreRows.unique("PT"), "enable", "1", "status", "C")
                .getLong("id");
        // This file type serves labour relation type 1010, which is set in both the single and the
        // multi-valued field, together with the shared position type.
        employedType = StoreRows.save("hspm_erfiletype", "number", StoreRows.unique("FT"), "postype", postype,
                "laborreltype", 1010L, "laborreltypemul", Collections.singletonList(1010L), "enable", "1", "status", "C")
                .getLong("id");
        // This file type serves the LEFT labour status instead of a labour relation type.
        quitType = StoreRows.save("hspm_erfiletype", "number", StoreRows.unique("FT"), "postype", postype,
                "laborreltatus", Collections.singletonList(PersonWorld.LEFT), "enable", "1", "status", "C").getLong("id");
        mainFile = file(1010L);
        quitFile = file(1050L);
    }

    private static long file(long fileType) {
        // Each file is saved as a version through StoreRows.version, on the world's employee,
        // assignment, position relation and company, with an open end. Only the file type differs
        // between files.
        return StoreRows.version("hspm_ermanfile", 0L, "person", world.person, "employee", world.employee,
                "depemp", world.depemp, "empposrel", world.empposorgrel, "org", PersonWorld.COMPANY, "filetype", fileType,
                "startdate", "2020-01-01", "enddate", "2999-12-31", "bsed", "2020-01-01", "businessstatus", "1")
                .getLong("id");
    }

    @Test
    void filesOfEmployeesAndPersons() {
        List<Long> files = Arrays.asList(world.ermanFile, mainFile, quitFile);
        // Filtering on the company returns all three files in id order, while a different
        // organisation returns none.
        assertEquals(files, StoreRows.ids(HRPIManFileRepository.getFileByEmpIdAndOrg(employees,
                Collections.singletonList(PersonWorld.COMPANY))));
        assertEquals(0, HRPIManFileRepository.getFileByEmpIdAndOrg(employees,
                Collections.singletonList(PersonWorld.ORG_HR)).length);
        // With a field list this overload reads the version rows as well, so the three files give
        // six rows. The overload without one returns only the three current files.
        assertEquals(6, HRPIManFileRepository.getFileByEmpId(employees, "id").length, "current rows and versions");
        assertEquals(files, StoreRows.ids(HRPIManFileRepository.getFileByEmpId(employees)));
        assertEquals(files, StoreRows.ids(HRPIManFileRepository.loadPrimaryByEmpId(employees)));
        // Only the file of type 1010 is returned, and its assignment is loaded as a reference
        // object with its id.
        DynamicObject[] mainFiles = HRPIManFileRepository.getFileByEmpIdForStatus(employees);
        assertEquals(Collections.singletonList(mainFile), StoreRows.ids(mainFiles));
        assertEquals(world.depemp, mainFiles[0].getDynamicObject("depemp").getLong("id"));
        List<Long> persons = Collections.singletonList(world.person);
        // A null field list reads the same three files as "id".
        assertEquals(files, StoreRows.ids(HRPIManFileRepository.listErManByPersonIds(null, persons)));
        assertEquals(files, StoreRows.ids(HRPIManFileRepository.listErManByPersonIds("id", persons)));
        // The employee's id yields the leaving file, while a null employee yields 0.
        assertEquals(quitFile, (long) HRPIHspmErmanFileRepository.getErmanfileId(world.employee));
        assertEquals(0L, (long) HRPIHspmErmanFileRepository.getErmanfileId(null));
    }

    @Test
    void fileTypesByLabourRelationAndStatus() {
        // Keys are "<labour relation type>_<position type id>"; "1010_" plus the saved position
        // type maps to the employed file type.
        Map<String, Long> byLabourAndPost = HRPIManFileRepository.getFileTypeByLabAndPosType(
                Collections.singletonList("1010_" + postype));
        assertEquals(Collections.singletonMap("1010_" + postype, employedType), byLabourAndPost);
        assertTrue(HRPIManFileRepository.getFileTypeByLabAndPosType(Collections.emptyList()).isEmpty());
        // This is checked with contains, so other file types that serve the same status do not
        // break it.
        assertTrue(StoreRows.ids(HRPIManFileRepository.getFileTypeByLaborRelStatus(
                Collections.singletonList(PersonWorld.LEFT))).contains(quitType));
        assertEquals(0, HRPIManFileRepository.getFileTypeByLaborRelStatus(null).length);
        // The leaving file (type 1050) is left out, while the assignment file and the type 1010
        // file stay.
        assertEquals(Arrays.asList(world.ermanFile, mainFile),
                StoreRows.ids(HRPIManFileRepository.listErFileByDepIds(Collections.singletonList(world.depemp))),
                "files of ended types are left out");
    }
}
