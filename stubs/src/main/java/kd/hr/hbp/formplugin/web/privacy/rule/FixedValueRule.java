/*
 * Stand-in for the platform: an anonymisation rule of the privacy center that replaces private data
 * with a fixed value.
 */
package kd.hr.hbp.formplugin.web.privacy.rule;

/**
 * Replaces every value the rule covers with the rule's parameter text, e.g. "***" or "anonymous";
 * a privacy rule configuration (hrcs_anonymousrule) names it as its handleclass.
 */
public class FixedValueRule implements IPrivacyRule {

    @Override
    public Object getPrivacyRuleResult(String params, Object originalValue) {
        return params;
    }
}
