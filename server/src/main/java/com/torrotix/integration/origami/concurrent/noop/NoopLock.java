/*
 * Each call returns at once, so code written against Lock runs unguarded.
 */
package com.torrotix.integration.origami.concurrent.noop;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * {@link Lock} NOOP implementation: locking always succeeds at once and excludes nothing.
 */
public class NoopLock
    implements Lock
{
    @Override
    public void lock()
    {
    }

    @Override
    public void lockInterruptibly()
    {
    }

    @Override
    public boolean tryLock()
    {
        return true;
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit)
    {
        // The time and unit arguments are ignored, so the call never waits.
        return true;
    }

    @Override
    public void unlock()
    {
    }

    @Override
    public Condition newCondition()
    {
        // Each call returns a new NoopCondition.
        return new NoopCondition();
    }
}
