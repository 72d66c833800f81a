package com.torrotix.vfs.store;

import java.io.File;

/**
 * Staging directories that only remember a staged file and copy it into the store at commit, so
 * the original must stay unchanged until then.
 */
public class NonCopyingStagingDirectoryFactory implements StagingDirectoryFactory {

    public StagingDirectory createStagingDirectory(File directory) {
        return new StagingDirectory(directory, false);
    }
}
