/*
 * A Condition whose waits never block and whose signals do nothing. The interruptible waits only
 * check and clear the thread's interrupt flag, throwing InterruptedException if it was set, then
 * return at once. The timed waits answer as if time were still left, and awaitUntil always reports
 * true.
 */
package com.torrotix.integration.origami.concurrent.noop;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * Implementation of Condition that does nothing.
 */
@Deprecated @BridgeMethodsAdded
class NoopCondition implements Condition {

    public NoopCondition() {
        super();
    }

    /**
     * @see java.util.concurrent.locks.Condition#await()
     */
    @Override
    public void await() throws InterruptedException {
        // Thread.interrupted clears the flag as it reads it, so a pending interrupt is reported
        // once and then consumed.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * @see java.util.concurrent.locks.Condition#await(long, java.util.concurrent.TimeUnit)
     */
    @Override
    public boolean await(long time, TimeUnit unit) throws InterruptedException {
        // The result is true only when the timeout converts to at least 2 ns, because awaitNanos
        // subtracts one: 0 ms gives -1 and false, 1 ms gives 999999 and true.
        return (awaitNanos(unit.toNanos(time)) > 0L);
    }

    /**
     * @see java.util.concurrent.locks.Condition#awaitNanos(long)
     */
    @Override
    public long awaitNanos(long nanosTimeout) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        // Answers as if one nanosecond had passed without waiting. Callers of this API treat a
        // result of 0 or less as "time is up".
        return (nanosTimeout - 1L);
    }

    /**
     * @see java.util.concurrent.locks.Condition#awaitUninterruptibly()
     */
    @Override
    public void awaitUninterruptibly() {}

    /**
     * @see java.util.concurrent.locks.Condition#awaitUntil(java.util.Date)
     */
    @Override
    public boolean awaitUntil(Date deadline) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return true;
    }

    /**
     * @see java.util.concurrent.locks.Condition#signal()
     */
    @Override
    public void signal() {}

    /**
     * @see java.util.concurrent.locks.Condition#signalAll()
     */
    @Override
    public void signalAll() {}
}
