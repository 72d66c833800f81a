package com.torrotix.integration.origami.commons.util.lazy;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

/**
 * A thread-safe, lazy, final reference that does not use synchronization. This
 * is for cases were the operation is side-effect free, idempotent, and
 * initialization is fast.
 *
 * @param <T> the referenced type
 */
@BridgeMethodsAdded
public abstract class VolatileLazyFinalReference<T> implements LazyFinalReference<T> {

    /**
     * Private sentinel for "not computed yet", so a computed null is cached too.
     */
    private static final Object UNDEFINED = new Object();

    private volatile T value;

    protected VolatileLazyFinalReference() {
        value = (T)UNDEFINED;
    }

    @Override
    public final T get() {
        T result = value;

        // With no lock, racing threads may each run initialValue. The last write wins, and each
        // caller returns its own result.
        if (result == UNDEFINED) {
            value = result = initialValue();
        }

        return result;
    }

    protected abstract T initialValue();
}
