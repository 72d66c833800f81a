package com.torrotix.integration.origami.commons.fileutils.filelister;

import com.torrotix.integration.origami.commons.util.logging.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Returns only regular files; follows (i.e. ignores) symlinks.
 */
final class FileListerExcludeFollow
        extends FileListerBase {
    /**
     * Keeps only entries that resolve to a regular file, following symlinks. A link to a file is
     * listed as a regular file; directories and dangling links are dropped.
     */
    private static final Logger log =
            Logger.getLogger(FileListerExcludeFollow.class);
    
    static final FileListerFactory FACTORY =
            new FileListerFactory() {
                public FileListerExcludeFollow create(
                        File base,
                        FileFilter filter,
                        PermissionReader permissionReader)
                        throws IOException {
                    return new FileListerExcludeFollow(base, filter, permissionReader);
                }
                public String implementationName() {
                    return FileListerExcludeFollow.class.getName();
                }
            };
    
    /**
     * Constructs this implementation.
     * 
     * @param base the base directory; cannot be null.
     * @param filter the filter for which files to include; can be null (to include all files).
     * @param permissionReader used to pull permissions for the files; never null.
     */
    FileListerExcludeFollow(
            File base,
            FileFilter filter,
            PermissionReader permissionReader)
            throws IOException {
        super(base, filter, permissionReader);
    }
    
    @Override
    protected boolean includeInList(TypedFile file) {
        File translated = file.translate(base());
        // File.isFile follows symlinks, so a link to a regular file passes, while a directory or a
        // link with no target fails.
        boolean result = translated.isFile();
        LogUtil.logTrace(log,
                "includeInList: file=" + translated.getAbsoluteFile() + ", result=" + result);
        return result;
    }

    @Override
    protected TypedFile normalize(TypedFile file) throws IOException {
        // A symlink entry is rebuilt from what its target resolves to on disk, so callers never
        // see SYMLINK from this lister.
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
