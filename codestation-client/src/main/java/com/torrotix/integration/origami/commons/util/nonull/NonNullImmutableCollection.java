/*
 * Wraps an immutable collection and checks each element given to with through Check.nonNull before
 * the delegate sees it. The result is wrapped again, so the check carries on to later additions.
 * Iteration and size go to the delegate.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.immutable.IImmutableCollection;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Wraps an immutable collection so that {@link #with(Object)} rejects null.
 */
final class NonNullImmutableCollection<E> extends AbstractCollection<E>
implements IImmutableCollection<E>, Serializable, NonNull {

    private static final long serialVersionUID = 1L;

    private final IImmutableCollection<E> delegate;

    NonNullImmutableCollection(IImmutableCollection<E> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public IImmutableCollection<E> with(E element) {
        return new NonNullImmutableCollection<E>(delegate.with(Check.nonNull(element, "element")));
    }

    /**
     * AbstractCollection's contains, toString and other read methods walk this iterator, so
     * contains is a linear scan.
     */
    @Override
    public Iterator<E> iterator() {
        return delegate.iterator();
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
