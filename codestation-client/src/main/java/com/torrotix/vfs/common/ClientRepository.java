package com.torrotix.vfs.common;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A repository as the client sees it: its id and the id of its latest change set, null while it
 * has none.
 */
public class ClientRepository {
    private final String id;
    private final String latestChangeSet;

    public ClientRepository(String id, String latestChangeSet) {
        this.id = id;
        this.latestChangeSet = latestChangeSet;
    }

    public static ClientRepository fromJSON(JSONObject json) throws JSONException {
        return new ClientRepository(json.getString("id"), json.optString("latestChangeSet", null));
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("id", id).putOpt("latestChangeSet", latestChangeSet);
    }

    public String getId() {
        return id;
    }

    public String getLatestChangeSet() {
        return latestChangeSet;
    }
}
