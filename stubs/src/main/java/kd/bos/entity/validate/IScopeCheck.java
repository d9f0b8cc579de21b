/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity.validate;

import java.math.*;
import java.util.*;

public interface IScopeCheck {

    boolean checkScope(Object arg0);

    String getDataScopeMessage(Object arg0);
}
