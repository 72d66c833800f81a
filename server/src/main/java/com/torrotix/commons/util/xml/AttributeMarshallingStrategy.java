/*
 * Copies one annotated member of an object to and from an attribute of a DOM element, taking the
 * attribute name and the string conversion from the target's @XMLAttribute annotation. marshal
 * reads the member, converts it with a freshly created item strategy and writes the attribute.
 * unmarshal reads the attribute, converts it to the target's type and sets the member. Both check
 * the annotation first, so a target built from another annotation fails before anything is read or
 * written.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.lang.annotation.Annotation;

import org.w3c.dom.Element;

public class AttributeMarshallingStrategy extends AbstractMarshallingStrategy {

    @Override
    public void marshal(Object o, AnnotatedTarget target, Element rootElement) throws MarshallingException {
        try {
            XMLAttribute attr = getDefiningAnnotation(target);
            // A new item strategy is created on every call, so the strategy class needs an
            // accessible no-argument constructor.
            ItemMarshallingStrategy itemStrategy = attr.itemStrategy().newInstance();

            Object value = target.get(o);
            // A null member writes no attribute at all.
            if (value != null) {
                String s = itemStrategy.convertToString(value);
                // setAttribute replaces any existing attribute of the same name, so marshalling
                // the same target twice into one element keeps only the last value.
                rootElement.setAttribute(attr.name(), s);
            }
        }
        catch (Exception e) {
            // Runtime exceptions and MarshallingException propagate as they are. Other checked
            // exceptions are wrapped, keeping their cause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }
            MarshallingException ex = new MarshallingException("Unable to marshal element: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public void unmarshal(Object o, AnnotatedTarget target, Element rootElement) throws MarshallingException {
        try {
            XMLAttribute attr = getDefiningAnnotation(target);
            ItemMarshallingStrategy itemStrategy = attr.itemStrategy().newInstance();

            String attributeValue = rootElement.getAttribute(attr.name());
            // hasAttribute tells a missing attribute apart from one present with an empty value,
            // which getAttribute alone cannot. A missing attribute leaves the member as it was.
            if (rootElement.hasAttribute(attr.name())) {
                // The text is converted to the type reported by the target, and the item strategy
                // must be able to build that type from the text.
                Object value = itemStrategy.convertToObject(target.getType(), attributeValue);
                target.set(o, value);
            }
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }
            MarshallingException ex = new MarshallingException("Unable to marshal element: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    private XMLAttribute getDefiningAnnotation(AnnotatedTarget target) {
        Annotation annotation = target.getAnnotation();
        // Rejects targets built from any other annotation instead of failing later with a
        // ClassCastException.
        if (!(annotation instanceof XMLAttribute)) {
            throw new IllegalStateException("The annotated target must be of type @XMLAttribute to use this strategy.");
        }
        return (XMLAttribute) target.getAnnotation();
    }
}
