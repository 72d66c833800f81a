/*
 * Converts Property objects to and from XML elements. doExport writes name, an optional
 * description, the secure flag and the value as child elements under a versioned element, and
 * doImport reads those same children back to build a new Property. The secure child written on
 * export decides on import whether the value is read as secure or plain text, so both methods must
 * use the same child names.
 */
package com.torrotix.ubuild.domain.property;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class PropertyXMLImporterExporter extends XMLImporterExporter {
    
    /**
     * Stamped into each exported element through createPersistentDependentElement; doImport here
     * does not read it back.
     */
    private static final int CURRENT_VERSION = 1;
    
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // The cast throws ClassCastException when obj is not a Property.
        Property property = (Property)obj;
        Element propertyElement = createPersistentDependentElement(
                property, context, name, CURRENT_VERSION);
        
        appendChildTextElement(propertyElement, context, "name", property.getName());
        // A blank description writes no description element.
        if (StringUtils.isNotBlank(property.getDescription())) {
            appendChildTextElement(propertyElement, context, "description", 
                    property.getDescription());
        }
        // String.valueOf writes "true" or "false", which Boolean.valueOf in doImport turns back
        // into the same flag.
        appendChildTextElement(propertyElement, context, "secure",
                String.valueOf(property.isSecure()));
        // Secure values are written with appendSecureChildTextElement. Import reads them back with
        // readSecureText and the others as plain text.
        if (property.isSecure()) {
            try {
                appendSecureChildTextElement(propertyElement, context, "value", property.getValue());
            }
            catch (Exception e) {
                // The cause is not attached, so only this message reaches the caller.
                throw new RuntimeException("Error adding secure property to export.");
            }
        }
        else {
            appendChildTextElement(propertyElement, context, "value", property.getValue());
        }
        
        
        return propertyElement;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        String name = DOMUtils.getFirstChildText(element, "name");
        String desc = DOMUtils.getFirstChildText(element, "description");
        // Boolean.valueOf gives false for a missing or unrecognised secure value.
        boolean secure = Boolean.valueOf(DOMUtils.getFirstChildText(element, "secure"));
        String value;
        try {
            value = secure ? readSecureText(DOMUtils.getFirstChild(element, "value"))
                    : DOMUtils.getFirstChildText(element, "value");
        }
        catch (Exception e) {
            // Any exception from either branch lands here, and, as on export, the cause is not
            // attached.
            throw new RuntimeException("Error reading secure property on import.");
        }
        
        // For a secure property the value passed here is whatever readSecureText returned for the
        // value element.
        return new Property(name, desc, value, secure);
    }
}
