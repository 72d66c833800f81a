/*
 * Satisfies the LazyFinalReference contract for a value known at construction: get does no work
 * and returns the stored value, null included.
 */
package com.torrotix.integration.origami.commons.util.lazy;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public class PreComputedLazyFinalReference<T> implements LazyFinalReference<T> {

    private final T value;

    public PreComputedLazyFinalReference(final T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
