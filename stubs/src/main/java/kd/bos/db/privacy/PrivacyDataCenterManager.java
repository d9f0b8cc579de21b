/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.db.privacy;

import java.math.*;
import java.util.*;

public class PrivacyDataCenterManager {

    public static IPrivacyEncryptService getEncryptService() {
        throw new UnsupportedOperationException();
    }

    public static IPrivacyDataPermissionService getPermissionService() {
        throw new UnsupportedOperationException();
    }

    public static boolean isEnable() {
        throw new UnsupportedOperationException();
    }
}
