/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.inte.api;

import java.math.*;
import java.util.*;

public class EnabledLang {

    public String getNumber() {
        throw new UnsupportedOperationException();
    }
}
