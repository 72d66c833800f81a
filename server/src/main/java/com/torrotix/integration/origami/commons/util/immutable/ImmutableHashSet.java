/*
 * Keeps a private HashSet that no method alters after construction; with and without build a
 * changed copy into a new instance, and reads go straight to the backing set.
 */
package com.torrotix.integration.origami.commons.util.immutable;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An immutable hash set. Each change copies the elements, so it suits small sets that are read far
 * more often than changed.
 */
public final class ImmutableHashSet<T> extends AbstractSet<T> implements IImmutableSet<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<T> set;

    public static <T> ImmutableHashSet<T> empty() {
        return new ImmutableHashSet<T>(new HashSet<T>());
    }

    private ImmutableHashSet(Set<T> set) {
        this.set = set;
    }

    @Override
    public ImmutableHashSet<T> with(T element) {
        // An element already present returns this instance, so repeated adds allocate nothing;
        // without does the same for an absent element.
        if (set.contains(element)) {
            return this;
        }
        Set<T> copy = new HashSet<T>(set);
        copy.add(element);
        return new ImmutableHashSet<T>(copy);
    }

    @Override
    public ImmutableHashSet<T> without(Object element) {
        if (!set.contains(element)) {
            return this;
        }
        Set<T> copy = new HashSet<T>(set);
        copy.remove(element);
        return new ImmutableHashSet<T>(copy);
    }

    @Override
    public Iterator<T> iterator() {
        // Iterating through an unmodifiable view makes Iterator.remove throw, which also blocks
        // the inherited remove, removeAll and retainAll, while the inherited add throws on its
        // own.
        return Collections.unmodifiableSet(set).iterator();
    }

    @Override
    public boolean contains(Object element) {
        return set.contains(element);
    }

    @Override
    public int size() {
        return set.size();
    }
}
