/*
 * The countDown that leaves the count at zero runs the action on that thread through a RunOnce
 * wrapper. A second internal latch is released when the action finishes, and both await forms wait
 * on it after the main latch, so waiters return only after the action ends.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.concurrent.once.RunOnce;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Performs an action when after the count reaches zero for the first time.
 */
@BridgeMethodsAdded
public class ActionCountDownLatch
extends CountDownLatch
{

    /**
     * Released in finally, so awaiters are freed even when the action throws.
     */
    private final CountDownLatch onZeroActionLatch = new CountDownLatch(1);
    private final RunOnce onZeroActionOnce;



    public ActionCountDownLatch(int count, final Runnable onZeroAction)
    {
        super(count);
        Check.nonNull(onZeroAction, "onZeroAction");
        this.onZeroActionOnce = new RunOnce()
            {
                protected void doRun()
                {
                    try
                    {
                        onZeroAction.run();
                    }
                    finally
                    {
                        onZeroActionLatch.countDown();
                    }
                }
            };
    }



    @Override
    public void countDown()
    {
        super.countDown();
        // Every countDown that finds the count at zero calls the wrapper, including calls after
        // zero was already reached.
        if (getCount() == 0)
            onZeroActionOnce.run();
    }

    @Override
    public void await()
    throws InterruptedException
    {
        super.await();
        onZeroActionLatch.await();
    }

    @Override
    public boolean await(long timeout, TimeUnit unit)
    throws InterruptedException
    {
        long startTime = System.nanoTime();
        boolean signalled = super.await(timeout, unit);
        if (signalled)
        {
            long waitTime = System.nanoTime() - startTime;
            // Only the time left is spent on the action latch: timeout 100 ms, main latch took 30
            // ms, so 70 ms remain. If none remain, false is returned even though the count reached
            // zero.
            long newTimeout = unit.toNanos(timeout) - waitTime;
            if (newTimeout > 0)
                signalled = onZeroActionLatch.await(newTimeout, TimeUnit.NANOSECONDS);
            else
                signalled = false;
        }
        return signalled;
    }



}
