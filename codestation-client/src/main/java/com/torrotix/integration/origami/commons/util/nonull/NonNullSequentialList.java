/*
 * Wraps a mutable list and hands out list iterators that check each element passed to set or add
 * through Check.nonNull. AbstractSequentialList builds get, set, add and remove by index on
 * listIterator, so every write through this list meets the check: add(2, x) becomes
 * listIterator(2).add(x).
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.torrotix.integration.origami.commons.util.Check;

import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.List;
import java.util.ListIterator;

/**
 * Wraps a sequential list so that adding or setting null through it is rejected.
 */
final class NonNullSequentialList<E> extends AbstractSequentialList<E> implements Serializable, NonNull {

    private static final long serialVersionUID = 1L;

    private final List<E> delegate;

    NonNullSequentialList(List<E> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        // The delegate's iterator does the moving and removing; only the two methods that store an
        // element add a check.
        final ListIterator<E> iterator = delegate.listIterator(index);
        return new ListIterator<E>() {
            public boolean hasNext() { return iterator.hasNext(); }
            public E next() { return iterator.next(); }
            public boolean hasPrevious() { return iterator.hasPrevious(); }
            public E previous() { return iterator.previous(); }
            public int nextIndex() { return iterator.nextIndex(); }
            public int previousIndex() { return iterator.previousIndex(); }
            public void remove() { iterator.remove(); }
            public void set(E element) { iterator.set(Check.nonNull(element, "element")); }
            public void add(E element) { iterator.add(Check.nonNull(element, "element")); }
        };
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
