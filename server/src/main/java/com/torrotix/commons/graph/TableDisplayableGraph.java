package com.torrotix.commons.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A graph laid out as a table for display: each vertex goes in the row of its depth, and rows are
 * filled left to right in the order vertices were created.
 */
public class TableDisplayableGraph<T> extends Graph<T> {

    private List<List<Vertex<T>>> rows = Collections.emptyList();

    public TableDisplayableGraph() {
        super();
    }

    /**
     * Lays the vertices out again; call after the last vertex and arc is added.
     */
    public void calculateVertexSpacing() {
        updateAllVerticesDepth();
        List<List<Vertex<T>>> result = new ArrayList<List<Vertex<T>>>();
        for (Vertex<T> vertex : getVertexArray()) {
            while (result.size() <= vertex.getDepth()) {
                result.add(new ArrayList<Vertex<T>>());
            }
            result.get(vertex.getDepth()).add(vertex);
        }
        rows = result;
    }

    /**
     * @return the rows of the table, the source vertices first, as of the last
     *         {@link #calculateVertexSpacing()}
     */
    public List<List<Vertex<T>>> getRows() {
        return rows;
    }
}
