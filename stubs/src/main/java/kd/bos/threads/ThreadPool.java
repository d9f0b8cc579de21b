/*
 * Stand-in for the platform: a named pool of worker threads.
 */
package kd.bos.threads;

import kd.bos.context.RequestContext;

/**
 * A pool that runs tasks on its worker threads. Tasks run with a request context set on the
 * worker thread, so code that reads {@link RequestContext#get()} sees the user and language of
 * whoever submitted the task.
 */
public interface ThreadPool {

    /**
     * Runs the task on a worker thread with the submitting thread's current request context.
     */
    void execute(Runnable task);

    /**
     * Runs the task on a worker thread with the given request context set for its run; a null
     * context gives the task the default context.
     */
    void execute(Runnable task, RequestContext context);
}
