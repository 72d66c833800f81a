package com.torrotix.integration.origami.commons.util.weighted;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

/**
 * A weight function, that determines the weight of each object to be sorted.
 *
 * @typeparam W
 *          the object weight type - the type of each objects weight.  Each weight implements comparable, so they can
 *          be sorted by the weight
 * @typeparam T
 *          the object type - the types of each object-to-be-sorted
 * @see Weighted
 */
@BridgeMethodsAdded
public interface WeightFunction<W extends Comparable<W>, T> {
    /** Determines the weight, used to sort, for the given object */
    W weight(T object);
}
