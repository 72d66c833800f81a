package com.torrotix.vfs.store;

/**
 * Makes the staging directory of a new file store transaction.
 */
public interface StagingDirectoryFactory {

    /**
     * @param directory the empty directory that the staging directory owns.
     */
    StagingDirectory createStagingDirectory(java.io.File directory);
}
