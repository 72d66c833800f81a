/*
 * Runs every submitted task on a fresh thread from the supplied ThreadFactory, with no pooling or
 * queue. A counter and a set track the running threads: the counter decides termination, and the
 * set is what shutdownNow interrupts. Shutdown rejects new tasks and terminates at once if nothing
 * runs, otherwise the last finishing thread terminates and releases awaitTermination. shutdownNow
 * also makes tasks not yet begun skip their work and returns an empty list.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.ConcurrentHashSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@BridgeMethodsAdded
public class NonPoolingExecutorService extends AbstractExecutorService
{

    /**
     * Wraps a callable so the latch counts down after call returns or throws, releasing anyone
     * waiting for a batch of calls.
     */
    @BridgeMethodsAdded
    static final class InvokeAllCallable<V> implements Callable<V>
    {
        private final CountDownLatch latch;
        private final Callable<V> delegate;

        InvokeAllCallable(CountDownLatch latch, Callable<V> delegate)
        {
            this.latch = Check.nonNull(latch, "latch");
            this.delegate = Check.nonNull(delegate, "delegate");
        }

        @Override
        public V call()
        throws Exception
        {
            try
            {
                return delegate.call();
            }
            finally
            {
                latch.countDown();
            }
        }
    }

    /**
     * Kept beside activeThreads because the decrement result is needed atomically to decide
     * whether this thread is the last one.
     */
    private final AtomicInteger activeThreadCount = new AtomicInteger();
    private final Set<Thread> activeThreads = new ConcurrentHashSet<Thread>();
    /**
     * Count of one, released only by terminate; a second terminate call leaves it at zero.
     */
    private final CountDownLatch terminationLatch = new CountDownLatch(1);
    private final ThreadFactory threadFactory;

    private volatile boolean shutdown;
    private volatile boolean terminated;
    private volatile boolean shutdownNowCalled;



    public NonPoolingExecutorService()
    {
        this(Executors.defaultThreadFactory());
    }

    public NonPoolingExecutorService(ThreadFactory threadFactory)
    {
        this.threadFactory = Check.nonNull(threadFactory, "threadFactory");
    }



    public boolean awaitTermination(long timeout, TimeUnit unit)
    throws InterruptedException
    {
        return terminationLatch.await(timeout, unit);
    }

    public boolean isShutdown()
    {
        return shutdown;
    }

    public boolean isTerminated()
    {
        return terminated;
    }

    public void shutdown()
    {
        shutdown = true;
        // With no running threads nothing else would ever call terminate, so it happens here.
        if (activeThreadCount.get() == 0)
            terminate();
    }

    public List<Runnable> shutdownNow()
    {
        shutdownNowCalled = true;
        shutdown();
        // Running tasks are interrupted; tasks whose threads have not yet started see shutdownNow and
        // skip their delegate.
        for (Thread thread : activeThreads)
            thread.interrupt();
        return Collections.emptyList();
    }

    public void execute(Runnable command)
    {
        if (shutdown)
            throw new RejectedExecutionException("Pool is shut down.");
        // The wrapper runs completeThreadShutdown when the task ends, so bookkeeping happens even
        // if the task throws.
        Thread thread = threadFactory.newThread(new ActiveRunnable(command));
        // Counted and recorded before start, so the thread's own decrement can never run before
        // this increment.
        activeThreadCount.getAndIncrement();
        activeThreads.add(thread);
        thread.start();
    }

    private void completeThreadShutdown(Thread thread)
    {
        activeThreads.remove(thread);
        int count = activeThreadCount.decrementAndGet();
        // Example: two tasks running when shutdown is called; the first to finish sees count 1 and
        // does nothing, the second sees 0 and terminates.
        if (shutdown && count == 0)
            terminate();
    }

    private void terminate()
    {
        terminated = true;
        terminationLatch.countDown();
    }



    @BridgeMethodsAdded
    private final class ActiveRunnable implements Runnable
    {
        private final Runnable delegate;

        ActiveRunnable(Runnable delegate)
        {
            this.delegate = Check.nonNull(delegate, "delegate");
        }

        public void run()
        {
            try
            {
                // A task accepted before shutdownNow whose thread runs only after it is dropped
                // without running.
                if (!shutdownNowCalled)
                {
                    delegate.run();
                }
            }
            finally
            {
                // In finally, so a throwing task still decrements the count and can trigger
                // termination.
                NonPoolingExecutorService.this.completeThreadShutdown(Thread.currentThread());
            }
        }
    }



}
