package com.torrotix.ubuild.persistence;

import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.commons.graph.VertexDepthComparator;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * This Object generates object graphs to be used during commit()<br>
 * <br>
 * Persistents already in the graph are not visited again, so each object is a graph vertex once and there is no
 * infinite loop.
 */
class UnitOfWorkCommitObjectGraphFactory {
    /**
     * Arcs are BEFORE for pre-commit Persistents and AFTER for post-commit Persistents.
     */
    private static enum ArcOrder {
        AFTER,
        BEFORE;

        /**
         * Returns the other ArcOrder for this ArcOrder.
         * @return
         */
        ArcOrder reverse() {
            // Used for deleted Persistents so their arcs run in the opposite direction.
            return (this == AFTER) ? BEFORE : AFTER;
        }
    }

    /**
     * A CreationState Object contains the state of graph creation.
     */
    private static class CreationState {
        // Instance Variables
        Set<Persistent> persistentSet;
        /**
         * When null, newly discovered new Persistents are graphed. Otherwise they are only
         * collected here.
         */
        Set<Persistent> newSet;
        Graph<Persistent> graph;
        /**
         * True only for deletes. It flips every arc, so a BEFORE relation draws persistent to
         * related instead of related to persistent.
         */
        boolean isReverse;
    }

    /**
     * Generates an object graph for a set of new Persistents.
     * @param persistentSet The set of new Persistents to graph.
     * @return The object graph.
     */
    Graph<Persistent> createNewPersistentGraph(Set<Persistent> persistentSet) {
        // A null newSet means related new objects are added to this graph with arcs.
        return createGraph(
            persistentSet,
            null,
            false);
    }

    /**
     * Generates an object graph for a set of modified Persistents.
     * @param persistentSet The set of modified Persistents to graph.
     * @param newSet The return Set containing newly discovered Persistent objects that are
     * connected to the set of modified Persistent objects.
     * @return The object graph.
     */
    Graph<Persistent> createModifiedPersistentGraph(Set<Persistent> persistentSet, Set<Persistent> newSet) {
        // New objects found from modified ones are reported through newSet, not graphed. The
        // caller must pass a mutable set.
        return createGraph(
            persistentSet,
            newSet,
            false);
    }

    /**
     * Generates an object graph for a set of deleted Persistents.
     * @param persistentSet The set of deleted Persistents to graph.
     * @param newSet The return Set containing newly discovered Persistent objects that are
     * connected to the set of deleted Persistent objects.
     * @return The object graph.
     */
    Graph<Persistent> createDeletedPersistentGraph(Set<Persistent> persistentSet, Set<Persistent> newSet) {
        return createGraph(
            persistentSet,
            newSet,
            true);
    }

    /**
     * Returns a Graph of Persistent's from the parameter Set<Persistent>.
     * @param persistentSet
     * @param newSet
     * @param isDeleted
     * @return
     */
    private Graph<Persistent> createGraph(
            Set<Persistent> persistentSet, Set<Persistent> newSet, boolean isDeleted) {
        CreationState state = new CreationState();
        state.persistentSet = persistentSet;
        state.newSet = newSet;
        state.graph = new Graph<Persistent>(true);
        state.isReverse = isDeleted;

        // Every member becomes a vertex, even one with no relations.
        for (Persistent persistent : persistentSet) {
            addPersistentToGraph(state, persistent);
        }

        return state.graph;
    }

    /**
     * Adds a Persistent to the result graph in the specified CreationState.
     * @param state The CreationState to process.
     * @param persistent The Persistent to add to the graph.
     */
    void addPersistentToGraph(CreationState state, Persistent persistent) {
        // The vertex is created before related objects are visited, so a cycle ends at this check
        // instead of recursing forever.
        if (!state.graph.contains(persistent)) {
            state.graph.createVertex(persistent);

            // Add pre-commit Persistents.
            Persistent[] preCommitPersistentArray = persistent.getPreCommitPersistentArray();
            addRelatedPersistentArrayToGraph(state, persistent, preCommitPersistentArray, ArcOrder.BEFORE);

            // Add post-commit Persistents.
            Persistent[] postCommitPersistentArray = persistent.getPostCommitPersistentArray();
            addRelatedPersistentArrayToGraph(state, persistent, postCommitPersistentArray, ArcOrder.AFTER);
        }
    }

    /**
     * Adds an array of related Persistents to the result graph in the specified CreationState.
     * @param state
     * @param persistent
     * @param relatedPersistentArray
     * @param order
     */
    private void addRelatedPersistentArrayToGraph(
            CreationState state, Persistent persistent, Persistent[] relatedPersistentArray, ArcOrder order) {
        // Null arrays and null elements are skipped.
        if (relatedPersistentArray != null) {
            for (Persistent relatedPersistent : relatedPersistentArray) {
                if (relatedPersistent != null) {
                    if (relatedPersistent.isNew()) {
                        addNewPersistentToGraph(state, persistent, relatedPersistent, order);
                    }
                    else {
                        addNonNewPersistentToGraph(state, persistent, relatedPersistent, order);
                    }
                }
            }
        }
    }

    /**
     * Collects <i>newPersistent</i> into the new set if there is one, otherwise adds it to the graph.
     * @param state
     * @param persistent
     * @param newPersistent
     * @param order
     */
    private void addNewPersistentToGraph(
            CreationState state, Persistent persistent, Persistent newPersistent, ArcOrder order) {
        // With a newSet, no vertex or arc is added for the new object.
        if (state.newSet != null) {
            state.newSet.add(newPersistent);
        }
        else {
            if (state.isReverse) {
                order = order.reverse();
            }

            addPersistentToGraph(state, newPersistent);

            // BEFORE draws the arc from the related object to the one that lists it, and AFTER the
            // other way. The depth sort in addToList follows these arcs.
            if (order == ArcOrder.BEFORE) {
                state.graph.addArc(newPersistent, persistent);
            }
            else {
                state.graph.addArc(persistent, newPersistent);
            }
        }
    }

    /**
     * Adds <i>nonNewPersistent</i> to the graph if it is in the persistent set.
     * @param state
     * @param persistent
     * @param nonNewPersistent
     * @param order
     */
    private void addNonNewPersistentToGraph(
            CreationState state, Persistent persistent, Persistent nonNewPersistent, ArcOrder order) {
        // Ensure that this Persistent is in the persistentSet.
        if (state.persistentSet.contains(nonNewPersistent)) {
            if (state.isReverse) {
                order = order.reverse();
            }

            addPersistentToGraph(state, nonNewPersistent);

            if (order == ArcOrder.BEFORE) {
                state.graph.addArc(nonNewPersistent, persistent);
            }
            else {
                state.graph.addArc(persistent, nonNewPersistent);
            }
        }
    }

    /**
     * Adds all Persistent objects of the graph to <i>list</i>, in order by object graph depth.
     * @param graph
     * @param list
     */
    void addToList(Graph<Persistent> graph, List<Persistent> list) {
        // Depths are refreshed first because arcs were added after the vertices were created.
        graph.updateAllVerticesDepth();

        Vertex<Persistent>[] vertexArray = graph.getVertexArray();

        // Arrays.sort on objects is stable, so vertices of equal depth keep their vertex-array
        // order.
        Arrays.sort(vertexArray, new VertexDepthComparator());

        for (Vertex<Persistent> vertex : vertexArray) {
            // Appends to list and leaves any existing entries in place.
            list.add(vertex.getData());
        }
    }
}
