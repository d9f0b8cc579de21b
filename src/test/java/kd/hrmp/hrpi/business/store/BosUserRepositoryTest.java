/*
 * Checks HRPIBosUserRepository lookups using a PersonWorld, which supplies a person with an
 * enabled system user and its relation. saveRows adds a disabled user and a disabled relation for
 * the same person, and each query is checked for whether it keeps or drops these disabled rows.
 * Relation queries also choose rows by status keyword or by sync type. The last test saves three
 * sync logs that differ in try count and creation time, and checks which logs each sync-log query
 * returns.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;

/**
 * HRPIBosUserRepository over a person with an enabled system user and a disabled one (each with
 * its person-user relation) and the sync logs of the person.
 */
class BosUserRepositoryTest {

    /**
     * Built once in saveRows; every test reads its ids.
     */
    private static PersonWorld world;

    private static long disabledUser;

    private static long disabledRel;

    private static List<Long> persons;

    @BeforeAll
    static void saveRows() {
        world = new PersonWorld(PersonWorld.ORG_RD);
        persons = Collections.singletonList(world.person);
        // The number extends the person's number, so a list of the two numbers finds both users.
        disabledUser = StoreRows.save("bos_user", "number", world.number + "-old", "name", "Name " + world.number,
                "enable", "0", "isforbidden", "0").getLong("id");
        // A collection typed by the relation entity, because saveUser takes a collection. The id
        // is read back from it afterwards, once saveUser has run.
        DynamicObjectCollection rels = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType("hrpi_personuserrel"), null);
        rels.add(StoreRows.row("hrpi_personuserrel", "person", world.person, "user", disabledUser, "enable", "0"));
        HRPIBosUserRepository.saveUser(rels);
        disabledRel = rels.get(0).getLong("id");
    }

    @Test
    void usersByNumberIdAndTermKeepTheEnabledOnes() {
        List<String> numbers = Arrays.asList(world.number, world.number + "-old");
        assertEquals(Collections.singletonList(world.user),
                StoreRows.ids(HRPIBosUserRepository.getBosUser("id", numbers, null)));
        // The extra filter narrows the match: no user has that name, so nothing comes back.
        assertEquals(0, HRPIBosUserRepository.getBosUser("id", numbers, new QFilter("name", "=", "nobody")).length);
        List<Long> users = Arrays.asList(world.user, disabledUser);
        assertEquals(Collections.singletonList(world.user), StoreRows.ids(HRPIBosUserRepository.getBosUserById("id", users)));
        // The AllInfo variants keep disabled users, and the ids come back in the order asked for.
        assertEquals(users, StoreRows.ids(HRPIBosUserRepository.getBosUserAllInfoById(users)));
        assertEquals(users, StoreRows.ids(HRPIBosUserRepository.getBosUserAllInfoByCustomerFilter(
                new QFilter("id", "in", users))));
        // Sync type "back_join" keeps only the enabled user, while "back_quit" returns both users.
        assertEquals(Collections.singletonList(world.user),
                StoreRows.ids(HRPIBosUserRepository.getBosUserByIdAndSyn("id", users, "back_join")));
        assertEquals(users, StoreRows.ids(HRPIBosUserRepository.getBosUserByIdAndSyn("id", users, "back_quit")));
        assertEquals(Collections.singletonList(world.user), StoreRows.ids(HRPIBosUserRepository.getBosUserByTerm("id",
                numbers, Collections.singletonList("Name " + world.number), "number", "name")));
        QFilter byNumber = new QFilter("number", "in", numbers);
        assertFalse(HRPIBosUserRepository.getBosUserInfo(byNumber.toArray())[0].getBoolean("isforbidden"));
        // The Orig variant returns both users that match the numbers.
        assertEquals(2, HRPIBosUserRepository.getBosUserInfoOrig(byNumber.toArray()).length);
    }

    @Test
    void relationsByPersonOrUserFollowTheStatusAndSyncType() {
        // "userjoin" keeps only the enabled relation, "userupdate" returns both, and "userdisable"
        // below returns the disabled one, looked up by user instead of by person.
        assertEquals(Collections.singletonList(world.personUserRel),
                StoreRows.ids(HRPIBosUserRepository.getPersonUserRel("person", persons, "userjoin")));
        assertEquals(Arrays.asList(world.personUserRel, disabledRel),
                StoreRows.ids(HRPIBosUserRepository.getPersonUserRel("person", persons, "userupdate")));
        assertEquals(Collections.singletonList(disabledRel), StoreRows.ids(HRPIBosUserRepository.getPersonUserRel("user",
                Collections.singletonList(disabledUser), "userdisable")));
        // By sync type, "back_quit" picks the disabled relation and "person_update" picks the
        // enabled one.
        assertEquals(Collections.singletonList(disabledRel),
                StoreRows.ids(HRPIBosUserRepository.getPersonUserRelBySynType("person", persons, "back_quit")));
        assertEquals(Collections.singletonList(world.personUserRel),
                StoreRows.ids(HRPIBosUserRepository.getPersonUserRelBySynType("user",
                        Collections.singletonList(world.user), "person_update")));
        // The row carries both the person id and the employee id of the user's relation.
        DynamicObject byUser = HRPIBosUserRepository.getPersonIdsByUserId(Collections.singletonList(world.user))[0];
        assertEquals(world.person, byUser.getLong("person"));
        assertEquals(world.employee, byUser.getLong("employee"));
        assertEquals(world.user, HRPIBosUserRepository.getRelByPersonIds(persons)[0].getLong("user"));
        QFilter mine = new QFilter("person", "in", persons);
        // Both relations of the person, whatever their status.
        assertEquals(2, HRPIBosUserRepository.getUserIdByPersonInfo(mine).length);
        assertEquals(2, HRPIBosUserRepository.getUserRelateByPersonInfo(mine).length);
    }

    @Test
    void syncLogsAreRetriedUpToTwiceAndReadBackForFourDays() {
        String number = world.number;
        DynamicObjectCollection logs = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_synclog"), null);
        // Created now with two tries; getSyncLog still returns it.
        logs.add(StoreRows.row("hrpi_synclog", "number", number, "name", "join", "status", "0", "trytime", 2,
                "createtime", new Date()));
        // Created now with three tries; getSyncLog leaves it out, but the filter query below
        // counts it.
        logs.add(StoreRows.row("hrpi_synclog", "number", number, "name", "join", "status", "0", "trytime", 3,
                "createtime", new Date()));
        // An old log with no tries; getSyncLog returns it, but the filter query leaves it out by
        // its age.
        logs.add(StoreRows.row("hrpi_synclog", "number", number, "name", "join", "status", "0", "trytime", 0,
                "createtime", TestData.date("2020-01-01")));
        HRPIBosUserRepository.saveSyncLog(logs);
        long first = logs.get(0).getLong("id");
        long old = logs.get(2).getLong("id");
        // Starts just below the first log's id, with a maximum count of ten and then one. With
        // one, only the lowest matching id is returned.
        assertEquals(Arrays.asList(first, old), StoreRows.ids(HRPIBosUserRepository.getSyncLog(first - 1, 10)));
        assertEquals(Collections.singletonList(first), StoreRows.ids(HRPIBosUserRepository.getSyncLog(first - 1, 1)));
        assertEquals(2, HRPIBosUserRepository.getSyncLogByFilter(Collections.singletonList("join"),
                Collections.singletonList(number)).length, "the two logs of today");
        // A lookup by id returns the old log, even though the filter query leaves it out.
        assertEquals(Collections.singletonList(old), StoreRows.ids(HRPIBosUserRepository.getSyncLogByIds(
                Collections.singletonList(old))));
    }
}
