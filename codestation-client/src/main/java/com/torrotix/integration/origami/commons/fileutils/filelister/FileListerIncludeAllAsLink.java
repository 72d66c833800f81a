package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Returns all files and symlinks, but does not indicate the type of the symlink.
 */
final class FileListerIncludeAllAsLink
        extends FileListerBase {
    /**
     * Keeps every entry as listed, directories included whether empty or not.
     */
    static final FileListerFactory FACTORY =
            new FileListerFactory() {
                public FileListerIncludeAllAsLink create(
                        File base,
                        FileFilter filter,
                        PermissionReader permissionReader)
                        throws IOException {
                    return new FileListerIncludeAllAsLink(base, filter, permissionReader);
                }
                public String implementationName() {
                    return FileListerIncludeAllAsLink.class.getName();
                }
            };
    
    /**
     * Constructs this implementation.
     * 
     * @param base the base directory; cannot be null.
     * @param filter the filter for which files to include; can be null (to include all files).
     * @param permissionReader used to pull permissions for the files; never null.
     */
    FileListerIncludeAllAsLink(
            File base,
            FileFilter filter,
            PermissionReader permissionReader)
            throws IOException {
        super(base, filter, permissionReader);
    }
    
    @Override
    protected boolean includeInList(TypedFile file) {
        // Every entry passes, including dangling symlinks and empty directories.
        return true;
    }

    @Override
    protected TypedFile normalize(TypedFile file) {
        // Symlinks stay SYMLINK entries carrying their link path. The target's type is never
        // resolved.
        return file;
    }
    
    @Override
    boolean isSymLinkAware() {
        return true;
    }
}
