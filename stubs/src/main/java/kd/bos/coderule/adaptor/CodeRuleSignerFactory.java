/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.coderule.adaptor;

import java.math.*;
import java.util.*;

public class CodeRuleSignerFactory {

    public static CodeRuleSigner newInstance(String arg0) {
        throw new UnsupportedOperationException();
    }
}
