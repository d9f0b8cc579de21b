/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.constants.newhismodel;

import java.math.*;
import java.util.*;

public enum EnumEntityTpl {

    LINETIMESEQ_TPL,
    NONLINETIMESEQ_TPL;

    public String getNumber() {
        throw new UnsupportedOperationException();
    }
}
