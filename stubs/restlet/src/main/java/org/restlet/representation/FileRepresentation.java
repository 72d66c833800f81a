/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.representation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.MediaType;

/** The content of a file, which may be deleted once the content has been sent. */
public class FileRepresentation extends Representation {
    private final File file;
    private boolean autoDeleting;

    public FileRepresentation(File file, MediaType mediaType) {
        super(mediaType);
        this.file = file;
    }

    public void setAutoDeleting(boolean autoDeleting) {
        this.autoDeleting = autoDeleting;
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public InputStream getStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public void release() {
        if (autoDeleting) {
            file.delete();
        }
    }
}
