/*
 * Maps three kinds of HR record, each named by its base entity, to the entity that holds its
 * revisions, the entity that logs them and the sort clause for the revision tree. The static
 * lookups scan the enum constants, match on the base or the revision name, and return an empty
 * string when nothing matches. Two maps filled in static blocks key property lists by base name:
 * the properties to skip when a base record is compared with its revision, and the columns the
 * revision tree shows. A separate method returns a localized page title for the same three base
 * names.
 */
package kd.hrmp.hrpi.business.helper.revise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Enum constants are initialized before the other static fields, so the static blocks below can
 * already read each constant's baseEntityName.
 */
public enum ReviseEntityNameHelperEnum {
    /**
     * 任职经历
     */
    REVISE_EMP_POS_ORG_RAL("hrpi_empposorgrel","hspm_revempposorgrel","hspm_revempposlog", "startdate desc,enddate desc,bsed desc"),
    /**
     * 职业信息
     */
    REVISE_EMP_ENTREL("hrpi_empentrel", "hspm_revempentrel","hspm_revempentrellog", "startdate desc,enddate desc,bsed desc"),

    /**
     * The fourth argument is the tree's order-by clause: latest start date first, ties broken by
     * end date, then by bsed, all descending; all three constants use the same clause.
     */
    REVISE_TRIAL_PERIOD("hrpi_trialperiod", "hspm_revtrialperiod", "hspm_revtrialperiodlog", "startdate desc,enddate desc,bsed desc");

    /**
     * key:数据实体名， value：需要排除的属性Id列表
     */
    private static Map<String, List<String>> entityNameVsExcludePropListMap = new HashMap<>();

    /**
     * 通用别修订双方对比的公共排除的字段
     */
    private static List<String> COMMON_EXCLUDE_PROP = new ArrayList<>(Arrays.asList(
            "id", "multilanguagetext", "createtime", "modifytime", "modifier",
            "creator", "masterid", "initdatasource", "initstatus", "initbatch",
            "boid", "iscurrentversion", "datastatus", "sourcevid", "firstbsed",
            "changebsed", "bred", "brled", "brfd", "ismodify",
            "bsed", "bsled", "changedescription", "hisversion", "person",
            "revisereason", "revisedesc", "issingle"));


    /**
     * 任职经历修订双方对比的排除的字段
     */
    private static  List<String>  REVEMPPOSORGREL_EXCLUDE_PROP = new ArrayList<>(Arrays.asList("positionvid",
            "isexistprobation", "depemp", "businessstatus", "isinsystem", "employee", "startprobation", "endprobation", "servicelength",
            "adminorgvid", "sysenddate", "jobvid", "number", "cmpemp", "workplace", "stdpositionvid", "darkposition", "laborrelrecord", "empposing"));
    /**
     * 职业信息修订双方对比的排除的字段
     */
    private static  List<String> REVEMPENTREL_EXCLUDE_PROP = new ArrayList<>(Arrays.asList("employee", "empnumber",
            "onboardsource", "businessstatus", "sysenddate", "preemployee", "oldempnumber", "laborsubcate", "number", "candidate", "mid", "inheritnumber"));

    /**
     * 试用期修订双方对比的排除的字段
     */
    private static  List<String> REVTRIALPERIOD_EXCLUDE_PROP = new ArrayList<>(Arrays.asList(
             "employee", "businessstatus","sysenddate","regcomment","regcategory"));

    static {
        // 在COMMON_EXCLUDE_PROP的基础上新增
        REVEMPPOSORGREL_EXCLUDE_PROP.addAll(0, COMMON_EXCLUDE_PROP);
        // After the merge each map value is the common list followed by the entity's own entries:
        // 28 common plus 19 here gives 47 names for the position record. The map holds this same
        // list object, which is why getCompareExcludeFieldList hands out copies.
        entityNameVsExcludePropListMap.put(REVISE_EMP_POS_ORG_RAL.baseEntityName, REVEMPPOSORGREL_EXCLUDE_PROP);
        REVEMPENTREL_EXCLUDE_PROP.addAll(0, COMMON_EXCLUDE_PROP);
        // The employment record list ends up with 28 common plus 12 own entries, 40 in all.
        entityNameVsExcludePropListMap.put(REVISE_EMP_ENTREL.baseEntityName, REVEMPENTREL_EXCLUDE_PROP);
        REVTRIALPERIOD_EXCLUDE_PROP.addAll(0,COMMON_EXCLUDE_PROP);
        // The trial period list ends up with 28 common plus 5 own entries, 33 in all.
        entityNameVsExcludePropListMap.put(REVISE_TRIAL_PERIOD.baseEntityName,REVTRIALPERIOD_EXCLUDE_PROP);
    }


    /**
     * key:数据实体名， value：需要树形报表展示的列
     */
    private static Map<String, List<String>> entityNameVsTreePropNameListMap = new HashMap<>();
   /**
     * 任职经历 修订 左侧树 展示列
     */
    private static  List<String> REVEMPPOSORGREL_TREE_PROP = new ArrayList<>(Arrays.asList(
            "startdate", "enddate","company", "adminorg", "apositiontype","stdposition","job","position"));

    /**
     * 职业信息 修订 左侧树 展示列
     */
    private static  List<String> REVEMPENTREL_TREE_PROP = new ArrayList<>(Arrays.asList(
            "startdate", "enddate", "enterprise", "laborreltype", "laborrelstatus"));

    /**
     * 试用期 修订 左侧树 展示列
     */
    private static  List<String> REVTRIALPERIOD_TREE_PROP = new ArrayList<>(Arrays.asList(
            "startdate", "enddate"));

    static {
        // The tree columns are stored without merging and are keyed by the same base names as the
        // exclude map.
        entityNameVsTreePropNameListMap.put(REVISE_EMP_POS_ORG_RAL.baseEntityName, REVEMPPOSORGREL_TREE_PROP);
        entityNameVsTreePropNameListMap.put(REVISE_EMP_ENTREL.baseEntityName, REVEMPENTREL_TREE_PROP);
        entityNameVsTreePropNameListMap.put(REVISE_TRIAL_PERIOD.baseEntityName,REVTRIALPERIOD_TREE_PROP);
    }

    /**
     * 基础实体名称
     */
    private String baseEntityName;

    /**
     * 修订实体名称
     */
    private String reviseEntityName;

    /**
     * 修订日志实体名称
     */
    private String reviseLogEntityName;

    /**
     * 修订树排序字段
     */
    private String reviseTreeOrderBy;

    /**
     * Each constant's four strings are set once here; only the public setters can change them
     * later.
     */
    private ReviseEntityNameHelperEnum(String baseEntityName, String reviseEntityName, String reviseLogEntityName, String reviseTreeOrderBy) {
        this.baseEntityName = baseEntityName;
        this.reviseEntityName = reviseEntityName;
        this.reviseLogEntityName = reviseLogEntityName;
        this.reviseTreeOrderBy = reviseTreeOrderBy;
    }

    /**
     * 根据基础实体名称获取修订日志实体名
     */
    public static String getLogEntityNameByBaseEntityName(String inBaseEntityName) {
        // This is a linear scan over the three constants in which the first match wins. A null
        // argument matches nothing because equals on a non-null name returns false, and a miss
        // returns an empty string rather than null.
        ReviseEntityNameHelperEnum[] values = ReviseEntityNameHelperEnum.values();
        for (ReviseEntityNameHelperEnum value : values) {
            String baseEntityName = value.getBaseEntityName();
            if (baseEntityName.equals(inBaseEntityName)) {
                return value.getReviseLogEntityName();
            }
        }
        return "";
    }


    /**
     * 根据基础实体名称获取修订实体名
     */
    public static String getEntityNameByBaseEntityName(String inBaseEntityName) {
        // This uses the same scan as getLogEntityNameByBaseEntityName but returns the revision
        // entity name.
        ReviseEntityNameHelperEnum[] values = ReviseEntityNameHelperEnum.values();
        for (ReviseEntityNameHelperEnum value : values) {
            String baseEntityName = value.getBaseEntityName();
            if (baseEntityName.equals(inBaseEntityName)) {
                return value.getReviseEntityName();
            }
        }
        return "";
    }

    /**
     * This reverse lookup calls equals on the argument itself, so a null name throws
     * NullPointerException instead of returning an empty string.
     */
    public static String getBaseEntityNameByReviseEntityName(String inEntityName) {
        ReviseEntityNameHelperEnum[] values = ReviseEntityNameHelperEnum.values();
        for (ReviseEntityNameHelperEnum value : values) {
            String entityName = value.getReviseEntityName();
            if (inEntityName.equals(entityName)) {
                return value.getBaseEntityName();
            }
        }
        return "";
    }

    /**
     * This maps a revision entity straight to its log entity without going through the base name,
     * with the same null behaviour as getBaseEntityNameByReviseEntityName.
     */
    public static String getLogEntityNameByReviseEntityName(String inReviseEntityName){
        ReviseEntityNameHelperEnum[] values = ReviseEntityNameHelperEnum.values();
        for(ReviseEntityNameHelperEnum value : values){
            String entityName = value.getReviseEntityName();
            if(inReviseEntityName.equals(entityName)){
                return value.getReviseLogEntityName();
            }
        }
        return "";
    }



    /**
     * 根据基础实体名称获取修订树排序字段
     */
    public static String getReviseOrderByByBaseEntityName(String inBaseEntityName) {
        // For example, "hrpi_trialperiod" returns "startdate desc,enddate desc,bsed desc"; any
        // unknown name returns an empty string.
        ReviseEntityNameHelperEnum[] values = ReviseEntityNameHelperEnum.values();
        for (ReviseEntityNameHelperEnum value : values) {
            String baseEntityName = value.getBaseEntityName();
            if (baseEntityName.equals(inBaseEntityName)) {
                return value.getReviseTreeOrderBy();
            }
        }
        return "";
    }

    /**
     * 根据基础实体名称返回page页
     */
    public static String getPageNameByBaseEntityName(String baseEntityName) {
        // The base names are compared as literals here, not through the constants, so a renamed
        // constant does not change this mapping. Each title is loaded through ResManager with its
        // own resource key.
        if(HRStringUtils.equals(baseEntityName, "hrpi_empposorgrel")){
            return ResManager.loadKDString("任职经历", "ReviseEntityNameHelperEnum_0", "hrmp-hrpi-business", new Object[0]);
        } else if(HRStringUtils.equals(baseEntityName,  "hrpi_empentrel")){
            return ResManager.loadKDString("职业信息", "ReviseEntityNameHelperEnum_1", "hrmp-hrpi-business", new Object[0]);
        }else if(HRStringUtils.equals(baseEntityName, "hrpi_trialperiod")){
            return ResManager.loadKDString("试用期", "ReviseEntityNameHelperEnum_2", "hrmp-hrpi-business", new Object[0]);
        }
        // Any name other than the three literals gets an empty title.
        return "";
    }


    /**
     * 根据数据实体名称返回需要排除的属性Id列表
     */
    public static List<String> getCompareExcludeFieldList(String baseEntityName) {
        // Returns null, not an empty list, for names without an entry. A copy is returned, so the
        // fields a caller adds to ignore stay out of every later call.
        List<String> excludeProps = entityNameVsExcludePropListMap.get(baseEntityName);
        return excludeProps == null ? null : new ArrayList<>(excludeProps);
    }

    /**
     * 根据数据实体名称返回修订structure中树需要展示的列
     */
    public static List<String> getTreeFieldList(String baseEntityName) {
        // Unlike the exclude list, the stored list itself is returned, so changes a caller makes
        // show up in every later call; an unknown name gives null.
        return entityNameVsTreePropNameListMap.get(baseEntityName);
    }

    public String getBaseEntityName() {
        return baseEntityName;
    }

    /**
     * The setters change state on a JVM-wide constant. The two maps were keyed when the class was
     * initialized, so changing baseEntityName does not re-key them.
     */
    public void setBaseEntityName(String baseEntityName) {
        this.baseEntityName = baseEntityName;
    }

    public String getReviseEntityName() {
        return reviseEntityName;
    }

    public void setReviseEntityName(String reviseEntityName) {
        this.reviseEntityName = reviseEntityName;
    }

    public String getReviseLogEntityName() {
        return reviseLogEntityName;
    }

    public void setReviseLogEntityName(String reviseLogEntityName) {
        this.reviseLogEntityName = reviseLogEntityName;
    }

    public String getReviseTreeOrderBy() {
        return reviseTreeOrderBy;
    }

    public void setReviseTreeOrderBy(String reviseTreeOrderBy) {
        this.reviseTreeOrderBy = reviseTreeOrderBy;
    }

}
