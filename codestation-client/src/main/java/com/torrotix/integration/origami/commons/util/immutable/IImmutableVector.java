package com.torrotix.integration.origami.commons.util.immutable;

import java.util.List;

/**
 * An immutable list built from the back: {@link #with(Object)} appends the element.
 */
public interface IImmutableVector<T> extends IImmutableCollection<T>, List<T> {

    @Override
    IImmutableVector<T> with(T element);
}
