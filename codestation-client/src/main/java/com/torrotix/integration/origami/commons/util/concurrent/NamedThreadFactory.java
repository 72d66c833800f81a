/*
 * Creates threads named "<factory name>-<n>", with n counting up from 0, all in one thread group
 * whose uncaught-exception hook logs at fatal level through log4j. Each thread clears its log4j
 * NDC when its run ends, whether or not the task threw. The daemon flag is fixed per factory by
 * ThreadMode. Registered listeners hear of every new thread before newThread returns it unstarted.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

@BridgeMethodsAdded
public class NamedThreadFactory implements ThreadFactory
{

    @BridgeMethodsAdded
    public enum ThreadMode
    {
        DAEMON, NON_DAEMON
    }

    @BridgeMethodsAdded
    private static final class NamedThreadGroup extends ThreadGroup
    {
        private final Logger log;

        NamedThreadGroup(String name)
        {
            super(name);
            // The logger name carries the group name, e.g. factory "io" logs under
            // "...NamedThreadFactory[io]".
            log = Logger.getLogger(NamedThreadFactory.class.getName() + "[" + name + "]");
        }

        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            log.fatal(t + " terminated due to uncaught exception: " + e, e);
        }
    }

    @BridgeMethodsAdded
    private static final class NamedThread extends Thread
    {
        NamedThread(ThreadGroup group, Runnable target, String name)
        {
            super(group, target, name);
        }

        @Override
        public void run()
        {
            try
            {
                super.run();
            }
            finally
            {
                // In finally, so this thread's diagnostic context is dropped even when the task
                // throws.
                NDC.remove();
            }
        }
    }



    /**
     * getAndIncrement starts at 0, so the first thread of factory "io" is "io-0", then "io-1".
     */
    private final AtomicInteger counter = new AtomicInteger();

    private final String name;
    private final ThreadGroup group;
    private final ThreadGroup finalizerGroup;

    private final boolean daemon;

    /**
     * Copy-on-write lets newThread iterate a snapshot while other threads add or remove listeners,
     * with no lock.
     */
    private final CopyOnWriteArrayList<ThreadFactoryListener> listeners
            = new CopyOnWriteArrayList<ThreadFactoryListener>();



    public NamedThreadFactory(String name, ThreadMode threadMode)
    {
        this.name = name;
        this.daemon = threadMode == ThreadMode.DAEMON;
        this.group = new NamedThreadGroup(name);
        // A daemon group is destroyed by the JDK once its last thread ends; this is separate from
        // each thread's own daemon flag set in newThread.
        this.group.setDaemon(true);
        // A child of group that only finalize touches; no thread created here is placed in it.
        this.finalizerGroup = new ThreadGroup(group, name + "-FinalizerGroup");
    }



    public Thread newThread(Runnable runnable)
    {
        Thread thread = new NamedThread(group, runnable, nextThreadName());
        thread.setDaemon(daemon);
        for (ThreadFactoryListener listener : listeners)
            listener.threadCreated(thread);
        return thread;
    }

    public String getName()
    {
        return name;
    }

    public ThreadGroup getGroup()
    {
        return group;
    }

    protected int nextId()
    {
        return counter.getAndIncrement();
    }

    protected String nextThreadName()
    {
        return getName() + "-" + nextId();
    }

    public void addThreadFactoryListener(ThreadFactoryListener listener)
    {
        listeners.add(listener);
    }

    public void removeThreadFactoryListener(ThreadFactoryListener listener)
    {
        listeners.remove(listener);
    }

    protected void finalize()
    throws Throwable
    {
        try
        {
            // destroy throws IllegalThreadStateException if the group still has threads or is
            // already destroyed; that case is ignored.
            finalizerGroup.destroy();
        }
        catch (IllegalThreadStateException e)
        {
            // ignore
        }
    }


}
