/*
 * Stand-in for the platform: base class of scheduled tasks.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * A scheduled task. The scheduler creates the task through its public no-argument constructor and
 * calls {@link #execute(RequestContext, Map)} once per run, on a thread whose request context is
 * the one passed in.
 */
public abstract class AbstractTask {

    /**
     * Runs the task.
     *
     * @param requestContext the context (user, language) the run is made in
     * @param params         the parameters configured for the run; empty when there are none
     */
    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
