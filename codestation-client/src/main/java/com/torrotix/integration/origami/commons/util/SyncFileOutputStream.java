/*
 * FileOutputStream whose close() first pushes written bytes through to the storage device and only
 * then closes. flushAndSync() flushes the stream and then calls sync() on its file descriptor, and
 * it can also be called mid-stream to force data out without closing.
 */
package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * FileOutputStream that syncs data to disk on close
 */
@BridgeMethodsAdded
public class SyncFileOutputStream extends FileOutputStream {

    /**
     * CTOR
     */
    public SyncFileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
    }
    
    /**
     * CTOR
     */
    public SyncFileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }
    
    /**
     * CTOR
     */
    public SyncFileOutputStream(FileDescriptor fdObj) {
        super(fdObj);
    }

    /**
     * CTOR
     */
    public SyncFileOutputStream(String name, boolean append) throws FileNotFoundException {
        super(name, append);
    }
    
    /**
     * CTOR
     */
    public SyncFileOutputStream(String name) throws FileNotFoundException {
        super(name);
    }
    
    /**
     * Flush and sync
     * @throws IOException
     */
    public void flushAndSync() throws IOException {
        flush();
        // sync() blocks until the operating system has written this descriptor's buffered data to
        // the device.
        getFD().sync();
    }
    
    @Override
    public void close() throws IOException {
        // The finally makes sure the descriptor is closed even when flush or sync throws; that
        // exception still propagates to the caller.
        try {
            flushAndSync();
        } finally {
            super.close();
        }
    }
    
}
