/*
 * Typed file for a symbolic link that holds the link target text; it never carries permission
 * views.
 */
package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.util.Collections;

class SymlinkFile
        extends TypedFile {
    private final String linkPath;
    
    SymlinkFile(
            String path,
            String linkPath) {
        super(path, Collections.emptySet());
        if (linkPath == null) {
            throw new NullPointerException("linkPath");
        }
        // Backslashes and the platform separator both become '/', e.g. "a\\b" gives "a/b"; unlike
        // the path, a leading '/' is kept, so absolute targets stay absolute.
        linkPath = linkPath.replace('\\', '/');
        linkPath = linkPath.replace(File.separatorChar, '/');
        this.linkPath = linkPath;
    }
    
    @Override
    public String linkPath() {
        return linkPath;
    }
    
    @Override
    public FileType type() {
        return FileType.SYMLINK;
    }
    
    @Override
    public String toString() {
        return super.toString() + " -> " + linkPath();
    }
}
