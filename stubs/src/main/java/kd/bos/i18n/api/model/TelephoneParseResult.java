/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.i18n.api.model;

import java.math.*;
import java.util.*;

public class TelephoneParseResult {

    public List<String> getCountryList() {
        throw new UnsupportedOperationException();
    }

    public String getErrorMsg() {
        throw new UnsupportedOperationException();
    }

    public Object getTelephone() {
        throw new UnsupportedOperationException();
    }

    public boolean isSuccess() {
        throw new UnsupportedOperationException();
    }
}
