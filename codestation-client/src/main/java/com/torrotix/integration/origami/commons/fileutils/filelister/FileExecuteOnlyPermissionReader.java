package com.torrotix.integration.origami.commons.fileutils.filelister;

import com.torrotix.integration.origami.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * A {@link PermissionReader PermissionReader} that returns permissions of mode 0644 plus
 * whichever execute bits are set on the file.  
 * If the file is not a regular file (e.g. a directory), then the empty set is returned.
 * 
 */
public class FileExecuteOnlyPermissionReader extends PermissionReader {

    private final PermissionReader delegate;

    FileExecuteOnlyPermissionReader(PermissionReader delegate) {
        if (delegate == null) {
            throw new NullPointerException("delegate");
        }
        
        this.delegate = delegate;
    }

    @Override
    Set<?> getPermissions(File file) throws IOException {
        Set<?> result = Collections.emptySet();
        
        // Directories and other non-regular files get the empty set without asking the delegate.
        if (file.isFile()) {
            Set<?> permissions = delegate.getPermissions(file);
            // If several UnixPermissions views are present, the last one decides the result.
            for (Object view : permissions) {
                if (view instanceof UnixPermissions) {
                    // The base is rw-r--r-- and only the execute bits are copied. For example, a
                    // file at 0750 yields 0754, and one at 0600 yields 0644.
                    int mode = 0644;
                    
                    UnixPermissions perms = (UnixPermissions)view;
                    if (perms.isUserExecutable()) mode |= 0100;
                    if (perms.isGroupExecutable()) mode |= 0010;
                    if (perms.isOtherExecutable()) mode |= 0001;
                    
                    if (mode != 0) {
                        perms = UnixPermissions.createFromNumeric(mode, "", "");
                        result = Collections.singleton(perms);
                    }
                }
            }
        }

        return result;
    }
}
