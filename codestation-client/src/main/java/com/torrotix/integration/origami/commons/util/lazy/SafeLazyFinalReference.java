/*
 * Computes a value on first get and caches it, using double-checked locking so that threads racing
 * on the first call do not both run initialValue.
 */
package com.torrotix.integration.origami.commons.util.lazy;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

/**
 * A thread-safe, lazy, final reference.
 *
 * @param <T> the referenced type
 */
@BridgeMethodsAdded
public abstract class SafeLazyFinalReference<T> implements LazyFinalReference<T> {

    /**
     * The sentinel marks "not yet computed", so a null from initialValue is cached rather than
     * recomputed on every get.
     */
    private static final Object UNDEFINED = new Object();

    private volatile T value;

    protected SafeLazyFinalReference() {
        value = (T)UNDEFINED;
    }

    @Override
    public final T get() {
        T result = value;

        if (result == UNDEFINED) {
            synchronized (this) {
                // Read again under the lock, because another thread may have stored the value
                // while this one waited for the monitor.
                result = value;

                if (result == UNDEFINED) {
                    value = result = initialValue();
                }
            }
        }

        return result;
    }

    protected abstract T initialValue();
}
