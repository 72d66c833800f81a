/*
 * Renders one exception as a text/xml document with a single exception element. The element's name
 * and className attributes hold the exception class's simple and fully qualified names, and its
 * text is the exception message. The Restlet framework calls write with an XmlWriter when the
 * representation is sent, and SAX errors raised while writing are rethrown as IOException with a
 * translated message.
 */
package com.torrotix.ubuild.web.restlet.common;

import com.torrotix.air.i18n.TranslateMessage;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Class used to generate an exception to xml
 */
public class ExceptionSaxRepresentation extends SaxRepresentation {
    //****************************************************************************************************************
    // Instance variables
    //****************************************************************************************************************
    private final Exception e;
    
    
    //****************************************************************************************************************
    // Constructors
    //****************************************************************************************************************
    public ExceptionSaxRepresentation(Exception e) {
        // The media type is fixed here, so the representation is labelled text/xml before any
        // content is produced.
        super(MediaType.TEXT_XML);
        this.e = e;
    }


    //****************************************************************************************************************
    // Instance methods
    //****************************************************************************************************************
    @Override
    public void write(XmlWriter writer) throws IOException {
        try {
            writer.startDocument();
            
            AttributesImpl attribs = new AttributesImpl();
            // For example, an IllegalStateException gives name IllegalStateException and className
            // java.lang.IllegalStateException.
            addAttribute(attribs,"name",getException().getClass().getSimpleName());
            addAttribute(attribs,"className",getException().getClass().getName());
            
            String message = getException().getMessage();
            // A null message is written as empty text, so new RuntimeException() still produces an
            // exception element, just an empty one.
            writer.dataElement(null, "exception", null, attribs, message == null ? "" : message);

            writer.endDocument();
        }
        catch (SAXException e) {
            // write may only throw IOException, so the SAX failure is wrapped, and its toString is
            // passed as the message argument.
            throw new IOException(TranslateMessage.translate("ExceptionMarshalToXMLException", e.toString()));
        }
    }
    
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        // The name is stored as the attribute's local name, with namespace URI, qualified name and
        // type left null.
        attribs.addAttribute(null, name, null, null, value);
    }

    protected Exception getException() {
        return e;
    }
}
