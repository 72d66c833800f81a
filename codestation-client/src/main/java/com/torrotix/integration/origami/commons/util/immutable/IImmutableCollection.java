package com.torrotix.integration.origami.commons.util.immutable;

import java.util.Collection;

/**
 * A collection that never changes: the Collection mutators throw UnsupportedOperationException,
 * and {@link #with(Object)} returns a new collection instead.
 */
public interface IImmutableCollection<T> extends Collection<T> {

    /**
     * @return a collection holding this one's elements and the given one
     */
    IImmutableCollection<T> with(T element);
}
