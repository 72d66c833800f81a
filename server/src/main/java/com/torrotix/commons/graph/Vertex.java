package com.torrotix.commons.graph;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A vertex of a {@link Graph}, holding one data object and the arcs that enter and leave it.
 */
public class Vertex<T> {

    private final Graph<T> graph;
    private final T data;
    final Set<Vertex<T>> incoming = new LinkedHashSet<Vertex<T>>();
    final Set<Vertex<T>> outgoing = new LinkedHashSet<Vertex<T>>();
    int depth = 0;

    Vertex(Graph<T> graph, T data) {
        this.graph = graph;
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * @return the length of the longest path from a source vertex, as of the last
     *         {@link Graph#updateAllVerticesDepth()}
     */
    public int getDepth() {
        return depth;
    }

    /**
     * @return the vertices with an arc to this one
     */
    public Vertex<T>[] getIncomingArcsVertexArray() {
        return Graph.toArray(incoming);
    }

    /**
     * @return the vertices this one has an arc to
     */
    public Vertex<T>[] getOutgoingArcsVertexArray() {
        return Graph.toArray(outgoing);
    }

    /**
     * @return whether more than one arc enters this vertex
     */
    public boolean isJoining() {
        return incoming.size() > 1;
    }

    /**
     * @return whether more than one arc leaves this vertex
     */
    public boolean isSplitting() {
        return outgoing.size() > 1;
    }

    /**
     * @return whether an arc enters this vertex
     */
    public boolean hasAncestor() {
        return !incoming.isEmpty();
    }

    public boolean isImmediateChild(Vertex<T> vertex) {
        return outgoing.contains(vertex);
    }

    public void addArcTo(Vertex<T> to) {
        graph.addArc(this, to);
    }

    public void removeArcTo(Vertex<T> to) {
        graph.removeArc(this, to);
    }

    @Override
    public String toString() {
        return "Vertex[" + data + "]";
    }
}
