package com.torrotix.integration.origami.commons.util.nonull;

import com.torrotix.integration.origami.commons.util.immutable.IImmutableVector;

import java.util.RandomAccess;

/**
 * Wraps a random access immutable vector so that {@link #with(Object)} rejects null.
 */
final class NonNullRandomAccessImmutableVector<E> extends NonNullImmutableVector<E> implements RandomAccess {

    private static final long serialVersionUID = 1L;

    NonNullRandomAccessImmutableVector(IImmutableVector<E> delegate) {
        super(delegate);
    }

    @Override
    public E get(int index) {
        return delegate.get(index);
    }
}
