package com.torrotix.integration.origami.commons.util.concurrent.once;

/**
 * A runnable task which is only {@linkplain Runnable#run() run} the first time.
 * Later calls to {@link #run()} return immediately without waiting.
 */
public abstract class RunOnce
    implements Runnable
{
    private volatile boolean executed;

    /**
     * Constructor.<p>
     *
     * RunOnce is a one off and cannot be reused. To run again, create a new
     * instance of your subclass of RunOnce.
     */
    protected RunOnce()
    {
    }

    @Override
    public final void run()
    {
        // The volatile fast path avoids taking the monitor once a run has started.
        if (!executed)
        {
            boolean executed;
            synchronized (this)
            {
                executed = this.executed;
                if (!executed)
                {
                    // The flag is set before doRun, outside the monitor, so concurrent callers
                    // return without waiting and a throwing doRun is never retried.
                    this.executed = true;
                }
            }

            if (!executed)
            {
                doRun();
            }
        }
    }

    protected abstract void doRun();
}
