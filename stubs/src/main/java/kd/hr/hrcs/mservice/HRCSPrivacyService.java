/*
 * Stand-in for the platform: the hrcs service IHRCSPrivacyService (the anonymisation settings of
 * privacy data, and the record of anonymisations run), working on hrcs_privacyrelation and
 * hrcs_privacyexec in the store.
 */
package kd.hr.hrcs.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * A privacy relation (hrcs_privacyrelation) says, for an application and a kind of data subject
 * id, how to anonymise (anonymousid: a hrcs_anonymousrule with anonymoustype, params and
 * handleclass) which fields (entityentry: entity, privacyfield, and the field personfield holding
 * the subject's id of kind personfieldtype). An anonymisation due for a data subject is a row of
 * hrcs_privacyexec, pending (execstatus "0") until it is marked completed ("1").
 */
public class HRCSPrivacyService {

    private static final String RELATION = "hrcs_privacyrelation";

    private static final String EXECUTION = "hrcs_privacyexec";

    private static final String PENDING = "0";

    private static final String COMPLETED = "1";

    private static final Log LOGGER = LogFactory.getLog(HRCSPrivacyService.class);

    /**
     * The enabled privacy relations of the application for the kind of data subject id.
     *
     * @param bizAppId the application
     * @param dataSubjectIdType the kind of data subject id
     */
    public DynamicObject[] getPrivacyRelation(String bizAppId, String dataSubjectIdType) {
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject relation : new HRBaseServiceHelper(RELATION).loadDynamicObjectArray(new QFilter[]{
                new QFilter("bizapp", "=", bizAppId), new QFilter("datasubjectidtype", "=", dataSubjectIdType)})) {
            if (!"0".equals(relation.getString("enable"))) {
                relations.add(relation);
            }
        }
        return relations.toArray(new DynamicObject[0]);
    }

    /**
     * Marks the pending anonymisations of the data subjects completed at the time given, and
     * answers the ids of the rows marked (none for a subject without a pending row).
     *
     * @param bizAppId the application
     * @param dataSubjectIdType the kind of data subject id
     * @param dataSubjectIds the data subjects' ids
     * @param completedTime when they were completed
     */
    public Object[] setExecStatueCompletedBatch(String bizAppId, String dataSubjectIdType, List<Object> dataSubjectIds,
                                                Date completedTime) {
        if (dataSubjectIds == null || dataSubjectIds.isEmpty()) {
            return new Object[0];
        }
        List<String> subjects = new ArrayList<>();
        for (Object id : dataSubjectIds) {
            subjects.add(String.valueOf(id));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(EXECUTION);
        Map<Object, DynamicObject> marked = new LinkedHashMap<>();
        for (DynamicObject execution : helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("bizapp", "=", bizAppId), new QFilter("datasubjectidtype", "=", dataSubjectIdType),
                new QFilter("datasubjectid", "in", subjects), new QFilter("execstatus", "=", PENDING)})) {
            execution.set("execstatus", COMPLETED);
            execution.set("exectime", completedTime == null ? new Date() : completedTime);
            marked.put(execution.getPkValue(), execution);
        }
        helper.save(marked.values().toArray(new DynamicObject[0]));
        LOGGER.info("{} anonymisations of {} marked completed", marked.size(), bizAppId);
        return marked.keySet().toArray();
    }
}
