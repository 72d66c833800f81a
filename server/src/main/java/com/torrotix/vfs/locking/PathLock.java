/*
 * Holds a description of a lock over a set of paths in one repository, identified by a UUID and an
 * owner name, with a flag for whether it cascades. fromJSON and toJSON convert between this object
 * and a JSON object with id, owner, cascading and paths keys. The repository id is not written to
 * JSON, so fromJSON takes it from the Repository passed in. The path array is copied on the way in
 * and again on the way out, so no caller can change a lock's paths after construction.
 */
package com.torrotix.vfs.locking;

import com.torrotix.vfs.Repository;

import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PathLock {

    private final static String JSON_ID_PARAM = "id";
    private final static String JSON_OWNER_PARAM = "owner";
    private final static String JSON_CASCADING_PARAM = "cascading";
    private final static String JSON_PATHS_PARAM = "paths";

    /**
     * Throws JSONException if any of the four keys is missing or has the wrong type; a malformed
     * id string makes UUID.fromString throw IllegalArgumentException instead.
     */
    public static PathLock fromJSON(Repository repository, JSONObject jsonLock) throws JSONException {
        UUID lockId = UUID.fromString(jsonLock.getString(JSON_ID_PARAM));
        String owner = jsonLock.getString(JSON_OWNER_PARAM);
        boolean cascading = jsonLock.getBoolean(JSON_CASCADING_PARAM);
        JSONArray jsonPaths = jsonLock.getJSONArray(JSON_PATHS_PARAM);
        String[] paths = new String[jsonPaths.length()];
        for (int pathIndex = 0; pathIndex < jsonPaths.length(); pathIndex++) {
            paths[pathIndex] = jsonPaths.getString(pathIndex);
        }
        return new PathLock(lockId, repository.getId(), owner, paths, cascading);
    }
    
    private final UUID lockId;
    private final UUID repositoryId;
    private final String owner;
    private final String[] paths;
    private final boolean cascading;
    
    public PathLock(UUID lockId, UUID repositoryId, String owner, String[] paths, boolean cascading) {
        this.lockId = lockId;
        this.repositoryId = repositoryId;
        this.owner = owner;
        // Copying keeps later changes to the caller's array from reaching this lock; a null array
        // fails here with NullPointerException.
        this.paths = new String[paths.length];
        System.arraycopy(paths, 0, this.paths, 0, paths.length);
        this.cascading = cascading;
    }
    
    public UUID getId() {
        return lockId;
    }
    
    public UUID getRepositoryId() {
        return repositoryId;
    }
    
    public String getOwner() {
        return owner;
    }
    
    public String[] getPaths() {
        String[] pathsCopy = new String[paths.length];
        System.arraycopy(paths, 0, pathsCopy, 0, paths.length);
        return pathsCopy;
    }
    
    public boolean isCascading() {
        return cascading;
    }
    
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonLock = new JSONObject();
        jsonLock.put(JSON_ID_PARAM, getId().toString());
        jsonLock.put(JSON_OWNER_PARAM, getOwner());
        jsonLock.put(JSON_CASCADING_PARAM, isCascading());
        JSONArray jsonPaths = new JSONArray();
        // Iterates over a fresh copy from getPaths, so the stored array is read but never exposed.
        for (String path : getPaths()) {
            jsonPaths.put(path);
        }
        jsonLock.put(JSON_PATHS_PARAM, jsonPaths);
        return jsonLock;
    }
}
