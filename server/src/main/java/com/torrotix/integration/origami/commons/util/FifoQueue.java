/*
 * Wraps a LinkedList as a first-in, first-out queue: add and addAll append at the tail and
 * remove() takes from the head. Every method is synchronized on the instance, so each single call
 * sees the list in a consistent state.
 */
package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

@Deprecated
@BridgeMethodsAdded
public class FifoQueue<T>
implements Queue<T> {
    private final LinkedList<T> queue = new LinkedList<T>();

    @Override
    public synchronized T remove() {
        // Returns null instead of throwing when the queue is empty, so a null result can also mean
        // that a queued null element was taken.
        T result = null;
        if (!queue.isEmpty()) {
            result = queue.removeFirst();
        }
        return result;
    }

    @Override
    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public synchronized boolean add(T o) {
        return queue.add(o);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends T> col) {
        return queue.addAll(col);
    }

    @Override
    public synchronized int size() {
        return queue.size();
    }

    @Override
    public synchronized boolean removeAll(Collection<?> c) {
        return queue.removeAll(c);
    }

    @Override
    public synchronized void clear() {
        queue.clear();
    }

    @Override
    public synchronized <E> E[] toArray(E[] a) {
        return queue.toArray(a);
    }

    @Override
    public synchronized Object[] toArray() {
        return queue.toArray();
    }

    @Override
    public synchronized boolean contains(Object o) {
        return queue.contains(o);
    }

    @Override
    public synchronized boolean containsAll(Collection<?> c) {
        return queue.containsAll(c);
    }

    @Override
    public synchronized boolean remove(Object o) {
        return queue.remove(o);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        // Only handing out the list's own iterator is locked, not the traversal; a caller
        // iterating while other threads change the queue must synchronize on this queue itself.
        return queue.iterator();
    }

    @Override
    public synchronized boolean retainAll(Collection<?> c) {
        // retainAll is not supported and throws whatever the argument is.
        throw new UnsupportedOperationException();
    }
}
