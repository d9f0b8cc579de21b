/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.base.utils.user;

import java.math.*;
import java.util.*;

public class UserUtils {

    public static void createAvatar(kd.bos.dataentity.entity.DynamicObject[] arg0) {
        throw new UnsupportedOperationException();
    }
}
