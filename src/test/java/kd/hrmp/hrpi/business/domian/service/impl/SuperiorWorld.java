package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Seeds;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * Test support: a company of its own with a research and an HR department, and six employees, each
 * with a system user, saved the way the module saves them (the generic write engine, the charge
 * application, the superior service), so that the superiors come from every superior rule:
 * <ul>
 * <li>Ann manages Research: its main charge person;</li>
 * <li>Ben, engineer in Research, reports to Ann (reporting relation);</li>
 * <li>Cid, engineer in Research, holds the engineer work role, whose parent is the quality role
 * that Dan holds (position role);</li>
 * <li>Dan works in HR, whose main charge person is Eve (department charge);</li>
 * <li>Eve heads the company: its main charge person; Research cooperates with the company, so Eve
 * is also Ann's superior (charge of the cooperating organisation);</li>
 * <li>Fay, engineer in Research, has no relation of her own yet.</li>
 * </ul>
 * All ids derive from the base id, so that each test class builds a world no other row shares.
 */
final class SuperiorWorld {

    static final long DIRECT_REPORT = 1010L;

    private static final long IN_SERVICE = 1010L;

    private static final String START = "2024-01-01";

    final long company;

    final long research;

    final long hr;

    final long qualityRole;

    final long engineerRole;

    final Member ann;

    final Member ben;

    final Member cid;

    final Member dan;

    final Member eve;

    final Member fay;

    /**
     * One employee of the world: the ids of his records and of his system user.
     */
    static final class Member {

        final long person;

        final long employee;

        final long depemp;

        final long user;

        final long org;

        final long position;

        Member(long base, int index, long org, long position) {
            this.person = base + 100 + index;
            this.employee = base + 110 + index;
            this.depemp = base + 130 + index;
            this.user = base + 150 + index;
            this.org = org;
            this.position = position;
        }

        long cmpemp() {
            return employee + 10;
        }
    }

    SuperiorWorld(long base) {
        TestData.seedBaseData();
        company = base + 1;
        research = base + 2;
        hr = base + 3;
        qualityRole = base + 21;
        engineerRole = base + 22;
        ann = new Member(base, 1, research, base + 11);
        ben = new Member(base, 2, research, base + 12);
        cid = new Member(base, 3, research, base + 12);
        dan = new Member(base, 4, hr, base + 13);
        eve = new Member(base, 5, company, base + 14);
        fay = new Member(base, 6, research, base + 12);
        seedOtherApplications(base);
        saveEmployees(base);
        seed("hrpi_personuserrel", members().stream().map(member -> rowJson("id", member.user + 10,
                "person", member.person, "employee", member.employee, "user", member.user, "enable", "1"))
                .toArray(JSONObject[]::new));
        setCharges();
        HrApiResponse<Map<String, Object>> added = HRPIServiceFactory.roleService.addSuperior(
                Collections.singletonList(superior(ben, ann, "2024-03-01")));
        if (!"200".equals(added.getCode())) {
            throw new IllegalStateException("Ben's superior not added: " + added.getErrorMessage());
        }
    }

    List<Member> members() {
        return Arrays.asList(ann, ben, cid, dan, eve, fay);
    }

    /**
     * A row of the superior service's add and update: the member reports to the superior from the
     * day on.
     */
    static Map<String, Object> superior(Member member, Member superior, String startDate) {
        Map<String, Object> row = new HashMap<>();
        row.put("depemp", member.depemp);
        row.put("reporttype", DIRECT_REPORT);
        row.put("superiordepemp", new ArrayList<>(Collections.singletonList(superior.depemp)));
        row.put("startdate", startDate);
        return row;
    }

    private void seedOtherApplications(long base) {
        String tag = "SW" + base;
        seed("haos_adminorghr",
                rowJson("id", company, "number", tag, "name", "Company " + tag),
                rowJson("id", research, "number", tag + ".RD", "name", "Research " + tag, "parentorg", company,
                        "belongcompany", company),
                rowJson("id", hr, "number", tag + ".HR", "name", "HR " + tag, "parentorg", company,
                        "belongcompany", company));
        seed("hbpm_positionhr",
                rowJson("id", ann.position, "number", tag + "-M", "name", "Manager", "adminorg", research,
                        "isleader", "1"),
                rowJson("id", ben.position, "number", tag + "-E", "name", "Engineer", "adminorg", research,
                        "isleader", "0", "workrole", engineerRole),
                rowJson("id", dan.position, "number", tag + "-H", "name", "Quality officer", "adminorg", hr,
                        "isleader", "0", "workrole", qualityRole),
                rowJson("id", eve.position, "number", tag + "-D", "name", "Director", "adminorg", company,
                        "isleader", "1"));
        seed("hbpm_workroleshr",
                rowJson("id", qualityRole, "number", tag + "-WQ", "name", "Quality role", "adminorg", hr),
                rowJson("id", engineerRole, "number", tag + "-WE", "name", "Engineer role", "adminorg", research));
        seed("hbpm_workrolerel", rowJson("id", base + 23, "role", engineerRole, "parent", qualityRole,
                "reporttype", DIRECT_REPORT));
        seed("haos_orgteamcooprel", rowJson("id", base + 24, "orgteam", research, "cooporgteam", company,
                "cooptype", 1010L));
        seed("bos_user", members().stream().map(member -> rowJson("id", member.user, "number", tag + "-U" + member.user,
                "name", "User " + member.user)).toArray(JSONObject[]::new));
    }

    /**
     * Persons, employees, company employments, assignments and the work roles held, in one call of
     * the generic write engine.
     */
    private void saveEmployees(long base) {
        DynamicObjectCollection persons = collection("hrpi_person");
        DynamicObjectCollection employees = collection("hrpi_employee");
        DynamicObjectCollection cmpemps = collection("hrpi_cmpemp");
        DynamicObjectCollection depemps = collection("hrpi_depemp");
        DynamicObjectCollection roles = collection("hrpi_personrolerel");
        for (Member member : members()) {
            persons.add(row("hrpi_person", member.person, "number", "SW" + member.person, "name", "P" + member.person));
            employees.add(row("hrpi_employee", member.employee, "person", member.person, "empnumber", "SW" + member.person,
                    "laborrelstatus", IN_SERVICE, "laborreltype", IN_SERVICE, "startdate", TestData.date(START),
                    "enddate", TestData.date("2999-12-31"), "businessstatus", "1"));
            cmpemps.add(row("hrpi_cmpemp", member.cmpemp(), "person", member.person, "employee", member.employee,
                    "company", company, "startdate", TestData.date(START), "enddate", TestData.date("2999-12-31"),
                    "businessstatus", "1"));
            depemps.add(row("hrpi_depemp", member.depemp, "person", member.person, "employee", member.employee,
                    "cmpemp", member.cmpemp(), "adminorg", member.org, "position", member.position, "postype", 1010L,
                    "isprimary", "1", "startdate", TestData.date(START), "enddate", TestData.date("2999-12-31"),
                    "businessstatus", "1"));
        }
        roles.add(role(base + 144, dan, qualityRole));
        roles.add(role(base + 143, cid, engineerRole));
        Map<String, Object> result = HRPIServiceFactory.personGenericService.saveBatch(
                params(persons, employees, cmpemps, depemps, roles));
        if (!Boolean.TRUE.equals(result.get("success"))) {
            throw new IllegalStateException("The world's employees not saved: " + result.get("message"));
        }
    }

    private DynamicObject role(long id, Member member, long role) {
        return row("hrpi_personrolerel", id, "person", member.person, "employee", member.employee,
                "cmpemp", member.cmpemp(), "depemp", member.depemp, "adminorg", member.org, "role", role,
                "startdate", TestData.date(START), "enddate", TestData.date("2999-12-31"), "businessstatus", "1");
    }

    private void setCharges() {
        List<Map<String, Object>> charges = Arrays.asList(charge(research, ann), charge(hr, eve), charge(company, eve));
        Map<String, Object> result = new ChargeApplicationImpl().setChargePerson(charges);
        if (!Integer.valueOf(200).equals(result.get("code"))) {
            throw new IllegalStateException("The world's charge persons not set: " + result.get("ErrMsg"));
        }
    }

    private static Map<String, Object> charge(long org, Member member) {
        Map<String, Object> charge = new HashMap<>();
        charge.put("operatetype", "0");
        charge.put("adminorg", org);
        charge.put("depemp", member.depemp);
        charge.put("effdt", TestData.date(START));
        charge.put("ismain", "1");
        charge.put("changesource", 1010L);
        return charge;
    }

    private static Map<String, Object> params(DynamicObjectCollection... dataSets) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObjectCollection dataSet : dataSets) {
            data.add(Collections.singletonMap("hisDyns", dataSet));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("data", data);
        params.put("caller", "hpfs");
        return params;
    }

    private static DynamicObjectCollection collection(String entityNumber) {
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityNumber), null);
    }

    /**
     * A new row of the module's entity, effective data as the module's queries read it (init
     * finished).
     */
    private static DynamicObject row(String entityNumber, long id, Object... nameValues) {
        DynamicObject row = EntityMetadataCache.getDataEntityType(entityNumber).createInstance();
        row.set("id", id);
        row.set("initstatus", "2");
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    private static void seed(String entityNumber, JSONObject... rows) {
        JSONObject seed = new JSONObject();
        seed.put(entityNumber, new JSONArray(Arrays.asList((Object[]) rows)));
        Seeds.load(seed);
    }

    private static JSONObject rowJson(Object... nameValues) {
        JSONObject row = new JSONObject(true);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.put((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }
}
