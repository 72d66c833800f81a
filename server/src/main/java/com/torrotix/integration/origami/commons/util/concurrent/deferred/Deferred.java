package com.torrotix.integration.origami.commons.util.concurrent.deferred;

import java.util.concurrent.Executor;

/**
 * A deferred result.
 *
 * @param <T> the result type
 */
public interface Deferred<T>
{
    /**
     * Resolves this deferred object with a specific result.  If this object
     * is already {@linkplain #isDone() done}, this call will have no effect.
     *
     * @param value the result value
     * @return {@code true} if the value was set or {@code false} if the deferred
     *     was already resolved, rejected, or cancelled
     * @see #isDone()
     */
    boolean resolve(T value);

    /**
     * Rejects this deferred object with a specific cause.  If this object
     * is already {@linkplain #isDone() done}, this call will have no effect.
     *
     * @param cause the rejection cause
     * @return {@code true} if the value was set or {@code false} if the deferred
     *     was already resolved, rejected, or cancelled
     * @see #isDone()
     */
    boolean reject(Throwable cause);

    /**
     * Cancels this deferred object.  If this object is already
     * {@linkplain #isDone() done}, this call will have no effect.
     *
     * @return {@code true} if the value was set or {@code false} if the deferred
     *     was already resolved, rejected, or cancelled
     * @see #isDone()
     */
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Adds an handler which will be executed when the result is complete.
     *
     * @param action the handler to run when the result is complete
     * @return {@code this}
     */
    Deferred<T> then(Resolved<? super T> action);

    /**
     * Adds an handler which will be executed when the result is complete.
     *
     * @param executor the executor to run the handler on
     * @param action the handler to run when the result is complete
     * @return {@code this}
     */
    Deferred<T> then(Executor executor, Resolved<? super T> action);

    /**
     * Adds an handler which will be executed when the result throws an error.
     *
     * @param action the handler to run when the result throws an error
     * @return {@code this}
     */
    Deferred<T> fail(Rejected action);

    /**
     * Adds an handler which will be executed when the result throws an error.
     *
     * @param executor the executor to run the handler on
     * @param action the handler to run when the result throws an error
     * @return {@code this}
     */
    Deferred<T> fail(Executor executor, Rejected action);

    /**
     * Adds an handler which will be executed when the result is complete.
     *
     * @param action the handler to run when the result is cancelled, resolved, or rejected
     * @return {@code this}
     */
    Deferred<T> always(Runnable action);

    /**
     * Adds an handler which will be executed when the result is complete.
     *
     * @param executor the executor to run the handler on
     * @param action the handler to run when the result is cancelled, resolved, or rejected
     * @return {@code this}
     */
    Deferred<T> always(Executor executor, Runnable action);

    /**
     * Determines if this result is complete.  It will either have been resolved,
     * rejected, or cancelled at this point.
     *
     * @return {@code true} if the result is complete or {@code false} if not
     */
    boolean isDone();

    /**
     * Determines if this result has been resolved with a value.
     *
     * @return {@code true} if resolved or {@code false} if not
     */
    boolean isResolved();

    /**
     * Determines if this result has been rejected with a throwable.
     *
     * @return {@code true} if rejected or {@code false} if not
     */
    boolean isRejected();

    /**
     * Determines if this result has been cancelled.
     *
     * @return {@code true} if cancelled or {@code false} if not
     */
    boolean isCancelled();
}
