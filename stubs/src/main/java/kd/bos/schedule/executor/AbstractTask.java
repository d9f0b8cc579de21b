/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.schedule.executor;

import java.math.*;
import java.util.*;

public abstract class AbstractTask {

    public abstract void execute(kd.bos.context.RequestContext arg0, Map<String, Object> arg1) throws kd.bos.exception.KDException;
}
