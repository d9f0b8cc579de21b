/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.servicehelper;

import java.math.*;
import java.util.*;

public class HRProducerServiceHelper {

    public static void publishAction(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }
}
