/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.representation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

/** Text content, plain text unless told otherwise; a null text is an empty body. */
public class StringRepresentation extends Representation {
    private final String text;

    public StringRepresentation(CharSequence text) {
        this(text, MediaType.TEXT_PLAIN);
    }

    public StringRepresentation(CharSequence text, MediaType mediaType) {
        super(mediaType);
        this.text = text == null ? null : text.toString();
    }

    @Override
    public long getSize() {
        return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        if (text != null) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
