/*
 * Base lifecycle for services. start may succeed once: it sets the started flag and calls
 * acquireResources. If that throws, it logs, runs beginStop then completeStop, and rethrows the
 * original failure. stop acts only after start, setting stopped and calling beginStop. The
 * subclass calls completeStop when its stop work ends; that runs releaseResources and counts down
 * the caller-supplied shutdown latch. The static helpers tolerate null arguments.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.Exceptions;
import com.torrotix.integration.origami.commons.util.concurrent.once.RunOnce;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@BridgeMethodsAdded
public abstract class Service
{

    public static void stop(Service service)
    {
        if (service != null)
            service.stop();
    }

    public static void shutdownNow(ExecutorService executor)
    {
        if (executor != null)
            executor.shutdownNow();
    }

    public static void awaitTermination(ExecutorService executor)
    throws InterruptedException
    {
        // Long.MAX_VALUE seconds makes the wait unbounded in practice.
        if (executor != null)
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
    }

    protected static void interrupt(Thread thread)
    {
        if (thread != null)
            thread.interrupt();
    }

    protected static void join(Thread thread)
    throws InterruptedException
    {
        // A thread joining itself would never return, so a stop running on the service's own
        // thread skips the join.
        if (thread != null && thread != Thread.currentThread())
            thread.join();
    }



    private final AtomicStartSupport atomicStartSupport = new AtomicStartSupport();

    /**
     * A releaseResources failure is logged, not thrown, and the latch counts down in finally, so
     * waiters are released either way.
     */
    private final Runnable completeStopAction = new RunOnce()
        {
            protected void doRun()
            {
                try
                {
                    Logger log = getLogger();
                    try
                    {
                        releaseResources();
                    }
                    catch (Throwable t)
                    {
                        log.error("Exception while releasing resources", t);
                    }
                    if (log.isDebugEnabled())
                        log.debug(Service.this.getClass().getSimpleName() + " stopped");
                }
                finally
                {
                    shutdownLatch.countDown();
                }
            }
        };

    private final CountDownLatch shutdownLatch;

    private volatile boolean stopped;



    protected Service(CountDownLatch shutdownLatch)
    {
        this.shutdownLatch = Check.nonNull(shutdownLatch, "shutdownLatch");
    }



    public void start()
    {
        Logger log = getLogger();
        atomicStartSupport.assertNotStartedAndSetStarted();
        try
        {
            acquireResources();

            if (log.isDebugEnabled())
                log.debug(getClass().getSimpleName() + " started");
        }
        catch (Throwable t)
        {
            // Errors during this cleanup are swallowed so the finally always rethrows the original
            // t.
            try
            {
                log.error(getClass().getSimpleName() + " failed during start", t);
                try
                {
                    beginStop();
                }
                finally
                {
                    completeStop();
                }
            }
            catch (Throwable swallow)
            {
                // swallow and throw original exception
            }
            finally
            {
                Exceptions.throwIt(t);
            }
        }
        finally
        {
            // A stop arriving while acquireResources runs sets stopped, so beginStop runs again
            // here and the stop is not lost. beginStop can therefore run more than once, and
            // subclasses must tolerate that.
            if (stopped)
                beginStop();
        }
    }

    public void stop()
    {
        // Before start this does nothing and leaves stopped false, so a later start proceeds
        // normally.
        if (atomicStartSupport.isStarted())
        {
            stopped = true;
            beginStop();
        }
    }



    protected void assertNotStart()
    {
        atomicStartSupport.assertNotStarted();
    }

    protected void assertStarted()
    {
        atomicStartSupport.assertStarted();
    }

    protected void completeStop()
    {
        completeStopAction.run();
    }



    protected abstract void beginStop();

    protected abstract void acquireResources()
    throws Exception;

    protected abstract void releaseResources();

    protected abstract Logger getLogger();



}
