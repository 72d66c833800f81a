/*
 * Implements DOM-based XML marshalling around two hooks, marshal(o, doc) and unmarshal(root),
 * which this class calls but does not implement. Writing builds a fresh document from the shared
 * docBuilder, adds the element returned by marshal as its root, and serializes it through DOMUtils
 * to a stream or string. Reading parses through DOMUtils and passes the root element to unmarshal.
 * The protected helpers let subclasses write child text elements and inject their trimmed text
 * back into fields through FieldMetaData, with passwords encrypted on write and decrypted on read.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.FieldMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Template XML marshaller
 */
public abstract class AbstractXMLMarshaller<T> implements XMLMarshaller<T> {
    private DocumentBuilderFactory dbf = null;
    
    /**
     * Created once in the constructor and reused by getStream and getString to create each new
     * document.
     */
    private DocumentBuilder docBuilder = null;

    
    /**
     * Constructs a new XMLMarshaller.
     */
    protected AbstractXMLMarshaller() {

        // If creation fails, the stack trace is printed and both fields stay null; later getStream
        // or getString calls then fail inside their try blocks and surface as
        // MarshallingException.
        try {
            dbf = DocumentBuilderFactory.newInstance();
            docBuilder = dbf.newDocumentBuilder();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Marshal the supplied object to a stream.
     * @param o The object to marshal.
     * @return A stream of the xml.
     * @throws MarshallingException If unable to marshal result.
     */
    @Override
    public InputStream getStream(T o) 
    throws MarshallingException {
        
        try {
            // Each call starts from a new document, so no nodes carry over from earlier calls.
            Document doc = new DocumentWrapper(docBuilder.newDocument());
            
            Element element = marshal(o, doc);
            // The returned element becomes the document root; a document takes only one root, so
            // marshal must return a single element.
            doc.appendChild(element);
            
            return DOMUtils.documentToStream(doc);
        }
        catch (MarshallingException e) {
            // A MarshallingException from marshal passes through unchanged; any other exception is
            // wrapped with the object's and the marshaller's simple class names.
            throw e;
        }
        catch (Exception e) {
            throw new MarshallingException("Error marshaling " + o.getClass().getSimpleName() 
                    + " in " + this.getClass().getSimpleName() + ": "  + e.toString(), e);
        }
    }

    @Override
    public Reader getReader(T o) 
    throws MarshallingException {
        // The whole document is serialized to a String first, so the reader holds the full XML in
        // memory.
        return new StringReader(getString(o));
    }
    
    /**
     * Marshal the supplied object to String.
     * @param o The object to marshal.
     * @return A String of the xml.
     */
    @Override
    public String getString(T o)
    throws MarshallingException {
        
        try {
            Document doc = new DocumentWrapper(docBuilder.newDocument());
            
            Element element = marshal(o, doc);
            doc.appendChild(element);
            
            return DOMUtils.documentToString(doc);
        }
        catch (MarshallingException e) {
            throw e;
        }
        catch (Exception e) {
            throw new MarshallingException("Error marshaling " + o.getClass().getSimpleName() 
                    + " in " + this.getClass().getSimpleName() + ": "  + e.toString(), e);
        }
    }
    
    
    /**
     * Un-marshal an object from the supplied stream.
     * @param inStream An input stream.
     * @throws MarshallingException If unable to un-marshal result.
     */
    @Override
    public T readStream(InputStream inStream) 
    throws MarshallingException {
        T result = null;
        
        // A null stream yields a null result rather than an exception.
        if (inStream != null) {
            try {
                Document doc = DOMUtils.loadDocument(inStream);
                Element rootElement = doc.getDocumentElement();
                result = unmarshal(rootElement);
            }
            catch (MarshallingException e) {
                throw e;
            }
            catch (Exception e) {
                throw new MarshallingException("Error unmarshaling in " 
                        + this.getClass().getSimpleName() + ": " 
                        + e.toString(), e);
            }
        }
        return result;
    }

    
    /**
     * Un-marshal an object from the supplied Reader.
     * @param inReader An input stream.
     * @throws MarshallingException If unable to un-marshal result.
     */
    @Override
    public T loadFrom(Reader inReader) 
    throws MarshallingException {
        T result = null;
        
        if (inReader != null) {
            try {
                // Unlike readStream, every exception here, including MarshallingException, is
                // wrapped in a new MarshallingException.
                Document doc = DOMUtils.loadDocument(inReader);
                Element rootElement = doc.getDocumentElement();
                result = unmarshal(rootElement);
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
    
    
    /**
     * A null value yields an empty element; otherwise the text goes into a CDATA section when it
     * contains any of < > ' " &, and into a plain text node when it does not.
     */
    protected Element createTextElement(Document doc, String name, String value) {
        Element element = doc.createElement(name);
        
        if (value != null) {
            char[] chars = value.toCharArray();
            boolean escape = false;
            // The scan stops at the first markup character: for "a<b" it stops at index 1 and the
            // value is written as CDATA, while "abc" is scanned fully and written as a text node.
            for (int i = 0; i < chars.length && !escape; i++) {
                char c = chars[i];
                escape = (c == '<' || c == '>' || c == '\'' || c == '\"' || c == '&');
            }
            if (escape) {
                element.appendChild(doc.createCDATASection(value));
            }
            else {
                element.appendChild(doc.createTextNode(value));
            }
        }
        
        return element;
    }


    /**
     * Nests the element produced by the Handle marshaller inside an element called name;
     * unmarshalHandle reads this shape back by taking the first child element.
     */
    protected Element createHandleElement(Document doc, String name, Handle value)
    throws MarshallingException {
        Element element = doc.createElement(name);
        
        XMLMarshaller<Handle> handleMarshaller = 
            XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
        
        element.appendChild(handleMarshaller.marshal(value, doc));
        
        return element;
    }


    protected Handle unmarshalHandle(Element element)
    throws MarshallingException {
        XMLMarshaller<Handle> handleMarshaller =
            XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
        
        return handleMarshaller.unmarshal(DOMUtils.getFirstChildElement(element));
    }


    /**
     * Null values are skipped entirely, so no element is written for them.
     */
    protected void appendChildTextElement(Element parent, String name, String value) {
        Document doc = parent.getOwnerDocument();
        if (value != null) {
            parent.appendChild(createTextElement(doc, name, value));
        }
    }
    
    
    /**
     * Writes toString(), which equals name() unless the enum overrides toString.
     */
    protected void appendChildTextElement(Element parent, String name, Enum<?> value) {
        Document doc = parent.getOwnerDocument();
        if (value != null) {
            parent.appendChild(createTextElement(doc, name, value.toString()));
        }
    }

    
    /**
     * Null or empty arrays produce no wrapper element, so injectChildElementTextList and
     * injectChildElementTextArray will find no wrapper and leave the field unchanged. Null items
     * still produce empty item elements.
     */
    protected void appendChildTextArrayElement(
            Element parent, 
            String arrayName, 
            String itemName, 
            String[] values) {
        
        if (values != null && values.length > 0) {
            Document doc = parent.getOwnerDocument();
            Element arrayElement = doc.createElement(arrayName);
            
            for (String value : values) {
                arrayElement.appendChild(createTextElement(doc, itemName, value));
            }
            
            parent.appendChild(arrayElement);
        }
    }

    
    /**
     * Items are added directly under parent, without a wrapper element.
     */
    protected void appendChildTextArrayElement(
            Element parent, 
            String itemName, 
            String[] values) {
        
        if (values != null && values.length > 0) {
            Document doc = parent.getOwnerDocument();
            
            for (String value : values) {
                parent.appendChild(createTextElement(doc, itemName, value));
            }
        }
    }

    
    /**
     * The stored text is the encrypted form; injectChildElementPassword decrypts it when reading.
     */
    protected void appendChildPasswordElement(
            Element parent, 
            String name, 
            String password) 
    throws GeneralSecurityException, IOException {
        
        String encryptedPassword = CryptStringUtil.encrypt(password);
        appendChildTextElement(parent, name, encryptedPassword);
    }
    
    
    protected void appendChildBooleanElement(Element parent, String name, Boolean value) {
        if (value != null) {
            appendChildTextElement(parent, name, String.valueOf(value));
        }
    }


    /**
     * Boxing routes through the Boolean overload, so a primitive value is always written.
     */
    protected void appendChildBooleanElement(Element parent, String name, boolean value) {
        appendChildBooleanElement(parent, name, Boolean.valueOf(value));
    }


    protected void appendChildIntegerElement(Element parent, String name, Integer value) {
        if (value != null) {
            appendChildTextElement(parent, name, String.valueOf(value));
        }
    }


    protected void appendChildIntegerElement(Element parent, String name, int value) {
        appendChildIntegerElement(parent, name, Integer.valueOf(value));
    }


    protected void injectChildElementText(Element element, String childName, Object target, 
            FieldMetaData fmd) {
        // Blank or missing text is injected as null, so the field is overwritten even when the
        // child is absent.
        String value = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        fmd.injectValue(target, value);
    }


    protected void injectChildElementTextList(Element element, 
                                              String arrayName, 
                                              String itemName,
                                              Object target, 
                                              FieldMetaData fmd) {
        // Without the wrapper element the field is left untouched, which differs from an empty
        // wrapper, where the trimmed, possibly empty list is injected.
        Element arrayElement = DOMUtils.getFirstChild(element, arrayName);
        if (arrayElement != null) {
            List<String> values = DOMUtils.getChildElementValues(arrayElement, itemName);

            // trim whitespace off values
            trimValueList(values);
            
            fmd.injectValue(target, values);
        }
    }


    protected void injectChildElementTextArray(Element element, 
                                               String arrayName, 
                                               String itemName, 
                                               Object target, 
                                               FieldMetaData fmd) {
        Element arrayElement = DOMUtils.getFirstChild(element, arrayName);
        if (arrayElement != null) {
            List<String> values = DOMUtils.getChildElementValues(arrayElement, itemName);
            
            // trim whitespace off values
            trimValueList(values);
            
            // The field receives a String[] instead of the List used by
            // injectChildElementTextList.
            fmd.injectValue(target, values.toArray(new String[0]));
        }
    }


    protected void injectChildElementPassword(Element element, 
                                              String childName, 
                                              Object target, 
                                              FieldMetaData fmd) 
    throws GeneralSecurityException {
        // The trimmed text, which may be null, is passed straight to decrypt, and the result is
        // injected.
        String value = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        fmd.injectValue(target, CryptStringUtil.decrypt(value));
    }


    protected void injectChildElementBoolean(Element element, String childName, Object target, 
            FieldMetaData fmd) {
        String text = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        // The field is injected only when text is present, so an absent or blank child keeps the
        // target's existing value.
        if (text != null) {
            fmd.injectValue(target, Boolean.valueOf(text));
        }
    }


    protected void injectChildElementInteger(Element element, String childName, Object target, 
            FieldMetaData fmd) {
        String text = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, childName));
        if (text != null) {
            // Non-numeric text makes Integer.valueOf throw NumberFormatException, which propagates
            // unchecked.
            fmd.injectValue(target, Integer.valueOf(text));
        }
    }
    
    
    /**
     * Rethrow the exception as is if it is a MarshallingException or RuntimeException,
     * otherwise wrap it in a MarshallingException.
     * @param e the exception to rethrow
     * @throws MarshallingException always, unless a RuntimeException is thrown
     */
    protected void throwMarshallingException(Exception e) 
    throws MarshallingException {
        // Checked exceptions other than MarshallingException are wrapped; unchecked ones are
        // rethrown as they are.
        if (e instanceof MarshallingException) {
            throw (MarshallingException) e;
        }
        else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new MarshallingException(e);
    }


    /**
     * Trim whitespace off values, removing nulls from the list
     * 
     * @param values list of values to buff up
     */
    void trimValueList(List<String> values) {
        // Edits the list in place through its iterator, so the list must support set and remove.
        // For example, [" a ", "  ", "b"] becomes ["a", "b"].
        ListIterator<String> valueItr = values.listIterator();
        while (valueItr.hasNext()) {
            String value = StringUtil.trimToNull(valueItr.next());
            if (value == null) {
                valueItr.remove();
            }
            else {
                valueItr.set(value);
            }
        }
    }
}
