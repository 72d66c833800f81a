/*
 * Deletes content from the file store once the reference count reaches zero. When the listener
 * hears that a hash is no longer referenced, it asks the file store to delete that content.
 */
package com.torrotix.vfs.util;

import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.HashReferenceListener;

import org.apache.log4j.Logger;

/**
 * Removes a content from the file store once no change set refers to it.
 */
public class FileDeletionReferenceListener implements HashReferenceListener {

    private static final Logger log = Logger.getLogger(FileDeletionReferenceListener.class);

    private final FileStore fileStore;

    public FileDeletionReferenceListener(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    public void hashUnreferenced(Hash hash) {
        // The boolean from deleteFile gates the log, so a hash whose content was not deleted is
        // never logged. The isDebugEnabled check avoids building the message when debug logging is
        // off.
        if (fileStore.deleteFile(hash) && log.isDebugEnabled()) {
            log.debug("Deleted unreferenced content " + hash);
        }
    }
}
