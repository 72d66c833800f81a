/*
 * Typed file for a plain file: it has no link target, so linkPath is null, and its type is
 * REGULAR.
 */
package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.util.Set;

class RegularFile
        extends TypedFile {
    RegularFile(
            String path,
            Set<?> permissionViews) {
        super(path, permissionViews);
    }
    
    @Override
    public String linkPath() {
        return null;
    }
    
    @Override
    public FileType type() {
        return FileType.REGULAR;
    }
}
