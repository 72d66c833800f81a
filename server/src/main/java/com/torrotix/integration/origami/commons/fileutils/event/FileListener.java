package com.torrotix.integration.origami.commons.fileutils.event;

import java.util.EventListener;

/**
 * {@link EventListener EventListener} for listening for {@link java.io.File File} changes.
 * 
 */
public interface FileListener extends EventListener {
    
    /**
     * Called synchronously on the thread running FileObserver.run(), once per detected change, so
     * a slow listener delays the whole scan.
     */
    public void fileAdded(FileEvent event);
    public void fileModified(FileEvent event);
    public void fileRemoved(FileEvent event);
}
