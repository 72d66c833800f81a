package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.concurrent.ExecutionException;

/**
 * Runs IssueTrend.doPreInitialize() on its own thread with a new UnitOfWork for the given user,
 * and waits a bounded time for it to finish.
 */
public class IssueTrendPreInitializer {
    private IssueTrend trend;
    private UBuildUser user;
    /**
     * These are volatile so the waiting thread sees the worker's writes even when join() returns
     * on timeout.
     */
    private volatile boolean threadCompleted;
    private volatile Throwable threadException;

    public IssueTrendPreInitializer(IssueTrend trend, UBuildUser user) {
        setTrend(trend);
        setUser(user);
    }

    /**
     * @param timeout
     *      the maximum length of time (in milliseconds) to wait for
     *      pre-initialization to complete before interrupting the
     *      pre-initialization thread.
     * @return
     *      <code>true</code> if the timeout was exceeded.
     */
    public boolean execute(long timeout) throws ExecutionException, InterruptedException {
        Thread thread =
            preInitializeInNewThreadAndWait(timeout);
        // The completed flag is read before the exception. The worker writes the exception before
        // setting completed, so a completed run with an error is never reported as a success.
        boolean timedOut = !isThreadCompleted();
        Throwable exception = getThreadException();

        // An error takes precedence over a timeout. In that case the worker is not interrupted,
        // since it has already failed.
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        else if (timedOut) {
            // interrupt the thread
            thread.interrupt();
        }

        return timedOut;
    }

    /**
     * Run {@link #preInitialize()} in a separate thread and wait for
     * completion.
     * 
     * @param timeout
     *      the maximum length of time (in ms) to wait for thread completion.
     * @return
     *      the thread which was started in order to run the preinitialize.
     * @throws InterruptedException
     *      if the current thread is interrupted while waiting for the
     *      preinitialize thread to complete.
     */
    protected Thread preInitializeInNewThreadAndWait(long timeout)
            throws InterruptedException {

        Thread thread = new Thread(
                "ChangeTrendPreInitializeOperation " +
                "(buildlife " + getBuildLifeId() + ")") {
            @Override
            public void run() {
                preInitialize();
            }
        };
        thread.start();
        // Per Thread.join, a timeout of 0 waits until the worker ends, with no limit.
        thread.join(timeout);
        return thread;
    }

    /**
     * @return the id of this initializer's trend's first build life.
     */
    protected Long getBuildLifeId() {
        return getTrend().getFirst().getId();
    }

    protected void preInitialize() {
        try {
            UnitOfWork uow = newUnitOfWork();
            try {
                // Persistence calls made by doPreInitialize use this thread's UnitOfWork. It is
                // closed in the finally block even if initialization throws.
                uow.bindThread();
                getTrend().doPreInitialize();
            }
            finally {
                uow.close();
            }
        }
        catch (Throwable e) {
            setThreadException(e);
        }
        finally {
            // Set even on failure, so execute() never mistakes an error for a timeout.
            setThreadCompleted(true);
        }
    }

    /**
     * @return a new UoW, created with the user given in this instance's ctor.
     */
    protected UnitOfWork newUnitOfWork() {
        return UnitOfWork.create(getUser());
    }

    /**
     * @return the threadException
     */
    protected Throwable getThreadException() {
        return threadException;
    }

    /**
     * @param exception the threadException to set
     */
    protected void setThreadException(Throwable exception) {
        this.threadException = exception;
    }

    /**
     * @return the trend
     */
    protected IssueTrend getTrend() {
        return trend;
    }

    /**
     * @param trend the trend to set
     */
    protected void setTrend(IssueTrend trend) {
        this.trend = trend;
    }

    /**
     * @return the user
     */
    protected UBuildUser getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    protected void setUser(UBuildUser user) {
        this.user = user;
    }

    /**
     * @return <code>true</code> if the thread has completed, otherwise
     *      <code>false</code>.
     */
    protected boolean isThreadCompleted() {
        return threadCompleted;
    }

    /**
     * @param completed the threadCompleted to set
     */
    protected void setThreadCompleted(boolean completed) {
        this.threadCompleted = completed;
    }
}
