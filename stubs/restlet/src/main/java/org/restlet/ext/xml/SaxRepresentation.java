/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.ext.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XML content: either written by a subclass through {@link #write(XmlWriter)}, or read from
 * another representation and parsed with {@link #parse(ContentHandler)}.
 */
public class SaxRepresentation extends Representation {
    private final Representation source;
    private boolean secureProcessing;
    private boolean expandingEntityRefs = true;
    private EntityResolver entityResolver;

    public SaxRepresentation() {
        this(MediaType.TEXT_XML);
    }

    public SaxRepresentation(MediaType mediaType) {
        super(mediaType);
        this.source = null;
    }

    public SaxRepresentation(Representation source) {
        super(source == null ? MediaType.TEXT_XML : source.getMediaType());
        this.source = source;
    }

    public void setSecureProcessing(boolean secureProcessing) {
        this.secureProcessing = secureProcessing;
    }

    /** When false, no DOCTYPE and no external entity is read. */
    public void setExpandingEntityRefs(boolean expandingEntityRefs) {
        this.expandingEntityRefs = expandingEntityRefs;
    }

    public void setEntityResolver(EntityResolver entityResolver) {
        this.entityResolver = entityResolver;
    }

    /** Parses the content, sending its events to the handler. */
    public void parse(ContentHandler handler) throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness is fixed on in this stub. Restlet's SaxRepresentation keeps it
            // off until setNamespaceAware(true) is called. So the handler here gets namespace URIs
            // and local names in its startElement and endElement events.
            factory.setNamespaceAware(true);
            if (secureProcessing) {
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            }
            if (!expandingEntityRefs) {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            XMLReader reader = factory.newSAXParser().getXMLReader();
            if (entityResolver != null) {
                reader.setEntityResolver(entityResolver);
            }
            reader.setContentHandler(handler);
            InputStream in = getStream();
            try {
                reader.parse(new InputSource(in));
            }
            finally {
                in.close();
            }
        }
        catch (SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
        catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public InputStream getStream() throws IOException {
        return source != null ? source.getStream() : super.getStream();
    }

    /** Writes the document; subclasses that give content override this. */
    public void write(XmlWriter writer) throws IOException {
        throw new IOException("No XML content to write");
    }

    @Override
    public void write(OutputStream out) throws IOException {
        if (source != null) {
            source.write(out);
            return;
        }
        Writer w = new OutputStreamWriter(out, "UTF-8");
        write(new XmlWriter(w));
        w.flush();
    }
}
