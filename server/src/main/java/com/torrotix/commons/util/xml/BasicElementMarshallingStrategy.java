/*
 * Reads and writes one annotated field or accessor as a single named child element. On marshal, a
 * value whose class is marshallable is handed to the marshaller from XMLMarshallerFactory and can
 * be wrapped in a container element; any other value becomes text produced by the annotation's
 * item strategy. On unmarshal, the first child with the annotation's name is located and
 * unwrapped, a "class" attribute can narrow the type, and the result is converted back the same
 * two ways. Runtime exceptions and MarshallingException pass through unchanged, and other
 * exceptions are wrapped in a MarshallingException.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class BasicElementMarshallingStrategy extends AbstractMarshallingStrategy {

    @Override
    public void marshal(Object o, AnnotatedTarget target, Element rootElement) throws MarshallingException {
        try {
            Document doc = rootElement.getOwnerDocument();

            Object value = target.get(o);
            // A null value writes no element at all, so unmarshal later finds the child missing.
            if (value != null) {
                Element element = null;

                XMLBasicElement basicElement = (XMLBasicElement) target.getAnnotation();
                // A new item strategy is created on every call from the class named in the
                // annotation, so that class needs an accessible no-argument constructor.
                ItemMarshallingStrategy itemStrategy = basicElement.itemStrategy().newInstance();
                if (isMarshallable(value.getClass())) {
                    XMLMarshaller marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(value.getClass());
                    element = marshaller.marshal(value, doc);

                    // The marshaller names its own root element, so the container is the only
                    // place the annotation's name appears in this branch.
                    if (basicElement.hasSuperfluousContainer()) {
                        Element superfluousContainer = doc.createElement(basicElement.name());
                        superfluousContainer.appendChild(element);
                        element = superfluousContainer;
                    }
                }
                else {
                    element = doc.createElement(basicElement.name());

                    String objectInstanceValue = itemStrategy.convertToString(value);
                    
                    // CDATA is chosen for strings over 30 characters or containing an angle
                    // bracket; splitting with limit 2 gives more than one part only if a bracket
                    // exists, e.g. "a<b" gives two parts (CDATA) while "abc" gives one (text
                    // node).
                    boolean useCDATA = objectInstanceValue.length() > 30 || 
                        (objectInstanceValue.split("[<>]", 2).length > 1);

                    Text textSection;
                    if (useCDATA == true) {
                        textSection = doc.createCDATASection(objectInstanceValue);
                    }
                    else {
                        textSection = doc.createTextNode(objectInstanceValue);
                    }
                    element.appendChild(textSection);
                }
                rootElement.appendChild(element);
            }
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }
            MarshallingException ex = new MarshallingException("Unable to marshal object: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public void unmarshal(Object o, AnnotatedTarget target, Element rootElement) throws MarshallingException {
        try {
            XMLBasicElement basicElement = (XMLBasicElement) target.getAnnotation();
            ItemMarshallingStrategy itemStrategy = basicElement.itemStrategy().newInstance();

            boolean handleNonExistentElement = false;
            // Strategies marked with HandleNonExistentElement are still asked to convert when the
            // element is absent, receiving null text; for others an absent element yields a null
            // value.
            if (itemStrategy instanceof HandleNonExistentElement) {
                handleNonExistentElement = true;
            }

            Element childElement = DOMUtils.getFirstChild(rootElement, basicElement.name());

            Object value = null;
            if (childElement != null || handleNonExistentElement) {
                // With a container, the real content is its first child element; an empty
                // container leaves childElement null.
                if (childElement != null && basicElement.hasSuperfluousContainer()) {
                    childElement = DOMUtils.getFirstChildElement(childElement);
                }

                if (childElement != null || handleNonExistentElement) {
                    Class targetType = target.getType();
                    if (childElement != null) {
                        // A non-empty "class" attribute lets the document name a subtype of the
                        // declared type.
                        String classAttrib = childElement.getAttribute("class");
                        if (!StringUtil.isEmpty(classAttrib)) {
                            targetType = resolveTargetType(classAttrib, targetType);
                        }
                    }

                    if (childElement != null && isMarshallable(targetType)) {
                        XMLMarshaller marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(targetType);
                        value = marshaller.unmarshal(childElement);
                    }
                    else {
                        value = itemStrategy.convertToObject(targetType,
                                (childElement == null ? null : DOMUtils.getChildText(childElement)));
                    }
                }
            }

            // The target is set even when value is null, so an absent element overwrites any value
            // the new instance already held.
            target.set(o, (value));
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }
            MarshallingException ex = new MarshallingException("Unable to unmarshal object: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    private Class resolveTargetType(String className, Class declaredType)
    throws ClassNotFoundException, MarshallingException {
        // The class is loaded without being initialised, and it is rejected unless it is
        // assignable to the declared type.
        Class klass = Class.forName(className, false, BasicElementMarshallingStrategy.class.getClassLoader());
        if (declaredType != null && !declaredType.isAssignableFrom(klass)) {
            throw new MarshallingException("Class '" + className + "' is not assignable to '" +
                    declaredType.getName() + "'.");
        }
        return klass;
    }

}
