/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.representation;

import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.MediaType;

/** Content read once from a stream, which is closed when the content is released or written. */
public class InputRepresentation extends Representation {
    private final InputStream stream;

    public InputRepresentation(InputStream stream) {
        this(stream, MediaType.APPLICATION_OCTET_STREAM);
    }

    public InputRepresentation(InputStream stream, MediaType mediaType) {
        super(mediaType);
        this.stream = stream;
    }

    @Override
    public long getSize() {
        return getDisposition() == null ? -1 : getDisposition().getSize();
    }

    @Override
    public InputStream getStream() {
        return stream;
    }

    @Override
    public void release() {
        try {
            stream.close();
        }
        catch (IOException e) {
            // nothing more to free
        }
    }
}
