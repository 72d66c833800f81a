/*
 * Wraps a mutable list, checking each element stored through set or add with Check.nonNull, while
 * reads and removal go straight to the delegate. AbstractList routes add(E) and addAll through
 * add(int, E), so those are checked too; elements already in the delegate are not.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.torrotix.integration.origami.commons.util.Check;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Wraps a random access list so that add and set reject null.
 */
final class NonNullRandomAccessList<E> extends AbstractList<E> implements RandomAccess, Serializable, NonNull {

    private static final long serialVersionUID = 1L;

    private final List<E> delegate;

    NonNullRandomAccessList(List<E> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public E get(int index) {
        return delegate.get(index);
    }

    @Override
    public E set(int index, E element) {
        return delegate.set(index, Check.nonNull(element, "element"));
    }

    @Override
    public void add(int index, E element) {
        delegate.add(index, Check.nonNull(element, "element"));
    }

    @Override
    public E remove(int index) {
        // Removal stores nothing, so it needs no check.
        return delegate.remove(index);
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
