package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Queue implementation in which specified items are added to the queue.
 * When removed they will be taken out based on the priority that has been set.
 */

@Deprecated
@BridgeMethodsAdded
public class PriorityQueue<T> implements Queue<T> {
    /**
     * A list of the elements that this queue contains
     */
    private List<T> elementList = 
        new ArrayList<T>();

    /**
     * The comparator to be used by this queue
     */
    private Comparator<T> comparator = null;

    /**
     * init default data members
     * @param comparator the comparator to be used by this queue
     */
    public PriorityQueue(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    /**
     * return a copy of the contents of the queue
     * @return an array of elements
     */
    public synchronized Object[] getContents() {
        // Contents come in insertion order or the order left by the last sort, not priority order.
        Object[] result = new Object[elementList.size()];
        elementList.toArray(result);
        return result;
    }

    /**
     * Removes the next element from the queue
     * @return the next element
     */
    public synchronized T remove() {
        T result = null;
        // An empty queue gives null rather than throwing, so null cannot tell empty apart from a
        // stored null element.
        if (!elementList.isEmpty()) {
            // Order is applied only here: every remove sorts the whole list. The sort is stable
            // and new elements are appended, so elements that compare equal leave in the order
            // they were added. A null comparator sorts by natural ordering.
            Collections.sort(elementList, comparator);
            result = elementList.remove(0);
        }

        return result;
    }

    /**
     * Returns whether or not this queue is empty
     * @return true if the queue is empty, false otherwise
     */
    public synchronized boolean isEmpty() {
        return elementList.isEmpty();
    }

    /**
     * add an element to the queue
     */
    public synchronized boolean add(T o) {
        return elementList.add(o);
    }

    /**
     * add all of the elements in the collection to the queue
     * @param col the collection to add
     */
    public synchronized boolean addAll(Collection<? extends T> col) {
        return elementList.addAll(col);
    }

    /**
     * get the number of elements in the queue
     * @return int size
     */
    public synchronized int size() {
        return elementList.size();
    }

    /**
     * remove all of the elements in the collection
     * @param c the Collection to remove
     */
    public synchronized boolean removeAll(Collection<?> c) {
        return elementList.removeAll(c);
    }

    /**
     * empty this queue
     */
    public synchronized void clear() {
        elementList.clear();
    }

    /**
     * get the elements of this collection in an array
     * @return E[]
     */
    public synchronized <E> E[] toArray(E[] target) {
        return elementList.toArray(target);
    }

    public synchronized Object[] toArray() {
        return elementList.toArray();
    }

    /**
     * check whether the queue contains the given element
     * @return boolean
     */
    public synchronized boolean contains(Object o) {
        return elementList.contains(o);
    }

    public synchronized boolean containsAll(Collection<?> c ) {
        return elementList.containsAll(c);
    }

    /**
     * Removes the first element equal to o, unlike remove(), which takes the highest-priority
     * element.
     */
    public synchronized boolean remove(Object o) {
        return elementList.remove(o);
    }

    /**
     * get an iterator over the elements of this queue
     * @return Iterator
     */
    public synchronized Iterator<T> iterator() {
        // The iterator works on the live list after the lock is released, and its remove changes
        // this queue.
        return elementList.iterator();
    }

    /**
     * retain all of the elements in the collection; not supported
     * @param c the Collection to retain
     */
    public synchronized boolean retainAll(Collection<?> c) {
        // Always throws, whatever the argument.
        throw new UnsupportedOperationException();
    }

}
