/*
 * Fills in missing version ids (VIDs) on employment position records, either through an extension
 * point that may claim the job or by a default path. The default path reads records in pages of
 * 1000 and splits each page by businessstatus. For status "1" it copies each linked object id
 * straight into its empty VID field. For other statuses it gathers the ids, loads their version
 * rows, and picks the version whose bsed–bsled range holds the record's enddate. Both groups are
 * then saved, and after the last page the task disables its own scheduled job and schedule.
 */
package kd.hrmp.hrpi.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmpposRepository;
import kd.hrmp.hrpi.business.extpoint.ProxyUtils;
import kd.hrmp.hrpi.common.entity.EmpposUpdEntity;
import kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid;

/**
 * @description: 定时任务，处理任职经历VID的问题
 * 提供后台更新的定时任务服务，更新之后关闭定时任务
 * 扩展未处理时保留默认处理流程
 */
public class UpdHROrgPositonTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(UpdHROrgPositonTask.class);


    /**
     * 固定需要查询的字段
     */
    private static final String selProp = "boid,id,bsed,bsled";

    /**
     * The extension result decides the path: when updVidByTask reports that it handled the work,
     * the default processing is skipped entirely, including the disabling of the job and schedule.
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        final boolean isDeal = ProxyUtils.setPosVidTask(extPoint -> {
           return ((ICustomUpdEmpposVid) extPoint).updVidByTask();
        });
        if (!isDeal) {
            defaultSetVid();
        }

    }

    /**
     * 设置VID
     */
    private void defaultSetVid() {
        LOGGER.info("===UpdHROrgPositonTask start");

        // Records are read in pages of this size, and a page shorter than this is taken as the
        // last one.
        int batchCount = 1000;
        // Paging cursor passed to each query; it starts at 0 and is then set to the last id of
        // each page.
        long id = 0L;
        try {
            DynamicObject[] dyArray = null;
            while ((dyArray = HRPIEmpposRepository.batchQueryEmppos(id, batchCount)) != null && dyArray.length > 0) {
                id = dyArray[dyArray.length - 1].getLong("id");

                // Only businessstatus "1" counts as effective; every other value goes down the
                // version lookup path.
                Map<String, List<DynamicObject>> empposMap = Arrays.stream(dyArray).collect(Collectors.groupingBy(dy -> dy.getString("businessstatus")));
                List<DynamicObject> effEmpposList = new ArrayList<>(dyArray.length);
                List<DynamicObject> invEmpposList = new ArrayList<>(dyArray.length);

                EmpposUpdEntity empposUpdEntity = new EmpposUpdEntity();

                empposMap.forEach((businessstatus, empposList) -> {
                    if ("1".equals(businessstatus)) {
                        for (DynamicObject empposorgrel : empposList) {
                            // Effective rows need no lookup, so a throwaway list is passed and the
                            // admin org id is copied straight into adminorgvid_id.
                            checkAndSetField(empposorgrel, "adminorg.id", "adminorgvid_id", true, new ArrayList<>());
                            getPosTypeAndSetPosVal(empposorgrel, true, empposUpdEntity);
                            effEmpposList.add(empposorgrel);
                        }
                    } else {
                        for (DynamicObject empposorgrel : empposList) {
                            // A non-effective row with an admin org but no VID adds that id to the
                            // shared entity's list, which feeds the haos_adminorghr query below.
                            checkAndSetField(empposorgrel, "adminorg.id", "adminorgvid_id", false, empposUpdEntity.getAdminOrgIds());
                            getPosTypeAndSetPosVal(empposorgrel, false, empposUpdEntity);
                            invEmpposList.add(empposorgrel);
                        }
                    }
                });

                //组装入参
                // 行政组织VID过滤条件
                QFilter orgDataFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
                // Admin org versions are limited to datastatus 1 or 2, while the three
                // position-like queries below also accept 0.
                List<QFilter> orgFilterList = new ArrayList<>(4);
                orgFilterList.add(orgDataFilter);
                // 最核心，BOID查VID
                Map<Long, List<DynamicObject>> adminOrgBoidMap = HRPIEmpposRepository.getVidByBoId(
                        "haos_adminorghr", selProp, empposUpdEntity.getAdminOrgIds(), orgFilterList);

                // 岗位VID过滤条件
                QFilter posDataFilter = new QFilter("datastatus", "in", Arrays.asList("0", "1", "2"));
                // This one filter list is reused for the position, standard position and job
                // lookups.
                List<QFilter> posDataFilterList = new ArrayList<>(4);
                posDataFilterList.add(posDataFilter);
                // 最核心，BOID查VID
                Map<Long, List<DynamicObject>> posBoidMap = HRPIEmpposRepository.getVidByBoId(
                        "hbpm_positionhr", selProp, empposUpdEntity.getPositionIds(), posDataFilterList);

                // 标准岗位VID
                Map<Long, List<DynamicObject>> stdPosBoidMap = HRPIEmpposRepository.getVidByBoId(
                        "hbpm_stposition", selProp, empposUpdEntity.getStdPositionIds(), posDataFilterList);

                // 职位VID
                Map<Long, List<DynamicObject>> jobBoidMap = HRPIEmpposRepository.getVidByBoId("hbjm_jobhr", selProp, empposUpdEntity.getJobIds(), posDataFilterList);

                // Only non-effective rows are resolved against version rows, because effective
                // rows already got their VIDs during grouping.
                for (DynamicObject dy: invEmpposList) {
                    Date endDate = dy.getDate("enddate");
                    long adminId = dy.getLong("adminorg.id");
                    long adminVId = dy.getLong("adminorgvid_id");
                    // A row is changed only when it has an admin org, no VID yet, an end date, and
                    // the lookup returned something; otherwise adminorgvid_id stays as it is.
                    if (adminId!=0L && adminVId==0L && endDate!=null && !CollectionUtils.isEmpty(adminOrgBoidMap)) {
                        List<DynamicObject> queryOrgAdminList = adminOrgBoidMap.get(adminId);
                        if (!CollectionUtils.isEmpty(queryOrgAdminList)) {

                            setVid(dy, endDate, queryOrgAdminList, "adminorgvid_id");
                        }
                    }

                    setPosStdJobVid(posBoidMap, stdPosBoidMap, jobBoidMap, dy, endDate);
                }

                if (!CollectionUtils.isEmpty(invEmpposList)) {
                    HRPIEmpposRepository.saveEmppos(invEmpposList);
                }
                if (!CollectionUtils.isEmpty(effEmpposList)) {
                    HRPIEmpposRepository.saveEmppos(effEmpposList);
                }

                // A short page means nothing is left, which saves one extra empty query.
                if (dyArray.length < batchCount) {
                    break;
                }
            }

            // Reached only when every page succeeded; an exception skips this and leaves the job
            // and schedule enabled.
            ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.disableJob("3PAYTFB1KXIF");
            scheduleManager.disableSchedule("3PECW48Y=YRN");

            LOGGER.info("===UpdHROrgPositonTask finish");
        } catch (Exception exp) {
            // The error is logged and rethrown, so the scheduler sees the run fail and no further
            // pages are processed.
            LOGGER.error("===UpdHROrgPositonTask error", exp);
            throw exp;
        }
    }


    /**
     * Resolves the one VID field that matches apositiontype for a non-effective row. It uses the
     * lookup map for that type and the same guards as the admin org case: a nonzero id, an empty
     * VID, an end date and a non-empty match list.
     */
    private void setPosStdJobVid(Map<Long, List<DynamicObject>> posBoidMap,  Map<Long, List<DynamicObject>> stdPosBoidMap,  Map<Long, List<DynamicObject>> jobBoidMap, DynamicObject dy, Date endDate) {
        // "1" means position, "0" standard position and "2" job. Any other value only logs a
        // warning, and a null value makes the switch throw NullPointerException.
        String positionType = dy.getString("apositiontype");
        switch (positionType) {
            case "1":
                long posId = dy.getLong("position.id");
                long posVId = dy.getLong("positionvid_id");
                if (posId!=0L && posVId==0L && endDate!=null && !CollectionUtils.isEmpty(posBoidMap)) {
                    List<DynamicObject> queryList = posBoidMap.get(posId);
                    if (!CollectionUtils.isEmpty(queryList)) {

                        setVid(dy, endDate, queryList, "positionvid_id");
                    }
                }
                break;
            case "0":
                long stdposId = dy.getLong("stdposition.id");
                long stdposVId = dy.getLong("stdpositionvid_id");

                if (stdposId!=0L && stdposVId==0L && endDate!=null && !CollectionUtils.isEmpty(stdPosBoidMap)) {
                    List<DynamicObject> queryList = stdPosBoidMap.get(stdposId);
                    if (!CollectionUtils.isEmpty(queryList)) {

                        setVid(dy, endDate, queryList, "stdpositionvid_id");
                    }
                }
                break;
            case "2":
                long jobId = dy.getLong("job.id");
                long jobVId = dy.getLong("jobvid_id");

                if (jobId!=0L && jobVId==0L && endDate!=null && !CollectionUtils.isEmpty(jobBoidMap)) {
                    List<DynamicObject> queryList = jobBoidMap.get(jobId);
                    if (!CollectionUtils.isEmpty(queryList)) {

                        setVid(dy, endDate, queryList, "jobvid_id");
                    }
                }
                break;
            default:
                LOGGER.warn("EmpposorgrelServiceHelper#setEmpposorgrelHisInfo positionType error {}",
                        positionType);
                break;
        }
    }

    /**
     * Picks the version row whose validity range holds the end date, with both bounds inclusive,
     * so an enddate equal to a version's bsled still matches it. Rows missing bsed or bsled are
     * skipped, and if several rows match, the first in list order wins. If none match, vidKey
     * keeps its current value.
     */
    private void setVid(DynamicObject dy, Date endDate, List<DynamicObject> queryList, String vidKey) {
        queryList.stream()
                .filter(queryOrgAdmin -> queryOrgAdmin.getDate("bsed") != null && queryOrgAdmin.getDate("bsled") != null)
                .filter(queryOrgAdmin ->
                        endDate.compareTo(queryOrgAdmin.getDate("bsed")) >= 0)
                .filter(queryOrgAdmin ->
                        queryOrgAdmin.getDate("bsled").compareTo(endDate) >= 0)
                .findFirst()
                .ifPresent(targetDy ->
                        dy.set(vidKey, targetDy.getLong("id")));
    }

    /**
     * 根据岗位类型设置相应岗位数据
     * @param isEff 是否生效
     */
    private void getPosTypeAndSetPosVal(final DynamicObject empposorgrel, final boolean isEff, EmpposUpdEntity empposUpdEntity) {
        // Chooses which id/VID pair to handle from apositiontype. Effective rows get the VID
        // filled at once; for the others the id is queued in the matching list of the shared
        // entity.
        String positionType = empposorgrel.getString("apositiontype");
        switch (positionType) {
            case "1":
                checkAndSetField(empposorgrel, "position.id", "positionvid_id", isEff, empposUpdEntity.getPositionIds());
                break;
            case "0":
                checkAndSetField(empposorgrel, "stdposition.id", "stdpositionvid_id", isEff, empposUpdEntity.getStdPositionIds());
                // For standard-position and job rows, positionvid_id is overwritten with
                // position.id on every call, whether or not the row is effective and whatever it
                // held before.
                empposorgrel.set("positionvid_id", empposorgrel.getLong("position.id"));

                break;
            case "2":
                checkAndSetField(empposorgrel, "job.id", "jobvid_id", isEff, empposUpdEntity.getJobIds());
                empposorgrel.set("positionvid_id", empposorgrel.getLong("position.id"));

                break;
            default:
                LOGGER.warn("EmpposorgrelServiceHelper#setEmpposorgrelHisInfo positionType error {}",
                        positionType);
                break;
        }
    }
    /**
     * 检查表单字段，判断是否需要做VID设置
     * @param isEff 是否生效
     */
    private void checkAndSetField(final DynamicObject empposorgrel, final String key, String vidKey, final boolean isEff, List<Long> valIds) {

        // A zero id means there is no linked object and a zero vid means the VID is not yet
        // filled; rows that fail either test are left alone.
        long id = empposorgrel.getLong(key);
        long vid = empposorgrel.getLong(vidKey);

        // 生效数据直接设置VID
        if (id!=0L && vid == 0L && isEff) {
            // The raw value of key is copied, so an effective row's VID becomes its own object id;
            // for example, position.id 500 gives positionvid_id 500.
            empposorgrel.set(vidKey, empposorgrel.get(key));
        }

        // The same id may be added more than once when several rows share it.
        if (id!=0L && vid == 0L && !isEff) {
            valIds.add(id);
        }
    }
}
