package com.torrotix.commons.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reading, walking and writing DOM documents. The child lookups look at direct children only and
 * accept a null parent, which has no children.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    //--------------------------------------------------------------------------------------------
    // loading and writing
    //--------------------------------------------------------------------------------------------

    public static Document loadDocument(InputStream in)
    throws ParserConfigurationException, SAXException, IOException {
        return newDocumentBuilder().parse(in);
    }

    public static Document loadDocument(Reader reader)
    throws ParserConfigurationException, SAXException, IOException {
        return newDocumentBuilder().parse(new InputSource(reader));
    }

    /**
     * @param xml the text of the document (not a file name)
     */
    public static Document loadDocument(String xml)
    throws ParserConfigurationException, SAXException, IOException {
        return loadDocument(new StringReader(xml));
    }

    public static Document loadDocument(URL url)
    throws ParserConfigurationException, SAXException, IOException {
        try (InputStream in = url.openStream()) {
            InputSource source = new InputSource(in);
            source.setSystemId(url.toExternalForm());
            return newDocumentBuilder().parse(source);
        }
    }

    /**
     * @return the document as indented UTF-8 text with an XML declaration
     */
    public static String documentToString(Document doc)
    throws TransformerException {
        StringWriter writer = new StringWriter();
        newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * @return a stream over the UTF-8 bytes of {@link #documentToString(Document)}
     */
    public static InputStream documentToStream(Document doc)
    throws TransformerException, IOException {
        return new ByteArrayInputStream(documentToString(doc).getBytes("UTF-8"));
    }

    //--------------------------------------------------------------------------------------------
    // children
    //--------------------------------------------------------------------------------------------

    /**
     * @return the first child element with the given tag name, or null
     */
    public static Element getFirstChild(Element parent, String name) {
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && isNamed((Element) node, name)) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    /**
     * @return the first child element of any name, or null
     */
    public static Element getFirstChildElement(Element parent) {
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    /**
     * @return all child elements, in document order
     */
    public static List<Element> getChildElementList(Element parent) {
        return getChildElementList(parent, null);
    }

    /**
     * @param name the tag name, or null for all child elements
     * @return the child elements with the given tag name, in document order
     */
    public static List<Element> getChildElementList(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && (name == null || isNamed((Element) node, name))) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    /**
     * @return the child elements with the given tag name, in document order (never null)
     */
    public static Element[] getChildElementArray(Element parent, String name) {
        List<Element> list = getChildElementList(parent, name);
        return list.toArray(new Element[list.size()]);
    }

    /**
     * @return the text of each child element with the given tag name, in document order
     */
    public static List<String> getChildElementValues(Element parent, String name) {
        List<String> result = new ArrayList<String>();
        for (Element child : getChildElementList(parent, name)) {
            result.add(getChildText(child));
        }
        return result;
    }

    //--------------------------------------------------------------------------------------------
    // text
    //--------------------------------------------------------------------------------------------

    /**
     * Joins the text and CDATA children of the element. Text nodes holding only whitespace (the
     * layout between child elements) are left out.
     *
     * @return the text, empty when there is none, or null for a null element
     */
    public static String getChildText(Element element) {
        if (element == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
            else if (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() > 0) {
                text.append(node.getNodeValue());
            }
        }
        return text.toString();
    }

    /**
     * @return the text of the first child element with the given name, or null if there is none
     */
    public static String getFirstChildText(Element parent, String name) {
        Element child = getFirstChild(parent, name);
        return child == null ? null : getChildText(child);
    }

    /**
     * @return true only when the child's text is "true", ignoring case and surrounding blanks
     */
    public static boolean getFirstChildTextAsBoolean(Element parent, String name) {
        Boolean value = tryGetFirstChildTextAsBoolean(parent, name);
        return value != null && value.booleanValue();
    }

    /**
     * @return the child's text as a Boolean, or null when the child is missing or has no text
     */
    public static Boolean tryGetFirstChildTextAsBoolean(Element parent, String name) {
        String text = getFirstChildText(parent, name);
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        return Boolean.valueOf(text.trim());
    }

    /**
     * @return the child's text as a Long, or null when the child is missing or has no text
     * @throws NumberFormatException if the text is not a number
     */
    public static Long getFirstChildTextAsLong(Element parent, String name) {
        String text = getFirstChildText(parent, name);
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        return Long.valueOf(text.trim());
    }

    /**
     * @return the value of the attribute, or null when the element does not have it
     */
    public static String getAttribute(Element element, String name) {
        if (element == null || !element.hasAttribute(name)) {
            return null;
        }
        return element.getAttribute(name);
    }

    //--------------------------------------------------------------------------------------------
    // helpers
    //--------------------------------------------------------------------------------------------

    private static boolean isNamed(Element element, String name) {
        return name.equals(element.getTagName()) || name.equals(element.getLocalName());
    }

    private static DocumentBuilder newDocumentBuilder()
    throws ParserConfigurationException {
        return DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory().newDocumentBuilder();
    }

    private static Transformer newTransformer()
    throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        return transformer;
    }
}
