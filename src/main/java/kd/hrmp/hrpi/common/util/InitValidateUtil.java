package kd.hrmp.hrpi.common.util;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.init.InitOutParam;

/**
 * Helpers of the init services: reporting the outcome of each mid-table row, telling which rows
 * passed validation, and filling the common fields of the records an init batch writes.
 * <p>
 * Rows are reported by the id of their mid-table row ("mid id"); the id mapping of a batch maps
 * each imported row id to the mid ids it came from, the first of which is the one reported.
 */
public final class InitValidateUtil {

    private static final String PROJECT = "hrmp-hrpi-common";

    /**
     * Init status of records written by an init batch that is not finished yet; a finished batch
     * moves them to {@link #INIT_STATUS_FINISHED}.
     */
    private static final String INIT_STATUS_INITIALIZING = "1";

    /**
     * Init status of finished (ordinary) records.
     */
    private static final String INIT_STATUS_FINISHED = "2";

    private InitValidateUtil() {
    }

    /**
     * Records the error for every row of an employee's group that is tied to a mid-table row;
     * rows without a mid id (stored records) are skipped, and a row that already carries the same
     * error doesn't get it twice.
     */
    public static void addErrorMsgInSameNumber(InitOutParam initOutParam, List<DynamicObject> rows,
                                               Map<Long, HashSet<Long>> idMap, String message) {
        for (DynamicObject row : rows) {
            Long midId = firstMidId(idMap, row.getLong("id"));
            if (midId != null && !hasError(initOutParam, midId, message)) {
                initOutParam.addErrorMsg(midId, message);
            }
        }
    }

    /**
     * Records an error for the row; an empty message records nothing.
     */
    public static void addMsg(InitOutParam initOutParam, Long midId, String message) {
        if (message != null && !message.trim().isEmpty()) {
            initOutParam.addErrorMsg(midId, message);
        }
    }

    /**
     * Records the outcome of the row: an error when the message is not empty, otherwise a success
     * that produced the record with the given id.
     */
    public static void addMsg(InitOutParam initOutParam, Long midId, String targetId, String message) {
        if (message != null && !message.trim().isEmpty()) {
            initOutParam.addErrorMsg(midId, message);
        } else {
            initOutParam.addSuccessMsg(midId, targetId, message);
        }
    }

    /**
     * Whether the row has not failed: it has no outcome yet (e.g. validation was skipped) or a
     * successful one.
     */
    public static boolean checkDateStatus(Map<Long, InitOutMessage> outMessageMap, Long midId) {
        InitOutMessage message = outMessageMap.get(midId);
        return message == null || message.getSuccess();
    }

    /**
     * Whether the imported row has not failed; see {@link #checkDateStatus(Map, Long)}. A row
     * that the id mapping doesn't tie to a mid-table row can't be reported and counts as failed.
     */
    public static boolean checkDateStatus(Map<Long, InitOutMessage> outMessageMap, Map<Long, HashSet<Long>> idMap,
                                          DynamicObject row) {
        Long midId = firstMidId(idMap, row.getLong("id"));
        return midId != null && checkDateStatus(outMessageMap, midId);
    }

    /**
     * The start of the current day.
     */
    public static Date getCurrentDay() {
        return PersonGenericUtil.getMidnight(new Date());
    }

    /**
     * Fails the other rows of every employee that has a failed row, so that no employee is saved
     * with only part of its rows.
     *
     * @param initOutParam       the outcomes of the batch
     * @param groupByEmpNumber   the imported rows (maps whose "id" is their mid id) by employee number
     * @param midAndEmpNumberMap the employee number of each mid id
     */
    public static void validateOtherGroupData(InitOutParam initOutParam,
                                              Map<String, List<Map<String, Object>>> groupByEmpNumber,
                                              Map<Long, String> midAndEmpNumberMap) {
        Map<Long, InitOutMessage> outMessageMap = initOutParam.getData();
        Set<Long> failedMidIds = new LinkedHashSet<>();
        outMessageMap.forEach((midId, message) -> {
            if (!message.getSuccess()) {
                failedMidIds.add(midId);
            }
        });
        Set<String> failedEmpNumbers = new LinkedHashSet<>();
        for (Long failedMidId : failedMidIds) {
            String empNumber = midAndEmpNumberMap.get(failedMidId);
            if (empNumber != null) {
                failedEmpNumbers.add(empNumber);
            }
        }
        String message = ResManager.loadKDString("该员工存在其他错误数据。", "InitValidateUtil_0", PROJECT);
        for (String empNumber : failedEmpNumbers) {
            List<Map<String, Object>> group = groupByEmpNumber.get(empNumber);
            if (group == null) {
                continue;
            }
            for (Map<String, Object> row : group) {
                Object id = row.get("id");
                if (!(id instanceof Number)) {
                    continue;
                }
                Long midId = ((Number) id).longValue();
                if (!failedMidIds.contains(midId)) {
                    initOutParam.addErrorMsg(midId, message);
                }
            }
        }
    }

    /**
     * Fills the common fields of a record written by an init batch: the init status of a batch in
     * progress and, where empty, the creator, modifier and their times (the current user, now).
     * Fields the record's entity lacks are left alone.
     */
    public static void wrapCommonFieldInit(DynamicObject dynamicObject) {
        setIfPresent(dynamicObject, "initstatus", INIT_STATUS_INITIALIZING);
        wrapAuditFields(dynamicObject);
    }

    /**
     * Fills the common fields of a record written by a processing task: where empty, the creator,
     * modifier and their times (the current user, now), and the init status of finished records.
     * Fields the record's entity lacks are left alone.
     */
    public static void wrapCommonFieldProcessed(DynamicObject dynamicObject) {
        if (dynamicObject.containsProperty("initstatus") && isBlank(dynamicObject.getString("initstatus"))) {
            dynamicObject.set("initstatus", INIT_STATUS_FINISHED);
        }
        wrapAuditFields(dynamicObject);
    }

    /**
     * Copies the listed properties from the source to the target; a property that either side
     * lacks is skipped.
     */
    public static void wrapPropsFromSourceToDy(String[] props, DynamicObject source, DynamicObject target) {
        for (String prop : props) {
            if (source.containsProperty(prop) && target.containsProperty(prop)) {
                target.set(prop, source.get(prop));
            }
        }
    }

    private static void wrapAuditFields(DynamicObject dynamicObject) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        setUserIfEmpty(dynamicObject, "creator", userId);
        setDateIfEmpty(dynamicObject, "createtime", now);
        setUserIfEmpty(dynamicObject, "modifier", userId);
        setDateIfEmpty(dynamicObject, "modifytime", now);
    }

    private static void setIfPresent(DynamicObject dynamicObject, String property, Object value) {
        if (dynamicObject.containsProperty(property)) {
            dynamicObject.set(property, value);
        }
    }

    private static void setUserIfEmpty(DynamicObject dynamicObject, String property, long userId) {
        if (dynamicObject.containsProperty(property)
                && HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, property) == 0L) {
            dynamicObject.set(property, userId);
        }
    }

    private static void setDateIfEmpty(DynamicObject dynamicObject, String property, Date date) {
        if (dynamicObject.containsProperty(property) && dynamicObject.getDate(property) == null) {
            dynamicObject.set(property, date);
        }
    }

    private static boolean hasError(InitOutParam initOutParam, Long midId, String message) {
        InitOutMessage outMessage = initOutParam.getData().get(midId);
        return outMessage != null && !outMessage.getSuccess() && outMessage.getMessage() != null
                && ("\n" + outMessage.getMessage() + "\n").contains("\n" + message + "\n");
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static Long firstMidId(Map<Long, HashSet<Long>> idMap, long rowId) {
        Set<Long> midIds = idMap == null ? null : idMap.get(rowId);
        return midIds == null || midIds.isEmpty() ? null : midIds.iterator().next();
    }
}
