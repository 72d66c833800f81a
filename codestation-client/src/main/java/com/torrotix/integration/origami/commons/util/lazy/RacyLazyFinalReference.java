package com.torrotix.integration.origami.commons.util.lazy;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

/**
 * A racy lazy, final reference is one that is not thread safe and may be
 * initialized more than once. There is no risk of seeing a partially
 * constructed value though. This is useful for cases where the construction
 * of the value is side-effect free.
 *
 * @param <T> the referenced type
 */
@BridgeMethodsAdded
public abstract class RacyLazyFinalReference<T> implements LazyFinalReference<T> {

    /**
     * Private sentinel for "not computed yet", so null is a legitimate computed value that gets
     * cached rather than recomputed.
     */
    private static final Object UNDEFINED = new Object();

    private T value;

    protected RacyLazyFinalReference() {
        value = (T)UNDEFINED;
    }

    @Override
    public final T get() {
        // Read the field once so the check and the return use the same value.
        T result = value;

        if (result == UNDEFINED) {
            // If initialValue throws, the field stays UNDEFINED and the next get tries again.
            value = result = initialValue();
        }

        return result;
    }

    protected abstract T initialValue();
}
