/*
 * A ReadWriteLock that creates one NoopLock for reading and one for writing when constructed. Each
 * accessor returns its same instance on every call, and neither accessor checks or changes any
 * state.
 */
package com.torrotix.integration.origami.commons.util.concurrent.noop;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * {@link ReadWriteLock} NOOP implementation.
 */
public class NoopReadWriteLock
    implements ReadWriteLock
{
    private final Lock readLock;
    private final Lock writeLock;

    /**
     * Constructor.
     */
    public NoopReadWriteLock()
    {
        // Two distinct objects, so readLock() and writeLock() never return the same instance.
        readLock = new NoopLock();
        writeLock = new NoopLock();
    }

    @Override
    public Lock readLock()
    {
        return readLock;
    }

    @Override
    public Lock writeLock()
    {
        return writeLock;
    }
}
