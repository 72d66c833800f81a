package com.torrotix.integration.origami.commons.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A thread-safe set backed by a ConcurrentHashMap. Its iterators are weakly consistent and never
 * throw ConcurrentModificationException; null elements are not allowed.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final ConcurrentMap<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();

    public ConcurrentHashSet() {
    }

    @Override
    public boolean add(E e) {
        return map.putIfAbsent(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }
}
