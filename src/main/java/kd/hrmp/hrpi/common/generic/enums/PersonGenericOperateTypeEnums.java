/* SKELETON */
package kd.hrmp.hrpi.common.generic.enums;

import java.math.*;
import java.util.*;

public enum PersonGenericOperateTypeEnums {

    DELETEBATCH,
    DISCARDBATCH,
    REVISEVERSIONBATCH,
    SAVEBATCH,
    SAVEBATCHSTANDARD,
    VALIDATE;
}
