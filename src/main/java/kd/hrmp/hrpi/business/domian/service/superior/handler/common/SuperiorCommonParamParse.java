/*
 * Singleton helper for the superior-relationship handlers. It builds dash-joined string keys from
 * the depemp, reporttype and superiordepemp values, taken either from request maps or from
 * DynamicObjects. It checks request fields (the superior id list, dates and Long ids) against
 * caller-supplied sets, and appendMap records each failure as localized text in a shared failure
 * map under a key the caller chooses. Callers read the map afterwards, and the null or false
 * return values, to decide whether a row passed. printSaveInfo only logs the ids gathered on a
 * SuperiorEntity.
 */
package kd.hrmp.hrpi.business.domian.service.superior.handler.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.entity.SuperiorEntity;
import kd.hrmp.hrpi.common.entity.SuperiorValidateEntity;

/**
 * 接口通用校验工具类
 */
public class SuperiorCommonParamParse {
    /**
     * The class keeps no state besides the logger, so one shared instance serves every caller.
     */
    private static final Log LOG = LogFactory.getLog(SuperiorCommonParamParse.class);
    private static final SuperiorCommonParamParse SUP_PARSE = new SuperiorCommonParamParse();

    public static SuperiorCommonParamParse getInstance() {
        return SUP_PARSE;
    }

    /**
     * 获取两个字段唯一键
     *
     * @param superiorMap
     * @return
     */
    public String getLatUniqueKey(Map<String, Object> superiorMap) {
        // Only Long or String values add to the key, and values of other types are skipped. For
        // example, depemp 100L and reporttype "5" give "100-5". With depemp absent the key is just
        // "5", and with reporttype absent it is "100-".
        Object depObj = superiorMap.get("depemp");
        Object repTypeObj = superiorMap.get("reporttype");
        StringBuilder uniqueKey = new StringBuilder();
        if (depObj instanceof Long) {
            Long depId = (Long) depObj;
            uniqueKey.append(depId).append("-");
        } else if (depObj instanceof String) {
            String depId = (String) depObj;
            uniqueKey.append(depId).append("-");
        }
        if (repTypeObj instanceof Long) {
            Long repTypeId = (Long) repTypeObj;
            uniqueKey.append(repTypeId);
        } else if (repTypeObj instanceof String) {
            String repTypeId = (String) repTypeObj;
            uniqueKey.append(repTypeId);
        }
        return uniqueKey.toString();
    }

    /**
     * 获取三个字段唯一键
     *
     * @param superiorMap
     * @return
     */
    public String getThreeUniqueKey(Map<String, Object> superiorMap, Long supDepObj) {
        // Adds the superior id after another dash, for example "100-5" and 200 give "100-5-200". A
        // null superior gives "100-5-null".
        String latUniqueKey = getLatUniqueKey(superiorMap);
        StringBuilder threeLatUKey = new StringBuilder(latUniqueKey);
        threeLatUKey.append("-").append(supDepObj);
        return threeLatUKey.toString();
    }

    /**
     * 获取三个字段唯一键
     *
     * @param dynamicObject
     * @return
     */
    public String getDyThreeUniqueKey(DynamicObject dynamicObject) {
        // Reads the referenced ids as longs, so a row with depemp 100, reporttype 5 and superior
        // 200 gives "100-5-200". This matches getThreeUniqueKey when the request map holds Long or
        // numeric-string values, so map rows can be compared with database rows.
        long depId = dynamicObject.getLong("depemp.id");
        long repId = dynamicObject.getLong("reporttype.id");
        long supId = dynamicObject.getLong("superiordepemp.id");
        StringBuilder threeLatUKey = new StringBuilder();
        threeLatUKey.append(depId).append("-").append(repId).append("-").append(supId);
        return threeLatUKey.toString();
    }

    /**
     * 直接上级校验
     *
     * @param failKey
     * @param failMap
     * @param dbDepIds
     * @param superiorValidateEntity
     * @param nextMap
     */
    public void fieldListValidate(String failKey, Map<String, Object> failMap, Set<Long> dbDepIds,
        SuperiorValidateEntity superiorValidateEntity, Map<String, Object> nextMap, String tip) {
        superiorValidateEntity.getEffectDys();
        superiorValidateEntity.getRepTypeMap();
        //上级
        Object superDepObj = nextMap.get("superiordepemp");
        //人员
        Object depObj = nextMap.get("depemp");
        //汇报关系
        Object repTypeObj = nextMap.get("reporttype");
        // Any value that is not a List, including a missing key, records one format message. An
        // empty list records the cannot-be-empty message with tip, and the loop then adds nothing.
        if (superDepObj instanceof List) {
            List<Long> superDepIds = (List<Long>) superDepObj;
            //直接上级不能为空
            if (CollectionUtils.isEmpty(superDepIds)) {
                appendMap(failMap, failKey, String.format(
                    ResManager.loadKDString("%s不能为空。", "SuperiorCommonParamParse_2", "hrmp-hrpi-business"), tip));
            }
            for (Long superDepId : superDepIds) {
                // Each id not in dbDepIds adds its own message, so two missing ids 7 and 9 leave
                // both texts joined under failKey.
                if (!dbDepIds.contains(superDepId)) {
                    appendMap(failMap, failKey, String
                        .format(ResManager.loadKDString("直接上级[%s]不存在。", "SuperiorCommonParamParse_6", "hrmp-hrpi-business"),
                            superDepId));
                }
            }
        } else {
            appendMap(failMap, failKey,
                ResManager.loadKDString("直接上级字段为空或格式异常。", "SuperiorCommonParamParse_3", "hrmp-hrpi-business"));
        }
    }

    /**
     * 有效期字段校验
     * 有效期为空返回null，如果是String日期格式不正确也返回null
     *
     * @param failMap
     * @param endDateObj
     * @return
     */
    public Date fieldDateValidate(String failKey, Map<String, Object> failMap, Object endDateObj, String startTip) {
        // A String is parsed with HRDateTimeUtils.parseDate and a Date is used as is. The method
        // returns null whenever it records a failure, so callers test the result for null instead
        // of reading failMap.
        Date endDate = null;
        if (endDateObj instanceof String) {
            try {
                String dateStr = (String) endDateObj;
                // An empty string gets the cannot-be-empty message rather than the date-format
                // message.
                if (HRStringUtils.isEmpty(dateStr)) {
                    appendMap(failMap, failKey, String.format(
                        ResManager.loadKDString("%s不能为空。", "SuperiorCommonParamParse_2", "hrmp-hrpi-business"), startTip));
                    return null;
                }
                endDate = HRDateTimeUtils.parseDate(dateStr);
            } catch (Exception ex) {
                //日期格式不正确
                LOG.error("parseDateError");
                appendMap(failMap, failKey, String
                    .format(ResManager.loadKDString("“%s”日期格式不正确。", "SuperiorCommonParamParse_1", "hrmp-hrpi-business"),
                        startTip));
                return null;
            }
        } else if (endDateObj instanceof Date) {
            endDate = (Date) endDateObj;
        }
        //出错即返回
        if (endDate == null) {
            appendMap(failMap, failKey,
                String.format(ResManager.loadKDString("%s不能为空。", "SuperiorCommonParamParse_2", "hrmp-hrpi-business"),
                    startTip));
            return null;
        }
        return endDate;
    }

    /**
     * 校验类型字段是否存在
     *
     * @param repTypeSet
     * @param repTypeObj
     * @return
     */
    public boolean fieldLongValidate(String failKey, Map<String, Object> failMap, Set<Long> repTypeSet, Object repTypeObj,
        String tip) {
        // A Long is looked up directly. A String is parsed as a decimal long first, so "5" is
        // checked as 5L.
        if (repTypeObj instanceof Long) {
            Long repTypeLong = (Long) repTypeObj;
            if (!repTypeSet.contains(repTypeLong)) {
                appendMap(failMap, failKey,
                    String.format(ResManager.loadKDString("“%s”不存在。", "SuperiorCommonParamParse_4", "hrmp-hrpi-business"),
                        tip));
                return false;
            }
            return true;
        } else if (repTypeObj instanceof String) {
            try {
                String repTypeStr = (String) repTypeObj;
                long repTypeLong = Long.parseLong(repTypeStr);
                if (repTypeSet.contains(repTypeLong)) {
                    return true;
                }
                appendMap(failMap, failKey,
                    String.format(ResManager.loadKDString("“%s”不存在。", "SuperiorCommonParamParse_4", "hrmp-hrpi-business"),
                        tip));
                return false;
            } catch (Exception ex) {
                // An unparsable string such as "abc" records a generic format message that, unlike
                // the other messages here, does not include tip.
                LOG.error("parseLongError");
                appendMap(failMap, failKey,
                    ResManager.loadKDString("字段格式不正确。", "SuperiorCommonParamParse_5", "hrmp-hrpi-business"));
                return false;
            }
        }
        // Null and any other type, for example an Integer, end here and are reported as empty.
        appendMap(failMap, failKey,
            String.format(ResManager.loadKDString("%s不能为空。", "SuperiorCommonParamParse_2", "hrmp-hrpi-business"), tip));
        return false;
    }

    /**
     * 失败信息拼接到返回参数
     *
     * @param failMap
     * @param failKey
     * @param failInfo
     */
    public void appendMap(Map<String, Object> failMap, String failKey, String failInfo) {
        // Messages are joined with no separator, so each key collects one growing string. Any
        // value already under the key must be a String, or the cast fails.
        Object failObj = failMap.get(failKey);
        if (Objects.nonNull(failObj)) {
            String failStr = (String) failObj;
            failMap.put(failKey, failStr + failInfo);
        } else {
            failMap.put(failKey, failInfo);
        }
    }

    /**
     * 打印保存信息
     *
     * @param superiorEntity
     * @param retMap
     */
    public void printSaveInfo(SuperiorEntity superiorEntity, Map<String, Object> retMap) {
        // New records are logged by their "id" and the other four groups by "boid". The log line
        // lists save, update, expire, delete and special-update ids in that order, followed by
        // retMap.
        DynamicObjectCollection saveDys = superiorEntity.getSaveDys();
        DynamicObjectCollection updateDys = superiorEntity.getUpdateDys();
        DynamicObjectCollection expireDys = superiorEntity.getExpireDys();
        DynamicObjectCollection delDys = superiorEntity.getDelDys();
        DynamicObjectCollection specialUpdateDys = superiorEntity.getSpecialUpdateDys();
        List<Long> saveIds = getSaveIds(saveDys, "id");
        List<Long> saveIds1 = getSaveIds(updateDys, "boid");
        List<Long> saveIds2 = getSaveIds(expireDys, "boid");
        List<Long> saveIds3 = getSaveIds(delDys, "boid");
        List<Long> saveIds4 = getSaveIds(specialUpdateDys, "boid");
        LOG.info("###{}SuperiorInterface-save->{}->{}->{}->{}->{}-{}", superiorEntity.getMethodType(), saveIds, saveIds1,
            saveIds2, saveIds3, saveIds4, retMap);
    }

    /**
     * 获取id集合
     *
     * @param saveDys
     * @return
     */
    private List<Long> getSaveIds(DynamicObjectCollection saveDys, String field) {
        // An empty collection yields an empty list, so that group still appears in the log line as
        // [].
        List<Long> addIds = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(saveDys)) {
            addIds = saveDys.stream().map(dy -> dy.getLong(field)).collect(Collectors.toList());
        }
        return addIds;
    }
}
