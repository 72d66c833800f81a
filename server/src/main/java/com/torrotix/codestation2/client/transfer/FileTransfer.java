package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Files from one source, such as a server response or a cached set, written into target
 * directories. The boolean options say whether to keep timestamps and whether to restore
 * directories and symbolic links, permissions, owners and groups from the transferred metadata.
 */
public interface FileTransfer {

    FileTransferResult transferTo(File target, Logger logger, boolean verbose, boolean preserveTimeStamps,
            boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner,
            boolean includeGroup)
    throws IOException;

    FileTransferResult transferTo(List<File> targets, Logger logger, boolean verbose, boolean preserveTimeStamps,
            boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner,
            boolean includeGroup)
    throws IOException;

    /**
     * Gives up the source without transferring.
     */
    void abort();
}
