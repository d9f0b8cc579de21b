/* SKELETON */
package kd.hrmp.hrpi.common;

import java.math.*;
import java.util.*;

public interface HRPIValueConstants {

    String ACTION_TYPE_INIT = null;

    Long BUSINESS_HR = null;

    String BUS_OBJ_TYPE_EMP = null;

    Long CARD_TYPE = null;

    String DEPCY_TYPE_LOCAL = null;

    String HR_GROUP = null;

    String LABRELSTATUSCLS_ON = null;

    Long LABRELSTATUSPRD_END = null;

    Long LABRELSTATUSPRD_ING = null;

    String NUMBER_LABSTATUSCLS_LEFT_ID = null;

    String OTCLASSIFY_1010 = null;

    String POS_CATEGORY_EXPAT = null;

    String POS_CATEGORY_FULL = null;

    String POS_CATEGORY_PART = null;

    String POS_CATEGORY_ROTATION = null;
}
