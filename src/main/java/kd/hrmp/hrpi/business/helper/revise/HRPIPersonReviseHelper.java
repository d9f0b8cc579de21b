/*
 * Turns revision log records into readable change summaries and into detail rows, comparing the
 * "before" and "after" snapshots each log points to. getIdVsAbstractMap loads many logs at once,
 * batch-loads their snapshots per entity number, and builds one summary string per log id.
 * generateLogDetailDyn loads a single log, stands in an empty object for the missing side of an
 * addition or deletion, and writes one row per changed field into an hspm_reviselogdetail object.
 * Both paths use DynamicConvertUtils to find differing fields, entity metadata for display names
 * and getDisplayValueByProp to render values; servicelength is recomputed from the record rather
 * than read.
 */
package kd.hrmp.hrpi.business.helper.revise;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.CommonQueryRepository;
import kd.hrmp.hrpi.common.HRPIPersonReviseConstants;

/**
 * @description 动态实体修订帮助类
 */
public class HRPIPersonReviseHelper implements HRPIPersonReviseConstants {

    /**
     * 获取日志摘要
     *
     * @param reviseLogEntityNum 修订日志实体编号
     * @param reviseLogIdList    修订日志ID列表
     */
    public static Map<Long, String> getIdVsAbstractMap(String reviseLogEntityNum, List<Long> reviseLogIdList) {
        // Delegates with an empty ignore list, so only the entity's default excluded fields are
        // left out of the comparison.
        return getIdVsAbstractMap(reviseLogEntityNum, reviseLogIdList, Lists.newArrayListWithExpectedSize(0));
    }


    /**
     * 获取日志摘要
     *
     * @param reviseLogEntityNum 修订日志实体编号
     * @param reviseLogIdList    修订日志ID列表
     * @param ignoreFieldList    需要忽略的字段列表
     */
    public static Map<Long, String> getIdVsAbstractMap(String reviseLogEntityNum, List<Long> reviseLogIdList, List<String> ignoreFieldList) {

        // Keyed by log id; the expected size is only a capacity hint, not a limit.
        Map<Long, String> idVsAbstractMap = Maps.newHashMapWithExpectedSize(20);
        // One query covers every requested id; an id with no matching log simply gets no entry in
        // the result.
        QFilter idFilter = new QFilter("id", "in", reviseLogIdList);
        Set<String> queryFieldSet = Sets.newHashSet("id",
                "revisetype",
                "revisebefore",
                "reviseafter",
                "revisenumber");
        // Only these five columns are loaded; revisebefore and reviseafter are used as snapshot
        // ids for the batch lookup below.
        DynamicObject[] reviseLogDynArr = CommonQueryRepository.getInstance().queryColsInfoByFilter(reviseLogEntityNum, queryFieldSet, idFilter);
        // With no logs found the empty map is returned before any snapshot loading or metadata
        // lookup happens.
        if (reviseLogDynArr.length == 0) {
            return idVsAbstractMap;
        }
        // 根据修订前后数据ID获取对应实体数据
        Map<Long, DynamicObject> idVsDynMap = getIdVsDynMap(reviseLogDynArr);
        for (DynamicObject reviseLogDyn : reviseLogDynArr) {
            String reviseType = reviseLogDyn.getString("revisetype");
            String reviseNumber = reviseLogDyn.getString("revisenumber");
            // The page name fills the %s of the add and delete messages; modify summaries use
            // field display names instead.
            String groupName = ReviseEntityNameHelperEnum.getPageNameByBaseEntityName(reviseNumber);
            // For a revise type other than 0, 1 or 5 nothing is appended, so that log still maps
            // to an empty string.
            StringBuilder abstractSb = new StringBuilder();
            // Type "0" and type "1" summaries are a single phrase naming the page, with no
            // field-level detail.
            if (HRStringUtils.equals(reviseType, "0")) {
                abstractSb.append(String.format(ResManager.loadKDString("新增%s", "HRPIPersonReviseHelper_0", "hrmp-hrpi-business", new Object[0]), groupName));
            } else if (HRStringUtils.equals(reviseType, "1")) {
                abstractSb.append(String.format(ResManager.loadKDString("删除%s", "HRPIPersonReviseHelper_1", "hrmp-hrpi-business", new Object[0]), groupName));
            } else if (HRStringUtils.equals(reviseType, "5")) {

                // Both snapshots come from the map built by getIdVsDynMap, so a type 5 log relies
                // on both of its ids having been loaded there.
                DynamicObject reviseBeforeDyn = idVsDynMap.get(reviseLogDyn.getLong("revisebefore"));
                DynamicObject reviseAfterDyn = idVsDynMap.get(reviseLogDyn.getLong("reviseafter"));
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(reviseNumber);
                DataEntityPropertyCollection mainEntityTypeProps = mainEntityType.getProperties();
                // The merge function keeps the later property when two share a name, so toMap does
                // not throw on a repeated key.
                Map<String, IDataEntityProperty> propMap = mainEntityTypeProps.stream().collect(Collectors.toMap(data -> data.getName(), prop -> prop, (oldValue, newValue) -> newValue));

                // 获取排除字段
                List<String> compareExcludeFieldList = ReviseEntityNameHelperEnum.getCompareExcludeFieldList(reviseNumber);
                // The caller's ignore fields are appended to the entity's own exclusion list
                // before the comparer is built.
                if (!CollectionUtils.isEmpty(ignoreFieldList)) {
                    compareExcludeFieldList.addAll(ignoreFieldList);
                }

                DynamicConvertUtils dynamicConvertUtils = new DynamicConvertUtils(compareExcludeFieldList);
                // Only isSame and getPropKey are read from the results; the before and after text
                // is rendered separately from the two snapshots.
                List<DynamicConvertUtils.CompareResult> compareResults = dynamicConvertUtils.compareAndGetAllDiffCol(reviseAfterDyn, reviseBeforeDyn);
                for (DynamicConvertUtils.CompareResult compareResult : compareResults) {
                    boolean same = compareResult.isSame();
                    if (!same) {
                        String reviseFieldName = compareResult.getPropKey();
                        String fieldDisplayName = propMap.get(reviseFieldName).getDisplayName().getLocaleValue();

                        // 如果是多语字段，按语言逐项生成摘要
                        IDataEntityProperty prop = propMap.get(reviseFieldName);
                        // A multilingual field produces one sentence per language, and the generic
                        // single sentence below is skipped for it.
                        if (prop instanceof MuliLangTextProp) {
                            treatAbstractForMultiLang(abstractSb, reviseBeforeDyn, reviseAfterDyn, fieldDisplayName, prop);
                            continue;
                        }
                        // 参数过一遍 修改前、修改后 以适配摘要
                        String beforeDisplayValue = getDisplayValueByProp(reviseBeforeDyn, propMap.get(reviseFieldName));
                        // A null or empty rendered value becomes the localized "空" placeholder so
                        // that the sentence never contains a blank.
                        if (HRStringUtils.isEmpty(beforeDisplayValue)) {
                            beforeDisplayValue = ResManager.loadKDString("空", "HRPIPersonReviseHelper_4", "hrmp-hrpi-business", new Object[0]);
                        }
                        String afterDisplayValue = getDisplayValueByProp(reviseAfterDyn, propMap.get(reviseFieldName));
                        if (HRStringUtils.isEmpty(afterDisplayValue)) {
                            afterDisplayValue = ResManager.loadKDString("空", "HRPIPersonReviseHelper_4", "hrmp-hrpi-business", new Object[0]);
                        }
                        // servicelength is recomputed and truncated, so a field reported as
                        // different can still render identically, e.g. 3.46 and 3.41 both become
                        // "3.4"; such a line is dropped.
                        if (HRStringUtils.equals(reviseFieldName, "servicelength") && HRStringUtils.equals(beforeDisplayValue, afterDisplayValue)) {
                            continue;
                        }
                        // Each changed field adds one sentence ending in ";" followed by the
                        // platform line separator.
                        abstractSb.append(String.format(ResManager.loadKDString("将%1$s由%2$s修订为%3$s;%4$s", "HRPIPersonReviseHelper_2", "hrmp-hrpi-business",
                                        new Object[0]),
                                fieldDisplayName, beforeDisplayValue, afterDisplayValue, System.lineSeparator()));
                    }
                }
            }

            // Every log row gets an entry, including add, delete and unrecognised types.
            long id = reviseLogDyn.getLong("id");
            idVsAbstractMap.put(id, abstractSb.toString());
        }
        return idVsAbstractMap;

    }

    /**
     * 根据日志的revisenumber分组查找
     *
     * @param reviseLogDynArr 日志动态实体
     */
    private static Map<Long, DynamicObject> getIdVsDynMap(DynamicObject[] reviseLogDynArr) {
        // 根据revisenumber分组
        Map<String, List<DynamicObject>> reviseNumberVsDynListMap = Arrays.stream(reviseLogDynArr)
                .collect(Collectors.groupingBy(dyn -> dyn.getString("revisenumber")));
        // Snapshots of different entity numbers all go into this single map, so later lookups use
        // the id alone.
        Map<Long, DynamicObject> allIdVsDynMap = Maps.newHashMapWithExpectedSize(reviseLogDynArr.length);
        for (Map.Entry<String, List<DynamicObject>> entry : reviseNumberVsDynListMap.entrySet()) {
            String reviseNumber = entry.getKey();
            List<DynamicObject> dynList = entry.getValue();
            // The before and after ids of all logs in a group go into one set, so each entity is
            // loaded with a single query and a repeated id is only fetched once.
            Set<Long> entityDataIdSet = Sets.newHashSetWithExpectedSize(16);
            for (DynamicObject dyn : dynList) {
                entityDataIdSet.add(dyn.getLong("revisebefore"));
                entityDataIdSet.add(dyn.getLong("reviseafter"));
            }
            DynamicObject[] reviseDynArr = CommonQueryRepository.getInstance().loadInfoByIds(reviseNumber, entityDataIdSet);
            // Keyed by the snapshot's own id, which is the value revisebefore and reviseafter
            // hold.
            Map<Long, DynamicObject> idVsDynMap = Arrays.stream(reviseDynArr)
                    .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
            allIdVsDynMap.putAll(idVsDynMap);

        }
        return allIdVsDynMap;
    }

    /**
     * Compares a multilingual value language by language over the union of keys on both sides, so
     * a language present on only one side shows "空" on the other. For example before {zh_CN: A}
     * and after {zh_CN: A, en_US: B} yields a single sentence for en_US, from 空 to B.
     */
    private static void treatAbstractForMultiLang(StringBuilder abstractSb, DynamicObject reviseBeforeDyn, DynamicObject reviseAfterDyn, String fieldDisplayName, IDataEntityProperty prop) {
        String propName = prop.getName();
        ILocaleString beforeVal = reviseBeforeDyn.getLocaleString(propName);
        ILocaleString afterVal = reviseAfterDyn.getLocaleString(propName);

        Set<String> mulLangType = new HashSet<>(4);
        mulLangType.addAll(beforeVal.keySet());
        mulLangType.addAll(afterVal.keySet());
        for (String type : mulLangType) {
            // The GLang entry is skipped, so only the per-language values are compared.
            if (StringUtils.equals("GLang", type)) {
                continue;
            }
            String beforeSubVal = (String) beforeVal.getOrDefault(type, ResManager.loadKDString("空", "HRPIPersonReviseHelper_4", "hrmp-hrpi-business", new Object[0]));
            String afterSubVal = (String) afterVal.getOrDefault(type, ResManager.loadKDString("空", "HRPIPersonReviseHelper_4", "hrmp-hrpi-business", new Object[0]));
            if (!HRStringUtils.equals(beforeSubVal, afterSubVal)) {
                abstractSb.append(String.format(ResManager.loadKDString("将%1$s（%2$s）由%3$s修订为%4$s;", "HRPIPersonReviseHelper_3", "hrmp-hrpi-business", new Object[0]),
                        fieldDisplayName, type, beforeSubVal, afterSubVal));
                // Each language sentence is followed by a line separator, matching the layout of
                // the single-value summary lines.
                abstractSb.append(System.lineSeparator());
            }
        }
    }

    /**
     * Delegates with an empty ignore list, so only the entity's default excluded fields are
     * skipped.
     */
    public static DynamicObject generateLogDetailDyn(String logEntityName, Long reviseLogId) {
        return generateLogDetailDyn(logEntityName, reviseLogId, Lists.newArrayListWithExpectedSize(0));
    }

    /**
     * 生成日志详情动态实体
     *
     * @param logEntityName 日志实体名称
     * @param reviseLogId   日志ID
     * @param ignoreFieldList 需要忽略的更新的字段列表
     */
    public static DynamicObject generateLogDetailDyn(String logEntityName, Long reviseLogId, List<String> ignoreFieldList) {
        // 获取日志信息
        DynamicObject reviseLogDyn = CommonQueryRepository.getInstance().loadInfoById(logEntityName,
                reviseLogId);
        // The revise type decides which snapshot is real and which side is replaced by an empty
        // object in the switch below.
        String reviseType = reviseLogDyn.getString("revisetype");
        String baseEntityName = reviseLogDyn.getString("revisenumber");
        // getBaseDataId accepts the field whether it holds a referenced object or a plain id.
        Long beforeId = getBaseDataId(reviseLogDyn, "revisebefore");
        Long afterId = getBaseDataId(reviseLogDyn, "reviseafter");
        // A single query loads both snapshots; the set collapses the two ids when they are equal.
        DynamicObject[] dynArr = CommonQueryRepository.getInstance().loadInfoByIds(baseEntityName, new HashSet<>(Arrays.asList(beforeId, afterId)));
        // These are placeholders; for a type the switch does not list, both sides stay as bare new
        // objects.
        DynamicObject beforeDyn = new DynamicObject();
        DynamicObject afterDyn = new DynamicObject();
        switch (reviseType) {
            case "0":
                // 新增
                afterDyn = Arrays.stream(dynArr).filter(dyn -> dyn.getLong("id") == afterId).findFirst().get();
                // For an addition, the missing before side is an empty object of the same entity
                // type, so that the comparison sees every field on both sides.
                beforeDyn = new HRBaseServiceHelper(afterDyn.getDynamicObjectType().getName()).generateEmptyDynamicObject();
                break;
            case "1":
                // 删除
                beforeDyn = Arrays.stream(dynArr).filter(dyn -> dyn.getLong("id") == beforeId).findFirst().get();
                // For a deletion, the after side is the empty object instead, mirroring the
                // addition case.
                afterDyn = new HRBaseServiceHelper(beforeDyn.getDynamicObjectType().getName()).generateEmptyDynamicObject();
                break;
            case "5":
                // 修改
                beforeDyn = Arrays.stream(dynArr).filter(dyn -> dyn.getLong("id") == beforeId).findFirst().get();
                afterDyn = Arrays.stream(dynArr).filter(dyn -> dyn.getLong("id") == afterId).findFirst().get();
                break;
            default:
                break;
        }
        // 获取排除字段
        List<String> compareExcludeFieldList = ReviseEntityNameHelperEnum.getCompareExcludeFieldList(baseEntityName);
        if (!CollectionUtils.isEmpty(ignoreFieldList)) {
            compareExcludeFieldList.addAll(ignoreFieldList);
        }
        DynamicConvertUtils dynamicCompareUtils = new DynamicConvertUtils(compareExcludeFieldList);
        // The order here is before then after, and the rendered values below are taken from the
        // same two objects.
        List<DynamicConvertUtils.CompareResult> compareResults = dynamicCompareUtils.compareAndGetAllDiffCol(beforeDyn, afterDyn);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(baseEntityName);
        DataEntityPropertyCollection mainEntityTypeProps = mainEntityType.getProperties();
        // The same duplicate-tolerant merge as in the summary path; used to resolve display names
        // and property types for rendering.
        Map<String, IDataEntityProperty> propMap = mainEntityTypeProps.stream().collect(Collectors.toMap(data -> data.getName(), prop -> prop, (oldValue, newValue) -> newValue));

        // A new container whose detail rows go into its reviselogdetail collection; this method
        // itself does not save it.
        HRBaseServiceHelper reviseLogDetailHelper = new HRBaseServiceHelper("hspm_reviselogdetail");
        DynamicObject reviseLogDetailDyn = reviseLogDetailHelper.generateEmptyDynamicObject();
        DynamicObjectCollection detailDynCol = reviseLogDetailDyn.getDynamicObjectCollection("reviselogdetail");
        if (!CollectionUtils.isEmpty(compareResults)) {
            for (DynamicConvertUtils.CompareResult compareResult : compareResults) {
                // A row is created for every comparison result but is only added once it passes
                // the checks below.
                DynamicObject reviseLogDetail = new DynamicObject(detailDynCol.getDynamicObjectType());
                String reviseFieldName = compareResult.getPropKey();
                String fieldDisplayName = propMap.get(reviseFieldName).getDisplayName().getLocaleValue();
                String beforeDisplayValue = getDisplayValueByProp(beforeDyn, propMap.get(reviseFieldName));
                String afterDisplayValue = getDisplayValueByProp(afterDyn, propMap.get(reviseFieldName));
                boolean booleanPropNewOrDeleteFlag = false;
                String propType = compareResult.getPropType();
                // On an addition or deletion, the empty side of a boolean field can compare equal
                // to the real side, so isSame alone would drop the field; the flag forces a row
                // and shows the empty side as blank.
                if (BooleanProp.class.getName().equals(propType)) {
                    // 如果是新增或删除数据并且字段是布尔字段，增加该条日志
                    if ("0".equals(reviseType)) {
                        beforeDisplayValue = "";
                        booleanPropNewOrDeleteFlag = true;
                    } else if ("1".equals(reviseType)) {
                        afterDisplayValue = "";
                        booleanPropNewOrDeleteFlag = true;
                    }
                }
                if (!compareResult.isSame() || booleanPropNewOrDeleteFlag) {
                    // 工龄显示值相同时不记录
                    if (HRStringUtils.equals(reviseFieldName, "servicelength") && HRStringUtils.equals(beforeDisplayValue, afterDisplayValue)) {
                        continue;
                    }
                    // Rows store the rendered display strings, not raw values, alongside the field
                    // key and its localized name.
                    reviseLogDetail.set("revisetype", reviseType);
                    reviseLogDetail.set("revisefield", reviseFieldName);
                    reviseLogDetail.set("revisefieldname", fieldDisplayName);
                    reviseLogDetail.set("revisebefore", beforeDisplayValue);
                    reviseLogDetail.set("reviseafter", afterDisplayValue);
                    detailDynCol.add(reviseLogDetail);
                }
            }
        }
        return reviseLogDetailDyn;
    }

    private static Long getBaseDataId(DynamicObject dyn, String fieldName) {
        // The log field can hold a referenced object, whose id is taken, or a raw id, which is
        // cast directly; a null field returns null.
        Object fieldObject = dyn.get(fieldName);
        if (fieldObject instanceof DynamicObject) {
            DynamicObject baseDataDyn = (DynamicObject) fieldObject;
            if (Objects.nonNull(baseDataDyn)) {
                return baseDataDyn.getLong("id");
            }
            return 0L;
        }
        return (Long) fieldObject;
    }

    /**
     * 根据字段属性，来获取字段值
     * 场景：字段是希望显示名称的，比如基础资料、下拉选框的item名称、多语...  它们的编码已经存储在数据包中了
     *
     * @param dyn  要获取值的动态实体
     * @param prop 属性
     */
    public static String getDisplayValueByProp(DynamicObject dyn, IDataEntityProperty prop) {
        // A null property yields null, which the summary path then turns into the "空" placeholder.
        if (prop == null) {
            return null;
        }
        String propName = prop.getName();
        // Pairs are collected as "value(lang)" in a hash set and joined with commas, so the order
        // is not fixed and identical pairs collapse; e.g. {zh_CN: 张, en_US: Z} gives
        // "张(zh_CN),Z(en_US)" in either order.
        if (prop instanceof MuliLangTextProp) {
            // 多语
            ILocaleString val = dyn.getLocaleString(propName);
            Set<String> allStr = new HashSet<>(4);
            Set<String> mulLangType = new HashSet<>(4);
            mulLangType.addAll(val.keySet());
            for (String type : mulLangType) {
                if (StringUtils.equals("GLang", type)) {
                    continue;
                }
                String subVal = (String) val.getOrDefault(type, "");
                allStr.add(subVal + "(" + type + ")");
            }
            return StringUtils.join(allStr.toArray(), ",");
        }
        if (prop instanceof ComboProp) {
            // 下拉选项
            ComboProp comboProp = (ComboProp) prop;
            if (dyn != null) {
                // The stored value is mapped to its item text through the combo's item list.
                return comboProp.getItemByName(dyn.getString(propName));
            }
        } else if (prop instanceof BasedataProp) {
            // 基础资料
            BasedataProp basedataProp = (BasedataProp) prop;
            if (dyn != null) {
                // Renders the referenced object's configured display property; a null reference
                // falls through to the generic getString at the end.
                DynamicObject propValue = dyn.getDynamicObject(propName);
                if (propValue != null) {
                    return propValue.getString(basedataProp.getDisplayProp());
                }
            }
        } else if (prop instanceof MulBasedataProp) {
            // 多选基础资料
            return dyn.getDynamicObjectCollection(prop).stream().map(dy -> dy.getString("fbasedataid.name"))
                    .collect(Collectors.joining(","));
        } else if (prop instanceof DateProp) {
            // 日期字段
            if (dyn != null) {
                // A null date returns null before formatting is attempted.
                if (dyn.getDate(propName) == null) {
                    return null;
                }
                // Formatted according to the field's own date settings, with an offset argument of
                // 0.
                return HRInteDateTimeUtil.formatDateByFieldProp((DateProp) prop, dyn.getDate(propName), 0L);
            }
        } else if (prop instanceof DateTimeProp) {
            // 日期时间字段
            if (dyn != null) {
                if (dyn.getDate(propName) == null) {
                    return null;
                }
                return HRInteDateTimeUtil.formatDateByFieldProp((DateTimeProp) prop, dyn.getDate(propName), 0L);
            }
        } else if (prop instanceof IntegerProp) {
            // 整数字段
            if (dyn != null) {
                // Integers are rendered as their plain string form.
                return dyn.getString(propName);
            }
        } else if (prop instanceof BooleanProp) {
            // 布尔字段
            String flag = dyn.getString(propName);
            // Only the strings "true" and "false" are translated to 是 and 否; any other value falls
            // through to the generic getString.
            if (HRStringUtils.equals("true", flag)) {
                return ResManager.loadKDString("是", "HRPIPersonReviseHelper_5", "hrmp-hrpi-business", new Object[0]);
            } else if (HRStringUtils.equals("false", flag)) {
                return ResManager.loadKDString("否", "HRPIPersonReviseHelper_6", "hrmp-hrpi-business", new Object[0]);
            }
        } else if (prop instanceof DecimalProp) {
            // 小数字段
            if (dyn != null) {
                // servicelength is recomputed from the record rather than read as stored; a null
                // result falls through to the stored string.
                if ("servicelength".equals(prop.getName())) {
                    BigDecimal serviceLength = setServiceLength(dyn);
                    if (serviceLength != null) {
                        return truncateToOneDecimal(serviceLength.toPlainString());
                    }
                } else {
                    // Other decimals are rendered in plain notation and then cut to one decimal
                    // place.
                    return truncateToOneDecimal(new BigDecimal(dyn.getString(propName)).toPlainString());
                }
            }
        }

        // Fallback for unlisted property types and for typed branches above that did not return.
        if (dyn != null) {
            return dyn.getString(propName);
        }
        return null;
    }

    /**
     * Truncates rather than rounds: "3.46" becomes "3.4", "12" stays "12", and "3.0000" becomes
     * "3.0".
     */
    private static String truncateToOneDecimal(String value) {
        int pointIndex = value.lastIndexOf('.');
        if (pointIndex < 0) {
            return value;
        }
        // Math.min keeps the cut inside the string when it ends at the point, e.g. "3." stays
        // "3.".
        return value.substring(0, Math.min(value.length(), pointIndex + 2));
    }

    /**
     * 根据是否连续计算工龄获取工龄,工龄=计算到当前时间的自然长度(连续or不连续) + 任职经历的工龄调整
     *
     * @param dyn 任职经历
     */
    private static BigDecimal setServiceLength(DynamicObject dyn) {
        // The adjustment stored on the record is added to the span under either scheme.
        BigDecimal adjustLength = dyn.getBigDecimal("adjustlength");
        Date startDate = dyn.getDate("startdate");
        String scheme = dyn.getString("serviceagescheme");
        // 连续计算方案
        if ("2".equals(scheme)) {
            Map<Long, BigDecimal> serLenMap = CalServiceLengthHandler.calcEmpentrelContinuation(Collections.singletonList(dyn), "0", "1");
            BigDecimal serLen = serLenMap.get(dyn.getLong("employee.mid"));
            if (serLen != null) {
                return serLen.add(adjustLength);
            }
            return null;
        } else {
            // The span ends now by default; when the status period id equals 1020, the record's
            // own end date is used instead.
            Date endDate = new Date();
            long statusPro = dyn.getLong("labrelstatusprd.id");
            if (statusPro == 1020) {
                endDate = dyn.getDate("enddate");
            }
            // The total is the natural span in years plus the adjustment stored on the record; a
            // record without a start date (the empty side of an addition or deletion) spans zero.
            BigDecimal serLength = calcYearsDiff(endDate, startDate).add(adjustLength);
            return serLength;
        }
    }

    /**
     * 计算两个自然时间点之间的时间差
     *
     * @param dateO 结束时间（离职时间或当前时间）
     * @param dateT 开始时间
     * @return 相差的年数
     */
    public static BigDecimal calcYearsDiff(Date dateO, Date dateT) {
        // A missing date, or an end date before the start date, gives zero; otherwise the year
        // span is calculated by HRPerserlenHelper.
        if (null == dateO || null == dateT || dateO.before(dateT)) {
            return BigDecimal.ZERO;
        }

        return HRPerserlenHelper.calcYearsDiffNew(dateO, dateT);
    }
}
