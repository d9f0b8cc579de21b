/* SKELETON */
package kd.hrmp.hrpi.common;

import java.math.*;
import java.util.*;

public interface HRPIAttachReviseConstansts {


}
