package com.torrotix.vfs;

import com.torrotix.integration.origami.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.integration.origami.commons.fileutils.filelister.FileType;
import com.torrotix.integration.origami.commons.fileutils.filelister.TypedFile;
import com.torrotix.integration.origami.commons.util.unix.UnixPermissions;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One file, directory or symbolic link of a change set, at a path relative to the repository
 * root. A file's content lives in the file store under its content hash.
 */
public class PathEntry {

    /**
     * A regular file whose content has the given hash.
     *
     * @param permissionViews permission views such as UnixPermissions, or null for none
     * @param additionalHashes digests of the content with other algorithms, or null
     */
    public static PathEntry createFile(String path, Hash contentHash, long length, long lastModified,
            Set<?> permissionViews, List<Hash> additionalHashes) {
        return new PathEntry(path, FileType.REGULAR, contentHash, additionalHashes, length, lastModified,
                null, getUnixPermissions(permissionViews));
    }

    /**
     * Lists the files under base and makes an entry for each, at prefix plus the file's relative
     * path. Regular files are digested with each of hashAlgorithms; the first gives the content
     * hash.
     *
     * @param includes file patterns to include, or null for all
     * @param excludes file patterns to exclude, or null for none
     */
    public static PathEntry[] createPathEntriesFromFileSystemWithPrefix(File base, String[] includes,
            String[] excludes, String prefix, FileListerBuilder.Directories directories,
            FileListerBuilder.Permissions permissions, FileListerBuilder.Symlinks symlinks,
            String[] hashAlgorithms)
    throws IOException {
        FileListerBuilder builder = new FileListerBuilder(base);
        if (includes != null) {
            builder.include(includes);
        }
        if (excludes != null) {
            builder.exclude(excludes);
        }
        builder.directories(directories);
        builder.permissions(permissions);
        builder.symlinks(symlinks);
        List<PathEntry> result = new ArrayList<PathEntry>();
        for (TypedFile typedFile : builder.build().list()) {
            File file = typedFile.translate(base);
            String path = prefix + typedFile.path();
            UnixPermissions unixPermissions = typedFile.permissionView(UnixPermissions.class);
            if (typedFile.type() == FileType.REGULAR) {
                List<Hash> hashes = Hash.hashesForFile(file, hashAlgorithms);
                result.add(new PathEntry(path, FileType.REGULAR, hashes.get(0), hashes.subList(1, hashes.size()),
                        file.length(), file.lastModified(), null, unixPermissions));
            }
            else {
                result.add(new PathEntry(path, typedFile.type(), null, null, 0, file.lastModified(),
                        typedFile.linkPath(), unixPermissions));
            }
        }
        return result.toArray(new PathEntry[result.size()]);
    }

    private static UnixPermissions getUnixPermissions(Set<?> permissionViews) {
        if (permissionViews != null) {
            for (Object view : permissionViews) {
                if (view instanceof UnixPermissions) {
                    return (UnixPermissions) view;
                }
            }
        }
        return null;
    }

    /**
     * Reads the JSON form of an entry, the one clients send: path, type (a FileType name), size,
     * lastModified, hashes (Hash text forms, the content hash first), linkPath, and mode, user
     * and group of Unix permissions.
     */
    public static PathEntry fromJSON(JSONObject json) throws JSONException {
        List<Hash> hashes = new ArrayList<Hash>();
        JSONArray jsonHashes = json.optJSONArray("hashes");
        for (int i = 0; jsonHashes != null && i < jsonHashes.length(); i++) {
            hashes.add(Hash.hashForString(jsonHashes.getString(i)));
        }
        UnixPermissions unixPermissions = null;
        if (json.has("mode")) {
            unixPermissions = UnixPermissions.createFromNumeric(json.getInt("mode"),
                    json.optString("user", null), json.optString("group", null));
        }
        FileType type = FileType.valueOf(json.getString("type"));
        Hash contentHash = type == FileType.REGULAR && !hashes.isEmpty() ? hashes.remove(0) : null;
        return new PathEntry(json.getString("path"), type, contentHash, hashes, json.optLong("size"),
                json.has("lastModified") ? json.getLong("lastModified") : null,
                json.optString("linkPath", null), unixPermissions);
    }

    private final String path;
    private final FileType type;
    private final Hash contentHash;
    private final List<Hash> additionalHashes;
    private final long length;
    private final Long lastModified;
    private final String linkPath;
    private final UnixPermissions unixPermissions;

    private PathEntry(String path, FileType type, Hash contentHash, List<Hash> additionalHashes, long length,
            Long lastModified, String linkPath, UnixPermissions unixPermissions) {
        this.path = path;
        this.type = type;
        this.contentHash = contentHash;
        this.additionalHashes = additionalHashes == null
                ? Collections.<Hash>emptyList() : new ArrayList<Hash>(additionalHashes);
        this.length = length;
        this.lastModified = lastModified;
        this.linkPath = linkPath;
        this.unixPermissions = unixPermissions;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the last segment of the path.
     */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public FileType getType() {
        return type;
    }

    /**
     * @return the hash of a file's content; null for directories and links.
     */
    public Hash getContentHash() {
        return contentHash;
    }

    /**
     * @return the content hash, when there is one, followed by the additional hashes.
     */
    public List<Hash> getAllHashes() {
        List<Hash> result = new ArrayList<Hash>();
        if (contentHash != null) {
            result.add(contentHash);
        }
        result.addAll(additionalHashes);
        return result;
    }

    public long getLength() {
        return length;
    }

    /**
     * @return milliseconds since the epoch, or null when unknown.
     */
    public Long getLastModified() {
        return lastModified;
    }

    /**
     * @return the target of a symbolic link; null for other types.
     */
    public String getLinkPath() {
        return linkPath;
    }

    /**
     * @return the permission view of this class, or null when the entry has none.
     */
    public <T> T getPermissionView(Class<T> viewClass) {
        return viewClass.isInstance(unixPermissions) ? viewClass.cast(unixPermissions) : null;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("type", type.name());
        json.put("size", length);
        json.putOpt("lastModified", lastModified);
        JSONArray hashes = new JSONArray();
        for (Hash hash : getAllHashes()) {
            hashes.put(hash.toString());
        }
        json.put("hashes", hashes);
        json.putOpt("linkPath", linkPath);
        if (unixPermissions != null) {
            json.put("mode", unixPermissions.getMode());
            json.putOpt("user", unixPermissions.getUser());
            json.putOpt("group", unixPermissions.getGroup());
        }
        return json;
    }
}
