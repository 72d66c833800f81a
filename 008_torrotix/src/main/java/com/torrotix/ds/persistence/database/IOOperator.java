/*
 * Runs blocking operations on a pool of daemon threads sized to the processor count and reports
 * each outcome through a Netty promise bound to an event executor the caller passes in. The run
 * method hands the operation to the pool and returns at once. A pool thread then completes the
 * promise with success or with the thrown cause. A caller that passes no executor gets no promise
 * and never learns the outcome.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Promise;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class IOOperator
{
    private final static Logger log = Logger.getLogger(IOOperator.class);

    /**
     * Each IOOperator builds its own fixed pool, for example 8 threads on an eight-processor host;
     * further operations wait in the pool's queue until a thread is free.
     */
    private Executor ioExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
        new NamedThreadFactory("io-operator", NamedThreadFactory.ThreadMode.DAEMON));

    public Promise<Void> run(EventExecutor executor, final VoidCallable op)
    {
        final Promise<Void> promise;
        // With no executor there is no promise, so run returns null and the helpers below drop
        // both the outcome and any exception.
        if (executor != null)
        {
            promise = new DefaultPromise<Void>(executor);
        }
        else
        {
            promise = null;
        }

        try
        {
            ioExecutor.execute(() -> {
                doGenericIO0(op, promise);
            });
        }
        catch (Throwable t)
        {
            // execute can throw, for example RejectedExecutionException once the pool is shut
            // down; the promise then fails at once on the calling thread.
            failed(promise, t);
        }

        return promise;
    }

    private void doGenericIO0(VoidCallable op, Promise<Void> promise)
    {
        try
        {
            op.call();
            // Reached only when call returned normally; any Throwable, Errors included, goes to
            // failed instead.
            succeeded(promise, null);
        }
        catch (Throwable t)
        {
            failed(promise, t);
        }
    }

    /**
     * @return true if the promise not null and was completed with the exception specified
     */
    private boolean failed(Promise<?> promise, Throwable cause)
    {
        // tryFailure returns false if the promise is already done, so a late cause is logged
        // rather than rethrown.
        if (promise != null && promise.tryFailure(cause))
        {
            return true;
        }

        if (promise != null)
        {
            // Something thrown after promise completed?! Log it so we know it
            // ever happened
            log.error("Exception thrown after promise completed: success=" + promise.isSuccess(),
                cause);
        }

        return false;
    }

    /**
     * @return true if the promise specified didn't already complete
     */
    private <T> boolean succeeded(Promise<T> promise, T result)
    {
        if (promise != null && promise.trySuccess(result))
        {
            return true;
        }

        if (promise != null && log.isDebugEnabled())
        {
            log.debug("Cannot set success on completed promise: success=" + promise.isSuccess());
        }

        return false;
    }

    /**
     * Like Callable but with no result, and it may throw checked exceptions so that they reach the
     * promise.
     */
    public static interface VoidCallable
    {
        void call() throws Exception;
    }
}
