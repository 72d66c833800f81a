/*
 * Wraps another permission reader so that an IOException from it does not stop a listing: the
 * error is logged at debug level with the file, and an empty set is returned instead.
 */
package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>
 * A {@link PermissionReader} that logs failures and returns an empty set
 * rather than throwing an exception.
 * 
 */
class BestEffortPermissionReader extends PermissionReader {

    private static final Logger log = Logger.getLogger(BestEffortPermissionReader.class);
    
    private final PermissionReader delegate;
    
    BestEffortPermissionReader(PermissionReader delegate) {
        if (delegate == null) {
            // Rejecting null here means getPermissions can call the delegate without a check.
            throw new NullPointerException("delegate");
        }
        
        this.delegate = delegate;
    }

    @Override
    Set<?> getPermissions(File file) throws IOException {
        try {
            return delegate.getPermissions(file);
        }
        catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Non-fatal error reading permission for " + file, e);
            }
        }
        
        // Reached only after the delegate threw; callers get an immutable empty set.
        return Collections.emptySet();
    }
}
