/*
 * Turns change-set entries into artifact JSON scoped to one artifact set, using the set name as a
 * directory prefix. It can produce a full list, one artifact looked up by its relative path, or a
 * page of the list with a total count. Entries keep their input order, so a list sorted by the
 * caller stays sorted here.
 */
package com.torrotix.ubuild.web.rest.buildlife.artifacts;

import com.torrotix.integration.origami.commons.fileutils.filelister.FileType;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.common.Hash;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ArtifactsJSONRenderer extends BaseJSONRenderer {

    
    /**
     * For set "1-Foo", the entry "1-Foo/bin/a.xml" is kept, but "1-FooBar/x" is dropped because
     * the character right after the prefix is 'B', not '/'.
     */
    public JSONArray artifactListToJSON(String artifactSet, PathEntry[] changeSetEntries) throws JSONException {
        JSONArray artifactsJson = new JSONArray();
        for (PathEntry entry : changeSetEntries) {
            String path = entry.getPath();
            // Keeps only regular files whose path lies under the set name's directory, so directories
            // and entries outside that directory are skipped.
            if (path.startsWith(artifactSet)
                    && (artifactSet.isEmpty() || artifactSet.endsWith("/") || path.startsWith("/", artifactSet.length()))
                    && FileType.REGULAR.equals(entry.getType())) {
                JSONObject json = artifactToJSON(artifactSet, entry);
                artifactsJson.put(json);
            }
        }
        return artifactsJson;
    }
    
    /**
     * The entry is looked up by joining the set name and path with '/'. The method returns null
     * when no such entry exists, and ArtifactsResource turns that null into a 404.
     */
    public JSONObject artifactToJSON(String artifactSet, String path, Repository repository) throws JSONException {
        JSONObject json = null;
        ChangeSet changeSet = repository.getLatestChangeSet();
        PathEntry entry = changeSet.getEntry(artifactSet + '/' + path);
        if (entry != null) {
            json = artifactToJSON(artifactSet, entry);
        }
        return json;
    }
    
    /**
     * Returns an artifact's metadata.
     * @param artifactSet The base/top level directory for the artifacts.
     * @param entry A PathEntry containing temporal file content details.
     * @return The path, size, hashes, and lastModified metadata for a particular entry, in JSON.
     * @throws JSONException
     */
    public JSONObject artifactToJSON(String artifactSet, PathEntry entry) throws JSONException {
        JSONObject json = new JSONObject();
        
        String path = entry.getPath();
        // The set prefix and one leading slash are removed, so "1-Foo/bin/a.xml" becomes
        // "bin/a.xml" and the JSON path is relative to the set.
        path = path.substring(artifactSet.length());
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        
        put(json, "path", path);
        put(json, "size", entry.getLength());
        
        JSONArray hashes = new JSONArray();
        // Each hash is written as its toString form, in the order getAllHashes returns them.
        for (Hash hash : entry.getAllHashes()) {
            hashes.put(hash.toString());
        }
        put(json, "hashes", hashes);
        
        put(json, "lastModified", entry.getLastModified());
        return json;
    }

    public JSONObject getRecordsJSON(String artifactSet, PathEntry[] entries, int page, int numPerPage)
            throws JSONException {
        JSONObject result = new JSONObject();
        // The whole filtered list is rendered first, so totalRecords counts every matching
        // artifact, not just the ones on this page.
        JSONArray artifacts = artifactListToJSON(artifactSet, entries);

        JSONArray filteredArtifacts = new JSONArray();
        // Pages start at 1. For page 3 with 10 per page and 25 artifacts, start is 20 and end is
        // min(30, 25) = 25, so 5 records are returned. A page past the end returns an empty
        // records array.
        int start = (page - 1) * numPerPage;
        int end = Math.min(start + numPerPage, artifacts.length());
        for (int i = start; i < end; i++) {
            filteredArtifacts.put(artifacts.getJSONObject(i));
        }
        
        put(result, "totalRecords", artifacts.length());
        put(result, "records", filteredArtifacts);
        return result;
    }
}
