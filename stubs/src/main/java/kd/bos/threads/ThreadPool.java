/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.threads;

import java.math.*;
import java.util.*;

public interface ThreadPool {

    void execute(Runnable arg0);

    void execute(Runnable arg0, kd.bos.context.RequestContext arg1);
}
