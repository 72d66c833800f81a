package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Include all non-empty directories and all existing files that accessible through symlinks; ignore
 * symlinks (i.e. assume they are a separate normal link to the target).
 */
final class FileListerIncludeNonEmptyFollow
extends FileListerBase {
    /**
     * Follows symlinks, keeping anything that resolves to a regular file or to a non-empty
     * directory.
     */
    static final FileListerFactory FACTORY =
            new FileListerFactory() {
                public FileListerIncludeNonEmptyFollow create(
                        File base,
                        FileFilter filter,
                        PermissionReader permissionReader)
                        throws IOException {
                    return new FileListerIncludeNonEmptyFollow(base, filter, permissionReader);
                }
                public String implementationName() {
                    return FileListerIncludeNonEmptyFollow.class.getName();
                }
            };

    /**
     * Constructs this implementation.
     * 
     * @param base the base directory; cannot be null.
     * @param filter the filter for which files to include; can be null (to include all files).
     * @param permissionReader used to pull permissions for the files; never null.
     */
    FileListerIncludeNonEmptyFollow(
            File base,
            FileFilter filter,
            PermissionReader permissionReader)
            throws IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        File actualFile = file.translate(base());
        // isFile follows links, so a link to a file is kept here.
        if (actualFile.isFile()) {
            return true;
        }
        String[] files = actualFile.list();
        // A dangling link or an unreadable path gives a null listing, so the entry is excluded the
        // same way as an empty directory.
        return files != null && files.length > 0;
    }

    @Override
    protected TypedFile normalize(TypedFile file) throws IOException {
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
