package com.torrotix.commons.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph whose vertices each hold a distinct data object (null included), found by
 * equality. Unless created to allow cycles, an arc that would close a cycle is refused.
 */
public class Graph<T> {

    /**
     * An arc from one vertex to another.
     */
    public static class Arc<T> {

        private final Vertex<T> from;
        private final Vertex<T> to;

        Arc(Vertex<T> from, Vertex<T> to) {
            this.from = from;
            this.to = to;
        }

        public Vertex<T> getFrom() {
            return from;
        }

        public Vertex<T> getTo() {
            return to;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Arc && ((Arc<?>) obj).from == from && ((Arc<?>) obj).to == to;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(from) * 31 + System.identityHashCode(to);
        }

        @Override
        public String toString() {
            return from + " -> " + to;
        }
    }

    @SuppressWarnings("unchecked")
    static <T> Vertex<T>[] toArray(Collection<Vertex<T>> vertices) {
        return vertices.toArray(new Vertex[vertices.size()]);
    }

    private final boolean allowCycles;
    private final Map<T, Vertex<T>> vertices = new LinkedHashMap<T, Vertex<T>>();

    public Graph() {
        this(false);
    }

    /**
     * @param allowCycles whether arcs may close a cycle
     */
    public Graph(boolean allowCycles) {
        this.allowCycles = allowCycles;
    }

    /**
     * @return the vertex of the data, created when there is none yet
     */
    public Vertex<T> createVertex(T data) {
        Vertex<T> vertex = vertices.get(data);
        if (vertex == null) {
            vertex = new Vertex<T>(this, data);
            vertices.put(data, vertex);
        }
        return vertex;
    }

    /**
     * @return the vertex of the data, or null
     */
    public Vertex<T> getVertex(Object data) {
        return vertices.get(data);
    }

    public boolean contains(Object data) {
        return vertices.containsKey(data);
    }

    public int getVertexCount() {
        return vertices.size();
    }

    /**
     * Adds an arc between the vertices of the data, creating vertices that are missing.
     */
    public void addArc(T from, T to) {
        addArc(createVertex(from), createVertex(to));
    }

    /**
     * @throws IllegalArgumentException if a vertex is not of this graph, or the arc would close a
     *         cycle in a graph that does not allow them
     */
    public void addArc(Vertex<T> from, Vertex<T> to) {
        if (vertices.get(from.getData()) != from || vertices.get(to.getData()) != to) {
            throw new IllegalArgumentException("Vertex is not part of this graph");
        }
        if (!allowCycles && (from == to || isReachable(to, from))) {
            throw new IllegalArgumentException("Arc " + from + " -> " + to + " would create a cycle");
        }
        from.outgoing.add(to);
        to.incoming.add(from);
    }

    public void removeArc(Vertex<T> from, Vertex<T> to) {
        from.outgoing.remove(to);
        to.incoming.remove(from);
    }

    /**
     * Removes the arc between the vertices of the data, if there is one.
     */
    public void removeArc(T from, T to) {
        Vertex<T> fromVertex = vertices.get(from);
        Vertex<T> toVertex = vertices.get(to);
        if (fromVertex != null && toVertex != null) {
            removeArc(fromVertex, toVertex);
        }
    }

    /**
     * Removes the vertex of the data, if there is one.
     *
     * @param cascade whether each vertex it has an arc to is removed as well, and so on
     * @return whether a vertex was removed
     */
    public boolean removeVertex(T data, boolean cascade) {
        Vertex<T> vertex = vertices.get(data);
        return vertex != null && removeVertex(vertex, cascade);
    }

    /**
     * Removes the vertex with its arcs.
     *
     * @param cascade whether each vertex it has an arc to is removed as well, and so on
     * @return whether the vertex was part of the graph
     */
    public boolean removeVertex(Vertex<T> vertex, boolean cascade) {
        if (vertices.get(vertex.getData()) != vertex) {
            return false;
        }
        Vertex<T>[] children = vertex.getOutgoingArcsVertexArray();
        for (Vertex<T> parent : vertex.getIncomingArcsVertexArray()) {
            removeArc(parent, vertex);
        }
        for (Vertex<T> child : children) {
            removeArc(vertex, child);
        }
        vertices.remove(vertex.getData());
        if (cascade) {
            for (Vertex<T> child : children) {
                removeVertex(child, true);
            }
        }
        return true;
    }

    public Vertex<T>[] getVertexArray() {
        return toArray(vertices.values());
    }

    /**
     * @return the vertices no arc enters
     */
    public Vertex<T>[] getSourceVertexArray() {
        List<Vertex<T>> result = new ArrayList<Vertex<T>>();
        for (Vertex<T> vertex : vertices.values()) {
            if (vertex.incoming.isEmpty()) {
                result.add(vertex);
            }
        }
        return toArray(result);
    }

    /**
     * @return the vertices no arc leaves
     */
    public Vertex<T>[] getSinkVertexArray() {
        List<Vertex<T>> result = new ArrayList<Vertex<T>>();
        for (Vertex<T> vertex : vertices.values()) {
            if (vertex.outgoing.isEmpty()) {
                result.add(vertex);
            }
        }
        return toArray(result);
    }

    /**
     * @return the data of all vertices
     */
    public Object[] getDataArray() {
        return vertices.keySet().toArray();
    }

    /**
     * @return the data of all vertices
     */
    public Object[] getVertexDataArray() {
        return getDataArray();
    }

    public Set<T> getDataSet() {
        return new LinkedHashSet<T>(vertices.keySet());
    }

    /**
     * @return a copy of the arcs, so the graph may be changed while iterating it
     */
    public Set<Arc<T>> getArcSet() {
        Set<Arc<T>> result = new LinkedHashSet<Arc<T>>();
        for (Vertex<T> from : vertices.values()) {
            for (Vertex<T> to : from.outgoing) {
                result.add(new Arc<T>(from, to));
            }
        }
        return result;
    }

    /**
     * Sets the depth of every vertex to the length of the longest path to it from a source vertex.
     * Arcs that close a cycle are not counted.
     */
    public void updateAllVerticesDepth() {
        Map<Vertex<T>, Integer> done = new HashMap<Vertex<T>, Integer>();
        for (Vertex<T> vertex : vertices.values()) {
            depthOf(vertex, done, new HashSet<Vertex<T>>());
        }
    }

    private int depthOf(Vertex<T> vertex, Map<Vertex<T>, Integer> done, Set<Vertex<T>> onPath) {
        Integer known = done.get(vertex);
        if (known != null) {
            return known.intValue();
        }
        onPath.add(vertex);
        int depth = 0;
        for (Vertex<T> parent : vertex.incoming) {
            if (!onPath.contains(parent)) {
                depth = Math.max(depth, depthOf(parent, done, onPath) + 1);
            }
        }
        onPath.remove(vertex);
        vertex.depth = depth;
        done.put(vertex, Integer.valueOf(depth));
        return depth;
    }

    private boolean isReachable(Vertex<T> from, Vertex<T> to) {
        Set<Vertex<T>> seen = new HashSet<Vertex<T>>();
        List<Vertex<T>> todo = new ArrayList<Vertex<T>>();
        todo.add(from);
        while (!todo.isEmpty()) {
            Vertex<T> vertex = todo.remove(todo.size() - 1);
            if (vertex == to) {
                return true;
            }
            if (seen.add(vertex)) {
                todo.addAll(vertex.outgoing);
            }
        }
        return false;
    }
}
