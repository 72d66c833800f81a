/*
 * Static queries over a build life's dependencies: comparing its dependency build lives with those
 * of a previous build life, collecting every build life reachable through dependencies, and
 * building a graph of them. getDependencyChanges keys both dependency arrays by project and
 * classifies each project as added, removed or pointing at a different build life, then returns
 * DependencyChange values sorted by name. The recursive collectors and addDependenciesToGraph
 * follow one pattern: they check a visited set, or the graph itself, before descending, so each
 * build life is expanded once. convertGraphToProjectMap reads such a graph back and groups its
 * build lives under their project.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.TableDisplayableGraph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.buildlife.BuildLife;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper for interacting with build life dependencies.
 */
public final class DependencyHelper {

    /**
     * One difference between two dependency sets. Which build life fields are set depends on the
     * kind: additions have only the current build life, removals only the previous one, and
     * changes have both. Instances are created only by getDependencyChanges, which writes the
     * private fields directly.
     */
    public static class DependencyChange
    implements Comparable<DependencyChange>, Serializable {
        private static final long serialVersionUID = 1;
        private static final int ADDITION = 1;
        private static final int CHANGE = 0;
        private static final int REMOVAL = -1;

        /**
         * Starts as CHANGE; getDependencyChanges sets the type explicitly for every instance it
         * creates.
         */
        private int changeType = CHANGE;
        private String name;
        private CodestationCompatibleBuildLife currentBuildLife;
        private CodestationCompatibleBuildLife prevBuildLife;

        private DependencyChange() {
        }

        public boolean isAddition() {
            return changeType == ADDITION;
        }
        
        public boolean isChange() {
            return changeType == CHANGE;
        }
        
        public boolean isRemoval() {
            return changeType == REMOVAL;
        }

        public String getName() {
            return name;
        }

        public CodestationCompatibleBuildLife getCurrentBuildLife() {
            return currentBuildLife;
        }
        
        public CodestationCompatibleBuildLife getPreviousBuildLife() {
            return prevBuildLife;
        }
        
        /**
         * Orders by project name ignoring case, so a sorted array mixes additions, removals and
         * changes alphabetically rather than grouping them by kind.
         */
        @Override
        public int compareTo(DependencyChange o) {
            return name.compareToIgnoreCase(o.name);
        }
    }

    /**
     * Compares against the build life's own previous build life. When that is null the previous
     * map stays empty, so every current dependency comes back as an addition.
     */
    public static DependencyChange[] getDependencyChanges(BuildLife buildLife) {
        return getDependencyChanges(buildLife, (BuildLife) buildLife.getPrevBuildLife());
    }
    
    public static DependencyChange[] getDependencyChanges(BuildLife buildLife, BuildLife prevBuildLife) {
        // get the dependencies for the current build life
        CodestationCompatibleBuildLife[] deps = buildLife.getDependencyBuildLifeArray();

        // If two dependencies share a project, the later one in the array replaces the earlier, so
        // each project contributes at most one build life per side.
        Map<CodestationCompatibleProject, CodestationCompatibleBuildLife> depMap = new HashMap<CodestationCompatibleProject, CodestationCompatibleBuildLife>();
        for (int i = 0; i < deps.length; i++) {
            depMap.put(deps[i].getCodestationProject(), deps[i]);
        }

        // get the dependencies for the previous build life
        Map<CodestationCompatibleProject, CodestationCompatibleBuildLife> prevDepMap = new HashMap<CodestationCompatibleProject, CodestationCompatibleBuildLife>();
        if (prevBuildLife != null) {
            CodestationCompatibleBuildLife[] prevDeps = prevBuildLife.getDependencyBuildLifeArray();

            for (int i = 0; i < prevDeps.length; i++) {
                prevDepMap.put(prevDeps[i].getCodestationProject(), prevDeps[i]);
            }
        }

        // build sets of added, removed and changed dependencies
        Set<CodestationCompatibleProject> addedSet = new HashSet<CodestationCompatibleProject>();
        // Worked example: current deps A#5 and B#7, previous deps B#6 and C#2 give A added, C
        // removed, and B as a candidate change from 6 to 7.
        addedSet.addAll(depMap.keySet());
        addedSet.removeAll(prevDepMap.keySet());

        Set<CodestationCompatibleProject> removedSet = new HashSet<CodestationCompatibleProject>();
        removedSet.addAll(prevDepMap.keySet());
        removedSet.removeAll(depMap.keySet());

        // Projects present on both sides; these are only candidates, checked against build life
        // ids in the loop below.
        Set<CodestationCompatibleProject> changedSet = new HashSet<CodestationCompatibleProject>();
        changedSet.addAll(depMap.keySet());
        changedSet.retainAll(prevDepMap.keySet());

        List<DependencyChange> depChangeList = new ArrayList<DependencyChange>();

        Iterator<CodestationCompatibleProject> addedItr = addedSet.iterator();
        while (addedItr.hasNext()) {
            CodestationCompatibleProject project = addedItr.next();
            CodestationCompatibleBuildLife depBuildLife = depMap.get(project);

            DependencyChange change = new DependencyChange();
            change.changeType = DependencyChange.ADDITION;
            change.name = project.getName();
            change.currentBuildLife = depBuildLife;
            
            depChangeList.add(change);
        }
        
        Iterator<CodestationCompatibleProject> removedItr = removedSet.iterator();
        while (removedItr.hasNext()) {
            CodestationCompatibleProject project = removedItr.next();
            CodestationCompatibleBuildLife depBuildLife = prevDepMap.get(project);

            DependencyChange change = new DependencyChange();
            change.changeType = DependencyChange.REMOVAL;
            change.name = project.getName();
            change.prevBuildLife = depBuildLife;
            
            depChangeList.add(change);
        }

        Iterator<CodestationCompatibleProject> changedItr = changedSet.iterator();
        while (changedItr.hasNext()) {
            CodestationCompatibleProject project = changedItr.next();
            CodestationCompatibleBuildLife depBuildLife = depMap.get(project);
            CodestationCompatibleBuildLife prevDepBuildLife = prevDepMap.get(project);
            // only a different build life of the same project counts as a change
            if (!depBuildLife.getId().equals(prevDepBuildLife.getId())) {
                DependencyChange change = new DependencyChange();
                change.changeType = DependencyChange.CHANGE;
                change.name = project.getName();
                change.currentBuildLife = depBuildLife;
                change.prevBuildLife = prevDepBuildLife;
                
                depChangeList.add(change);
            }
        }

        // Sorting uses DependencyChange.compareTo, so the returned array is alphabetical by
        // project name whatever set it came from.
        Collections.sort(depChangeList);

        return depChangeList.toArray(new DependencyChange[depChangeList.size()]);
    }
    
    /**
     * Returns every codestation build life reachable through the given one's dependencies; the
     * starting build life is included only if a cycle leads back to it.
     */
    public static Set<CodestationCompatibleBuildLife> getDependenciesRecursively(BuildLife buildLife) {
        Set<CodestationCompatibleBuildLife> depBuildLifeSet = new HashSet<CodestationCompatibleBuildLife>();
        
        getDependenciesRecursively(buildLife.getDependencyBuildLives(), depBuildLifeSet);
        
        return depBuildLifeSet;
    }
    
    public static Set<BuildLife> getNonCodestationDependenciesRecursively(BuildLife buildLife) {
        Set<BuildLife> depBuildLifeSet = new HashSet<BuildLife>();
        
        getNonCodestationDependenciesRecursively(buildLife.getNonCsDependencyBuildLives(), depBuildLifeSet);
        
        return depBuildLifeSet;
    }
    
    /**
     * Depth-first walk. The contains check skips duplicates and also stops a cycle from recursing
     * forever. Only entries that are BuildLife instances are descended into, so other codestation
     * build lives appear in the set but their own dependencies do not.
     */
    private static void getDependenciesRecursively(List<CodestationCompatibleBuildLife> buildLifeList, Set<CodestationCompatibleBuildLife> buildLifeSet) {
        for (CodestationCompatibleBuildLife buildLife : buildLifeList) {
            if (!buildLifeSet.contains(buildLife)) {
                buildLifeSet.add(buildLife);
                
                if (buildLife instanceof BuildLife) {
                    getDependenciesRecursively(((BuildLife) buildLife).getDependencyBuildLives(), buildLifeSet);
                }
            }
        }
    }
    
    /**
     * Same walk over non-codestation dependencies; every entry is a BuildLife, so each new entry
     * is descended into once.
     */
    private static void getNonCodestationDependenciesRecursively(List<BuildLife> buildLifeList, Set<BuildLife> buildLifeSet) {
        for (BuildLife buildLife : buildLifeList) {
            if (!buildLifeSet.contains(buildLife)) {
                buildLifeSet.add(buildLife);
                
                getNonCodestationDependenciesRecursively(buildLife.getNonCsDependencyBuildLives(), buildLifeSet);
            }
        }
    }

    /**
     * The root vertex is created first so arcs from it can be added, and spacing is calculated
     * only after the whole dependency tree is in the graph.
     */
    public static TableDisplayableGraph<CodestationCompatibleBuildLife> getDependencyGraph(BuildLife buildLife) {
        TableDisplayableGraph<CodestationCompatibleBuildLife> graph = new TableDisplayableGraph<CodestationCompatibleBuildLife>();
        graph.createVertex(buildLife);
        addDependenciesToGraph(buildLife, graph);
        graph.calculateVertexSpacing();
        
        return graph;
    }
    
    /**
     * A vertex is created before recursing into it, so a dependency seen again, including through
     * a cycle, is not expanded twice. The arc is still added each time, so a shared dependency
     * gets one incoming arc per dependent.
     */
    private static void addDependenciesToGraph(CodestationCompatibleBuildLife buildLife, Graph<CodestationCompatibleBuildLife> graph) {
        for (CodestationCompatibleBuildLife dep : buildLife.getDependencyBuildLifeArray()) {
            if (!graph.contains(dep)) {
                graph.createVertex(dep);
                addDependenciesToGraph(dep, graph);
            }
            
            graph.addArc(buildLife, dep);
        }
    }
    
    /**
     * Starts from the graph's source vertices and walks outgoing arcs, listing each build life
     * under its project in first-visit order. A project with several build lives in the graph, for
     * example two versions pulled in by different dependents, gets several entries.
     */
    public static Map<CodestationCompatibleProject, List<CodestationCompatibleBuildLife>> convertGraphToProjectMap(Graph<CodestationCompatibleBuildLife> graph) {
        Map<CodestationCompatibleProject, List<CodestationCompatibleBuildLife>> map = new HashMap<CodestationCompatibleProject, List<CodestationCompatibleBuildLife>>();
        
        for (Vertex<CodestationCompatibleBuildLife> vertex : graph.getSourceVertexArray()) {
            addVertexToMap(vertex, map);
        }
        
        return map;
    }
    
    /**
     * No visited set is kept, so a vertex reachable along several paths is walked once per path;
     * the contains check keeps each build life listed only once.
     */
    private static void addVertexToMap(Vertex<CodestationCompatibleBuildLife> vertex, Map<CodestationCompatibleProject, List<CodestationCompatibleBuildLife>> map) {
        CodestationCompatibleBuildLife buildLife = vertex.getData();
        CodestationCompatibleProject project = buildLife.getCodestationProject();
        List<CodestationCompatibleBuildLife> buildLifeList = map.get(project);
        if (buildLifeList == null) {
            buildLifeList = new ArrayList<CodestationCompatibleBuildLife>();
            map.put(project, buildLifeList);
        }
        
        if (!buildLifeList.contains(buildLife)) {
            buildLifeList.add(buildLife);
        }
        
        for (Vertex<CodestationCompatibleBuildLife> child : vertex.getOutgoingArcsVertexArray()) {
            addVertexToMap(child, map);
        }
    }
    
    private DependencyHelper() {
    }
}
