/*
 * Declares how a file lister is built from a base directory, an optional filter and a permission
 * reader, and how it is named.
 */
package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

interface FileListerFactory {
    FileLister create(
            File base,
            FileFilter filter,
            PermissionReader permissionReader)
            throws IOException;
    
    String implementationName();
}
