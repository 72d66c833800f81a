/*
 * Lets a change set be passed wherever an Iterable of zip items is needed, such as the ZipWriter
 * used by Zipper. It holds the file store, base directory and metadata flag. Each iterator() call
 * builds a fresh ZipContentItemIterator, so the set can be walked more than once.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.integration.origami.commons.util.zipwriter.ZipContentItem;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.store.FileStore;

import java.io.IOException;
import java.util.Iterator;

/**
 * Provides the zip content items for the entries of a change set.
 */
class ZipContentItemIterable implements Iterable<ZipContentItem> {
    private final FileStore fileStore;

    private final ChangeSet changeSet;
    
    private String baseDirectory = null;

    private final boolean includeMetaData;

    ZipContentItemIterable(FileStore fileStore, ChangeSet changeSet, String baseDirectory, boolean includeMetaData) throws IOException {
        
        this.fileStore = fileStore;
        this.changeSet = changeSet;
        
        this.baseDirectory = baseDirectory;
        this.includeMetaData = includeMetaData;
    }

    /**
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<ZipContentItem> iterator() {
        try {
            return new ZipContentItemIterator(fileStore, changeSet, baseDirectory, includeMetaData);
        } catch (IOException e) {
            // Iterable.iterator cannot declare checked exceptions, so an IOException from building
            // the iterator is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
