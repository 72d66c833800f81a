package com.torrotix.ubuild.domain.persistent;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object marshalling service
 */
public interface XMLMarshaller<T> {
    /**
     * Marshals an object to XML, helper
     * to be used by objects to produce partial XML representations
     * 
     * @param object the object to marshall
     * @param doc the generated document
     * @return the generated element
     * @throws MarshallingException
     */
    public Element marshal(T object, Document doc)
        throws MarshallingException;
    
    /**
     * Generate an object during unmarshalling
     * 
     * @param elem the element to load
     * @throws MarshallingException
     */
    public T unmarshal(Element elem)
        throws MarshallingException;
    
    /**
     * Generate an inputstream for an object
     * 
     * @param object the object to stream
     * @return the stream
     * @throws MarshallingException
     */
    public InputStream getStream(T object)
        throws MarshallingException;
    
    /**
     * Generate a reader for an object
     * 
     * @param object the object to stream
     * @return the reader
     * @throws MarshallingException
     */
    public Reader getReader(T object)
        throws MarshallingException;
    
    /**
     * Generate an XML string for an object
     * 
     * @param object the object to print
     * @return the printable XML
     * @throws MarshallingException
     */
    public String getString(T object)
        throws MarshallingException;
        
    /**
     * Unmarshaling an object based on XML read from the stream
     * 
     * @param stream the stream of XML used to build the object
     * @return the built object
     * @throws MarshallingException
     */
    public T readStream(InputStream stream)
        throws MarshallingException;
    
    /**
     * Unmarshaling an object based on XML read from the reader
     * 
     * @param reader the reader of XML used to build the object
     * @return the built object
     * @throws MarshallingException
     */
    public T loadFrom(Reader reader)
        throws MarshallingException;
}
