/*
 * Wraps a collection so that each add, including those made by the inherited addAll, passes the
 * element to Check.nonNull before it reaches the delegate. Iteration and size read the delegate
 * directly, so the wrapper is a live view over the same instance, not a copy.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

@BridgeMethodsAdded
final class NonNullCollection<E> extends AbstractCollection<E> implements Serializable, NonNull {
    
    private static final long serialVersionUID = 1L;
    
    private final Collection<E> delegate;

    NonNullCollection(Collection<E> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }
    
    @Override
    public boolean add(E element) {
        Check.nonNull(element, "element");
        return delegate.add(element);
    }
    
    @Override
    public Iterator<E> iterator() {
        return delegate.iterator();
    }
    
    @Override
    public int size() {
        return delegate.size();
    }
    
}
