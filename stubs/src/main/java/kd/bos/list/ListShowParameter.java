/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.list;

import java.math.*;
import java.util.*;

public class ListShowParameter extends kd.bos.form.FormShowParameter {

    public ListShowParameter() {
    }

    public Map<String,Object> getCustomParams() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.form.OpenStyle getOpenStyle() {
        throw new UnsupportedOperationException();
    }

    public void setBillFormId(String arg0) {
        throw new UnsupportedOperationException();
    }
}
