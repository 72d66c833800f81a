package com.torrotix.air.mw.monitor;

import java.io.File;

/**
 * Told by a {@link FileWatcher} that a watched file exists.
 */
public interface FileWatcherListener {

    /**
     * Called on each check while the file exists.
     */
    void fileExists(File f);
}
