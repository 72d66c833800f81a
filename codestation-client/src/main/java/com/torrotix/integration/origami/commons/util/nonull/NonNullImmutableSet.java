/*
 * Wraps an immutable set so that with checks the element through Check.nonNull, and rewraps each
 * set that with and without return. Membership, iteration and size go to the delegate, and
 * AbstractSet builds equals and hashCode from them.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableSet;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Wraps an immutable set so that {@link #with(Object)} rejects null.
 */
final class NonNullImmutableSet<E> extends AbstractSet<E> implements IImmutableSet<E>, Serializable, NonNull {

    private static final long serialVersionUID = 1L;

    private final IImmutableSet<E> delegate;

    NonNullImmutableSet(IImmutableSet<E> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public IImmutableSet<E> with(E element) {
        return new NonNullImmutableSet<E>(delegate.with(Check.nonNull(element, "element")));
    }

    @Override
    public IImmutableSet<E> without(Object element) {
        // No check here, since removing adds nothing.
        return new NonNullImmutableSet<E>(delegate.without(element));
    }

    @Override
    public boolean contains(Object element) {
        // Overridden so membership uses the delegate's own lookup rather than AbstractCollection's
        // walk over the iterator.
        return delegate.contains(element);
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
