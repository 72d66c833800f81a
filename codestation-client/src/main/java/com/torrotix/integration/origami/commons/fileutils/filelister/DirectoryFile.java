package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.util.Set;

/**
 * <p>
 * A {@link TypedFile} that has type {@link FileType#DIRECTORY}.
 * This is a package-private subtype of {@link TypedFile} for internal use.
 * 
 */
class DirectoryFile extends TypedFile {

    DirectoryFile(String path, Set<?> permissionViews) {
        super(path, permissionViews);
    }
    
    @Override
    public String linkPath() { return null; }
    
    @Override
    public FileType type() {
        return FileType.DIRECTORY;
    }

}
