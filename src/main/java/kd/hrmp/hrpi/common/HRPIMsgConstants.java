/* SKELETON */
package kd.hrmp.hrpi.common;

import java.math.*;
import java.util.*;

public interface HRPIMsgConstants {

    String ACTIONID_ATTACHREVISION = null;

    String ACTIONID_OCCUPATION_HEADCOUNT = null;
}
