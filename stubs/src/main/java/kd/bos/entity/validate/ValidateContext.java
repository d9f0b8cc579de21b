/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity.validate;

import java.math.*;
import java.util.*;

public class ValidateContext {

    public static String switchLang(List<String> arg0) {
        throw new UnsupportedOperationException();
    }

    public List<String> getMustInputLang() {
        throw new UnsupportedOperationException();
    }
}
