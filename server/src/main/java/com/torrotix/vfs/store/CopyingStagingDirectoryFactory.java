package com.torrotix.vfs.store;

import java.io.File;

/**
 * Staging directories that copy a staged file at once, so the original may change or go away
 * before the commit.
 */
public class CopyingStagingDirectoryFactory implements StagingDirectoryFactory {

    public StagingDirectory createStagingDirectory(File directory) {
        return new StagingDirectory(directory, true);
    }
}
