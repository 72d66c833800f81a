/*
 * Holds a one-way started flag in an AtomicBoolean and throws IllegalStateException when a
 * caller's expectation fails; nothing resets it.
 */
package com.torrotix.integration.origami.commons.util.concurrent;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.concurrent.atomic.AtomicBoolean;

@BridgeMethodsAdded
public class AtomicStartSupport
{

    private final AtomicBoolean atomicStarted = new AtomicBoolean();



    public AtomicStartSupport()
    {
        // empty
    }



    public void assertStarted()
    {
        if (!isStarted())
            throw new IllegalStateException("not started");
    }

    public void assertNotStarted()
    {
        if (isStarted())
            throw new IllegalStateException("already started");
    }

    public void assertNotStartedAndSetStarted()
    {
        // Check and set are one atomic step, so of two racing callers only one passes; the other
        // gets "already started".
        if (!atomicStarted.compareAndSet(false, true))
            throw new IllegalStateException("already started");
    }

    public boolean isStarted()
    {
        return atomicStarted.get();
    }



}
