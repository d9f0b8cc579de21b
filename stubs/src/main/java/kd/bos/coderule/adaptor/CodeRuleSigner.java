/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.coderule.adaptor;

import java.math.*;
import java.util.*;

public interface CodeRuleSigner {

    void clean(String arg0, String arg1);
}
