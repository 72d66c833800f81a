/*
 * Runs ChangeTrend.doPreInitialize on a separate named thread, inside a new UnitOfWork for the
 * given user, and waits up to a timeout for it to finish. The worker thread records that it
 * finished, and any Throwable it threw, in volatile fields that execute reads once the join
 * returns. A recorded failure is rethrown wrapped in ExecutionException. Otherwise a worker still
 * running at the deadline is interrupted, and execute returns true.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.concurrent.ExecutionException;

class ChangeTrendPreInitializer {
    private ChangeTrend trend;
    private UBuildUser user;
    
    private volatile boolean threadCompleted;
    private volatile Throwable threadException;
    
    public ChangeTrendPreInitializer(ChangeTrend trend, UBuildUser user) {
        setTrend(trend);
        setUser(user);
    }
    
    /**
     * A timeout of 0 makes join wait until the worker ends, so the result is then false unless the
     * worker failed.
     */
    public boolean execute(long timeout)
            throws ExecutionException, InterruptedException {
        Thread thread = preInitializeInNewThreadAndWait(timeout);
        // Read before the exception check: a worker that has not set the flag by the deadline
        // counts as timed out.
        boolean timedOut = !isThreadCompleted();
        
        Throwable exception = getThreadException();
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        
        if (timedOut) {
            // The trend's loops check Thread.interrupted and throw InterruptedException, which the
            // worker then records as its exception instead of running on.
            thread.interrupt();
        }
        
        return timedOut;
    }
    
    protected Thread preInitializeInNewThreadAndWait(long timeout)
            throws InterruptedException {
        Thread thread = new Thread("ChangeTrendPreInitializeOperation " +
                    "(buildlife " + getBuildLifeId() + ")") {
			
			@Override
			public void run() {
			    preInitialize();
			}
		};
		
    	thread.start();
		thread.join(timeout);
		
		return thread;
    }
    
    protected Long getBuildLifeId() {
        return getTrend().getFirst().getId();
    }

    protected void preInitialize() {
        try {
            // Binding the new UnitOfWork to the worker thread gives doPreInitialize's persistence
            // calls this user; the inner finally closes it even when they fail.
            UnitOfWork uow = newUnitOfWork();
            try {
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
            // Set in finally so that execute sees the worker as completed after a failure too.
            setThreadCompleted(true);
        }
    }
   
    protected UnitOfWork newUnitOfWork() {
        return UnitOfWork.create(getUser());
    }

    protected Throwable getThreadException() {
        return threadException;
    }
    protected void setThreadException(Throwable exception) {
        this.threadException = exception;
    }
    
    protected ChangeTrend getTrend() {
        return trend;
    }
    protected void setTrend(ChangeTrend trend) {
        this.trend = trend;
    }
    
    protected UBuildUser getUser() {
        return user;
    }
    protected void setUser(UBuildUser user) {
        this.user = user;
    }
    
    protected boolean isThreadCompleted() {
        return threadCompleted;
    }
    protected void setThreadCompleted(boolean completed) {
        this.threadCompleted = completed;
    }
}
