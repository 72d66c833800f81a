/*
 * Reads a file's permission views as a set; reading may throw IOException.
 */
package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.Set;

abstract class PermissionReader {
    abstract Set<?> getPermissions(File file) throws IOException;
}
