/*
 * Compares vertices by the depth stored on them, which is current only after the graph's last
 * depth update.
 */
package com.torrotix.commons.graph;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders vertices by depth, shallowest first.
 */
public class VertexDepthComparator<T> implements Comparator<Vertex<T>>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Vertex<T> v1, Vertex<T> v2) {
        return Integer.compare(v1.getDepth(), v2.getDepth());
    }
}
