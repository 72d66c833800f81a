package com.torrotix.vfs.common;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A change set of a repository as the client sees it: the full list of entries of one version,
 * with who made it and why. The id is null until the server has committed it.
 */
public class ClientChangeSet {
    private final String id;
    private final String repositoryId;
    private final String committer;
    private final String comment;
    private final ClientPathEntry[] entries;

    private ClientChangeSet(String id, String repositoryId, String committer, String comment,
            ClientPathEntry[] entries) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.committer = committer;
        this.comment = comment;
        this.entries = entries;
    }

    /**
     * The first change set of a repository.
     */
    public static ClientChangeSet newChangeSet(String repositoryId, String committer,
            String comment, ClientPathEntry[] entries) {
        return new ClientChangeSet(null, repositoryId, committer, comment, entries.clone());
    }

    /**
     * The next change set after this one: its entries plus the given ones, a given entry
     * replacing the one at the same path; with {@code replaceAll} only the given ones.
     */
    public ClientChangeSet addEntries(String committer, String comment, boolean replaceAll,
            ClientPathEntry[] added) {
        Map<String, ClientPathEntry> byPath = new LinkedHashMap<String, ClientPathEntry>();
        for (ClientPathEntry entry : replaceAll ? new ClientPathEntry[0] : entries) {
            byPath.put(entry.getPath(), entry);
        }
        for (ClientPathEntry entry : added) {
            byPath.put(entry.getPath(), entry);
        }
        return new ClientChangeSet(null, repositoryId, committer, comment,
                byPath.values().toArray(new ClientPathEntry[0]));
    }

    public static ClientChangeSet fromJSON(JSONObject json) throws JSONException {
        JSONArray jsonEntries = json.getJSONArray("entries");
        ClientPathEntry[] entries = new ClientPathEntry[jsonEntries.length()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = ClientPathEntry.fromJSON(jsonEntries.getJSONObject(i));
        }
        return new ClientChangeSet(json.optString("id", null), json.optString("repositoryId", null),
                json.optString("committer", null), json.optString("comment", null), entries);
    }

    public JSONObject toJSON() throws JSONException {
        JSONArray jsonEntries = new JSONArray();
        for (ClientPathEntry entry : entries) {
            jsonEntries.put(entry.toJSON());
        }
        JSONObject json = new JSONObject();
        json.putOpt("id", id);
        json.putOpt("repositoryId", repositoryId);
        json.putOpt("committer", committer);
        json.putOpt("comment", comment);
        json.put("entries", jsonEntries);
        return json;
    }

    public String getId() {
        return id;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getCommitter() {
        return committer;
    }

    public String getComment() {
        return comment;
    }

    public ClientPathEntry[] getEntries() {
        return entries.clone();
    }
}
