/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.representation;

import java.io.OutputStream;

/** No content. */
public class EmptyRepresentation extends Representation {
    public EmptyRepresentation() {
        super(null);
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public void write(OutputStream out) {
    }
}
