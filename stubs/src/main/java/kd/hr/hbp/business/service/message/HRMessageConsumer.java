/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.service.message;

import java.math.*;
import java.util.*;

public class HRMessageConsumer {

    protected void consumeMessage(Object arg0, String arg1, boolean arg2, kd.bos.mq.MessageAcker arg3) {
        throw new UnsupportedOperationException();
    }
}
