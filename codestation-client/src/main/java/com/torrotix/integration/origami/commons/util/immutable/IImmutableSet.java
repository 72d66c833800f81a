package com.torrotix.integration.origami.commons.util.immutable;

import java.util.Set;

/**
 * An immutable set.
 */
public interface IImmutableSet<T> extends IImmutableCollection<T>, Set<T> {

    @Override
    IImmutableSet<T> with(T element);

    /**
     * @return a set without the given element (this set when it does not hold it)
     */
    IImmutableSet<T> without(Object element);
}
