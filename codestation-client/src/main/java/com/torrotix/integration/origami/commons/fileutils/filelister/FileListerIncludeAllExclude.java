package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Return all non-symlink files.
 */
final class FileListerIncludeAllExclude extends FileListerBase {
    /**
     * Drops symlinks and keeps every other entry, including empty directories.
     */
    static final FileListerFactory FACTORY =
            new FileListerFactory() {
                public FileListerIncludeAllExclude create(
                        File base,
                        FileFilter filter,
                        PermissionReader permissionReader)
                        throws IOException {
                    return new FileListerIncludeAllExclude(base, filter, permissionReader);
                }
                public String implementationName() {
                    return FileListerIncludeAllExclude.class.getName();
                }
            };

    /**
     * Constructs this implementation.
     * 
     * @param base the base directory; cannot be null.
     * @param filter the filter for which files to include; can be null (to include all files).
     * @param permissionReader used to pull permissions for the files; never null.
     */
    FileListerIncludeAllExclude(
            File base,
            FileFilter filter,
            PermissionReader permissionReader)
            throws IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        // Decided from the recorded type alone, without touching the disk, so a link to a
        // directory is dropped like any other link.
        return file.type() != FileType.SYMLINK;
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
