/*
 * Supplies the ordered superior-lookup rules for a charge tag, where each rule names a source
 * whose handler class is attached to it before the list is returned. The whole configuration is
 * built as new maps on every getSuperiorRule call, so removing or annotating rules in one call
 * never affects another call.
 */
package kd.hrmp.hrpi.business.domian.service.superior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 获取上级的规则
 */
public class SuperiorRuleConfig {

    /**
     * Returns null when the tag has no rule list. Otherwise each rule gets a "handler" entry
     * holding the class name mapped from its "source", and rules whose source has no handler are
     * dropped.
     */
    public static List<Map<String, Object>> getSuperiorRule(String tag) {
        Map<String, Object> config = searchConfig();

        if (config != null) {
            Map<String, List<Map<String, Object>>> ruleConfig = (Map<String, List<Map<String, Object>>>) config.get("ruleconfig");
            Map<String, String> plugins = (Map<String, String>) config.get("handlers");
            List<Map<String, Object>> rules;
            if (plugins != null
                    && ruleConfig != null
                    && (rules = ruleConfig.get(tag)) != null) {
                // Removal goes through the iterator so the list can shrink while it is being
                // walked without a concurrent modification error.
                for (Iterator<Map<String, Object>> its = rules.iterator(); its.hasNext(); ) {
                    Map<String, Object> rule = its.next();
                    String plugin = plugins.get(rule.get("source"));
                    if (HRStringUtils.isNotEmpty(plugin)) {
                        rule.put("handler", plugin);
                    } else {
                        its.remove();
                    }
                }
                return rules;
            }
        }

        return null;
    }

    /**
     * Builds a map with two keys: "handlers" maps source codes to fully qualified handler class
     * names, and "ruleconfig" maps tag codes to rule lists.
     */
    private static Map<String, Object> searchConfig() {
        Map<String, Object> map = new HashMap<>(2);

        Map<String, String> plugins = new HashMap<>(2);
        map.put("handlers", plugins);

        // Source "3" appears only in the rules for tag "1"; tags "0" and "2" use source "2"
        // instead.
        plugins.put("0", "kd.hrmp.hrpi.business.domian.service.superior.rule.impl.EmpsuprelSuperiorFetchRuleServiceImpl");
        plugins.put("1", "kd.hrmp.hrpi.business.domian.service.superior.rule.impl.PositionRoleSuperiorFetchRuleServiceImpl");
        plugins.put("2", "kd.hrmp.hrpi.business.domian.service.superior.rule.impl.DepChargeSuperiorFetchRuleServiceImpl");
        plugins.put("3", "kd.hrmp.hrpi.business.domian.service.superior.rule.impl.SupDepChargeSuperiorFetchRuleServiceImpl");

        Map<String, List<Map<String, Object>>> ruleConfig = new HashMap<>(2);
        map.put("ruleconfig", ruleConfig);

        ruleConfig.put("0", getDepNotChargeConfig());
        ruleConfig.put("1", getDepChargeConfig());
        ruleConfig.put("2", getCommonConfig());

        return map;
    }

    /**
     * 获取标记为0的规则
     */
    private static List<Map<String, Object>> getDepNotChargeConfig() {

        // List order is the order in which the helper tries the rules, and a later rule only
        // receives the ids that earlier rules left unresolved.
        List<Map<String, Object>> commonRules = new ArrayList<>(2);

        // No searchlevel is set for the source "0" rule, so the helper's executePlugin falls back
        // to level 1 for it.
        Map<String, Object> commonConfig1 = new HashMap<>(4);
        commonConfig1.put("source", "0");
        commonRules.add(commonConfig1);

        //专用岗位角色
        Map<String, Object> commonConfig2 = new HashMap<>(4);
        commonConfig2.put("source", "1");
        commonConfig2.put("searchlevel", 1);
        commonRules.add(commonConfig2);

        //部门负责人
        Map<String, Object> commonConfig3 = new HashMap<>(4);
        commonConfig3.put("source", "2");
        commonConfig3.put("searchlevel", 1);
        commonRules.add(commonConfig3);

        return commonRules;
    }

    /**
     * 获取标记为1的规则
     */
    private static List<Map<String, Object>> getDepChargeConfig() {

        // Same first two rules as tag "0"; only the third rule differs, using source "3".
        List<Map<String, Object>> commonRules = new ArrayList<>(2);

        Map<String, Object> commonConfig1 = new HashMap<>(4);
        commonConfig1.put("source", "0");
        commonRules.add(commonConfig1);

        //专用岗位角色
        Map<String, Object> commonConfig2 = new HashMap<>(4);
        commonConfig2.put("source", "1");
        commonConfig2.put("searchlevel", 1);
        commonRules.add(commonConfig2);

        //上级部门负责人
        Map<String, Object> commonConfig3 = new HashMap<>(4);
        commonConfig3.put("source", "3");
        commonConfig3.put("searchlevel", 1);
        commonRules.add(commonConfig3);

        return commonRules;
    }

    /**
     * 获取其他的规则
     */
    private static List<Map<String, Object>> getCommonConfig() {

        // Identical in content to the tag "0" list, but built as a separate list so each tag's
        // rules can be filtered on their own.
        List<Map<String, Object>> commonRules = new ArrayList<>(2);

        Map<String, Object> commonConfig1 = new HashMap<>(4);
        commonConfig1.put("source", "0");
        commonRules.add(commonConfig1);

        //专用岗位角色
        Map<String, Object> commonConfig2 = new HashMap<>(4);
        commonConfig2.put("source", "1");
        commonConfig2.put("searchlevel", 1);
        commonRules.add(commonConfig2);

        //部门负责人
        Map<String, Object> commonConfig3 = new HashMap<>(4);
        commonConfig3.put("source", "2");
        commonConfig3.put("searchlevel", 1);
        commonRules.add(commonConfig3);

        return commonRules;
    }
}
