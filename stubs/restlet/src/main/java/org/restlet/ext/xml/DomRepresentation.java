/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.ext.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.w3c.dom.Document;

/** XML content as a DOM document: a new one to fill, or one parsed from another representation. */
public class DomRepresentation extends Representation {
    private final Representation source;
    private Document document;

    public DomRepresentation(MediaType mediaType) {
        super(mediaType);
        this.source = null;
    }

    public DomRepresentation(Representation source) {
        super(source.getMediaType());
        this.source = source;
    }

    public Document getDocument() throws IOException {
        if (document == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Namespace awareness is always on in this stub. Restlet's XML representations
                // leave it off unless setNamespaceAware(true) is called. So elements and
                // attributes here come with their namespace URIs and local names.
                factory.setNamespaceAware(true);
                factory.setExpandEntityReferences(false);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                if (source == null) {
                    document = builder.newDocument();
                }
                else {
                    InputStream in = source.getStream();
                    try {
                        document = builder.parse(in);
                    }
                    finally {
                        in.close();
                    }
                }
            }
            catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return document;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(getDocument()), new StreamResult(out));
        }
        catch (javax.xml.transform.TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
