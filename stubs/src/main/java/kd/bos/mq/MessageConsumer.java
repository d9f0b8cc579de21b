/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.mq;

import java.math.*;
import java.util.*;

public interface MessageConsumer {

    void onMessage(Object arg0, String arg1, boolean arg2, MessageAcker arg3);
}
