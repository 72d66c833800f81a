/*
 * A ReadWriteLock whose read and write locks are two separate NoopLock objects. Both are created
 * once per instance and returned on every call, so each accessor always yields the same Lock.
 */
package com.torrotix.integration.origami.concurrent.noop;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Implementation of ReadWriteLock that does nothing.
 */
@Deprecated @BridgeMethodsAdded
public class NoopReadWriteLock implements ReadWriteLock {

    private final Lock readLock = new NoopLock();
    private final Lock writeLock = new NoopLock();

    public NoopReadWriteLock() {
        super();
    }

    /**
     * @see java.util.concurrent.locks.ReadWriteLock#readLock()
     */
    @Override
    public Lock readLock() {
        return readLock;
    }

    /**
     * @see java.util.concurrent.locks.ReadWriteLock#writeLock()
     */
    @Override
    public Lock writeLock() {
        return writeLock;
    }
}
