package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Includes all non-empty directories and all files and symlinks but does not indicate the type of symlink.
 */
final class FileListerIncludeNonEmptyAsLink
        extends FileListerBase {
    
    /**
     * Keeps files and symlinks unconditionally, and keeps a directory only if it has at least one
     * child.
     */
    static final FileListerFactory FACTORY =
            new FileListerFactory() {
                public FileListerIncludeNonEmptyAsLink create(
                        File base,
                        FileFilter filter,
                        PermissionReader permissionReader)
                        throws IOException {
                    return new FileListerIncludeNonEmptyAsLink(base, filter, permissionReader);
                }
                public String implementationName() {
                    return FileListerIncludeNonEmptyAsLink.class.getName();
                }
            };
    
    /**
     * Constructs this implementation.
     * 
     * @param base the base directory; cannot be null.
     * @param filter the filter for which files to include; can be null (to include all files).
     * @param permissionReader used to pull permissions for the files; never null.
     */
    FileListerIncludeNonEmptyAsLink(
            File base,
            FileFilter filter,
            PermissionReader permissionReader)
            throws IOException {
        super(base, filter, permissionReader);
    }
    
    @Override
    protected boolean includeInList(TypedFile file) {
        // A symlink to a directory has type SYMLINK, so it is kept here without checking whether
        // the target is empty.
        if (file.type() != FileType.DIRECTORY) {
            return true;
        }
        String[] files = file.translate(base()).list();
        // File.list returns null on an I/O error or when the path is not a directory. Both count
        // as empty and exclude the entry.
        return files != null && files.length > 0;
    }
    
    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }
    
    @Override
    boolean isSymLinkAware() {
        return true;
    }
}
