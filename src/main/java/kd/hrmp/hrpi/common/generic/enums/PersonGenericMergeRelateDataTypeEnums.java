/* SKELETON */
package kd.hrmp.hrpi.common.generic.enums;

import java.math.*;
import java.util.*;

public enum PersonGenericMergeRelateDataTypeEnums {

    CONTEXT,
    CONTEXTREMOVE,
    UPDATEDB;
}
