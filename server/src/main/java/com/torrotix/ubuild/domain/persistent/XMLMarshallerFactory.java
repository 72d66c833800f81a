package com.torrotix.ubuild.domain.persistent;

import com.torrotix.commons.util.xml.AnnotationXMLMarshaller;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.concurrent.ConcurrentHashMap;

public class XMLMarshallerFactory {

    /**
     * One shared instance. Its cache is a ConcurrentHashMap, so lookups from several threads need
     * no locking.
     */
    private static XMLMarshallerFactory factory = new XMLMarshallerFactory();
    
    public static XMLMarshallerFactory getInstance() {
        return factory;
    }
    
    /**
     * Stored in the cache for names that failed to load, since ConcurrentHashMap cannot hold null
     * values. Being a private anonymous class, it can never equal a loaded class.
     */
    private static final Class<?> CLASS_DOES_NOT_EXIST = new Object(){}.getClass();
    
    private ConcurrentHashMap<String, Class<?>> marshallerClassCache; 
    
    private XMLMarshallerFactory() {
        marshallerClassCache = new ConcurrentHashMap<String, Class<?>>();
    }
    
    /**
     * Returns a XMLMarshaller for the specified object.
     * @param o the object we wish to marshal to/from XML.
     * @return an XMLMarshaller for the specified object
     * @throws MarshallingException if the marshaller could not be found or created.
     */
    @SuppressWarnings("unchecked")
    public <T, O extends T> XMLMarshaller<T> getXMLMarshaller(O o) throws MarshallingException {
        if (o == null) {
            throw new IllegalArgumentException(
                    "The parameter o must be non-null.");
        }
        Class<? extends T> klass = (Class<? extends T>) o.getClass();
        return getXMLMarshaller(klass);
    }
    
    /**
     * Returns a XMLMarshaller for the named class.
     * @param classname the name of the class we wish to marshal to/from XML.
     * @return an XMLMarshaller for the named class
     * @throws MarshallingException if the marshaller could not be found or created.
     */
    public <T> XMLMarshaller<T> getXMLMarshaller(String classname) throws MarshallingException {
        if (classname == null) {
            throw new IllegalArgumentException(
                    "The parameter classname must be non-null.");
        }
        if (classname.length() == 0) {
            throw new IllegalArgumentException(
                    "The parameter classname must be non-empty.");
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends T> klass = (Class<? extends T>) classForName(classname);
            XMLMarshaller<T> marshaller = getXMLMarshaller(klass);
            return marshaller;
        }
        catch (ClassNotFoundException e) {
            MarshallingException ex = new MarshallingException(
                    "Class requesting XMLMarshaller was not found: " + classname, e);
            throw ex;
        }
    }
    
    /**
     * Returns a XMLMarshaller for the specified class.
     * @param klass the class who we wish to marshal to/from XML.
     * @return an XMLMarshaller for the specified class
     * @throws MarshallingException if the marshaller could not be found or created.
     */
    @SuppressWarnings("unchecked")
    public <T> XMLMarshaller<T> getXMLMarshaller(Class<? extends T> klass)
            throws MarshallingException {
        if (klass == null) {
            throw new IllegalArgumentException(
                    "The parameter klass must be non-null.");
        }
        XMLMarshaller<T> marshaller = null;
        
        Class<?> currentTargetClass = klass;
        // Annotated classes get an AnnotationXMLMarshaller and skip the name search below.
        if (isAnnotated(klass)) {
            marshaller = new AnnotationXMLMarshaller<T>((Class<T>) klass);
        }
        try {
            /** look for a <ClassName>XMLMarshaller on the class and its superclasses **/
            while (currentTargetClass != null && marshaller == null) {
                try {
                    String marshallerClassName = currentTargetClass.getName() + "XMLMarshaller";
                    Class<? extends XMLMarshaller<T>> marshallerClass = 
                        (Class<? extends XMLMarshaller<T>>) classForName(marshallerClassName);
                    if (marshallerClass != null) {
                        // The marshaller class needs an accessible no-argument constructor.
                        // Otherwise the failure is reported as MarshallingException.
                        marshaller = marshallerClass.newInstance();
                        break;
                    }
                }
                catch (ClassNotFoundException e) {
                    // try the next class
                }
                currentTargetClass = currentTargetClass.getSuperclass();
            }
        }
        catch (InstantiationException e) {
            MarshallingException ex = new MarshallingException(
                    "XMLMarshaller for '" + klass + "' could not be created.");
            ex.initCause(e);
            throw ex;
        }
        catch (IllegalAccessException e) {
            MarshallingException ex = new MarshallingException(
                    "XMLMarshaller for '" + klass + "' could not be created.");
            ex.initCause(e);
            throw ex;
        }
        
        if (marshaller == null) {
            MarshallingException ex = new MarshallingException(
                "No XMLMarshaller for '" + klass + "' could not be found.");
            throw ex;
        }
        return marshaller;
    }
    
    public boolean isAnnotated(Class<?> klass) {
        return klass.isAnnotationPresent(XMLSerializableElement.class);
    }
    
    private Class<?> classForName(String name) throws ClassNotFoundException {
        // Hits and misses are both cached by name for the life of the factory. A class that
        // becomes loadable later is still reported missing.
        Class<?> result = marshallerClassCache.get(name);
        if (result == CLASS_DOES_NOT_EXIST) {
            throw new ClassNotFoundException(name);
        }
        else if (result == null) {
            try {
                // Class.forName resolves through this class's own loader, not the thread context
                // loader.
                result = Class.forName(name);
                marshallerClassCache.put(name, result);
            }
            catch (ClassNotFoundException e) {
                marshallerClassCache.put(name, CLASS_DOES_NOT_EXIST);
                throw e;
            }
        }
        return result;
    }
}
