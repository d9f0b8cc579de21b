/*
 * Stand-in for the platform: makes the serial keeper of a code rule.
 */
package kd.bos.coderule.adaptor;

import kd.bos.coderule.CodeRules;

/**
 * Makes the {@link CodeRuleSigner} of a code rule; its serials live in the store (see
 * {@link CodeRules}).
 */
public class CodeRuleSignerFactory {

    private CodeRuleSignerFactory() {
    }

    public static CodeRuleSigner newInstance(String codeRuleId) {
        if (codeRuleId == null || codeRuleId.trim().isEmpty()) {
            throw new IllegalArgumentException("A code rule signer needs a rule id.");
        }
        return (ruleId, sortItemValue) -> {
            if (!codeRuleId.equals(ruleId)) {
                throw new IllegalArgumentException(String.format(
                        "The signer of code rule %s can't clean serials of rule %s.", codeRuleId, ruleId));
            }
            CodeRules.clean(ruleId, sortItemValue);
        };
    }
}
