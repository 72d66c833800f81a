/*
 * Adds the non-null check to with on an immutable list. Both the list that with returns and the
 * tail that rest returns are rewrapped, so walking first and rest keeps the check. Index reads and
 * size go to the delegate, and AbstractList builds iteration and equality from get.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableList;

import java.io.Serializable;
import java.util.AbstractList;

/**
 * Wraps an immutable list so that {@link #with(Object)} rejects null.
 */
final class NonNullImmutableList<E> extends AbstractList<E> implements IImmutableList<E>, Serializable, NonNull {

    private static final long serialVersionUID = 1L;

    private final IImmutableList<E> delegate;

    NonNullImmutableList(IImmutableList<E> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public IImmutableList<E> with(E element) {
        return new NonNullImmutableList<E>(delegate.with(Check.nonNull(element, "element")));
    }

    @Override
    public E first() {
        return delegate.first();
    }

    @Override
    public IImmutableList<E> rest() {
        IImmutableList<E> rest = delegate.rest();
        // The end of the list is null and passes through unwrapped.
        return rest == null ? null : new NonNullImmutableList<E>(rest);
    }

    @Override
    public E get(int index) {
        return delegate.get(index);
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
