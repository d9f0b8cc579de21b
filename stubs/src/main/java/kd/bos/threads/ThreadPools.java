/*
 * Stand-in for the platform: creates named thread pools on java.util.concurrent executors.
 */
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Factory of {@link ThreadPool}s. Worker threads are named after the pool ("name-1", "name-2",
 * ...). They are not daemon threads, so work handed to a pool is finished before the JVM ends on
 * its own; idle workers end after {@value #KEEP_ALIVE_SECONDS} seconds, so an idle pool does not
 * keep the JVM alive. A program that is done ends them at once by {@link #shutdownWhenDone()}.
 */
public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    /** How long an idle worker thread waits for work before it ends. */
    private static final long KEEP_ALIVE_SECONDS = 10L;

    /** The executors of all pools created. */
    private static final List<ExecutorService> EXECUTORS = new CopyOnWriteArrayList<>();

    /** The tasks handed to any pool and not yet finished; also the lock that waits for them. */
    private static final AtomicInteger PENDING = new AtomicInteger();

    private ThreadPools() {
    }

    /**
     * Waits until every task handed to a pool has run, tasks that those tasks handed on included,
     * then ends the workers of all pools. For a program whose own work is done: the pools take no
     * tasks afterwards.
     */
    public static void shutdownWhenDone() throws InterruptedException {
        synchronized (PENDING) {
            while (PENDING.get() > 0) {
                PENDING.wait();
            }
        }
        EXECUTORS.forEach(ExecutorService::shutdown);
    }

    /**
     * Creates a pool that starts a new worker whenever all workers are busy, with no upper bound.
     */
    public static ThreadPool newCachedThreadPool(String poolName) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new SynchronousQueue<>(), new NamedThreadFactory(poolName));
        EXECUTORS.add(executor);
        return new ContextThreadPool(poolName, executor);
    }

    /**
     * Creates an unbounded cached pool for the given application; the application only tags the
     * pool in the log.
     */
    public static ThreadPool newCachedThreadPool(String poolName, String appName) {
        LOG.debug("ThreadPools: cached pool {} of application {}", poolName, appName);
        return newCachedThreadPool(poolName);
    }

    /**
     * Creates a pool that runs at most {@code maxThreads} tasks at a time; further tasks wait in
     * an unbounded queue. {@code coreThreads} is the number of workers the pool is expected to
     * need under normal load. Workers are started up to the maximum as tasks arrive and end when
     * idle.
     */
    public static ThreadPool newCachedThreadPool(String poolName, int coreThreads, int maxThreads, String appName) {
        if (coreThreads < 0 || maxThreads <= 0 || coreThreads > maxThreads) {
            throw new IllegalArgumentException(String.format(
                    "Invalid thread counts for pool %s: core %d, max %d", poolName, coreThreads, maxThreads));
        }
        LOG.debug("ThreadPools: cached pool {} of application {}, core {}, max {}", poolName, appName,
                coreThreads, maxThreads);
        return newBoundedPool(poolName, maxThreads);
    }

    /**
     * Creates a pool of {@code threads} workers; further tasks wait in an unbounded queue.
     */
    public static ThreadPool newFixedThreadPool(String poolName, int threads) {
        if (threads <= 0) {
            throw new IllegalArgumentException(String.format(
                    "Invalid thread count for pool %s: %d", poolName, threads));
        }
        return newBoundedPool(poolName, threads);
    }

    /**
     * A pool of at most {@code maxThreads} workers over an unbounded queue. With the core size set
     * to the maximum, a new worker is started for each task until the maximum is reached; core
     * time-out lets idle workers end.
     */
    private static ThreadPool newBoundedPool(String poolName, int maxThreads) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory(poolName));
        executor.allowCoreThreadTimeOut(true);
        EXECUTORS.add(executor);
        return new ContextThreadPool(poolName, executor);
    }

    /**
     * Names the worker threads of one pool.
     */
    private static final class NamedThreadFactory implements ThreadFactory {

        private final String poolName;

        private final AtomicInteger counter = new AtomicInteger();

        NamedThreadFactory(String poolName) {
            this.poolName = poolName;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, poolName + "-" + counter.incrementAndGet());
            thread.setDaemon(false);
            return thread;
        }
    }

    /**
     * Runs each task with a request context set on the worker thread for the task's run, and
     * restores the worker's previous context afterwards. A task that fails with an exception is
     * logged; the failure does not reach the submitter, who has already gone on.
     */
    private static final class ContextThreadPool implements ThreadPool {

        private final String poolName;

        private final ExecutorService executor;

        ContextThreadPool(String poolName, ExecutorService executor) {
            this.poolName = poolName;
            this.executor = executor;
        }

        @Override
        public void execute(Runnable task) {
            execute(task, RequestContext.get());
        }

        @Override
        public void execute(Runnable task, RequestContext context) {
            if (task == null) {
                throw new IllegalArgumentException("task must not be null");
            }
            PENDING.incrementAndGet();
            try {
                executor.execute(() -> runWithContext(task, context));
            } catch (RuntimeException e) {
                finished();
                throw e;
            }
        }

        private void runWithContext(Runnable task, RequestContext context) {
            RequestContext previous = RequestContext.get();
            RequestContext.set(context);
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("ThreadPools: task of pool " + poolName + " failed", e);
            } finally {
                RequestContext.set(previous);
                finished();
            }
        }

        private static void finished() {
            synchronized (PENDING) {
                if (PENDING.decrementAndGet() == 0) {
                    PENDING.notifyAll();
                }
            }
        }

        @Override
        public String toString() {
            return "ThreadPool[" + poolName + "]";
        }
    }
}
