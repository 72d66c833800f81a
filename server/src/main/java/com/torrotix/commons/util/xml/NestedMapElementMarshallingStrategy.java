/*
 * Writes a Map property as a wrapper element holding one entry element per mapping, with key and
 * value children whose CDATA text comes from the key and value strategies named in
 * XMLNestedMapElement. unmarshal reverses this. It finds the first wrapper, reads only children
 * with the entry name, converts key and value text using keyType and valueType, and collects the
 * pairs in a HashMap. That map passes through the target's getMap before set is called. Checked
 * exceptions are wrapped in MarshallingException, while runtime and marshalling exceptions pass
 * through unchanged.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * NestedMapElementMarshallingStrategy examines the @XMLNestedMapElement
 * annotation on the field and marshals the key/value pairs found in
 * the {@link Map}
 */
public class NestedMapElementMarshallingStrategy extends AbstractMarshallingStrategy {
    
    /**
     * marshal the @XMLNestedMapElement field to the given element
     * @param o The holding object instance we are serializing
     * @param t the field target associated with this holding object and corresponding to the map field
     * @param rootElement the element the serialized field is appended to as a child
     */
    @Override
    public void marshal(Object o, AnnotatedTarget t, Element rootElement)
            throws MarshallingException {
        
        try {
            AnnotatedMapTarget target = (AnnotatedMapTarget) t;
            XMLNestedMapElement annotation = (XMLNestedMapElement) target.getAnnotation();

            // Separate fresh instances for keys and values, created on each call through their
            // accessible no-argument constructors.
            ItemMarshallingStrategy keyStrategy = annotation.keyStrategy().newInstance();
            ItemMarshallingStrategy valueStrategy = annotation.valueStrategy().newInstance();
            
            // A null map writes nothing; an empty map writes an empty wrapper element.
            Map map = (Map) target.get(o);
            if (map != null) {
                Document doc = rootElement.getOwnerDocument();

                Element element = doc.createElement(annotation.name());
                
                Iterator it = target.iterator(map);
                
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    
                    Object key = entry.getKey();
                    // With names props, entry, key and value, and strategies giving "a" and "1", a
                    // mapping of a to 1 becomes
                    // <props><entry><key>a</key><value>1</value></entry></props>, each text held
                    // in a CDATA section.
                    String keyStr = keyStrategy.convertToString(key); 
                    CDATASection keyCDATA = doc.createCDATASection(keyStr);
                    
                    Object value = entry.getValue();
                    String valueStr = valueStrategy.convertToString(value); 
                    CDATASection valueCDATA = doc.createCDATASection(valueStr);
                    
                    Element child = doc.createElement(annotation.entryName());
                    Element keyElement = doc.createElement(annotation.keyName());
                    Element valueElement = doc.createElement(annotation.valueName());

                    keyElement.appendChild(keyCDATA);
                    valueElement.appendChild(valueCDATA);
                    
                    child.appendChild(keyElement);
                    child.appendChild(valueElement);
                    
                    element.appendChild(child);
                }
                // Attached only after every entry is built, so a conversion failure leaves
                // rootElement unchanged.
                rootElement.appendChild(element);
            }
        }
        catch (Exception e) {
            // Runtime and marshalling exceptions are rethrown unchanged; other checked exceptions
            // are wrapped with their cause.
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
     * Unmarshal the given rootElement to the given {@link AnnotatedTarget}
     * This is the inverse operation of marshal
     * @param o The owning object instance that contains the target field to unmarshall
     * @param t The target to unmarshal 
     * @param rootElement The element to read the value(s) from
     */
    @Override
    public void unmarshal(Object o, AnnotatedTarget t, Element rootElement)
            throws MarshallingException {
        
        try {
            AnnotatedMapTarget target = (AnnotatedMapTarget) t;
            XMLNestedMapElement annotation = (XMLNestedMapElement) target.getAnnotation();
            
            ItemMarshallingStrategy keyStrategy = annotation.keyStrategy().newInstance();
            ItemMarshallingStrategy valueStrategy = annotation.valueStrategy().newInstance();
            
            // If the wrapper is absent, set is never called and the property keeps its current
            // value.
            Element element = DOMUtils.getFirstChild(rootElement, annotation.name());
            
            if (element != null) {
                // Only children named by entryName are read; any other child elements inside the
                // wrapper are ignored.
                List<Element> childElements = DOMUtils.getChildElementList(element, annotation.entryName());
                
                if (childElements != null) {
                    // Entries are gathered in a HashMap, which does not keep document order.
                    Map map = new HashMap();
                    for (Element childElement : childElements) {
                        Element keyElement = DOMUtils.getFirstChild(childElement, annotation.keyName());
                        
                        String keyContent = DOMUtils.getChildText(keyElement);
                        // Keys and values are converted to the types declared on the annotation,
                        // not to the runtime types of the original map's contents.
                        Object key = keyStrategy.convertToObject(annotation.keyType(), keyContent);
                        
                        Element valueElement = DOMUtils.getFirstChild(childElement, annotation.valueName());
                        
                        String valueContent = DOMUtils.getChildText(valueElement);
                        Object value = valueStrategy.convertToObject(annotation.valueType(), valueContent);

                        // Pairs with a null key or null value are dropped, so such mappings do not
                        // survive a write and read.
                        if ((key != null) && (value != null)) {
                            target.put(key, value, map);
                        }
                    }
                    
                    // Set once after all entries are read, so a failure on any entry leaves the
                    // property unchanged.
                    target.set(o, target.getMap(map));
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
