/*
 * Turns each change-set entry into a zip item. Directories and regular files become directory and
 * file items, and symlinks become symlink items. The constructor builds the whole list up front
 * and strips the base-directory prefix from entry names; hasNext and next then just drain that
 * list. File content comes from the file store by content hash. Unix permissions are attached only
 * when metadata is requested.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.integration.origami.commons.fileutils.filelister.FileType;
import com.torrotix.integration.origami.commons.util.unix.UnixPermissions;
import com.torrotix.integration.origami.commons.util.zipwriter.ZipContentItem;
import com.torrotix.integration.origami.commons.util.zipwriter.ZipContentItemDirectory;
import com.torrotix.integration.origami.commons.util.zipwriter.ZipContentItemFile;
import com.torrotix.integration.origami.commons.util.zipwriter.ZipContentItemSymlink;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Iterates over zip content items built from the entries of a change set.
 */
public class ZipContentItemIterator implements Iterator<ZipContentItem> {
    private static final Logger log = Logger.getLogger(ZipContentItemIterator.class);

    /**
     * Built in full by the constructor; next removes items from the front, so the iterator can be
     * walked only once.
     */
    private final List<ZipContentItem> files = new LinkedList<ZipContentItem>();

    /**
     * Default timestamp
     */
    private final long defaultTimestamp;

    /**
     * Determines whether to use file timestamps or a constant timestamp.
     */
    private final boolean useFileTimestamps;

    ZipContentItemIterator(FileStore fileStore, ChangeSet changeSet, String baseDirectory, boolean includeMetaData) throws IOException {
        // Fixed once at construction, so every entry without its own timestamp gets this same
        // value.
        this.defaultTimestamp = System.currentTimeMillis();
        this.useFileTimestamps = true;

        for (PathEntry entry : changeSet.getEntries()) {
            String entryName = calculateZipEntryName(baseDirectory, entry);
            // When metadata is excluded, permissions stay null and getPermissionsSet passes null
            // to the items.
            UnixPermissions permissions = includeMetaData ? entry.getPermissionView(UnixPermissions.class) : null;
            // A null name means the entry lies outside the base directory, so it is left out of
            // the archive.
            if (entryName != null) {
                // Directories and files carry a permission set when metadata is included. Symlinks
                // carry only their link path and timestamp.
                if (entry.getType() == FileType.DIRECTORY) {
                    files.add(new ZipContentItemDirectory(entryName, getLastModified(entry), getPermissionsSet(permissions)));
                }
                else {
                    if (entry.getType() == FileType.SYMLINK) {
                        log.debug("Adding symlink to zip archive: " + entryName);
                        files.add(new ZipContentItemSymlink(entryName, entry.getLinkPath(), getLastModified(entry)));
                    }
                    else {
                        // Regular files are not read here. The item is handed the store's file for
                        // the entry's content hash.
                        File file = fileStore.getFile(entry.getContentHash());
                        ZipContentItemFile zipItem = new ZipContentItemFile(entryName, file, getLastModified(entry), getPermissionsSet(permissions));
                        files.add(zipItem);
                    }
                }
            }
        }
    }

    @Override
    public boolean hasNext() {
        return !files.isEmpty();
    }

    @Override
    public ZipContentItem next() {
        // When the list is empty this returns null rather than throwing.
        ZipContentItem item = hasNext() ? files.remove(0) : null;
        if (item != null) {
            log.debug("Returning item of type " + item.getClass().getSimpleName());
        }
        return item;
    }

    @Override
    public void remove() {
        next();
    }

    private long getLastModified(PathEntry entry) {
        // Both branches give defaultTimestamp, so only the entry's own last-modified time can
        // change the result.
        long lastModified = (useFileTimestamps) ? defaultTimestamp : defaultTimestamp;

        if (entry.getLastModified() != null) {
            lastModified = entry.getLastModified();
        }

        return lastModified;
    }

    /**
     * Strips the base-directory prefix by plain string match, and gives directories a trailing
     * slash. With base "src/", path "src/a/b.txt" becomes "a/b.txt", directory "src/a" becomes
     * "a/", and "lib/x" gives null. A null base keeps the full path.
     */
    private String calculateZipEntryName(String baseDirectory, PathEntry entry) {
        String result = null;
        String entryPath = entry.getPath();
        if ((baseDirectory == null) || entryPath.startsWith(baseDirectory)) {
            result = (baseDirectory == null) ? entryPath : entryPath.substring(baseDirectory.length());
            if (FileType.DIRECTORY.equals(entry.getType()) && !result.endsWith("/")) {
                result += '/';
            }
        }
        return result;
    }

    /**
     * Wraps a single permission value in a one-element set, or returns null when there is none.
     */
    private Set<UnixPermissions> getPermissionsSet(UnixPermissions permissions) {
        Set<UnixPermissions> set = null;
        if (permissions != null) {
            set = new HashSet<UnixPermissions>();
            set.add(permissions);
        }
        return set;
    }
}
