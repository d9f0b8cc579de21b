/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.db.privacy;

import java.math.*;
import java.util.*;

public interface IPrivacyEncryptService {

    Object getDesensitizeValue(String arg0, String arg1, String arg2, kd.bos.dataentity.entity.DynamicObject arg3, Object arg4);
}
