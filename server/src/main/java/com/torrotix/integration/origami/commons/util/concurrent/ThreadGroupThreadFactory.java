/*
 * Creates threads in one given thread group with default Thread names, and tells every registered
 * listener about each thread before returning it unstarted.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

@BridgeMethodsAdded
public class ThreadGroupThreadFactory implements ThreadFactory
{

    final ThreadGroup threadGroup;

    private final Set<ThreadFactoryListener> listeners = Collections.synchronizedSet(
            new HashSet<ThreadFactoryListener>());



    public ThreadGroupThreadFactory(ThreadGroup threadGroup)
    {
        this.threadGroup = threadGroup;
    }



    public Thread newThread(Runnable r)
    {
        // Daemon status and priority are not set, so they come from the Thread constructor's
        // defaults for the creating thread and group.
        Thread thread = new Thread(threadGroup, r);
        // Iterating a synchronizedSet needs a manual lock on it. Listeners run while the lock is
        // held, so add or remove calls from other threads wait until notification ends.
        synchronized (listeners)
        {
            for (ThreadFactoryListener listener : listeners)
                listener.threadCreated(thread);
        }
        return thread;
    }

    public void addThreadFactoryListener(ThreadFactoryListener listener)
    {
        listeners.add(listener);
    }

    public void removeThreadFactoryListener(ThreadFactoryListener listener)
    {
        listeners.remove(listener);
    }



}
