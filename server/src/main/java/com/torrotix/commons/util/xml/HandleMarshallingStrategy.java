/*
 * Writes a Handle value as an empty element carrying "class" and "id" attributes, and rebuilds a
 * Handle from those attributes. marshal accepts only targets whose declared type is exactly Handle
 * and writes nothing when the value is null. unmarshal reads the first child element with the
 * annotation's name and sets null on the object when no such child exists.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Provides a strategy for marshalling and unmarshalling an
 * anotated object graph to and from an xml provided document
 * object model (DOM).</p>
 */
public class HandleMarshallingStrategy
implements MarshallingStrategy {

    /**
     * Creates an instance of <code>HandleMarshallingStrategy</code>.
     */
    public HandleMarshallingStrategy() {
    }

    /**
     * @see MarshallingStrategy#marshal(java.lang.Object,
     *           com.torrotix.commons.util.xml.AnnotatedTarget, org.w3c.dom.Element)
     */
    
    public void marshal(Object root, AnnotatedTarget target, Element rootElement) throws MarshallingException {
        try {
            Document doc = rootElement.getOwnerDocument();
            // Exact class equality, so a target typed as a subclass or supertype of Handle is
            // rejected before its value is read.
            if (!Handle.class.equals(target.getType())) {
                throw new MarshallingException("HandleMarshallingStrategy expects a target type of " + Handle.class.getName());
            }
            Handle handle = (Handle)target.get(root);
            if (handle != null) {
                // The annotation must be an XMLBasicElement; its name becomes the element name.
                XMLBasicElement basicElement = (XMLBasicElement)target.getAnnotation();
                Element element = doc.createElement(basicElement.name());
                element.setAttribute("class", handle.getTargetClass().getName());
                // A handle with id 42 gets id="42"; the class attribute holds the target class's
                // fully qualified name.
                element.setAttribute("id", String.valueOf(handle.getId()));
                rootElement.appendChild(element);
            }
        }
        catch (Exception e) {
            // RuntimeExceptions and MarshallingExceptions pass through unchanged; any other
            // exception is wrapped with its text as the message and itself as the cause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }
            MarshallingException ex = new MarshallingException("Unable to marshal object: "
                    + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * @see MarshallingStrategy#unmarshal(java.lang.Object,
     *           com.torrotix.commons.util.xml.AnnotatedTarget, org.w3c.dom.Element)
     */
    public void unmarshal(Object root, AnnotatedTarget target, Element rootElement) throws MarshallingException {
        try {
            XMLBasicElement basicElement = (XMLBasicElement)target.getAnnotation();
            ItemMarshallingStrategy itemStrategy = (ItemMarshallingStrategy)basicElement.itemStrategy().newInstance();
            Element childElement = DOMUtils.getFirstChild(rootElement, basicElement.name());
            Handle handle = null;
            if (childElement != null) {
                // DOM getAttribute returns an empty string for a missing attribute, so
                // Class.forName then throws ClassNotFoundException, which is wrapped below, and
                // Long.parseLong throws NumberFormatException, which passes through.
                String handleClass = childElement.getAttribute("class");
                String handleId = childElement.getAttribute("id");
                handle = new Handle(Class.forName(handleClass), Long.valueOf(Long.parseLong(handleId)));
            }
            // Called even when no element was found, so a missing element resets the value to null
            // and a null handle round-trips.
            target.set(root, handle);
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }
            MarshallingException ex = new MarshallingException("Unable to unmarshal object: "
                    + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }
    
}
