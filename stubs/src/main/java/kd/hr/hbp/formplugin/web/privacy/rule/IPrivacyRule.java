/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.formplugin.web.privacy.rule;

import java.math.*;
import java.util.*;

public interface IPrivacyRule {

    Object getPrivacyRuleResult(String arg0, Object arg1);
}
