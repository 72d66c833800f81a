package com.torrotix.integration.origami.commons.fileutils.event;

import java.io.File;

/**
 * Passed to a {@link FileListener FileListener} when something happens to a File.
 * Generally the File is created, modified or removed.
 *
 */
public class FileEvent {
    
    /**
     * For a directory watch this File is rebuilt from a normalized name, so it is not the caller's
     * original object.
     */
    private File source;
    
    /** Constructor.
     * 
     */
    public FileEvent(File source) {
        this.source = source;
    }

    /**
     * The {@link File File} that was observed and caused this event to be emitted.
     * 
     * @return the source
     */
    public File getSource() {
        return source;
    }
}
