/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.form;

import java.math.*;
import java.util.*;

public class OpenStyle {

    public void setShowType(ShowType arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTargetKey(String arg0) {
        throw new UnsupportedOperationException();
    }
}
