package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts elements in their "natural" order. The class parameter must be a
 * subclass of {@link Comparable}.
 *
 * @param <E> The type, which will be a subclass of {@link Comparable}.
 */
@BridgeMethodsAdded
public class NaturalComparator<E extends Comparable<E>>
    implements Comparator<E>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    public int compare(E o1, E o2) {
        // There is no null handling: a null first argument throws NullPointerException, and a null
        // second argument is passed to compareTo.
        return o1.compareTo(o2);
    }
}
