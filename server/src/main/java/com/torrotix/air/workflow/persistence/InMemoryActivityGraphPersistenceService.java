/*
 * Keeps activity graphs in a concurrent map keyed by each graph's own id, so callers on several
 * threads can share it; storing a graph whose id is already present replaces the earlier one.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.ActivityGraph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the activity graphs of the runtime's workflows in memory only.
 */
public class InMemoryActivityGraphPersistenceService {
    private final Map<UUID, ActivityGraph> graphs = new ConcurrentHashMap<UUID, ActivityGraph>();

    public void storeActivityGraph(ActivityGraph activityGraph) {
        graphs.put(activityGraph.getId(), activityGraph);
    }

    public ActivityGraph loadActivityGraph(UUID id) {
        // Returns null for an id that was never stored or has been deleted.
        return graphs.get(id);
    }

    public void deleteActivityGraph(UUID id) {
        graphs.remove(id);
    }
}
