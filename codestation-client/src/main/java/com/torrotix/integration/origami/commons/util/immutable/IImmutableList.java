package com.torrotix.integration.origami.commons.util.immutable;

import java.util.List;

/**
 * An immutable list built from the front: {@link #with(Object)} puts the element first.
 */
public interface IImmutableList<T> extends IImmutableCollection<T>, List<T> {

    @Override
    IImmutableList<T> with(T element);

    /**
     * @return the first element
     */
    T first();

    /**
     * @return the list after the first element, or null at the end of the list
     */
    IImmutableList<T> rest();
}
