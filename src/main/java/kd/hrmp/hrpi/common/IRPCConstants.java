/* SKELETON */
package kd.hrmp.hrpi.common;

import java.math.*;
import java.util.*;

public interface IRPCConstants {

    Set<String> IGNORE_SET = null;

    Long IN_LABOUR = null;

    List<String> LIMIT_BUSINESS_STATUS_ENUM = null;

    List<String> LIMIT_BUSINESS_STATUS_ENUM_EXTRA = null;

    List<String> LIMIT_FILED_QEMPPOSORG = null;

    List<String> LIMIT_PERSON_TYPE = null;

    List<String> LIMIT_POSTATECLS_ENUM = null;

    List<String> LIMIT_POS_ENUM = null;

    List<String> LIMIT_TIMEMODEL_ENUM = null;
}
