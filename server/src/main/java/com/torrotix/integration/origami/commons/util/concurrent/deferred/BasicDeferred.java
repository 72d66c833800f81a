/*
 * A one-shot completion cell that is resolved with a value, rejected with a cause, or cancelled,
 * and runs callbacks registered for that outcome. The first of resolve, reject or cancel to take
 * the lock stores the outcome in value. It then detaches the pending handler list and runs each
 * matching handler on the completing thread while still holding the lock. Handlers registered
 * after completion run at once on the registering thread if they match the outcome; otherwise they
 * are dropped. Executor variants wrap the handler so the completing thread only submits it to the
 * executor.
 */
package com.torrotix.integration.origami.commons.util.concurrent.deferred;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

public class BasicDeferred<T>
    implements Deferred<T>
{
    /**
     * Wrapping each outcome in an object means a null result still counts as done. The subclass
     * tells which outcome happened, so the is* queries use instanceof instead of a separate flag.
     */
    private static abstract class Value<T>
    {
        abstract T get();
    }

    private static final class Resolution<T>
        extends Value<T>
    {
        final T value;

        Resolution(T value)
        {
            this.value = value;
        }

        @Override
        T get()
        {
            return value;
        }
    }

    /**
     * The cause may be null; isRejected still returns true because it checks the class, not the
     * cause.
     */
    private static final class Rejection
        extends Value<Throwable>
    {
        final Throwable cause;

        Rejection(Throwable cause)
        {
            this.cause = cause;
        }

        @Override
        Throwable get()
        {
            return cause;
        }
    }

    /**
     * Carries no data; get returns null and is never used for dispatch, which relies only on
     * instanceof.
     */
    private static final class Cancellation
        extends Value<Void>
    {
        @Override
        Void get()
        {
            return null;
        }
    }

    /**
     * Implements both Resolved and Runnable. run(T) stores the result and submits this object, and
     * the executor later calls run(), which hands the stored result to the wrapped action. Because
     * it is also a Runnable, the dispatch loops below must check Resolved first or exclude it from
     * their plain-Runnable branches.
     */
    private static final class ExecutorResolved<T>
        implements Resolved<T>, Runnable
    {
        final Executor executor;
        final Resolved<? super T> action;
        T result;

        ExecutorResolved(Executor executor, Resolved<? super T> action)
        {
            this.executor = executor;
            this.action = action;
        }

        @Override
        @SuppressWarnings("unused")
        public void run(T result)
        {
            // Written before execute, so by the Executor happens-before rule the executor's thread
            // sees it in run(). It is written only once, since the wrapper is registered once and
            // completion happens once.
            this.result = result;
            executor.execute(this);
        }

        @Override
        public void run()
        {
            action.run(result);
        }
    }

    /**
     * Rejection counterpart of ExecutorResolved; because it is also a Runnable, runResolveActions
     * and runCancelActions explicitly skip it.
     */
    private static final class ExecutorRejected
        implements Rejected, Runnable
    {
        final Executor executor;
        final Rejected action;
        Throwable cause;

        ExecutorRejected(Executor executor, Rejected action)
        {
            this.executor = executor;
            this.action = action;
        }

        @Override
        @SuppressWarnings("unused")
        public void run(Throwable cause)
        {
            this.cause = cause;
            executor.execute(this);
        }

        @Override
        public void run()
        {
            action.run(cause);
        }
    }

    /**
     * A plain Runnable, so it is treated as an always-handler for every outcome; running it only
     * submits the action, which then runs on the executor's thread.
     */
    private static final class ExecutorRunnable
        implements Runnable
    {
        final Executor executor;
        final Runnable action;

        ExecutorRunnable(Executor executor, Runnable action)
        {
            this.executor = executor;
            this.action = action;
        }

        @Override
        public void run()
        {
            executor.execute(action);
        }
    }

    /**
     * Guards actions and the one transition of value. Because it is reentrant, a handler running
     * under it may call then, fail, always or resolve on this same object without deadlock. Then,
     * fail and always run their handler at once if it matches the outcome, and the setters return
     * false.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Null until the first pending registration. Holds Resolved, Rejected and Runnable handlers
     * mixed, in registration order, and is set back to null on completion.
     */
    private List<Object> actions;

    /**
     * Null while pending and written once under the lock. It is volatile so isDone and the other
     * queries read it without locking.
     */
    private volatile Value<?> value;

    @Override
    public boolean resolve(T value)
    {
        return setResolved(value);
    }

    @Override
    public boolean reject(Throwable cause)
    {
        return setRejected(cause);
    }

    @Override
    @SuppressWarnings("unused")
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        // mayInterruptIfRunning is ignored; cancelling only stores a Cancellation and runs the
        // plain Runnable handlers.
        return setCancelled();
    }

    /**
     * A pending deferred queues the action. An already resolved one runs it now on the caller's
     * thread under the lock. A rejected or cancelled one silently discards it.
     */
    @Override
    public Deferred<T> then(Resolved<? super T> action)
    {
        if (action != null)
        {
            lock.lock();
            try
            {
                if (!isDone())
                {
                    add(action);
                }
                else if (isResolved())
                {
                    @SuppressWarnings("unchecked")
                    Resolution<T> value = (Resolution<T>)this.value;

                    beforeAction(action);
                    try
                    {
                        action.run(value.get());
                    }
                    finally
                    {
                        afterAction(action);
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
        }

        return this;
    }

    /**
     * A null executor falls back to the direct overload, so the handler runs on the completing or
     * registering thread.
     */
    @Override
    public Deferred<T> then(Executor executor, Resolved<? super T> action)
    {
        if (action != null)
        {
            if (executor != null)
            {
                then(new ExecutorResolved<T>(executor, action));
            }
            else
            {
                then(action);
            }
        }

        return this;
    }

    /**
     * Mirror of then for rejections: a pending deferred queues the action, and a rejected one runs
     * it now. A resolved or cancelled one discards it.
     */
    @Override
    public Deferred<T> fail(Rejected action)
    {
        if (action != null)
        {
            lock.lock();
            try
            {
                if (!isDone())
                {
                    add(action);
                }
                else if (isRejected())
                {
                    Rejection value = (Rejection)this.value;

                    beforeAction(action);
                    try
                    {
                        action.run(value.get());
                    }
                    finally
                    {
                        afterAction(action);
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
        }

        return this;
    }

    @Override
    public Deferred<T> fail(Executor executor, Rejected action)
    {
        if (action != null)
        {
            if (executor != null)
            {
                fail(new ExecutorRejected(executor, action));
            }
            else
            {
                fail(action);
            }
        }

        return this;
    }

    /**
     * Runs for all three outcomes, so once done it always runs immediately.
     */
    @Override
    public Deferred<T> always(Runnable action)
    {
        if (action != null)
        {
            lock.lock();
            try
            {
                if (!isDone())
                {
                    add(action);
                }
                else
                {
                    beforeAction(action);
                    try
                    {
                        action.run();
                    }
                    finally
                    {
                        afterAction(action);
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
        }

        return this;
    }

    @Override
    public Deferred<T> always(Executor executor, Runnable action)
    {
        if (action != null)
        {
            if (executor != null)
            {
                always(new ExecutorRunnable(executor, action));
            }
            else
            {
                always(action);
            }
        }

        return this;
    }

    @Override
    public final boolean isDone()
    {
        return value != null;
    }

    @Override
    public final boolean isResolved()
    {
        // instanceof is false for null, so a pending deferred answers false here and in the two
        // queries below.
        return value instanceof Resolution<?>;
    }

    @Override
    public final boolean isRejected()
    {
        return value instanceof Rejection;
    }

    @Override
    public final boolean isCancelled()
    {
        return value instanceof Cancellation;
    }

    /**
     * The value is stored before handlers run, so a handler calling isResolved sees true. Example:
     * resolve("a") returns true and runs the queued handlers; a later reject(e) finds isDone true,
     * returns false and runs nothing.
     */
    protected final boolean setResolved(T value)
    {
        boolean resolved = false;
        lock.lock();
        try
        {
            if (!isDone())
            {
                this.value = new Resolution<T>(value);

                resolved = true;

                // The list is detached first, and isDone is already true. Any handler registered
                // during the loop therefore takes the immediate path instead of adding to the list
                // being iterated.
                runResolveActions(clearActions(), value);
            }
        }
        finally
        {
            lock.unlock();
        }

        return resolved;
    }

    protected final boolean setRejected(Throwable cause)
    {
        boolean rejected = false;
        lock.lock();
        try
        {
            if (!isDone())
            {
                this.value = new Rejection(cause);
                rejected = true;

                runRejectActions(clearActions(), cause);
            }
        }
        finally
        {
            lock.unlock();
        }

        return rejected;
    }

    protected final boolean setCancelled()
    {
        boolean cancelled = false;
        lock.lock();
        try
        {
            if (!isDone())
            {
                this.value = new Cancellation();
                cancelled = true;

                // Only handlers registered through always, directly or with an executor, run here.
                runCancelActions(clearActions());
            }
        }
        finally
        {
            lock.unlock();
        }

        return cancelled;
    }

    /**
     * Hook for subclasses called around each handler run, on both the queued and immediate paths.
     * afterAction sits in a finally, so it runs even when the handler throws. For executor
     * wrappers, the hooks bracket only the submission, not the wrapped action.
     */
    protected void beforeAction(@SuppressWarnings("unused") Object action)
    {
    }

    protected void afterAction(@SuppressWarnings("unused") Object action)
    {
    }

    /**
     * Callers must hold the lock and the deferred must still be pending; the list is created
     * lazily on first use.
     */
    private void add(Object action)
    {
        assert action instanceof Resolved<?> || action instanceof Rejected || action instanceof Runnable;
        assert lock.isHeldByCurrentThread();
        assert !isDone();

        if (actions == null)
        {
            actions = new ArrayList<Object>();
        }

        actions.add(action);
    }

    /**
     * Hands the list to the caller and clears the field; the result is null if nothing was ever
     * registered.
     */
    private List<Object> clearActions()
    {
        assert lock.isHeldByCurrentThread();

        List<Object> result = actions;
        actions = null;

        return result;
    }

    /**
     * Runs only plain Runnables. The exclusions matter because the executor wrappers are Runnables
     * too: calling run() on an ExecutorResolved here would pass its still-null result field to the
     * action.
     */
    private void runCancelActions(List<Object> actions)
    {
        assert lock.isHeldByCurrentThread();

        if (actions != null)
        {
            for (Object action : actions)
            {
                if (action instanceof Runnable && !(action instanceof Resolved<?>) && !(action instanceof Rejected))
                {
                    beforeAction(action);
                    try
                    {
                        ((Runnable)action).run();
                    }
                    finally
                    {
                        afterAction(action);
                    }
                }
            }
        }
    }

    /**
     * Handlers run in registration order. Resolved is tested first so ExecutorResolved receives
     * run(result). Plain Runnables also run, while Rejected handlers, including the Runnable
     * ExecutorRejected, are skipped.
     */
    private void runResolveActions(List<Object> actions, T result)
    {
        assert lock.isHeldByCurrentThread();

        if (actions != null)
        {
            for (Object action : actions)
            {
                assert action != null;

                beforeAction(action);

                try
                {
                    if (action instanceof Resolved<?>)
                    {
                        @SuppressWarnings("unchecked")
                        Resolved<T> r = (Resolved<T>)action;

                        r.run(result);
                    }
                    else if (action instanceof Runnable && !(action instanceof Rejected))
                    {
                        Runnable r = (Runnable)action;

                        r.run();
                    }
                }
                finally
                {
                    afterAction(action);
                }
            }
        }
    }

    /**
     * Mirror of runResolveActions. Rejected handlers get the cause, plain Runnables run, and
     * Resolved handlers, including the Runnable ExecutorResolved, are skipped.
     */
    private void runRejectActions(List<Object> actions, Throwable cause)
    {
        assert lock.isHeldByCurrentThread();

        if (actions != null)
        {
            for (Object action : actions)
            {
                assert action != null;

                beforeAction(action);

                try
                {
                    if (action instanceof Rejected)
                    {
                        Rejected r = (Rejected)action;

                        r.run(cause);
                    }
                    else if (action instanceof Runnable && !(action instanceof Resolved<?>))
                    {
                        Runnable r = (Runnable)action;

                        r.run();
                    }
                }
                finally
                {
                    afterAction(action);
                }
            }
        }
    }
}
