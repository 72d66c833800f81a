package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Return all existing files, but ignore symlinks. i.e. assume they are a separate normal link to the file.
 */
final class FileListerIncludeAllFollow extends FileListerBase {
    /**
     * Keeps every entry whose path resolves to something on disk, following symlinks. Links are
     * reported as the type of their target.
     */
    static final FileListerFactory FACTORY =
            new FileListerFactory() {
                public FileListerIncludeAllFollow create(
                        File base,
                        FileFilter filter,
                        PermissionReader permissionReader)
                        throws IOException {
                    return new FileListerIncludeAllFollow(base, filter, permissionReader);
                }
                public String implementationName() {
                    return FileListerIncludeAllFollow.class.getName();
                }
            };

    /**
     * Constructs this implementation.
     * 
     * @param base the base directory; cannot be null.
     * @param filter the filter for which files to include; can be null (to include all files).
     * @param permissionReader used to pull permissions for the files; never null.
     */
    FileListerIncludeAllFollow(
            File base,
            FileFilter filter,
            PermissionReader permissionReader)
            throws IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        // File.exists follows symlinks, so a dangling link is dropped. Directories are kept even
        // when empty.
        return file.translate(base()).exists();
    }

    @Override
    protected TypedFile normalize(TypedFile file) throws IOException {
        // Rebuilds the entry from its target, so a link to a directory becomes DIRECTORY and
        // anything else becomes REGULAR.
        if (file.type() == FileType.SYMLINK) {
            return TypedFile.createNoSymlinks(
                    base(), file.path(), getPermissions(file));
        }
        else {
            return file;
        }
    }
    
    @Override
    boolean isSymLinkAware() {
        return false;
    }
}
