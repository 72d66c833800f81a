package com.torrotix.ubuild.web.util;

import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;

import java.util.HashMap;
import java.util.Map;

/**
 *  Graph extension to create tree controls.
 */
public class TreeGraph extends Graph {

    /**
     * Every project is attached directly under a null root. The tree is therefore one level deep,
     * and no project is the parent of another.
     */
    public static TreeGraph getProjectTree() throws PersistenceException {
        // construct a graph of the projects:
        ProjectFactory factory = ProjectFactory.getInstance();
        Project[] projects = factory.restoreAll();

        // make a bogus root with all projects children
        TreeGraph graph = new TreeGraph();
        for (int i = 0; i < projects.length; i++) {
            graph.createVertex(projects[i]);
            graph.addArc(null, projects[i]);
        }

        return graph;
    }

    /**
     * Builds exactly the same flat tree as getProjectTree.
     */
    public static TreeGraph getInactiveProjectTree() throws PersistenceException {
        // construct a graph of the projects:
        ProjectFactory factory = ProjectFactory.getInstance();
        Project[] projects = factory.restoreAll();

        // make a bogus root(using null as the root) with all projects as children
        TreeGraph graph = new TreeGraph();
        for (int i = 0; i < projects.length; i++) {
            graph.createVertex(projects[i]);
            graph.addArc(null, projects[i]);
        }
        // all projects are returned, not only inactive ones
        return graph;
    }

    /**
     * A vertex with no entry here counts as closed.
     */
    private Map/* <Vertex, Boolean> */vertex2openStatus = new HashMap/* <Vertex, Boolean> */();

    /**
     * Get the tree node open status.
     * @param data the data object.
     * @return true if open here, otherwise false.
     */
    public boolean isOpen(Object data) {
        // Data that is not in the graph, or was never opened or closed, reads as closed.
        boolean isOpen = false;
        Vertex vertex = super.getVertex(data);
        if (vertex != null && this.vertex2openStatus.containsKey(vertex)) {
            isOpen = ((Boolean) this.vertex2openStatus.get(vertex)).booleanValue();
        }
        return isOpen;
    }

    /**
     * Open the specified node and its parents to allow the node to be seen by the tree control.
     * @param data the node's data object.
     */
    public void openNode(Object data) {
        Vertex vertex = super.getVertex(data);
        if (vertex != null) {
            this.openVertex(vertex);
        }
    }

    /**
     * Recurse open up this Vertex to the top of the tree.
     * @param vertex the vertex.
     */
    private void openVertex(Vertex vertex) {
        // Opening walks up through parents so the whole ancestor chain becomes visible. Closing
        // walks down through children. Neither keeps a visited set, so the graph must be acyclic.
        this.vertex2openStatus.put(vertex, Boolean.TRUE);

        Vertex[] parents = vertex.getIncomingArcsVertexArray();
        for (int i = 0; i < parents.length; i++) {
            this.openVertex(parents[i]);
        }
    }

    /**
     * Close the specified node and its children to allow the state to be correct by the tree control.
     * @param data the node's data object.
     */
    public void closeNode(Object data) {
        Vertex vertex = super.getVertex(data);
        if (vertex != null) {
            this.closeVertex(vertex);
        }
    }

    /**
     * Recurse close this Vertex and its children.
     * @param vertex the vertex.
     */
    private void closeVertex(Vertex vertex) {
        // Closing a node also closes its whole subtree. Reopening the node later leaves those
        // descendants closed.
        this.vertex2openStatus.put(vertex, Boolean.FALSE);

        Vertex[] children = vertex.getOutgoingArcsVertexArray();
        for (int i = 0; i < children.length; i++) {
            this.closeVertex(children[i]);
        }
    }

}
