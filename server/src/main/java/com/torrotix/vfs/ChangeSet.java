package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One committed state of a repository: all its entries, who committed them, when and why. A
 * change set is stored as JSON text and known by the hash of that text.
 */
public class ChangeSet {

    static ChangeSet fromJSON(Hash hash, JSONObject json) throws JSONException {
        JSONArray jsonEntries = json.getJSONArray("entries");
        PathEntry[] entries = new PathEntry[jsonEntries.length()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = PathEntry.fromJSON(jsonEntries.getJSONObject(i));
        }
        return new ChangeSet(hash, json.optString("parent", null), json.getString("committer"),
                json.getString("comment"), json.getLong("created"), entries);
    }

    private final Hash hash;
    private final String parentHashValue;
    private final String committer;
    private final String comment;
    private final Long createdDate;
    private final PathEntry[] entries;

    ChangeSet(Hash hash, String parentHashValue, String committer, String comment, long createdDate,
            PathEntry[] entries) {
        this.hash = hash;
        this.parentHashValue = parentHashValue;
        this.committer = committer;
        this.comment = comment;
        this.createdDate = createdDate;
        this.entries = entries.clone();
    }

    public Hash getHash() {
        return hash;
    }

    /**
     * @return the commit time in milliseconds since the epoch.
     */
    public Long getCreatedDate() {
        return createdDate;
    }

    public PathEntry[] getEntries() {
        return entries.clone();
    }

    /**
     * @return the entry at path, or null when there is none.
     */
    public PathEntry getEntry(String path) {
        for (PathEntry entry : entries) {
            if (entry.getPath().equals(path)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The stored form: parent (hash value of the previous change set), committer, comment,
     * created and entries.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        if (parentHashValue != null) {
            json.put("parent", parentHashValue);
        }
        json.put("committer", committer);
        json.put("comment", comment);
        json.put("created", createdDate.longValue());
        JSONArray jsonEntries = new JSONArray();
        for (PathEntry entry : entries) {
            jsonEntries.put(entry.toJSON());
        }
        json.put("entries", jsonEntries);
        return json;
    }
}
