/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.bussiness.cert;

import java.math.*;
import java.util.*;

public enum HRCertPromptInfoTypeEnum {

    FORBIDDEN;

    public String getName() {
        throw new UnsupportedOperationException();
    }
}
