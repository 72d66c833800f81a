/*
 * Wraps an immutable vector so that with checks the element through Check.nonNull and passes the
 * grown delegate to NonNullCollections.nonNullImmutableVector to be wrapped. As an
 * AbstractSequentialList, it answers get and the other index reads by walking the delegate's list
 * iterator.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableVector;

import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.ListIterator;

/**
 * Wraps a sequential immutable vector so that {@link #with(Object)} rejects null.
 */
class NonNullImmutableVector<E> extends AbstractSequentialList<E> implements IImmutableVector<E>, Serializable, NonNull {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private so the random access subclass can read the delegate directly for get.
     */
    final IImmutableVector<E> delegate;

    NonNullImmutableVector(IImmutableVector<E> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public IImmutableVector<E> with(E element) {
        return NonNullCollections.nonNullImmutableVector(delegate.with(Check.nonNull(element, "element")));
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return delegate.listIterator(index);
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
