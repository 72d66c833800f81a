/*
 * Base marshaller for StepConfig subclasses, turning a step config into a step-config element and
 * back. marshal records only the concrete class and, when present, the associated object; it nests
 * that object inside an associated-object wrapper, using the marshaller the XMLMarshallerFactory
 * returns for it. unmarshal reverses this. It rebuilds the associated object first, because it is
 * the constructor argument for the step class. It then creates the step class through
 * ClassMetaData and falls back to the no-argument constructor if that fails.
 */
package com.torrotix.ubuild.domain.step;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistentDependent;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class StepConfigXMLMarshaller<T extends StepConfig> extends AbstractXMLMarshaller<T> {
    private static final Logger log = Logger.getLogger(StepConfigXMLMarshaller.class);
    
    private static final long serialVersionUID = 6717236205739138774L;
    
    /**
     * Root element name of every marshalled step config.
     */
    public static final String STEP_CONFIG = "step-config";
    protected static final String CLASS = "class";
    protected static final String NAME = "name";
    protected static final String DESCRIPTION = "description";
    
    /**
     * Its class attribute lets unmarshal choose the marshaller before it reads the nested element.
     */
    protected static final String ASSOCIATED_OBJECT = "associated-object";
    
    /**
     * The method to convert an T to an Element.
     * @param stepConfig The T to convert.
     * @param doc The document for the element.
     * @return The new, initialized element.
     * @throws MarshallingException When there is an issue creating the Element.
     */
    @Override
    public Element marshal(T stepConfig, Document doc)
    throws MarshallingException {
        Element result = null;
        
        result = doc.createElement(STEP_CONFIG);
        // The runtime class is recorded, not T, so unmarshal can rebuild the exact subclass.
        result.setAttribute(CLASS, stepConfig.getClass().getName());
        
        if (stepConfig.getObjectWithStepConfig() != null) {
            Object associated = stepConfig.getObjectWithStepConfig();
            
            XMLMarshallerFactory factory = XMLMarshallerFactory.getInstance();
            // On this side the marshaller is looked up from the instance; unmarshal looks it up
            // from the class in the wrapper's attribute.
            XMLMarshaller<Object> marshaller = factory.getXMLMarshaller(associated);

            Element associatedObject = doc.createElement(ASSOCIATED_OBJECT);
            associatedObject.setAttribute(CLASS, associated.getClass().getName());
            Element objectElement = marshaller.marshal(associated, doc);
            associatedObject.appendChild(objectElement);
            result.appendChild(associatedObject);
        }
        
        return result;
    }
    
    /**
     * Method to convert an Element to the T.
     * @param element The XML to convert to a T.
     * @return The T containing the data in the XML Element.
     * @throws MarshallingException When the Element cannot be converted to a T.
     */
    @Override
    public T unmarshal(Element element)
    throws MarshallingException {
        T result = null;
        
        try {
            if (element != null) {
                String className = element.getAttribute(CLASS);
                log.debug("Step config element:" + element);
                
                Object associatedObject = null;
                // The associated object is rebuilt first, because its runtime class decides which
                // constructor is used below.
                Element childElement = DOMUtils.getFirstChild(element, ASSOCIATED_OBJECT);
                if (childElement != null) {
                    log.debug("Associated object element: " + childElement);
                    
                    Class<?> clazz = Class.forName(childElement.getAttribute(CLASS));
                    XMLMarshallerFactory factory = XMLMarshallerFactory.getInstance();
                    XMLMarshaller<Object> marshaller = factory.getXMLMarshaller(clazz);
                    // The first child element of the wrapper is taken as the marshalled object.
                    Element objectElement = DOMUtils.getFirstChildElement(childElement);
                    associatedObject = marshaller.unmarshal(objectElement);
                }

                Class<? extends StepConfig> stepClass = Class.forName(className, false,
                        StepConfigXMLMarshaller.class.getClassLoader()).asSubclass(StepConfig.class);
                @SuppressWarnings("unchecked")
                ClassMetaData<? extends T> md = ClassMetaData.get((Class<T>) stepClass);
                Class<?>[] types = null;
                Object[] args = null;
                // The constructor argument type is the declared parameter type of the step config
                // constructor that accepts the associated object.
                if (associatedObject != null) {
                    // For example, with an ArrayList associated object and a step class declaring
                    // only a constructor taking List, the type array becomes {List}.
                    types = new Class[] { constructorParameterType(stepClass, associatedObject.getClass()) };
                    args = new Object[] { associatedObject };
                }
                else {
                    types = new Class[] { };
                    args = new Object[] { };
                }
                
                try {
                    // If this throws, the retry below drops the associated object from
                    // construction, but the owner link further down is still set.
                    result = md.createNewInstance(types, args);
                }
                catch (Exception e) {
                    // creating the step with the associated object failed;
                    // fall back to the no-argument constructor
                    System.err.println("First try failed: " + e.toString());
                    e.printStackTrace();
                    
                    types = new Class[] { };
                    args = new Object[] { };
                    result = md.createNewInstance(types, args);
                }
                // set owner in children
                if (associatedObject instanceof PersistentDependent) {
                    ((PersistentDependent) associatedObject).setOwner(result);
                }
            }
            
            // Null when the element is null.
            return result;
        }
        catch (ClassNotFoundException e) {
            // Class-loading and persistence failures are wrapped so callers see only
            // MarshallingException.
            throw new MarshallingException(e);
        }
        catch (PersistenceException e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * Picks the constructor parameter type for a one-argument constructor. A parameter exactly
     * equal to argClass wins at once; otherwise the first assignable one seen is used; failing
     * both, argClass itself is returned. getDeclaredConstructors includes constructors of every
     * visibility, in no guaranteed order, so with several assignable candidates the choice follows
     * that order. Example: argClass ArrayList with constructors (String) and (List) gives List.
     */
    private static Class<?> constructorParameterType(Class<?> stepClass, Class<?> argClass) {
        Class<?> assignable = null;
        for (Constructor<?> constructor : stepClass.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length == 1 && params[0] == argClass) {
                return argClass;
            }
            if (params.length == 1 && assignable == null && params[0].isAssignableFrom(argClass)) {
                assignable = params[0];
            }
        }
        return assignable != null ? assignable : argClass;
    }
}
