/*
 * Stand-in for the platform: an anonymisation rule of the privacy center.
 */
package kd.hr.hbp.formplugin.web.privacy.rule;

/**
 * An anonymisation rule: computes the value that replaces private data. A rule configuration names
 * the implementing class (its "handleclass") and its parameters; the class needs a public
 * no-argument constructor.
 */
public interface IPrivacyRule {

    /**
     * Returns the replacement value.
     *
     * @param params        the rule's parameters as configured (text, e.g. JSON)
     * @param originalValue the value being replaced, or null when one replacement is computed for
     *                      all values the rule covers
     */
    Object getPrivacyRuleResult(String params, Object originalValue);
}
