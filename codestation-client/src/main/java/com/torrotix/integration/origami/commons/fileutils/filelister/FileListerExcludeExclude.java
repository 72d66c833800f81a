package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * <p>
 * {@link FileListerBuilder.Directories#EXCLUDE} and {@link FileListerBuilder.Symlinks#EXCLUDE}.
 * 
 * <ul>
 *  <li> includes any regular file
 *  <li> excludes any directory
 *  <li> excludes any symbolic link; directories pointed-to by a symbolic link
 *          are not traversed
 * </ul>
 * 
 * 
 */
final class FileListerExcludeExclude extends FileListerBase {
    
    /**
     * Registered in FileListerBuilder for Directories.EXCLUDE with Symlinks.EXCLUDE.
     */
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerExcludeExclude create(
                final File base, final FileFilter filter, final PermissionReader permissionReader)
                        throws IOException {
            return new FileListerExcludeExclude(base, filter, permissionReader);
        }

        @Override
        public String implementationName() {
            return FileListerExcludeExclude.class.getName();
        }
    };

    
    FileListerExcludeExclude(File base, FileFilter filter,
            PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    /**
     * Links, directories and any other non-REGULAR type are dropped.
     */
    @Override
    protected boolean includeInList(TypedFile file) {
        // only include if it's a regular file
        return file.type() == FileType.REGULAR;
    }
    
    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }

    /**
     * If this returned false, a linked directory would be walked and any REGULAR files under it
     * listed, even though the link itself is excluded.
     */
    @Override
    boolean isSymLinkAware() {
        // symbolic links to directories are not traversed
        return true;
    }
}
