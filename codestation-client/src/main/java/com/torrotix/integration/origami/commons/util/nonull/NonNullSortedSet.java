/*
 * Sorted set view that checks elements with Check.nonNull before add and forwards the order
 * queries (comparator, first, last) to the delegate. headSet, subSet and tailSet wrap the
 * delegate's range views in new NonNullSortedSet instances, so an add through a range is checked
 * and, once accepted, is stored in the original set.
 */
package com.torrotix.integration.origami.commons.util.nonull;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

@BridgeMethodsAdded
final class NonNullSortedSet<E> extends AbstractSet<E> implements SortedSet<E>, Serializable, NonNull {
    private static final long serialVersionUID = 1L;

    private final SortedSet<E> delegate;

    NonNullSortedSet(SortedSet<E> delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public boolean add(E element) {
        Check.nonNull(element, "element");
        return delegate.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        // The delegate's iterator yields elements in sorted order, and the inherited toString
        // follows that order.
        return delegate.iterator();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public Comparator<? super E> comparator() {
        return delegate.comparator();
    }

    @Override
    public E first() {
        return delegate.first();
    }

    @Override
    public SortedSet<E> headSet(E toElement) {
        // For example, headSet(10) over {3, 7, 12} gives a checked view of {3, 7}, and adding 5 to
        // that view also adds 5 to the original set.
        return new NonNullSortedSet<E>(delegate.headSet(toElement));
    }

    @Override
    public E last() {
        return delegate.last();
    }

    @Override
    public SortedSet<E> subSet(E fromElement, E toElement) {
        return new NonNullSortedSet<E>(delegate.subSet(fromElement, toElement));
    }

    @Override
    public SortedSet<E> tailSet(E fromElement) {
        return new NonNullSortedSet<E>(delegate.tailSet(fromElement));
    }
}
