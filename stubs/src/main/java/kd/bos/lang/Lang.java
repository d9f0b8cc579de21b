/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.lang;

import java.math.*;
import java.util.*;

public class Lang {

    public static Lang get() {
        throw new UnsupportedOperationException();
    }

    public String getLangTag() {
        throw new UnsupportedOperationException();
    }
}
