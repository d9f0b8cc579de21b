/* SKELETON */
package kd.hrmp.hrpi.common;

import java.math.*;
import java.util.*;

public interface HRPIFieldConstants {

    Long PSOTYPR_VALUE = null;
}
