package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Include all non-empty directories and all files, but do not include symlinks.
 */
final class FileListerIncludeNonEmptyExclude
        extends FileListerBase {
    /**
     * Keeps regular files and non-empty directories, and drops every symlink.
     */
    static final FileListerFactory FACTORY =
            new FileListerFactory() {
                public FileListerIncludeNonEmptyExclude create(
                        File base,
                        FileFilter filter,
                        PermissionReader permissionReader)
                        throws IOException {
                    return new FileListerIncludeNonEmptyExclude(base, filter, permissionReader);
                }
                public String implementationName() {
                    return FileListerIncludeNonEmptyExclude.class.getName();
                }
            };
    
    /**
     * Constructs this implementation.
     * 
     * @param base the base directory; cannot be null.
     * @param filter the filter for which files to include; can be null (to include all files).
     * @param permissionReader used to pull permissions for the files; never null.
     */
    FileListerIncludeNonEmptyExclude(
            File base,
            FileFilter filter,
            PermissionReader permissionReader)
            throws IOException {
        super(base, filter, permissionReader);
    }
    
    @Override
    protected boolean includeInList(TypedFile file) {
        // Regular files and symlinks are decided by type alone; only DIRECTORY entries reach the
        // disk check below.
        if (file.type() == FileType.REGULAR) {
            return true;
        }
        else if (file.type() == FileType.SYMLINK) {
            return false;
        }
        String[] files = file.translate(base()).list();
        // A null from File.list, meaning unreadable, and a zero-length listing both exclude the
        // directory.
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
