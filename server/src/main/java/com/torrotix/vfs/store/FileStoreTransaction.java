package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Content staged for the file store, brought in all together by commit or dropped by cancel.
 */
public class FileStoreTransaction {

    private final FileStore fileStore;
    private final StagingDirectory stagingDirectory;
    private boolean committed = false;

    FileStoreTransaction(FileStore fileStore, StagingDirectory stagingDirectory) {
        this.fileStore = fileStore;
        this.stagingDirectory = stagingDirectory;
    }

    public StagingDirectory getStagingDirectory() {
        return stagingDirectory;
    }

    /**
     * Stores every staged content that the store does not hold yet, then removes the staging
     * directory.
     */
    public synchronized void commit() throws TransactionException {
        if (committed) {
            throw new IllegalStateException("The transaction is already committed");
        }
        try {
            for (Map.Entry<Hash, File> entry : stagingDirectory.getStagedContent().entrySet()) {
                fileStore.store(entry.getKey(), entry.getValue(), stagingDirectory.owns(entry.getValue()));
            }
            committed = true;
            FileUtils.deleteDirectory(stagingDirectory.getDirectory());
        }
        catch (IOException e) {
            throw new TransactionException("Error committing staged files", e);
        }
    }

    /**
     * Drops the staged content. Content already committed stays in the store.
     */
    public synchronized void cancel() throws TransactionException {
        try {
            FileUtils.deleteDirectory(stagingDirectory.getDirectory());
        }
        catch (IOException e) {
            throw new TransactionException("Error removing staged files", e);
        }
    }
}
