/*
 * Stand-in for the platform: keeps the serials of one code rule.
 */
package kd.bos.coderule.adaptor;

/**
 * The serial keeper of one code rule.
 */
public interface CodeRuleSigner {

    /**
     * Forgets the serials handed out for the sort item value, so that numbering by that value
     * starts again at 1.
     *
     * @param codeRuleId    the rule, the one this signer was made for
     * @param sortItemValue the value whose serials are forgotten
     */
    void clean(String codeRuleId, String sortItemValue);
}
