/*
 * Set view that checks each element with Check.nonNull before add reaches the delegate, and the
 * addAll inherited from AbstractCollection goes through add. Size and iteration come from the
 * delegate, and AbstractSet derives equals and hashCode from them, so the view equals any set
 * holding the same elements. The map wrappers use it for their entry sets.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

@BridgeMethodsAdded
final class NonNullSet<E> extends AbstractSet<E> implements Serializable, NonNull {
    
    private static final long serialVersionUID = 1L;
    
    private final Set<E> delegate;

    NonNullSet(Set<E> delegate) {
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
