/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.entity;

import java.math.*;
import java.util.*;

public class LocaleString {

    public LocaleString() {
    }

    public static LocaleString fromMap(Map<String,String> arg0) {
        throw new UnsupportedOperationException();
    }

    public String getLocaleValue() {
        throw new UnsupportedOperationException();
    }

    public void setItem(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
