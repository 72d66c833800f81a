/*
 * Reads a file's Unix permissions through a Unix helper, giving a one-element set on Unix and an
 * empty set elsewhere.
 */
package com.torrotix.integration.origami.commons.fileutils.filelister;

import com.torrotix.integration.origami.commons.util.unix.Unix;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;

class UnixPermissionReader
        extends PermissionReader {
    private static final Logger log = Logger.getLogger(UnixPermissionReader.class);
    
    private final Unix unix;
    
    UnixPermissionReader() {
        this(new Unix());
    }
    
    /**
     * Takes the helper directly, so detection and lookup come from the caller's instance; null is
     * rejected.
     */
    UnixPermissionReader(Unix unix) {
        if (unix == null) {
            throw new NullPointerException("unix");
        }
        this.unix = unix;
    }
    
    @Override
    Set<?> getPermissions(File file) throws IOException {
        Set<?> permissions = Collections.emptySet();
        if (unix.isUnix()) {
            try {
                // The path is canonicalised first, so a symlink's permissions come from its
                // resolved target; a failure is rethrown with the cause attached, naming the
                // canonical path once it is resolved.
                file = file.getCanonicalFile();
                permissions = Collections.singleton(unix.getPermissions(file));
            }
            catch (IOException e) {
                throw (IOException)new IOException("Unable to read permissions for " + file)
                        .initCause(e);
            }
        }
        else if (log.isDebugEnabled()) {
            log.debug("Skipping permissions reading for path" + file + ": not on unix");
        }
        return permissions;
    }    
}
