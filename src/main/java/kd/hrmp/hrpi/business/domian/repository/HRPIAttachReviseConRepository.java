/*
 * Reads attachment-revision configuration, which lists for a form entity the field tags that may
 * be revised. The entity is found in bos_entitymeta by number, and its configuration row in
 * hrpi_attachrevisecon is matched by that metadata id or by the metadata number. The field tags
 * come from the configuration's entry rows, returned either grouped by field type or as a flat
 * list. Lookups that find no row return an empty list or map instead of null.
 */
package kd.hrmp.hrpi.business.domian.repository;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.HRPIAttachReviseConstansts;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 附件修订配置
 */
public class HRPIAttachReviseConRepository implements HRPIAttachReviseConstansts {

    private static final Log LOGGER = LogFactory.getLog(HRPIAttachReviseConRepository.class);
    protected static final HRBaseServiceHelper bosEntityMetaServiceHelper = new HRBaseServiceHelper("bos_entitymeta");
    protected static final HRBaseServiceHelper attachReviseConServiceHelper = new HRBaseServiceHelper("hrpi_attachrevisecon");

    public static HRBaseServiceHelper getBosEntityMetaHelper() {
        return bosEntityMetaServiceHelper;
    }

    public static HRBaseServiceHelper getAttachReviseConHelper() {
        return attachReviseConServiceHelper;
    }

    public static DynamicObject getEntityMetaIdOfEntityName(String entityName) {
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(new QFilter("number", "=", entityName));
        qFilterList.add(new QFilter("enabled", "=", "1"));
        // The metadata lookup runs with the current transaction suspended by TX.notSupported, and
        // try-with-resources closes the handle once the query returns.
        try (TXHandle txHandle = TX.notSupported()) {
            return getBosEntityMetaHelper().queryOriginalOne("id",qFilterList.toArray(new QFilter[0]));
        }
    }

    /**
     * Only entry rows whose datastatus is "1" are kept, grouped by fieldtype, each group mapped to
     * its field tags in entry order. Example: rows (type A, tag name, status 1), (type A, tag
     * phone, status 1), (type B, tag photo, status 0) give {A=[name, phone]}. With no
     * configuration or no entries, an empty map is returned.
     */
    public static Map<String, List<String>> getReviseConfigByEntityMetaId(String entityMetaId) {

        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(new QFilter("entitymeta", "=", entityMetaId));
        DynamicObject reviseConfigDy = getAttachReviseConHelper().loadDynamicObject(qFilterList.toArray(new QFilter[0]));
        Map<String, List<String>> fieldTypeResultMap = new HashMap<>(16);
        if (reviseConfigDy != null) {
            DynamicObjectCollection dynamicObjectCollection = reviseConfigDy.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                // 按字段类型分组有效分录的字段标识
                fieldTypeResultMap = dynamicObjectCollection.stream().filter(dynamicObject -> HRStringUtils.equals("1", dynamicObject.getString("datastatus")))
                        .collect(Collectors.groupingBy(dy -> dy.getString("fieldtype"))).entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, row -> row.getValue().stream().map(entry -> entry.getString("fieldtag")).collect(Collectors.toList())));
            }
        }

        return fieldTypeResultMap;
    }

    /**
     * Collects every entry's fieldtag for the configuration whose metadata number equals
     * entityName, with no datastatus check; an empty list is returned when no configuration
     * matches.
     */
    public static List<String> getAllFieldsByEntityName(String entityName) {
        QFilter metadataFilter = new QFilter("entitymeta.number", "=", entityName);
        DynamicObject dyn = attachReviseConServiceHelper.queryOne("entryentity.fieldtag", new QFilter[]{metadataFilter});
        List<String> fieldIdentification = Lists.newArrayListWithExpectedSize(16);
        if (dyn == null) {
            return fieldIdentification;
        }
        DynamicObjectCollection entryEntityCol = dyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntityCol) {
            fieldIdentification.add(entry.getString("fieldtag"));
        }
        return fieldIdentification;
    }

    /**
     * 根据字段类型，获取指定属性字段类型的可修订字段
     *
     * @param entityName 实体名称
     * @param fieldType 字段类型
     * @return 字段标识列表
     */
    public static List<String> getFieldsByEntityNameAndType(String entityName, List<Long> fieldType) {
        QFilter metadataFilter = new QFilter("entitymeta.number", "=", entityName);
        // The field-type list is sent as an "in" condition on the entries' newfieldtype together
        // with the entity-number condition.
        QFilter fieldTypeFilter = new QFilter("entryentity.newfieldtype", "in", fieldType);
        DynamicObject dyn = attachReviseConServiceHelper.queryOne("entryentity.fieldtag", new QFilter[]{metadataFilter, fieldTypeFilter});
        List<String> fieldIdentification = Lists.newArrayListWithExpectedSize(16);
        if (dyn == null) {
            return fieldIdentification;
        }
        DynamicObjectCollection entryEntityCol = dyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntityCol) {
            fieldIdentification.add(entry.getString("fieldtag"));
        }
        return fieldIdentification;
    }

    /**
     * Performs the same enabled-metadata lookup as getEntityMetaIdOfEntityName but inside the
     * caller's transaction, returning the id as a string.
     */
    private static String getMetadataIdByEntityName(String entityName) {
        QFilter numberFilter = new QFilter("number", "=", entityName);
        QFilter enableFilter = new QFilter("enabled", "=", "1");
        DynamicObject bosEntityMetaDyn = getBosEntityMetaHelper().queryOriginalOne("id", new QFilter[]{numberFilter, enableFilter});

        return bosEntityMetaDyn.getString("id");
    }

}
