/*
 * Keeps two independent indexes: from a path to the set of source configs registered under it, and
 * from a source config to its excluded paths. Each map is guarded by its own lock. Every getter
 * returns a fresh list copied under that lock, so callers can change the result without touching
 * the maps. Sets drop duplicate additions.
 */
package com.torrotix.ubuild.domain.repository;

import com.torrotix.ubuild.domain.source.SourceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps paths to source configs, and source configs to their excluded paths.
 */
public class SourceConfigPathMap {

    private final Map<String, Set<SourceConfig>> pathMap = new HashMap<String, Set<SourceConfig>>();

    private final Map<SourceConfig, Set<String>> exclusionMap =
                                                          new HashMap<SourceConfig, Set<String>>();

    public void addPath(String path, SourceConfig sourceConfig) {
        synchronized (pathMap) {
            Set<SourceConfig> sourceConfigSet = pathMap.get(path);

            // The first config for a path creates its set; later calls add to that set.
            if (sourceConfigSet == null) {
                sourceConfigSet = new HashSet<SourceConfig>();
                pathMap.put(path, sourceConfigSet);
            }

            sourceConfigSet.add(sourceConfig);
        }
    }

    public void addExcludedPath(String excludedPath, SourceConfig sourceConfig) {
        synchronized (exclusionMap) {
            Set<String> exclusionSet = exclusionMap.get(sourceConfig);

            if (exclusionSet == null) {
                exclusionSet = new HashSet<String>();
                exclusionMap.put(sourceConfig, exclusionSet);
            }

            exclusionSet.add(excludedPath);
        }
    }

    public List<String> getPaths() {
        synchronized (pathMap) {
            return new ArrayList<String>(pathMap.keySet());
        }
    }

    public List<SourceConfig> getSourceConfigs(String path) {
        synchronized (pathMap) {
            Set<SourceConfig> sourceConfigSet = pathMap.get(path);
            // An unknown path gives an empty list, never null.
            if (sourceConfigSet == null) {
                return new ArrayList<SourceConfig>();
            }
            return new ArrayList<SourceConfig>(sourceConfigSet);
        }
    }

    public List<String> getExcludedPaths(SourceConfig sourceConfig) {
        // The list is created outside the lock but filled inside it; a config with no exclusions
        // yields an empty list.
        List<String> exclusionList = new ArrayList<String>();

        synchronized (exclusionMap) {
            Set<String> exclusionSet = exclusionMap.get(sourceConfig);

            if (exclusionSet != null) {
                exclusionList.addAll(exclusionSet);
            }
        }

        return exclusionList;
    }
}
