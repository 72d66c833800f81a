package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * An {@link Iterable} {@link TypedFile} object producer. 
 * 
 * <p>
 * Instances of this class are obtained from a 
 * {@link FileListerBuilder FileListerBuilder}.
 * 
 */
public abstract class FileLister implements Iterable<TypedFile> {

    /**
     * Package-private, so subclasses can only live in this package and callers obtain instances
     * from FileListerBuilder.
     */
    FileLister() {
    }

    /**
     * Returns the base {@link File directory} for this lister.
     * 
     * @return the base {@link File directory} for this lister.
     */
    public abstract File base();
    
    /**
     * Returns a list of {@link TypedFile TypedFiles}; the list may
     * be empty.
     * 
     * Each {@link TypedFile} has a path that is relative
     * to {@link #base() the base}.
     * 
     * @return a list of {@link TypedFile TypedFiles}; the list may
     *          be empty.
     * @throws IOException if an error occurs reading the files.
     */
    public abstract List<TypedFile> list() throws IOException;
    
    /**
     * Returns an {@link Iterator} of {@link TypedFile} objects.  The iterator will only be able to
     * iterate once through the {@link TypedFile TypedFiles}.
     * 
     * @return {@link Iterator} of {@link TypedFile} objects.
     */
    @Override
    public abstract Iterator<TypedFile> iterator();
}
