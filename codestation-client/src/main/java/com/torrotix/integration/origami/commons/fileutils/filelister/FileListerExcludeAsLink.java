package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * <p>
 * {@link FileListerBuilder.Directories#EXCLUDE} and {@link FileListerBuilder.Symlinks#AS_LINK}.
 * 
 * <ul>
 *  <li> includes any file that is not a directory, including any symbolic link
 *  <li> excludes any directory
 *  <li> excludes the contents of a directory pointed-to by a symbolic link 
 * </ul>
 * 
 * 
 */
final class FileListerExcludeAsLink extends FileListerBase {
    
    /**
     * Registered in FileListerBuilder for Directories.EXCLUDE with Symlinks.AS_LINK.
     */
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerExcludeAsLink create(
                final File base, final FileFilter filter, final PermissionReader permissionReader)
                        throws IOException {
            return new FileListerExcludeAsLink(base, filter, permissionReader);
        }

        @Override
        public String implementationName() {
            return FileListerExcludeAsLink.class.getName();
        }
    };

    
    FileListerExcludeAsLink(File base, FileFilter filter,
            final PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    /**
     * Everything except DIRECTORY passes, so links and any other non-directory type are kept.
     */
    @Override
    protected boolean includeInList(TypedFile file) {
        // only include it if it's not a directory
        return file.type() != FileType.DIRECTORY;
    }

    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }

    @Override
    boolean isSymLinkAware() {
        // Directories reached through a link are not descended into, so their contents never
        // appear.
        return true;
    }
    
}
