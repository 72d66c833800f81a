/*
 * Permission reader that reports nothing: every file gets an empty set, whatever its path.
 */
package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.util.Collections;
import java.util.Set;

class NullPermissionReader
        extends PermissionReader {
    @Override
    Set<?> getPermissions(File file) {
        return Collections.emptySet();
    }
}
