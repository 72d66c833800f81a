/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.ext.xml;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Writes an XML document from SAX-like calls, escaping text and attribute values. */
public class XmlWriter {
    private final Writer out;

    public XmlWriter(Writer out) {
        this.out = out;
    }

    public void startDocument() throws SAXException {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    }

    public void endDocument() throws SAXException {
        try {
            out.flush();
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void startElement(String localName) throws SAXException {
        startElement(null, localName, null, null);
    }

    /**
     * The uri argument is ignored and no namespace declaration is written in this stub, unlike
     * Restlet's XmlWriter, which declares a prefix for each namespace it meets.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        open(name(localName, qName), atts);
        write(">");
    }

    public void endElement(String localName) throws SAXException {
        write("</" + localName + ">");
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        endElement(name(localName, qName));
    }

    public void emptyElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        open(name(localName, qName), atts);
        write("/>");
    }

    public void dataElement(String localName, String content) throws SAXException {
        dataElement(null, localName, null, null, content);
    }

    public void dataElement(String uri, String localName, String qName, Attributes atts, String content)
    throws SAXException {
        String name = name(localName, qName);
        open(name, atts);
        write(">");
        write(escape(content == null ? "" : content, false));
        write("</" + name + ">");
    }

    private static String name(String localName, String qName) {
        return qName != null && qName.length() > 0 ? qName : localName;
    }

    private void open(String name, Attributes atts) throws SAXException {
        StringBuilder sb = new StringBuilder("<").append(name);
        if (atts != null) {
            for (int i = 0; i < atts.getLength(); i++) {
                String attName = name(atts.getLocalName(i), atts.getQName(i));
                sb.append(' ').append(attName).append("=\"").append(escape(atts.getValue(i), true)).append('"');
            }
        }
        write(sb.toString());
    }

    /**
     * Characters above 0x7F are written as they are and control characters other than tab and line
     * breaks are dropped in this stub, while Restlet's XmlWriter writes characters above 0x7F as
     * numeric character references.
     */
    private static String escape(String text, boolean attribute) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                default:
                    // characters XML 1.0 cannot hold are left out
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private void write(String s) throws SAXException {
        try {
            out.write(s);
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
