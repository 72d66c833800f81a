/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;

/**
 * Content of a request or response. Subclasses either write themselves ({@link #write}) or give a
 * stream ({@link #getStream}); each side is built from the other.
 */
public abstract class Representation {
    private MediaType mediaType;
    private Disposition disposition;

    protected Representation(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public Disposition getDisposition() {
        return disposition;
    }

    public void setDisposition(Disposition disposition) {
        this.disposition = disposition;
    }

    /** The length in bytes, or -1 if unknown. */
    public long getSize() {
        return -1;
    }

    public InputStream getStream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    public Reader getReader() throws IOException {
        return new InputStreamReader(getStream(), "UTF-8");
    }

    public String getText() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return out.toString("UTF-8");
    }

    public void write(OutputStream out) throws IOException {
        InputStream in = getStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
        }
    }

    /** Frees what the content holds once it has been sent. */
    public void release() {
    }
}
