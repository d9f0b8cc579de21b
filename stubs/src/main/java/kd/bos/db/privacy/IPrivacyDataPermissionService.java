/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.db.privacy;

import java.math.*;
import java.util.*;

public interface IPrivacyDataPermissionService {

    String getDesensitizeStrategy(String arg0, String arg1, String arg2);
}
