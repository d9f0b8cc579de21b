/* SKELETON */
package kd.hrmp.hrpi.common;

import java.math.*;
import java.util.*;

public interface HRPIPageConstants {

    List<String> CMPENTITYS = null;

    List<String> DEPEMPENTITYS = null;

    List<String> DISCARD_DEPEMPENTITYS = null;

    List<String> EMPLOYEEENTITYS = null;

    List<String> EMPLOYEEUPENTITYS = null;

    List<String> PERSONENTITYS = null;
}
