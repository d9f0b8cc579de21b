/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.form;

import java.math.*;
import java.util.*;

public class FormShowParameter {

    public FormShowParameter() {
    }

    public OpenStyle getOpenStyle() {
        throw new UnsupportedOperationException();
    }

    public void setCloseCallBack(CloseCallBack arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCustomParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public void setFormId(String arg0) {
        throw new UnsupportedOperationException();
    }
}
