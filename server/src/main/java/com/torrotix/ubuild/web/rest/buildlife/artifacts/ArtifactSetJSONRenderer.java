/*
 * Builds the JSON for artifact sets: each set becomes an object with its name and, when a
 * repository is given, an "artifacts" array made by ArtifactsJSONRenderer from the latest change
 * set's entries. Those entries are first sorted by path, ignoring case, so artifact lists come out
 * in that order. Both rendering methods close the repository they are handed once rendering ends,
 * even on failure.
 */
package com.torrotix.ubuild.web.rest.buildlife.artifacts;

import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ArtifactSetJSONRenderer extends BaseJSONRenderer {

    public JSONArray artifactSetsToJSON(List<String> artifactSets, Repository repository) throws JSONException {
        JSONArray array = new JSONArray();
        try {
            for (String artifactSet : artifactSets) {
                // A null repository is passed on purpose, so this call adds only the name and does
                // not close the repository that the loop still needs.
                JSONObject artifactSetJson = artifactSetToJSON(artifactSet, null);
                if (repository != null) {
                    // The entries are fetched and sorted again for every set in the list, and each
                    // set filters the full list down to its own paths.
                    PathEntry[] changeSetEntries = getSortedPathEntries(repository);
                    put(artifactSetJson, "artifacts",
                            new ArtifactsJSONRenderer().artifactListToJSON(artifactSet, changeSetEntries));
                }
                array.put(artifactSetJson);
            }
        }
        finally {
            // The close is skipped for an empty list; in that case the loop never used the
            // repository.
            if (repository != null && !artifactSets.isEmpty()) {
                repository.close();
            }
        }
        return array;
    }
    
    public JSONObject artifactSetToJSON(String artifactSet, Repository repository) throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "name", artifactSet);
        if (repository != null) {
            try {
                PathEntry[] changeSetEntries = getSortedPathEntries(repository);
                JSONArray artifactsJson = new ArtifactsJSONRenderer().artifactListToJSON(artifactSet, changeSetEntries);
                put(json, "artifacts", artifactsJson);
            }
            finally {
                repository.close();
            }
        }
        return json;
    }

    /**
     * Sorts the {@link PathEntry} objects of the latest change set alphabetically (case ignored) by path.
     * @param repository The Repository containing a latest ChangeSet.
     * @return A sorted array of PathEntries.
     */
    public PathEntry[] getSortedPathEntries(Repository repository) {
        ChangeSet changeSet = repository.getLatestChangeSet();
        PathEntry[] changeSetEntries = changeSet.getEntries();
        // Sorting happens in place on the array from getEntries. For example, "lib/x.jar" comes
        // before "Readme.txt" because 'l' sorts before 'r' once case is ignored.
        Arrays.sort(changeSetEntries, new Comparator<PathEntry>() {
            @Override
            public int compare(PathEntry e1, PathEntry e2) {
                return e1.getPath().compareToIgnoreCase(e2.getPath());
            }
        });
        return changeSetEntries;
    }
}
