/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.context;

import java.math.*;
import java.util.*;

public class RequestContext {

    public static RequestContext get() {
        throw new UnsupportedOperationException();
    }

    public long getCurrUserId() {
        throw new UnsupportedOperationException();
    }

    public Object getLang() {
        throw new UnsupportedOperationException();
    }

    public String getUserId() {
        throw new UnsupportedOperationException();
    }
}
