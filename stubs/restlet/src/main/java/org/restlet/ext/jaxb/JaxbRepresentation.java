/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.ext.jaxb;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/** An object written as XML by JAXB, from the context of its class. */
public class JaxbRepresentation<T> extends Representation {
    private final T object;
    private boolean formattedOutput;

    public JaxbRepresentation(T object) {
        super(MediaType.TEXT_XML);
        this.object = object;
    }

    public void setFormattedOutput(boolean formattedOutput) {
        this.formattedOutput = formattedOutput;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        try {
            Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formattedOutput);
            marshaller.marshal(object, out);
        }
        catch (JAXBException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
