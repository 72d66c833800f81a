/*
 * Writes a collection-valued property as a wrapper element with one child per item, and reads it
 * back. When marshalling, an item whose runtime class is marshallable, while the annotated item
 * type is also marshallable, is written by the marshaller from XMLMarshallerFactory. Any other
 * item becomes a child named by nestedName that holds CDATA text from the item strategy. When
 * unmarshalling, each child's "class" attribute, the item type, or the item strategy's text
 * conversion decides how it is read. Non-null results are collected and handed to the target
 * through getCollection and set.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NestedCollectionElementMarshallingStrategy extends AbstractMarshallingStrategy {

    @Override
    public void marshal(Object o, AnnotatedTarget t, Element rootElement)
            throws MarshallingException {
        try {
            AnnotatedCollectionTarget target = (AnnotatedCollectionTarget) t;
            XMLNestedCollectionElement annotation = (XMLNestedCollectionElement) target.getAnnotation();

            // A fresh strategy is created on every call; newInstance needs an accessible
            // no-argument constructor, and its checked failures are wrapped by the catch below.
            ItemMarshallingStrategy itemMarshallingStrategy = annotation.itemStrategy().newInstance();
            Class itemType = annotation.itemType();
            // Computed once from the declared item type; when false, every item is written as text
            // even if its own class is marshallable.
            boolean marshalAsElements = isMarshallable(itemType);
            
            Object value = target.get(o);
            
            // A null collection writes nothing at all, while an empty collection writes an empty
            // wrapper element.
            if (value != null) {
                Document doc = rootElement.getOwnerDocument();

                Element element = doc.createElement(annotation.name());
                
                Iterator it = target.iterator(o);
                
                while (it.hasNext()) {
                    Object collectionValue = it.next();
                    
                    // Attempt to marshal the value as an element if 
                    // activated.
                    boolean isMarshaled = false;
                    // Both types must pass: with a marshallable itemType, an item of a
                    // marshallable subclass is marshalled as its own element, but an item whose
                    // class is not marshallable falls through to the text form below.
                    if (marshalAsElements && isMarshallable(collectionValue.getClass())) {
                        XMLMarshaller marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(collectionValue.getClass());
                        
                        Element child = marshaller.marshal(collectionValue, doc);
                        element.appendChild(child);
                        
                        isMarshaled = true;
                    }
                    
                    // Marshall the value nested, using the configured 
                    // marshalling strategy.
                    if (!isMarshaled) {
                        Element child = doc.createElement(annotation.nestedName());
                        
                        String collectionValueStr = itemMarshallingStrategy.convertToString(collectionValue);
                        CDATASection cdataSection = doc.createCDATASection(collectionValueStr);
                        
                        child.appendChild(cdataSection);
                        element.appendChild(child);
                    }
                }
                // The wrapper is attached only after every item is written, so a failure part-way
                // leaves rootElement unchanged.
                rootElement.appendChild(element);
            }
        }
        catch (Exception e) {
            // Runtime and marshalling exceptions are rethrown unchanged; any other checked
            // exception, such as one from newInstance, is wrapped with its cause kept.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            else if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }
            else {
                MarshallingException ex = new MarshallingException("Unable to marshal element: " + e.toString());
                ex.initCause(e);
                
                throw ex;
            }
        }
    }

    /**
     * Reads one child with the factory marshaller registered for clazz and adds the result through
     * addItemToTarget.
     */
    protected void unmarshallElementWithClass(Element element,
            Class clazz,
            AnnotatedCollectionTarget target,
            Collection items)
            throws MarshallingException {
        XMLMarshaller marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(clazz);
        Object value = marshaller.unmarshal(element);
        addItemToTarget(target, value, items);
    }

    protected void addItemToTarget(AnnotatedCollectionTarget target,
            Object value,
            Collection items)
            throws MarshallingException {
        // Null results are dropped, so the target never receives null items.
        if (value != null) {
            target.add(value, items);
        }
    }

    private Class resolveItemClass(String className, Class itemType)
            throws MarshallingException, ClassNotFoundException {
        // Loads the class without initializing it, using this class's loader; it is accepted only
        // if it is a subtype of the declared item type and is itself marshallable, e.g. with
        // itemType Number a class attribute naming java.lang.String is refused.
        Class clazz = Class.forName(className, false,
                NestedCollectionElementMarshallingStrategy.class.getClassLoader());
        if (!itemType.isAssignableFrom(clazz) || !isMarshallable(clazz)) {
            throw new MarshallingException("Class '" + className
                    + "' is not a marshallable item type of '" + itemType.getName() + "'.");
        }
        return clazz;
    }
    
    @Override
    public void unmarshal(Object o, AnnotatedTarget t, Element rootElement)
            throws MarshallingException {
        try {
            AnnotatedCollectionTarget target = (AnnotatedCollectionTarget) t;
            XMLNestedCollectionElement annotation = (XMLNestedCollectionElement) target.getAnnotation();
            
            ItemMarshallingStrategy itemStrategy = annotation.itemStrategy().newInstance();
            Class itemType = annotation.itemType();

            // Only the first wrapper with the annotated name is read; if there is none, set is
            // never called and the property keeps its current value.
            Element element = DOMUtils.getFirstChild(rootElement, annotation.name());
            
            if (element != null) {
                // Takes every child element whatever its name, unlike the map strategy, which
                // filters by entry name.
                List<Element> childElements = DOMUtils.getChildElementList(element);
                
                if (childElements != null) {
                    // Items are buffered here and the property is set once at the end, so an
                    // exception on any child leaves the property untouched.
                    Collection items = new ArrayList();
                    
                    for (Element childElement : childElements) {
                        String childElementClassName = childElement.getAttribute("class");
                        // A class attribute takes priority over the declared item type; when
                        // StringUtil.isEmpty reports it empty, the declared type or text
                        // conversion is used.
                        if (!StringUtil.isEmpty(childElementClassName)) {
                            // Found a fully qualified class definition for the child
                            // element within the parent element.  Attempt to marshall
                            // this.
                            Class childElementClass = resolveItemClass(childElementClassName, itemType);
                            unmarshallElementWithClass(childElement, childElementClass, target, items);
                        }
                        else {
                            // Attempt to unmarshal the element as the collection item
                            // type, if allowed to do so using the {@link XMLNestedCollectionElement}
                            // annotation.
                            if (isMarshallable(itemType)) {
                                unmarshallElementWithClass(childElement, itemType, target, items);
                            }
                            else {
                                // Unmarshal the item as a text item, converting the 
                                // found text to the item class using the associated
                                // marshalling strategy.
                                String textContent = DOMUtils.getChildText(childElement);
                                // The text is converted to the declared item type; a null result
                                // is skipped by addItemToTarget.
                                Object value = itemStrategy.convertToObject(itemType, textContent);
                                
                                addItemToTarget(target, value, items);
                            }
                        }
                    }
                    
                    // getCollection turns the buffered list into whatever collection the target
                    // needs before it is written to the owner.
                    target.set(o, target.getCollection(items));
                }
            }
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            else if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }
            else {
                MarshallingException ex = new MarshallingException("Unable to unmarshal element: " + e.toString());
                ex.initCause(e);
                
                throw ex;
            }
        }
    }

}
