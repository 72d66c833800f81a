package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * A natural ordering comparator for {@link Map.Entry} instances.
 *
 * @param <K> The type of the key, which will be a subclass of {@link Comparable}.
 */
@BridgeMethodsAdded
public class MapEntryComparator<K extends Comparable<K>>
    implements Comparator<Map.Entry<K,?>>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    public int compare(Map.Entry<K,?> o1, Map.Entry<K,?> o2) {
        // Orders by key only and ignores values. Null keys sort first through ObjectUtil.compare,
        // and two null keys are equal.
        return ObjectUtil.compare(o1.getKey(), o2.getKey());
    }
}
