package com.torrotix.vfs.common;

import com.torrotix.integration.origami.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.integration.origami.commons.fileutils.filelister.FileType;
import com.torrotix.integration.origami.commons.fileutils.filelister.TypedFile;
import com.torrotix.integration.origami.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One path of a change set as the client sees it: a regular file with its size, time and
 * hashes (the first is the content hash), a directory, or a symbolic link with its target.
 * The unix mode is null where none was read.
 */
public class ClientPathEntry {
    private final String path;
    private final FileType type;
    private final long length;
    private final long lastModified;
    private final List<Hash> hashes;
    private final String linkPath;
    private final Integer mode;

    ClientPathEntry(String path, FileType type, long length, long lastModified, List<Hash> hashes,
            String linkPath, Integer mode) {
        this.path = path;
        this.type = type;
        this.length = length;
        this.lastModified = lastModified;
        this.hashes = hashes;
        this.linkPath = linkPath;
        this.mode = mode;
    }

    /**
     * Lists the files under {@code base} matching the patterns, as entries whose paths start with
     * {@code prefix} (null for none, else ending in "/"), preceded by one directory entry for
     * each level of the prefix. A missing base gives only those directory entries.
     */
    public static ClientPathEntry[] createPathEntriesFromFileSystemWithPrefix(File base,
            String[] includes, String[] excludes, String prefix,
            FileListerBuilder.Directories directories, FileListerBuilder.Permissions permissions,
            FileListerBuilder.Symlinks symlinks, String[] hashAlgorithms) throws IOException {
        String p = prefix == null ? "" : prefix;
        List<ClientPathEntry> entries = new ArrayList<ClientPathEntry>();
        List<Hash> none = Collections.emptyList();
        for (int i = p.indexOf('/'); i > 0; i = p.indexOf('/', i + 1)) {
            entries.add(new ClientPathEntry(p.substring(0, i), FileType.DIRECTORY, 0, 0, none, null, null));
        }
        if (base.isDirectory()) {
            FileListerBuilder builder = new FileListerBuilder(base);
            builder.include(includes);
            if (excludes != null) {
                builder.exclude(excludes);
            }
            builder.directories(directories);
            builder.permissions(permissions);
            builder.symlinks(symlinks);
            for (TypedFile typedFile : builder.build()) {
                File file = typedFile.translate(base);
                UnixPermissions unix = typedFile.permissionView(UnixPermissions.class);
                boolean regular = FileType.REGULAR.equals(typedFile.type());
                entries.add(new ClientPathEntry(p + typedFile.path(), typedFile.type(),
                        regular ? file.length() : 0, file.lastModified(),
                        regular ? Hash.hashesForFile(file, hashAlgorithms) : none,
                        typedFile.linkPath(), unix == null ? null : unix.getMode()));
            }
        }
        return entries.toArray(new ClientPathEntry[0]);
    }

    public static ClientPathEntry fromJSON(JSONObject json) throws JSONException {
        List<Hash> hashes = new ArrayList<Hash>();
        JSONArray jsonHashes = json.optJSONArray("hashes");
        for (int i = 0; jsonHashes != null && i < jsonHashes.length(); i++) {
            hashes.add(Hash.hashForString(jsonHashes.getString(i)));
        }
        return new ClientPathEntry(json.getString("path"), FileType.valueOf(json.getString("type")),
                json.optLong("size"), json.optLong("lastModified"), hashes,
                json.optString("linkPath", null), json.has("mode") ? json.getInt("mode") : null);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("type", type.name());
        json.put("size", length);
        json.put("lastModified", lastModified);
        JSONArray jsonHashes = new JSONArray();
        for (Hash hash : hashes) {
            jsonHashes.put(hash.toString());
        }
        json.put("hashes", jsonHashes);
        json.putOpt("linkPath", linkPath);
        json.putOpt("mode", mode);
        return json;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the last segment of the path
     */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public FileType getType() {
        return type;
    }

    public long getLength() {
        return length;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return the hash the content is stored under, or null for a directory or link
     */
    public Hash getContentHash() {
        return hashes.isEmpty() ? null : hashes.get(0);
    }

    public String getLinkPath() {
        return linkPath;
    }

    public Integer getMode() {
        return mode;
    }
}
