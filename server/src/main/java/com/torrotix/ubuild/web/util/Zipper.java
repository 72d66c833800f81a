/*
 * Writes a change set's entries from a file store into a zip archive on a given stream. Entries
 * can be limited to a base directory, with that prefix removed from their names. The no-flag zip
 * call leaves out Unix permissions, and passing true includes them. Items are produced by
 * ZipContentItemIterable and written by ZipWriter.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.integration.origami.commons.util.zipwriter.ZipWriter;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.store.FileStore;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Writes the entries of a change set into a zip archive.
 */
public class Zipper {
    private static final Logger log = Logger.getLogger(Zipper.class);

    private final FileStore fileStore;

    private final ChangeSet changeSet;

    private String baseDirectory = null;

    public Zipper(FileStore fileStore, ChangeSet changeSet, String baseDirectory) throws IOException {
        this.fileStore = fileStore;
        this.changeSet = changeSet;
        this.baseDirectory = baseDirectory;
    }

    public void zip(OutputStream outputStream) throws IOException {
        zip(outputStream, false);
    }

    public void zip(OutputStream outputStream, boolean includeMetaData) throws IOException {
        // A new iterable is built on each call, so one Zipper can write the same change set more
        // than once.
        ZipWriter writer = new ZipWriter(new ZipContentItemIterable(fileStore, changeSet, baseDirectory, includeMetaData));
        
        writer.write(outputStream);
    }
}
