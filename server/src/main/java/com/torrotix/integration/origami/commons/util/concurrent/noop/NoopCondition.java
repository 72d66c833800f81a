/*
 * A Condition that never blocks. The waiting methods only check the interrupt status and then
 * return at once, while the signals do nothing. Timed waits report the time as not used up, except
 * that awaitNanos takes off one nanosecond.
 */
package com.torrotix.integration.origami.commons.util.concurrent.noop;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

class NoopCondition
    implements Condition
{
    public NoopCondition()
    {
    }

    @Override
    public void await()
        throws InterruptedException
    {
        // Thread.interrupted clears the flag before throwing, as the Condition contract expects
        // for an interrupted wait.
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }
    }

    @Override
    public boolean await(long time, TimeUnit unit)
        throws InterruptedException
    {
        // True only if more than one nanosecond was given. Example: await(1, NANOSECONDS) calls
        // awaitNanos(1), which returns 0, so the result is false.
        return awaitNanos(unit.toNanos(time)) > 0L;
    }

    @Override
    public long awaitNanos(long nanosTimeout)
        throws InterruptedException
    {
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }

        // Returns one less than the given timeout, so a timeout of 5 gives 4 and a timeout of 1
        // gives 0.
        return nanosTimeout - 1L;
    }

    /**
     * Returns immediately and leaves the interrupt status untouched.
     */
    @Override
    public void awaitUninterruptibly()
    {
    }

    @Override
    public boolean awaitUntil(Date deadline)
        throws InterruptedException
    {
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }

        // Reports the deadline as not reached whatever the deadline is, once the interrupt check
        // passes.
        return true;
    }

    @Override
    public void signal()
    {
    }

    @Override
    public void signalAll()
    {
    }
}
