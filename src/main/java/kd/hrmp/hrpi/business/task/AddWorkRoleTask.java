/*
 * Creates person work-role relation records in batches from existing employment-position records,
 * then disables its own scheduled job once every batch is saved. execute pages through ids
 * returned by the repository and loads each page's records. addNewWorkRole turns them into
 * hrpi_personrolerel objects, using the role data of each record's position. The generic person
 * service then saves them, using the parameter map that buildDatasByCollection assembles.
 */
package kd.hrmp.hrpi.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

public class AddWorkRoleTask extends AbstractTask {

    private final static Log LOGGER = LogFactory.getLog(AddWorkRoleTask.class);

    private final IPersonGenericService personGenericService = HRPIServiceFactory.personGenericService;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Fields loaded for each source record; addNewWorkRole reads the position id, dates,
        // statuses and person and employment references from these.
        String props = "id,bsed,person,description,enddate,position,position.workrole,position.workrole.mainpeoincharge,"
                + "position.workrole.adminorg,depemp,businessstatus,employee,adminorg,sysenddate,startdate,cmpemp,stdposition,apositiontype,initbatch";
        LOGGER.info("handleWorkRoleStart");
        int batchCount = 1000;
        List<Long> temp = null;
        DynamicObject[] depArray = null;
        long id = 0L;
        try {
            // Keyset paging: each call asks for up to batchCount ids after the cursor, starting
            // from 0. For example, 2500 matching rows come back as pages of 1000, 1000 and 500,
            // and the short last page leaves through the break below. An exact multiple such as
            // 2000 ends instead when the next query returns an empty list.
            while ((temp = HRPIDepempRepository.queryWorkRole(id, batchCount)).size() > 0) {
                depArray = HRPIDepempRepository.listEmpposOrgrelDysByProps(temp, props);
                DynamicObjectCollection workRoles = addNewWorkRole(depArray);
                Map<String, Object> paramMap = buildDatasByCollection(workRoles);
                personGenericService.saveBatch(paramMap);
                if (temp.size() < batchCount) {
                    break;
                } else {
                    // A full page moves the cursor to its last id, so the next query continues
                    // after it.
                    id = temp.get(temp.size() - 1);
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop and is logged. Batches saved earlier stay saved, and the
            // job and schedule stay enabled so that a later run processes the remaining batches.
            LOGGER.error("customBatchWorkRole_ex", ex);
            return;
        }
        // Reached only when the loop finishes without an exception; the job and schedule are then
        // disabled by their ids.
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableJob("2XQ/TJMOURJY");
        scheduleManager.disableSchedule("2XQ/PY/W/FPX");
        LOGGER.info("handleWorkRoleFinish");
    }

    /**
     * Wraps one batch as a single data entry whose hisDyns key holds the whole collection, with
     * caller initialize and mustAllSuccess false. Each batch saved by execute gets its own newly
     * generated hrpi_event id.
     */
    private Map<String, Object> buildDatasByCollection(DynamicObjectCollection collections) {
        Map<String, Object> paramMap = new HashMap<>();
        List<Map<String, Object>> datas = Lists.newArrayListWithExpectedSize(10);
        Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
        item.put("hisDyns", collections);
        datas.add(item);
        paramMap.put("caller", "initialize");
        paramMap.put("data", datas);
        paramMap.put("mustAllSuccess", Boolean.FALSE);
        Long eventId = ORM.create().genLongId("hrpi_event");
        paramMap.put("eventId", eventId);
        return paramMap;
    }

    /**
     * Builds one hrpi_personrolerel object per kept source record, copying dates, statuses, init
     * batch and person references. Role, main person in charge and admin org come from the
     * record's position as read from hbpm_positionhr.
     */
    private DynamicObjectCollection addNewWorkRole(DynamicObject[] depArray) {
        DynamicObjectType workRoleType = EntityMetadataCache.getDataEntityType("hrpi_personrolerel");
        Map<Long, DynamicObject> postMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection workRoleCollection = new DynamicObjectCollection(workRoleType, null);
        // Ids are generated for every input row up front and picked by index, so a skipped row
        // leaves its id unused and the output can be shorter than the input.
        long[] workRoleIds = ORM.create().genLongIds(workRoleType, depArray.length);
        // Only rows that have a position contribute an id, so one query reads every position
        // needed.
        List<Long> postPkId = Arrays.stream(depArray).filter(dy -> dy.getLong("position.id") != 0L)
                .map(dy -> dy.getLong("position.id")).collect(Collectors.toList());
        HRBaseServiceHelper postHelper = new HRBaseServiceHelper("hbpm_positionhr");
        DynamicObject[] postDys = postHelper.query("id,workrole,workrole.mainpeoincharge,workrole.adminorg",
                new QFilter[]{
                        new QFilter("id", "in", postPkId)
                });
        if (HRArrayUtils.isNotEmpty(postDys)) {
            // Keyed by position id, and a duplicate id keeps the first object. If the query
            // returns nothing, the map stays empty and every row with a position is dropped below.
            postMap = Arrays.stream(postDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));
        }
        for (int idx = 0; idx < depArray.length; idx++) {
            long id = workRoleIds[idx];
            DynamicObject depDy = depArray[idx];
            DynamicObject workRoleDy = (DynamicObject) workRoleType.createInstance();
            workRoleDy.set("id", id);
            Date startDate = depDy.getDate("startdate");
            Date endDate = depDy.getDate("enddate");
            Date sysEndDate = depDy.getDate("sysenddate");
            long postId = depDy.getLong("position.id");
            // A row without a position (id 0) is still added, only without role, mainpeoincharge
            // and adminorg; a row whose position was not found is dropped.
            if (postId != 0L) {
                DynamicObject roleDy = postMap.get(postId);
                if (roleDy == null) {
                    continue;
                }
                workRoleDy.set("role", roleDy.get("workrole"));
                workRoleDy.set("mainpeoincharge", roleDy.get("workrole.mainpeoincharge"));
                workRoleDy.set("adminorg", roleDy.get("workrole.adminorg"));
            }

            workRoleDy.set("bsed", depDy.get("bsed"));
            workRoleDy.set("businessstatus", depDy.get("businessstatus"));
            workRoleDy.set("initbatch", depDy.get("initbatch"));
            workRoleDy.set("initstatus", "2");
            workRoleDy.set("employee", depDy.get("employee"));
            workRoleDy.set("person", depDy.get("person"));
            workRoleDy.set("cmpemp", depDy.get("cmpemp"));
            workRoleDy.set("depemp", depDy.get("depemp"));
            workRoleDy.set("startdate", startDate);
            workRoleDy.set("enddate", endDate);
            workRoleDy.set("sysenddate", sysEndDate);
            InitValidateUtil.wrapCommonFieldProcessed(workRoleDy);
            workRoleCollection.add(workRoleDy);
        }
        return workRoleCollection;
    }


}
