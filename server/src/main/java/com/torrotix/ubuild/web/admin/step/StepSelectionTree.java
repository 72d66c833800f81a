/*
 * Groups step selections into folders keyed by a slash-separated path, each folder holding its
 * selections sorted by name. Paths are normalised before use. getEntries first adds an empty entry
 * for every ancestor folder, so a nested path such as Build/Java also lists Build.
 */
package com.torrotix.ubuild.web.admin.step;

import com.torrotix.ubuild.web.util.PathComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class StepSelectionTree {

    final TreeMap<String, SortedSet<StepSelection>> stepSelectionMap = new TreeMap<String, SortedSet<StepSelection>>(new PathComparator());

    void add(String path, StepSelection stepSelection) {
        addAll(path, Arrays.asList(new StepSelection[] { stepSelection }));
    }

    void addAll(String path, Collection<? extends StepSelection> stepSelections) {
        String canonicalPath = getCanonicalPath(path);
        SortedSet<StepSelection> items = stepSelectionMap.get(canonicalPath);
        if (items == null) {
            // Because the set compares with StepSelectionComparator, a selection whose name
            // matches an existing one, ignoring case, is not added.
            items = new TreeSet<StepSelection>(new StepSelectionComparator());
            stepSelectionMap.put(canonicalPath, items);
        }
        items.addAll(stepSelections);
    }

    private String getCanonicalPath(String folderPath) {
        // Strips leading and trailing slashes and collapses repeated ones, so //Source//Scm/
        // becomes Source/Scm.
        return folderPath.replaceFirst("^/+", "").replaceAll("/+", "/").replaceFirst("/+$", "");
    }

    private List<String> getFolderPaths(String folderPath) {
        List<String> result = new ArrayList<String>();
        StringBuilder path = new StringBuilder();
        // Example: a/b/c yields a, a/b and a/b/c, each a prefix of the canonical path.
        for (String pathPart : getCanonicalPath(folderPath).split("/")) {
            path.append(path.length() == 0 ? "" : "/");
            path.append(pathPart);
            result.add(path.toString());
        }
        return result;
    }

    private void createEmptyFolderPaths() {
        Set<StepSelection> empty = Collections.emptySet();
        // The keys are copied to an array first because addAll can insert new keys, which would
        // break iteration over the live key set.
        for (String folder : stepSelectionMap.keySet().toArray(new String[] {})) {
            for (String path : getFolderPaths(folder)) {
                addAll(path, empty);
            }
        }
    }

    public Set<Map.Entry<String, SortedSet<StepSelection>>> getEntries() {
        createEmptyFolderPaths();
        return stepSelectionMap.entrySet();
    }
}
