/*
 * Stand-in for the platform: dark positions of hbpm (a position made for one person's assignment
 * to a standard position or a job in an organisation), kept in hbpm_positionhr and
 * hbpm_workroleshr in the store.
 */
package kd.hr.hbpm.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * A request names the organisation ("org"), the standard position ("standardposition") or the job
 * ("job"), the person ("user"), the first day ("effect") and the last day ("bsled", none for open
 * ended), and for the init center its batch ("initbatch"). The answer to each request is the
 * request itself plus "isSuccess", "errorMsg" and, once made, "position" (the new position's id)
 * and "workrole" (the id of the work role made with it). A dark position is a current row plus
 * one version of hbpm_positionhr (isdarkposition set, for the person), with a work role of its
 * own in hbpm_workroleshr; both belong to the organisation and carry the name of the standard
 * position or job.
 */
final class DarkPositions {

    static final String POSITION = "hbpm_positionhr";

    static final String STD_POSITION = "hbpm_stposition";

    static final String WORK_ROLE = "hbpm_workroleshr";

    static final String JOB = "hbjm_jobhr";

    static final String ADMIN_ORG = "haos_adminorghr";

    /**
     * The init status of data whose init batch is still running.
     */
    static final String INIT_RUNNING = "1";

    /**
     * The init status of data that is finished (made outside the init center, or committed).
     */
    static final String INIT_FINISHED = "2";

    private static final Log LOGGER = LogFactory.getLog(DarkPositions.class);

    private DarkPositions() {
    }

    /**
     * Checks each request; the answers say whether a dark position can be made for it.
     *
     * @param requests the requests
     * @param byJob whether the requests name jobs rather than standard positions
     */
    static List<Map<String, Object>> validate(List<Map<String, Object>> requests, boolean byJob) {
        List<Map<String, Object>> answers = new ArrayList<>();
        if (requests == null) {
            return answers;
        }
        for (Map<String, Object> request : requests) {
            Map<String, Object> answer = new HashMap<>(request);
            String error = check(request, byJob);
            answer.put("isSuccess", error == null);
            answer.put("errorMsg", error == null ? "" : error);
            answers.add(answer);
        }
        return answers;
    }

    /**
     * Makes a dark position for each request that passes the checks, and answers each request.
     *
     * @param requests the requests
     * @param byJob whether the requests name jobs rather than standard positions
     */
    static List<Map<String, Object>> add(List<Map<String, Object>> requests, boolean byJob) {
        List<Map<String, Object>> answers = validate(requests, byJob);
        HRBaseServiceHelper positionHelper = new HRBaseServiceHelper(POSITION);
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(WORK_ROLE);
        for (Map<String, Object> answer : answers) {
            if (!Boolean.TRUE.equals(answer.get("isSuccess"))) {
                continue;
            }
            Long orgId = ObjectConverter.toLong(answer.get("org"));
            Long sourceId = ObjectConverter.toLong(answer.get(byJob ? "job" : "standardposition"));
            DynamicObject source = HisDataHelper.currentRows(byJob ? JOB : STD_POSITION,
                    Collections.singletonList(sourceId)).get(sourceId);
            Date effect = ObjectConverter.toDate(answer.get("effect"));
            Date bsled = answer.get("bsled") == null ? HRDateTimeUtils.getSysMaxDate() : ObjectConverter.toDate(answer.get("bsled"));
            Long initBatch = ObjectConverter.toLong(answer.get("initbatch"));
            String initStatus = initBatch == null ? INIT_FINISHED : INIT_RUNNING;

            long[] roleIds = ORM.create().genLongIds(WORK_ROLE, 2);
            DynamicObject role = newRow(roleHelper, roleIds[0], roleIds[0], true, effect, bsled, initBatch, initStatus);
            role.set("number", "DR" + roleIds[0]);
            role.set("name", source.get("name"));
            role.set("adminorg", orgId);
            role.set("mainpeoincharge", Boolean.FALSE);
            DynamicObject roleVersion = copyAsVersion(roleHelper, role, roleIds[1]);
            roleHelper.save(new DynamicObject[]{role, roleVersion});

            long[] positionIds = ORM.create().genLongIds(POSITION, 2);
            DynamicObject position = newRow(positionHelper, positionIds[0], positionIds[0], true, effect, bsled,
                    initBatch, initStatus);
            position.set("number", "DP" + positionIds[0]);
            position.set("name", source.get("name"));
            position.set("adminorg", orgId);
            if (byJob) {
                position.set("job", sourceId);
            } else {
                position.set("stdposition", sourceId);
                position.set("job", source.getLong("job_id") == 0L ? null : source.getLong("job_id"));
            }
            position.set("workrole", roleIds[0]);
            position.set("isleader", "0");
            position.set("isdarkposition", Boolean.TRUE);
            position.set("person", ObjectConverter.toLong(answer.get("user")));
            DynamicObject positionVersion = copyAsVersion(positionHelper, position, positionIds[1]);
            positionHelper.save(new DynamicObject[]{position, positionVersion});

            answer.put("position", positionIds[0]);
            answer.put("workrole", roleIds[0]);
            LOGGER.info("dark position {} made for person {} in organisation {}", positionIds[0], answer.get("user"), orgId);
        }
        return answers;
    }

    /**
     * Disables the dark positions among the given ones (and their work roles) from today on;
     * answers the ids disabled.
     */
    static List<Long> disable(Collection<Long> positionIds) {
        List<Long> disabled = new ArrayList<>();
        HRBaseServiceHelper positionHelper = new HRBaseServiceHelper(POSITION);
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(WORK_ROLE);
        for (DynamicObject position : HisDataHelper.currentRows(POSITION, positionIds).values()) {
            if (!position.getBoolean("isdarkposition")) {
                LOGGER.warn("position {} is not a dark position and stays enabled", position.getPkValue());
                continue;
            }
            long positionId = position.getLong("id");
            disableAll(positionHelper, positionId);
            long roleId = position.getLong("workrole_id");
            if (roleId != 0L) {
                disableAll(roleHelper, roleId);
            }
            disabled.add(positionId);
        }
        return disabled;
    }

    private static void disableAll(HRBaseServiceHelper helper, long boid) {
        List<DynamicObject> rows = HisDataHelper.allRowsOf(helper.getEntityName(), boid);
        for (DynamicObject row : rows) {
            row.set("enable", "0");
        }
        helper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Why the request can't be met, or null when it can.
     */
    private static String check(Map<String, Object> request, boolean byJob) {
        Long orgId = ObjectConverter.toLong(request.get("org"));
        String sourceKey = byJob ? "job" : "standardposition";
        Long sourceId = ObjectConverter.toLong(request.get(sourceKey));
        Date effect = ObjectConverter.toDate(request.get("effect"));
        Date bsled = ObjectConverter.toDate(request.get("bsled"));
        Long user = ObjectConverter.toLong(request.get("user"));
        List<String> errors = new ArrayList<>();
        if (effect == null) {
            errors.add("The effective date is missing.");
        } else if (bsled != null && bsled.before(effect)) {
            errors.add("The end date is before the effective date.");
        }
        if (user == null || user == 0L) {
            errors.add("The person is missing.");
        }
        if (orgId == null || orgId == 0L) {
            errors.add("The administrative organisation is missing.");
        } else if (effect != null
                && !HisDataHelper.versionsAt(ADMIN_ORG, Collections.singletonList(orgId), effect).containsKey(orgId)) {
            errors.add(String.format("Administrative organisation %s does not exist on %s.", orgId,
                    HRDateTimeUtils.formatDate(effect)));
        }
        if (sourceId == null || sourceId == 0L) {
            errors.add(byJob ? "The job is missing." : "The standard position is missing.");
        } else {
            DynamicObject source = HisDataHelper.currentRows(byJob ? JOB : STD_POSITION,
                    Collections.singletonList(sourceId)).get(sourceId);
            if (source == null) {
                errors.add(String.format(byJob ? "Job %s does not exist." : "Standard position %s does not exist.", sourceId));
            } else if ("0".equals(source.getString("enable"))) {
                errors.add(String.format(byJob ? "Job %s is disabled." : "Standard position %s is disabled.", sourceId));
            }
        }
        return errors.isEmpty() ? null : String.join(" ", errors);
    }

    private static DynamicObject newRow(HRBaseServiceHelper helper, long id, long boid, boolean current, Date bsed,
                                        Date bsled, Long initBatch, String initStatus) {
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("id", id);
        row.set("boid", boid);
        row.set("iscurrentversion", current);
        row.set("datastatus", "1");
        row.set("enable", "1");
        row.set("bsed", bsed);
        row.set("bsled", bsled);
        setIfPresent(row, "status", "C");
        setIfPresent(row, "initbatch", initBatch);
        setIfPresent(row, "initstatus", initStatus);
        Date now = new Date();
        setIfPresent(row, "createtime", now);
        setIfPresent(row, "modifytime", now);
        return row;
    }

    /**
     * A version row of the business object with the current row's data.
     */
    private static DynamicObject copyAsVersion(HRBaseServiceHelper helper, DynamicObject current, long versionId) {
        DynamicObject version = helper.generateEmptyDynamicObject();
        for (IDataEntityProperty property : current.getDynamicObjectType().getProperties()) {
            // References are copied through their id companions, so none is loaded.
            if (!(property instanceof EntryProp) && !(property instanceof BasedataProp)
                    && !(property instanceof MulBasedataProp)) {
                version.set(property.getName(), current.getDataStorage().getLocalValue(property));
            }
        }
        version.set("id", versionId);
        version.set("iscurrentversion", Boolean.FALSE);
        setIfPresent(version, "sourcevid", versionId);
        return version;
    }

    private static void setIfPresent(DynamicObject row, String property, Object value) {
        if (row.containsProperty(property)) {
            row.set(property, value);
        }
    }
}
