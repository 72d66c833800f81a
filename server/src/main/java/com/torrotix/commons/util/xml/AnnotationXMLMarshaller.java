package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AnnotationXMLMarshaller<T> extends AbstractXMLMarshaller<T> {

    /*----------------------------------------------------------------------
     *      Constants
     *----------------------------------------------------------------------*/
    private static final    long                                            serialVersionUID   = 1L;

    /**
     * Shared by every marshaller instance and keyed by class. Entries are unmodifiable, and
     * nothing here removes one, so a stored definition is reused for the rest of the run.
     */
    private static final    Map<Class<?>, Collection<AnnotatedTarget<?>>>   definitionCache    = new ConcurrentHashMap<>();

    /*----------------------------------------------------------------------
     *      Data Members
     *----------------------------------------------------------------------*/

    private Class<T> marshallingClass = null;

    /*----------------------------------------------------------------------
     *      Methods
     *----------------------------------------------------------------------*/

    /**
     * Constructor.
     * 
     * @param marshallingClass
     */
    public AnnotationXMLMarshaller(Class<T> marshallingClass) {
        setMarshallingClass(marshallingClass);
    }

    @Override
    public Element marshal(T o, Document doc) throws MarshallingException {
        // Targets come superclass first, then fields before methods within each class, so child
        // elements are written in that order. Within one class the order is whatever reflection
        // reports.
        Collection<AnnotatedTarget<?>> targets = getXMLDefinition();
        Element rootElement = getRootElement(doc);
        for (AnnotatedTarget<?> target : targets) {
            MarshallingStrategy strategy = target.getMarshallingStrategy();
            strategy.marshal(o, target, rootElement);
        }
        return rootElement;
    }

    @Override
    public T unmarshal(Element rootElement) throws MarshallingException {
        try {
            T result = null;
            // The constant is looked up by its exact name from the element text. An unknown or
            // padded name makes Enum.valueOf throw IllegalArgumentException, which leaves through
            // the RuntimeException branch unwrapped.
            if (marshallingClass.isEnum()) {
                // the element is enum, get the content of this element and process it.
                result = (T) Enum.valueOf(castToEnum(marshallingClass), rootElement.getTextContent());
            }
            else {
                // Each strategy fills only its own member on the fresh instance. Members without
                // an XML annotation keep whatever the constructor set.
                result = newInstance();
                Collection<AnnotatedTarget<?>> targets = getXMLDefinition();
                for (AnnotatedTarget<?> target : targets) {
                    MarshallingStrategy strategy = target.getMarshallingStrategy();
                    strategy.unmarshal(result, target, rootElement);
                }
            }
            return result;
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged so callers see the original type. Only
            // checked reflection failures are wrapped, with the class name and the cause.
            throw e;
        }
        catch (Exception e) {
            MarshallingException ex = new MarshallingException("Unable to unmarshall object '" + getMarshallingClass().getName() + "': " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Builds the empty instance that unmarshal fills. setAccessible lets private constructors be
     * used. A missing constructor or an abstract class throws here, and unmarshal turns that into
     * a MarshallingException.
     */
    private T newInstance() throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        T o;
        if (AbstractPersistent.class.isAssignableFrom(getMarshallingClass())) {

            // Subclasses of AbstractPersistent are created through their
            // declared (boolean) constructor, passing false.

            Constructor<T> c = getMarshallingClass().getDeclaredConstructor(boolean.class);
            c.setAccessible(true);
            // The boolean constructor must be declared on this exact class, because
            // getDeclaredConstructor does not search superclasses.
            o = c.newInstance(false);
        }
        else {
            Constructor<T> c;
            try {
                // A public no-argument constructor is preferred. The fallback also finds a
                // private, protected or package one, but only one declared on this exact class.
                c = getMarshallingClass().getConstructor();
            }
            catch (NoSuchMethodException e) {
                c = getMarshallingClass().getDeclaredConstructor();
            }
            c.setAccessible(true);
            o = c.newInstance();
        }
        return o;
    }

    private Element getRootElement(Document doc) throws MarshallingException {
        // getRootNodeName throws when @XMLSerializableElement is absent, so the annotation read
        // below is never null.
        String rootNodeName = getRootNodeName();
        Element rootElement = doc.createElement(rootNodeName);

        // Set the name of the class if requested.
        if (getMarshallingClass().getAnnotation(XMLSerializableElement.class).isClassnameAttribute()) {
            // BasicElementMarshallingStrategy reads this attribute back to instantiate the
            // recorded subtype.
            rootElement.setAttribute("class", getMarshallingClass().getName());
        }
        return rootElement;
    }

    /**
     * Returns the class that is marshalled by this marshaller.
     */
    protected Class<T> getMarshallingClass() {
        return marshallingClass;
    }

    /**
     * Sets the class that is marshalled by this marshaller.
     * 
     * @param marshallingClass the non-null class to marshal
     */
    protected void setMarshallingClass(Class<T> marshallingClass) {
        // Every other method dereferences marshallingClass, so null is refused here rather than
        // failing later.
        if (marshallingClass == null) {
            throw new IllegalArgumentException("The parameter marshallingClass must be non-null.");
        }

        this.marshallingClass = marshallingClass;
    }

    /**
     * Returns the name of the node that this object will be marshalled to.
     * 
     * @return The name of the node as a String object.
     * 
     * @throws MarshallingException
     */
    private String getRootNodeName() throws MarshallingException {
        XMLSerializableElement serializableElement = this.getMarshallingClass().getAnnotation(XMLSerializableElement.class);
        if (serializableElement != null) {
            return serializableElement.name();
        }
        else {
            throw new MarshallingException("Unable to find annotation @XMLSerializableElement on instance of type '" + this.getMarshallingClass().getName() + "'.");
        }
    }

    /**
     * Returns the full list of XML definitions for the serialized object.
     * 
     * @return A <code>Collection</code> of the XML definitions.
     */
    private Collection<AnnotatedTarget<?>> getXMLDefinition() {
        Class<?> klass = getMarshallingClass();

        // The lookup and the put are not one atomic step. Two threads may both build the
        // definition for a class, and the later put replaces the earlier one.
        Collection<AnnotatedTarget<?>> definition = definitionCache.get(klass);
        if (definition == null) {
            definition = getXMLDefinitionFor(getMarshallingClass(), new ArrayList<AnnotatedTarget<?>>());
            // Read-only because the same collection is shared across threads and marshaller
            // instances.
            definition = Collections.unmodifiableCollection(definition);
            definitionCache.put(klass, definition);
        }
        return definition;
    }

    /**
     * Returns the XML definitions for the serialized object.
     * 
     * @return A <code>Collection</code> of the XML definitions.
     */
    private Collection<AnnotatedTarget<?>> getXMLDefinitionFor(Class<?> klass, Collection<AnnotatedTarget<?>> targets) {
        // Recursing before adding puts superclass targets ahead of subclass ones. The walk stops
        // at Object, whose superclass is null. Interfaces are never visited, so annotations
        // declared there are ignored.
        if (klass.getSuperclass() != null) {
            targets = getXMLDefinitionFor(klass.getSuperclass(), targets);
        }

        // Both helpers return only members declared on klass itself, so each level of the
        // hierarchy contributes once.
        targets.addAll(getXMLFieldDefinitions(klass));
        targets.addAll(getXMLMethodDefinitions(klass));
        return targets;
    }

    /**
     * Returns the field XML definitions for the specified class.
     * 
     * @return The non-null collection of XML definitions for the specified
     *         class.
     *         
     * @throws IllegalArgumentException if <code>klass</code> is <code>null</code>.
     */
    private Collection<AnnotatedTarget<?>> getXMLFieldDefinitions(Class<?> klass) {
        if (klass == null) {
            throw new IllegalArgumentException("The parameter klass must be non-null.");
        }

        Collection<AnnotatedTarget<?>> targets = new ArrayList<>();
        Field[] fields = klass.getDeclaredFields();
        for (Field field : fields) {
            // Note that we must use getDeclaredFields() to ensure that we get all
            // fields (getFields() only returns public fields.)
            AnnotatedTarget<?> target = null;

            // Annotations are checked in a fixed precedence: attribute, basic element, delimited
            // collection, nested collection, nested map. A field carrying several gets a single
            // target for the first match, and a field carrying none is skipped.
            XMLAttribute xmlAttribute = field.getAnnotation(XMLAttribute.class);
            if (xmlAttribute != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(field, xmlAttribute);
            }

            XMLBasicElement xmlElement = field.getAnnotation(XMLBasicElement.class);
            if (target == null && xmlElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(field, xmlElement);
            }

            XMLDelimitedCollectionElement xmlCollectionElement = field.getAnnotation(XMLDelimitedCollectionElement.class);
            if (target == null && xmlCollectionElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(field, xmlCollectionElement);
            }

            XMLNestedCollectionElement xmlNestedCollectionElement = field.getAnnotation(XMLNestedCollectionElement.class);
            if (target == null && xmlNestedCollectionElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(field, xmlNestedCollectionElement);
            }

            XMLNestedMapElement xmlNestedMapElement = field.getAnnotation(XMLNestedMapElement.class);
            if (target == null && xmlNestedMapElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(field, xmlNestedMapElement);
            }

            if (target != null) {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * Returns the method XML definitions for the specified class.
     * 
     * @return The non-null collection of XML definitions for the specified
     *         class.
     *        
     * @throws IllegalArgumentException if <code>klass</code> is <code>null</code>.
     */
    private Collection<AnnotatedTarget<?>> getXMLMethodDefinitions(Class<?> klass) {
        if (klass == null) {
            throw new IllegalArgumentException("The parameter klass must be non-null.");
        }

        Collection<AnnotatedTarget<?>> targets = new ArrayList<>();
        // Same precedence as for fields. getDeclaredMethods includes private methods but not
        // inherited ones; those come from the superclass pass.
        Method[] methods = klass.getDeclaredMethods();
        for (Method method : methods) {
            AnnotatedTarget<?> target = null;

            XMLAttribute xmlAttribute = method.getAnnotation(XMLAttribute.class);
            if (xmlAttribute != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(method, xmlAttribute);
            }

            XMLBasicElement xmlElement = method.getAnnotation(XMLBasicElement.class);
            if (target == null && xmlElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(method, xmlElement);
            }

            XMLDelimitedCollectionElement xmlCollectionElement = method.getAnnotation(XMLDelimitedCollectionElement.class);
            if (target == null && xmlCollectionElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(method, xmlCollectionElement);
            }

            XMLNestedCollectionElement xmlNestedCollectionElement = method.getAnnotation(XMLNestedCollectionElement.class);
            if (target == null && xmlNestedCollectionElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(method, xmlNestedCollectionElement);
            }

            XMLNestedMapElement xmlNestedMapElement = method.getAnnotation(XMLNestedMapElement.class);
            if (target == null && xmlNestedMapElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(method, xmlNestedMapElement);
            }

            if (target != null) {
                targets.add(target);
            }
        }
        return targets;
    }
    
    /**
     * Casts the parameter argument to a raw enum class type.
     * 
     * @param cls - the class that represents an enum
     * 
     * @return raw enum class
     */
    private Class<? extends Enum> castToEnum(Class<T> cls) {
        // the intermediate cast to class is required in order to avoid compile warning.
        Class<?> cl = cls;
        // Unchecked cast. unmarshal only calls this after isEnum() returned true.
        Class<? extends Enum> result = (Class<? extends Enum>)cl;
        return result;
    }
}
