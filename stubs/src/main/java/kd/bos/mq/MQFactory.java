/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.mq;

import java.math.*;
import java.util.*;

public class MQFactory {

    public static MQFactory get() {
        throw new UnsupportedOperationException();
    }

    public MessagePublisher createSimplePublisher(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
