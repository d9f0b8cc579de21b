/*
 * Consumes a queue message naming an application, an ID type and a list of data-subject IDs, and
 * overwrites the configured privacy fields of those subjects' records with anonymized values.
 * consumeMessage fetches the privacy relations from the hrcs service and gets one value per
 * non-custom rule through getProcessResult. processPrivacyObjects groups the target fields by
 * entity key, and updateByEntity then loads and saves the matching records. Only after that is the
 * hrcs service told the batch is complete.
 */
package kd.hrmp.hrpi.business.privacy;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.enums.AnonymousTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.privacy.rule.IPrivacyRule;

public class DuePersonConsumer extends HRMessageConsumer {

    private static final Log logger = LogFactory.getLog(DuePersonConsumer.class);

    @Override
    protected void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map body = (Map)message;
        String bizAppId = (String)body.get("bizAppId");
        String dataSubjectIdType = (String)body.get("dataSubjectIdType");
        List<Object> dataSubjectIds = (List)body.get("dataSubjectIds");
        if (StringUtils.isEmpty(bizAppId) || StringUtils.isEmpty(dataSubjectIdType) || CollectionUtils.isEmpty(dataSubjectIds)) {
            logger.error("message is invalid, body:{}, msgId:{}", body.toString(), messageId);
            throw new RuntimeException("message is invalid!");
        }
        DynamicObject[] privacyConfigs = (DynamicObject[])HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPrivacyService", "getPrivacyRelation", new Object[]{bizAppId, dataSubjectIdType});
        if (null == privacyConfigs || privacyConfigs.length == 0) {
            logger.error("getPrivacyRelation return null, bizAppId:{}, dataSubjectIdType:{}", bizAppId, dataSubjectIdType);
            throw new RuntimeException("getPrivacyRelation return null!");
        }
        // resultMap caches one value per rule id for the whole loop, and entityMap collects
        // per-entity field assignments.
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(privacyConfigs.length);
        Map<String, Map<String, Object>> entityMap = Maps.newHashMapWithExpectedSize(privacyConfigs.length);
        for (DynamicObject privacyConfig : privacyConfigs) {
            DynamicObject anonymousRule = privacyConfig.getDynamicObject("anonymousid");
            String anonymousType = anonymousRule.getString("anonymoustype");
            if (AnonymousTypeEnum.CUSTOM.getName().equals(anonymousType) ) {
                continue;
            }
            // The value is computed before the entry check, so a rule whose relation has no
            // entries is still evaluated.
            Object result = getProcessResult(resultMap, anonymousRule);
            DynamicObjectCollection privacyObjects = privacyConfig.getDynamicObjectCollection("entityentry");
            if (CollectionUtils.isEmpty(privacyObjects)) {
                continue;
            }
            // Relations apply in array order, so if two target the same field under the same
            // entity key, the later value wins.
            processPrivacyObjects(privacyObjects, entityMap, result);
        }
        // With no collected fields nothing is loaded or saved, but the subjects are still marked
        // completed below.
        if (entityMap.size() > 0) {
            updateByEntity(entityMap, dataSubjectIds, dataSubjectIdType);
        }
        Object[] pks = (Object[])HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPrivacyService", "setExecStatueCompletedBatch", new Object[] {bizAppId, dataSubjectIdType, dataSubjectIds, new Date()});
        // Neither no keys nor fewer keys than subject IDs throws; both cases are only logged.
        if (pks == null || pks.length == 0) {
            logger.error("setExecStatueCompleted failed!");
        } else if (pks.length != dataSubjectIds.size()) {
            logger.error("setExecStatueCompleted partial success, pks:{}", Arrays.toString(pks));
        }
    }

    /*
     * 加密规则相同的，没必要重复执行。
     */
    private Object getProcessResult(Map<String, Object> resultMap, DynamicObject anonymousRule) {
        // The rule's handleclass is instantiated and given the rule's params. Only non-null
        // results are cached, so a handler returning null runs again for each relation using that
        // rule.
        String id = anonymousRule.getString("id");
        Object res = resultMap.get(id);
        if (null != res) {
            return res;
        }
        String params = anonymousRule.getString("params");
        String handleClass = anonymousRule.getString("handleclass");
        IPrivacyRule privacyRule = (IPrivacyRule)TypesContainer.createInstance(handleClass);
        Object result = privacyRule.getPrivacyRuleResult(params, null);
        resultMap.put(id, result);
        return result;
    }

    /*
     * key = entityNumber,personField,personFieldType
     * value = privacyField -> result
     */
    private void processPrivacyObjects(DynamicObjectCollection privacyObjects, Map<String, Map<String, Object>> entityMap, Object result) {
        // Rows missing the entity, privacy field, person field or field type are ignored. Example:
        // entity number e1, person field f1 and type t1 give key e1,f1,t1, whose inner map gains
        // privacyField mapped to result.
        for (DynamicObject privacyObject : privacyObjects) {
            DynamicObject entityDy = privacyObject.getDynamicObject("entity");
            String privacyField = privacyObject.getString("privacyfield");
            String personField = privacyObject.getString("personfield");
            String personFieldIdType = privacyObject.getString("personfieldtype");
            if (entityDy == null || HRStringUtils.isEmpty(privacyField) || !HRStringUtils.isNotEmpty(personField) || !HRStringUtils.isNotEmpty(personFieldIdType)) {
                continue;
            }
            String key = getMapKey(entityDy.getString("number"), personField, personFieldIdType);
            Map<String, Object> fieldMap = entityMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(4));
            fieldMap.put(privacyField, result);
            entityMap.put(key, fieldMap);
        }
    }

    private void updateByEntity(Map<String, Map<String, Object>> entityMap, List<Object> dataSubjectIds, String dataSubjectIdType) {
        logger.info("entityMap:{}", entityMap.toString());
        for (Map.Entry<String, Map<String, Object>> entityEntry : entityMap.entrySet()) {
            // Index 0 selects the entity, index 1 is the field filtered with in against the
            // subject IDs, and index 2 is the ID type passed to idTransformation.
            String[] keys = entityEntry.getKey().split(",");
            HRBaseServiceHelper helper = new HRBaseServiceHelper(keys[0]);
            List<Object> ids = idTransformation(dataSubjectIds, dataSubjectIdType, keys[2]);
            QFilter filter = new QFilter(keys[1], "in", ids);
            DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[]{filter});
            for (DynamicObject dy : dys) {
                for (Map.Entry<String, Object> fieldEntry : entityEntry.getValue().entrySet()) {
                    dy.set(fieldEntry.getKey(), fieldEntry.getValue());
                }
            }
            // Each loaded record received every collected field value, and the array is saved once
            // per key.
            helper.save(dys);
        }
    }

    // IDs are currently passed through unchanged.
    private List<Object> idTransformation(List<Object> dataSubjectIds, String dataSubjectIdType, String personFieldIdType) {
        return dataSubjectIds;
    }

    private String getMapKey(Object... args) {
        // The comma separator is what updateByEntity splits on, and Locale.ROOT keeps the
        // formatting independent of the server locale.
        return String.format(Locale.ROOT, "%s,%s,%s", args);
    }
}
