/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.init;

import java.math.*;
import java.util.*;

public class InitOutMessage {

    public boolean getSuccess() {
        throw new UnsupportedOperationException();
    }
}
