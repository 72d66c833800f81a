/*
 * Base for a thread with one guarded start. start rejects a second call, runs the prestart hook on
 * the caller's thread, then starts the thread. run calls doRun, logs failures other than
 * interruptions, and always counts down the supplied shutdown latch, so owners can wait on the
 * latch for the thread to finish.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.Exceptions;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

@BridgeMethodsAdded
public abstract class ServiceThread extends Thread
{

    private final AtomicStartSupport atomicStartSupport = new AtomicStartSupport();

    private final CountDownLatch shutdownLatch;



    public ServiceThread(String name, CountDownLatch shutdownLatch)
    {
        super(name);
        this.shutdownLatch = Check.nonNull(shutdownLatch, "shutdownLatch");
    }



    @Override
    public void start()
    {
        // A repeated start throws IllegalStateException here, before prestart or Thread.start run.
        atomicStartSupport.assertNotStartedAndSetStarted();
        prestart();
        super.start();
    }

    @Override
    public void run()
    {
        Logger log = getLogger();
        try
        {
            if (log.isDebugEnabled())
                log.debug("Started thread " + getName());
            doRun();
        }
        catch (Throwable t)
        {
            // Failures for which Exceptions.isCauseInterruption returns true end the thread
            // quietly, without an error log.
            if (!Exceptions.isCauseInterruption(t))
                log.error("Failure in thread " + getName(), t);
        }
        finally
        {
            // Counted down in finally, so latch waiters are released even when doRun fails.
            shutdownLatch.countDown();
            if (log.isDebugEnabled())
                log.debug("Thread " + getName() + " shutdown complete");
        }
    }

    public boolean isStarted()
    {
        return atomicStartSupport.isStarted();
    }



    protected void prestart()
    {
        // override in subclasses
    }

    protected void assertNotStarted()
    {
        atomicStartSupport.assertNotStarted();
    }

    protected void assertStarted()
    {
        atomicStartSupport.assertStarted();
    }

    protected abstract void doRun()
    throws Exception;

    protected abstract Logger getLogger();



}
