package com.torrotix.integration.origami.commons.util.concurrent.once;

/**
 * A runnable task which is only {@linkplain Runnable#run() run} the first time.
 * If a second or later thread attempts to run doRun(), it will wait for the first thread to
 * finish running doRun().
 *
 * Subclasses must implement {@link #doRun()} instead of {@link #run()}.
 */
public abstract class RunOnceWithWait
    implements Runnable
{
    private volatile boolean executed;

    /**
     * Constructor.<p>
     *
     * RunOnceWithWait is a one off and cannot be reused. To create a new instance of a RunOnceWithWait,
     * create a new instance of your subclass of RunOnceWithWait.
     */
    protected RunOnceWithWait()
    {
    }

    @Override
    public void run()
    {
        if (!executed)
        {
            synchronized (this)
            {
                if (!executed)
                {
                    // doRun runs while the monitor is held, so later callers block until it ends.
                    try
                    {
                        doRun();
                    }
                    finally
                    {
                        // Set in finally, so a doRun that throws still counts as done and is not
                        // attempted again.
                        executed = true;
                    }
                }
            }
        }
    }

    protected abstract void doRun();
}
